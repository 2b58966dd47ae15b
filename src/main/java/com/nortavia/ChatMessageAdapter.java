/*
 * Backs a chat list with rows built from a MessageManager: sent voice, received voice and
 * system-tip messages. refresh installs the manager on the UI thread, and getView then picks a
 * layout through getItemViewType and fills a ViewHolder. It sets the sender's head and name from
 * MessageManager's cached user info, requesting the member roles (request 357) once per unknown
 * uid. A long press on a voice bubble opens a popup to resend, collect (request 358) or delete
 * (request 200) the message. The shared field info is overwritten by getItemViewType and getView,
 * and the binding helpers read it, so they must run right after getView sets it.
 */
package com.nortavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavia.service.MsgLayer;
import com.nortavia.service.NLayer;
import com.nortavia.utils.Global;
import com.nortavia.utils.HMap;
import com.nortavia.widget.RoundImageView;
import com.garvarel.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageAdapter extends BaseAdapter {
	/**
	 * View type ids, kept inside 0..getViewTypeCount()-1 as the ListView recycler requires.
	 */
	private static final int MESSAGE_TYPE_SENT_VOICE = 0;
	private static final int MESSAGE_TYPE_RECV_VOICE = 1;
	private static final int MESSAGE_TYPE_SYSTEM = 2;
	
	private MessageManager		messageManager;
	public  Context 			mContext;
	private LayoutInflater 		inflater;
	private Activity 			activity;
	private	int   				selectItem;
	/**
	 * The message currently being bound; written by getItemViewType and getView, read by
	 * handleVoiceMessage and handleSystemMessage instead of a parameter.
	 */
	private	ChatMessagesInfo 	info;
	private MsgLayer            msgLayer;
	/**
	 * MID of the voice message whose row should show the playing animation, checked together with
	 * VoicePlayClickListener.isPlaying.
	 */
	public String				playMsgId;
	
	private Map<String,Boolean> download = new HashMap<String,Boolean>();
	/**
	 * Maps a message MID to its list position so MyTimer.onFinish can remove that row.
	 */
	private Map<String,Integer> countDown = new HashMap<String,Integer>();
	private Calendar            c;
	private Bitmap				mask;
	private int                 i = 0;
	
	/**
	 * Uids whose role lookup has already been requested, so setUserHead calls updateRoleInfo at
	 * most once per uid for this adapter.
	 */
	private List<String> mUidList = new ArrayList<String>();

	public class ViewHolder {
		public  RelativeLayout timeLineRL;
		public  TextView       timeLine;
		public  RelativeLayout timePointRL;
		public  RelativeLayout contentRL;
		public  ProgressBar    timePb;
		public  ImageView      iv;
		public  RelativeLayout rl_content;
		public  RelativeLayout rl_voice;
		public  TextView       tv_length_no_fy;
		public  View           v_voice;
		public  RoundImageView head_iv;
		public  TextView       tv_userId;
		public  TextView       systemTip;
	}

	public ChatMessageAdapter(Context context){
		mContext = context;
		msgLayer = MsgLayer.ref(mContext);
		inflater = LayoutInflater.from(context);
		activity = (Activity) context;
		c = Calendar.getInstance();
	}
	
	@Override
	public int getCount() {
		return (messageManager==null||messageManager.getSize()==0)?0:messageManager.getSize();
	}

	@Override
	public Object getItem(int position) {
		return messageManager==null?null:messageManager.getMessageBody(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Can be called from any thread, because the swap and the redraw are posted together to the UI
	 * thread.
	 */
	public void refresh(final MessageManager manager){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageManager = manager;
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Returns null for a missing manager, an empty list, or pos equal to the size, which is one
	 * past the last row.
	 */
	public ChatMessagesInfo getData(int pos){
		if(messageManager==null || pos==messageManager.getSize() || messageManager.getSize()==0)
			return null;
		return messageManager.getMessageBody(pos);
	}
	
	/**
	 * Reads messageManager without a null check, so it is only usable after refresh has run.
	 */
	public int getMsgCount() {
		return messageManager.getSize();
	}
	
	/**
	 * When getItemViewType returns -1 (a null body), no branch matches and null is returned.
	 */
	private View createViewByMessage(int position) {
        View view = null;
		if (getItemViewType(position) == MESSAGE_TYPE_SENT_VOICE) {
            view = inflater.inflate(R.layout.row_sent_voice, null);
        }else if(MESSAGE_TYPE_RECV_VOICE == getItemViewType(position)){
        	view = inflater.inflate(R.layout.row_received_voice, null);
        }else if(MESSAGE_TYPE_SYSTEM == getItemViewType(position)){
        	view = inflater.inflate(R.layout.chat_system_tip_layout, null);
        }
        return view;
    }
	
 	@Override
    public int getViewTypeCount() {
        return 3;
    }
 
    @SuppressWarnings("unused")
	@Override
    public int getItemViewType(int position) {
    	// Traced cases: MTYPE "V" with action SEND gives 0, "V" with any other action gives 1, "S"
    	// gives 2, and a null body gives -1. Any other MTYPE keeps the initial 0.
    	info = messageManager.getMessageBody(position);
    	int sentReceive=0;
    	if(info == null){
    		sentReceive = -1;
    	}else if(info.getMTYPE().equals("V")){
    		sentReceive = ((info.getAction()==MessageManager.SEND)?MESSAGE_TYPE_SENT_VOICE:MESSAGE_TYPE_RECV_VOICE);
    	}else if(info.getMTYPE().equals("S")){
    		sentReceive = MESSAGE_TYPE_SYSTEM;
    	}
    	return sentReceive;
    }
 
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		info = getData(position);
		final String msgType = info.getMTYPE();
		final int action     = info.getAction();
		final ViewHolder holder;
		
		// Since the three layouts have separate view types, a recycled convertView already carries
		// the holder built for the same message kind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createViewByMessage(position);
			if(msgType.equals("V")){
				// Any exception from these lookups or the visibility toggles is swallowed, and the
				// holder keeps whatever fields were assigned before it.
				try {
					holder.iv = ((ImageView) convertView.findViewById(R.id.iv_voice));
					holder.head_iv = ((RoundImageView) convertView.findViewById(R.id.iv_userhead));
					holder.tv_length_no_fy = ((TextView) convertView.findViewById(R.id.tv_length_no_fy));
					holder.tv_userId = ((TextView) convertView.findViewById(R.id.iv_username));
					holder.rl_voice = ((RelativeLayout) convertView.findViewById(R.id.rl_voice));
					holder.timeLine = ((TextView) convertView.findViewById(R.id.timeLine));
					holder.timeLineRL = ((RelativeLayout) convertView.findViewById(R.id.timeLineRl));
					holder.timePointRL = ((RelativeLayout) convertView.findViewById(R.id.rl));
					holder.contentRL = ((RelativeLayout) convertView.findViewById(R.id.content_rl));
					holder.timePb   = (ProgressBar)convertView.findViewById(R.id.pb);
					holder.rl_content = (RelativeLayout) convertView.findViewById(R.id.rl_content);
					// Global.TRANSLATE 0 shows the plain length text; any other value shows
					// v_voice instead.
					if(Global.TRANSLATE == 0){
						holder.v_voice.setVisibility(View.GONE);
						holder.tv_length_no_fy.setVisibility(View.VISIBLE);
					}else{
						holder.v_voice.setVisibility(View.VISIBLE);
						holder.tv_length_no_fy.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			}else if(msgType.equals("S")){
				holder.systemTip = ((TextView) convertView.findViewById(R.id.system_tip));
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(msgType.equals("V")){
			holder.head_iv.setVisibility(View.VISIBLE);
			setUserHead(holder,info.getUID());
		}
		
		if(msgType.equals("V")){
			handleVoiceMessage(holder,action,position);
		}else if(msgType.equals("S")){
			handleSystemMessage(holder,action,msgType,position);
		}
		return convertView;
	}

	/**
	 * A blank uid leaves the recycled row's head and name as they were. With cached info and a
	 * non-empty FAMILYROLE, resources are looked up by name. For example, role "Father" gives
	 * drawable family_chat_rolefather and string family_role_father.
	 */
	private void setUserHead(ViewHolder holder,String uid) {
		if(uid!=null && !uid.equals("")){
			// A recycled row first drops the previous sender's head and name.
			holder.head_iv.setImageResource(R.drawable.family_chat_role_defaut);
			holder.tv_userId.setText(uid);
			JSONObject info = MessageManager.getUserInfo(uid);
			if(info != null){
				String type = info.optString("FAMILYROLE");
				if(type != null && !type.trim().equals("")){
					holder.head_iv.setImageResource(activity.getResources().getIdentifier("family_chat_role"+type.toLowerCase(),"drawable" , activity.getPackageName()));
					holder.tv_userId.setText(activity.getResources().getIdentifier("family_role_"+type.toLowerCase(),"string" , activity.getPackageName()));
				}else{
					holder.head_iv.setImageResource(R.drawable.family_chat_role_defaut);
					holder.tv_userId.setText(uid);
				}
			}else if(!mUidList.contains(uid)){
				mUidList.add(uid);
		    	updateRoleInfo(uid);
			}
		}
	}

	private void handleSystemMessage(ViewHolder holder, int action,
			String msgType, int position) {
        // System text is stored under MSG key "M".
        holder.systemTip.setText(info.getMSG().get("M"));
	}

	private void handleVoiceMessage(final ViewHolder holder, final int action,final int position) {
		// MSG "E" is the voice file name passed to the play listener. "L" is the length, parsed as
		// a double and truncated, so "3.7" displays as 3".
		String mp3Name = info.getMSG().get("E");
		holder.tv_length_no_fy.setText((int)Double.parseDouble(info.getMSG().get("L"))+"\"");
		holder.rl_voice.setOnClickListener(new VoicePlayClickListener(mp3Name, holder, ChatMessageAdapter.this,activity,action,info.getMID()));
		
		// Each bind sets either the animation or the static frame, so a recycled row cannot keep
		// another message's running animation.
		if(playMsgId!=null && playMsgId.equals(info.getMID()) && VoicePlayClickListener.isPlaying){
			if(action == MessageManager.RECV){
				holder.iv.setImageResource(R.anim.voice_from_icon);
			}else{
				holder.iv.setImageResource(R.anim.voice_to_icon);
			}
			// The cast relies on the R.anim resources being frame-animation drawables.
			AnimationDrawable voiceAnimation = (AnimationDrawable)holder.iv.getDrawable();
			voiceAnimation.start();
		}else{
			if (action == MessageManager.RECV) {
				holder.iv.setImageResource(R.drawable.chatfrom_voice_playing_f3);
			}else{
				holder.iv.setImageResource(R.drawable.chatto_voice_playing_f3);
			}
		}
		
		// bubble width grows with the voice length, capped at 200
		RelativeLayout.LayoutParams sp_params =
				new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Width in pixels is 80 plus 10 per whole unit of L. For example, L=5 gives 130, L=12
		// gives exactly 200, and L=13 gives 210, which is cut to 200.
		sp_params.width = 80+(int)Double.parseDouble(info.getMSG().get("L"))*10;
		if(sp_params.width>200) sp_params.width=200;
		holder.rl_content.setLayoutParams(sp_params);
		// Returning false leaves the long press unconsumed, so the click listener that plays the
		// voice can also fire on release.
		holder.rl_voice.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showContextWindow(v,position);
				return false;
			}
		});
	}
	
	/**
	 * Thresholds are 1024, 1024² and 1024³, and "#.00" always prints two decimals. For example,
	 * 1536 gives "1.50K" and 512 gives "512.00B".
	 */
	public String FormetFileSize(long fileS) {// 转换文件大小  
        DecimalFormat df = new DecimalFormat("#.00");  
        String fileSizeString = "";  
        if (fileS < 1024) {  
            fileSizeString = df.format((double) fileS) + "B";  
        } else if (fileS < 1048576) {  
            fileSizeString = df.format((double) fileS / 1024) + "K";  
        } else if (fileS < 1073741824) {  
            fileSizeString = df.format((double) fileS / 1048576) + "M";  
        } else {  
            fileSizeString = df.format((double) fileS / 1073741824) + "G";  
        }  
        return fileSizeString;  
    }
	
	/**
	 * Both helpers compare epoch-millisecond times by formatting them in the default time zone;
	 * equal strings mean the same calendar day or hour.
	 */
	private boolean isSameDay(long now, long before){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		String sp_time = sf.format(before);
		String current_time = sf.format(now);
		return sp_time.equals(current_time);
	}
	
	private boolean isSameHour(long now, long before){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH");
		String sp_time = sf.format(before);
		String current_time = sf.format(now);
		return sp_time.equals(current_time);
	}
	
	/**
	 * Pads to two digits: 7 gives "07" and 12 gives "12".
	 */
	public String getTime(int time) {
		String str = "";
		if(time<10){
			str = "0"+time;
		 }else{
		 str = ""+time;
		}
		return str;
	}
	
	public void  setSelectItem(int selectItem) {
		this.selectItem = selectItem;
		notifyDataSetChanged();
	}
	
	/**
	 * The popup is full screen and focusable, and a background drawable is set so touches outside
	 * it or back can dismiss it. Each button reads getData(pos) when clicked, using the position
	 * captured at the long press.
	 */
	private void showContextWindow(View view,final int pos) {
		View contentView=LayoutInflater.from(mContext).inflate(R.layout.context_menu,null);
        RelativeLayout resendBtn = (RelativeLayout) contentView.findViewById(R.id.btn1);
        RelativeLayout collectBtn = (RelativeLayout) contentView.findViewById(R.id.btn2);
        RelativeLayout deleteBtn = (RelativeLayout) contentView.findViewById(R.id.btn3);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT, true);
    	popupWindow.setTouchable(true);
    	popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    	popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
    	});
    	resendBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Resend always passes message type "V".
    			messageManager.reSend("V",getData(pos));
                popupWindow.dismiss();
    		}
		});
    	collectBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The collect request sends the length, the file name as the document content, and
    			// the whole MSG map as a JSON string. A reply with "R" equal to "0" counts as
    			// success; the toast is posted to the UI thread and error replies are ignored.
    			msgLayer.req(358, new JSONObject(
    	        	    HMap.init().add("LEN",getData(pos).getMSG().get("L"))
    	        	    		   .add("TITLE","语音收藏")
    	        	    		   .add("CATEGORY","1")
    	        	    		   .add("SEEGROUPTYPE","0")
    	        	    		   .add("MSG",new JSONObject(getData(pos).getMSG()).toString())
    	        	    		   .add("DOCCONTENT",getData(pos).getMSG().get("E"))
    	        	      ),NLayer.MsgType.NETWORK,new MsgLayer.ICallback() {
    	    	    public void proc(int seq, final JSONObject obj) {
    	    	    	activity.runOnUiThread(new Runnable() {
    	    	    		public void run() {
    	    	    			if(obj.optString("R","").equals("0")){
    	    	    				Toast.makeText(activity,"收藏成功",Toast.LENGTH_SHORT).show();
    	    	    			}else{
    	    	    				Toast.makeText(activity,"网络异常",Toast.LENGTH_SHORT).show();
    	    	    			}
    	    	    		}
						});
    	    	    }
    	    	    public void error(JSONObject err) {
    	    	    }
    	         });
                popupWindow.dismiss();
    		}
		});
    	deleteBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The delete request carries RID, MID and STAT "2". Only a reply with "S" equal to
    			// "0" removes the row at pos and redraws the list.
    			msgLayer.req(200, new JSONObject(
      	        	    HMap.init().add("RID",getData(pos).getRID())
      	        	    		   .add("STAT","2")
      	        	    		   .add("MID", getData(pos).getMID())
      	        	      ),NLayer.MsgType.NATIVE,new MsgLayer.ICallback() {
      	    	    public void proc(int seq, final JSONObject obj) {
      	    	    	activity.runOnUiThread(new Runnable() {
      	    	    		public void run() {
      	    	    			if(obj.optString("S","").equals("0")){
      	    	    				Toast.makeText(activity,"删除成功",Toast.LENGTH_SHORT).show();
      	    	    				messageManager.delete(pos);
      	    	    				ChatMessageAdapter.this.notifyDataSetChanged();
      	    	    			}else{
      	    	    				Toast.makeText(activity,"网络异常",Toast.LENGTH_SHORT).show();
      	    	    			}
      	    	    		}
    					});
      	    	    }
      	    	    public void error(JSONObject err) {
      	    	    }
      	         });
                popupWindow.dismiss();
                // This runs as soon as req returns, without waiting for the reply, and marks the
                // message with status "2".
                getData(pos).setCstat("2");
    		}
		});
    }
	
	/**
	 * The reply's "R" holds a JSON array string of members. The cache is cleared only after it
	 * parses, then refilled by USID. If the requested uid is absent, an entry with an empty
	 * FAMILYROLE is stored, so setUserHead shows the default head and does not request again. A
	 * parse failure leaves the cache unchanged.
	 */
	public void updateRoleInfo(final String uid){
		msgLayer.req(357,new JSONObject(),NLayer.MsgType.NETWORK,new MsgLayer.ICallback() {
        	public void proc(int seq, final JSONObject obj) {
        		try {
	            	JSONArray jarry = new JSONArray(obj.optString("R"));
					messageManager.clearMenberInfo();
					for(int i=0;i<jarry.length();i++){
						String usid = jarry.getJSONObject(i).optString("USID","");
						messageManager.putUserInfo(usid,jarry.getJSONObject(i));
					}
					if(MessageManager.getUserInfo(uid) == null){
						messageManager.putUserInfo(uid,new JSONObject(HMap.init().add("FAMILYROLE","")));
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ChatMessageAdapter.this.notifyDataSetChanged();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	public void error(JSONObject err) {
        	}
        });
	}
	
	/**
	 * When the countdown ends, the message is marked status "2" and the row at the position stored
	 * under its MID in countDown is removed. The MID must be present in countDown then, because
	 * the lookup is unboxed to an int.
	 */
	class MyTimer extends CountDownTimer {
		ChatMessagesInfo info;
		public MyTimer(long millisInFuture, long countDownInterval,ChatMessagesInfo info) {
			super(millisInFuture, countDownInterval);
			this.info = info;
		}
		@Override
		public void onFinish() {
			info.setCstat("2");
			int pos = countDown.get(info.getMID());
			countDown.remove(info.getMID());
			messageManager.removeMessageBody(pos);
			notifyDataSetChanged();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
	}
}
