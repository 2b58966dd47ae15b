/*
 * Builds a native chat screen over the page's web view and ties it to the message layer and the
 * call service. jsmethod_chat is the entry point: it inflates the layout, wires list loading and
 * buttons to a MessageManager, sends 104, listens for 1002, 99 and 98, then logs into the call
 * service as the current user. Replies chain further requests: 104 leads to 357 for the member
 * list, the first 357 reply leads to 387, and 387 leads to 103, whose answer enables or disables
 * the call button. Page callbacks stored by name in the static cbm map are fired by the menu and
 * back buttons, activity results, ProcessHandler and a receiver. Several fields are static, so
 * each jsmethod_chat replaces the adapter, manager, view and handler that earlier entries used.
 */
package com.nortavia.jsapi;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortavia.Application;
import com.nortavia.CallActity;
import com.nortavia.ChatMessageAdapter;
import com.nortavia.MessageManager;
import com.nortavia.msg.LECDevice;
import com.nortavia.service.MsgLayer;
import com.nortavia.service.NLayer;
import com.nortavia.service.NotificationService;
import com.nortavia.utils.AudioHTTPPlayer;
import com.nortavia.utils.Global;
import com.nortavia.utils.HMap;
import com.nortavia.utils.TL;
import com.nortavia.widget.swipebacklayout.ImprovedSwipeLayout;
import com.nortavia.widget.swipebacklayout.SwipeRefreshLayout;
import com.nortavia.widget.voicebutton.RecordButton;
import com.garvarel.R;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天模块
 */
public class ChatModoule extends UZModule implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {

	private static final String TAG = "ChatModoule";

	public ChatModoule(UZWebView webView) {
		super(webView);
		// The web view is kept in a static field so jsmethod_clearChat can remove the views that
		// initView added to it.
		wv = webView;
	}

	@Override
	protected void onClean() {
		// Unregistering here stops the context from holding this module through the receiver, and
		// clearing the field lets loginBroadcase register a fresh one later.
		if (loginReceiver != null) {
			mContext.unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}
		super.onClean();
	}

	//新得一个静态的ProcessHandler用于线程之间的通信
	public static ProcessHandler processHandler;
	//创建一个handler
	public static class ProcessHandler extends Handler {
		//创建一个若引用
		WeakReference<ChatModoule> mWeakReference;
		//创建一个ProcessHandler
		public ProcessHandler(ChatModoule chatModoule) {
			//初始化
			mWeakReference=new WeakReference<ChatModoule>(chatModoule);
		}

		@Override
		public void handleMessage(Message msg) {
			 //等到mChatModoule
			ChatModoule mChatModoule=mWeakReference.get();
			// The module is held only weakly, so a message that arrives after it has been
			// collected is dropped.
			if(mChatModoule!=null){
				switch (msg.what){
					case 1://如果msg.what==1执行mChatModoule中的gotoChatView()方法
						mChatModoule.gotoChatView();
						break;
					default:
						break;
				}
			}
		}
	}

	//回调名称与对应的模块上下文
	public static Map<String,UZModuleContext> cbm = new HashMap<String,UZModuleContext>();
	/**
	 * Set by jsmethod_chat and cleared after the first 357 reply, so 387 is requested only once
	 * per chat entry.
	 */
	private boolean isFirst;
	private Application mAPP;
	//获得UZWebView的wv
	private static UZWebView wv;
	private static ChatMessageAdapter messageAdapter;//聊天消息适配器
	private static MessageManager messageManager;//消息管理

	private ListView mListView;

	private ImprovedSwipeLayout mSwipeLayout;

	private RelativeLayout mTopBar;
	private RelativeLayout mMenuBar;
	private RelativeLayout mMenuBtn;
	private RelativeLayout mBackBtn;
	private RelativeLayout mCallBtn;
	
	private RecordButton voiceBtn;
	
	private static TextView groupNameTv;
	private static View view;
	private ImageView callIconBtn;//呼叫ICON
	/**
	 * Filled from 357 replies with the USRID of the member whose FAMILYROLE is A or B. It is the
	 * party the call button dials and the only member whose 98 and 99 notices change that button.
	 * It stays null until such a member has been seen.
	 */
	private String devid;
	private String rid;
	private String role;
	private static MsgLayer msgLayer;
	private PopupWindow popupWindow;
	private static SharedPreferences sp;
	private String groupName;
	private loginBroadcastReciver loginReceiver;
	/**
	 * Handed to the Application in jsmethod_chat. A what of 1 clears Global.isCall, and any other
	 * value does nothing.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 1:
				Global.isCall = false;
				break;
			default:break;
			}
		}};

  //主界面刷新
	Handler mSuccessHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// MessageManager posts here when a load ends. A what of 1 refills the adapter, jumps
			// the list to sel unless it is -1, and stops both swipe indicators. A what of 2 only
			// stops the indicators.
			switch (msg.what) {
			case 1:
				messageAdapter.refresh(messageManager);
				if (msg.getData().getInt("sel") != -1) {
					mListView.setSelection(msg.getData().getInt("sel"));
				}
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
				break;
			case 2:
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
				break;

			default:
				break;
			}
		}
	};

	private boolean isBottom = true;// 底部
	private boolean isTop = false;

    //处理与页面交互
	public void jsmethod_chat(UZModuleContext mc) {
		// This makes the first 357 reply of this entry go on to request 387.
		isFirst = true;
		mAPP = (Application) mContext.getApplication();// 获取主程序入口类
		mAPP.setHandler(mHandler);
		sp = mContext.getSharedPreferences("ZB", Context.MODE_PRIVATE);
		msgLayer = MsgLayer.ref(mContext);//获取一个MsgLayer实例
		Global.SDCARDPATH = TL.getEnvPath() + "/";//获取sd卡的路径
		rid = mc.optString("RID");
		role = mc.optString("ROLE");

		// Order matters: initView finds the views that setParam and initEventListener use, and
		// setParam creates messageManager, which the 104 reply from getCid needs.
		initView();
		setParam();
		initEventListener();
		getCid();
		// 1002 notices carry a group rename and trigger a member reload.
		regCmd(1002);
		regCmd(99);//99-对方在线
		regCmd(98);//98-对方离线
		loginBroadcase();
		//以当前用户ID登录通话服务
		LECDevice.login(mContext, "" + msgLayer.getMacInfo().userId, CallActity.class);
		
		//实例化ProcessHandler processHandler;
		processHandler = new ProcessHandler(this);
	}


	// 注册登录成功后的广播接受者
	private void loginBroadcase() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nortavia.login");
		// The module's receiver is registered once, until onClean. Every login broadcast then
		// sends 203 with the current rid.
		if (loginReceiver == null) {
			loginReceiver = new loginBroadcastReciver();
			mContext.registerReceiver(loginReceiver, intentFilter);
		}
	}

	private class loginBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The rid is whatever the latest jsmethod_chat read. sendCmd's reply switch has no 203
			// case, so the answer is dropped.
			sendCmd(203, new JSONObject(HMap.init().add("RID", rid)), NLayer.MsgType.NATIVE);
		}

	}
    //改变聊天对话名字
	public void jsmethod_chatChangeName(UZModuleContext mc) {
		// The name is read on the calling thread and applied on the UI thread, because Android
		// views may only be changed there. groupNameTv must already exist from initView.
		groupName = mc.optString("NAME");
		runOnUiThread(new Runnable() {
			// 更新UI
			@Override
			public void run() {
				groupNameTv.setText(groupName);
			}
		});
	}
	//清除聊天界面
	public void jsmethod_clearChat(UZModuleContext mc) {
		// Does nothing until initView has run once. Because view is static, it stays non-null
		// after the first chat entry.
		if(view!=null){//如果有view
			// This removes every child of the web view, not only the chat layout.
			wv.removeAllViews();
			LECDevice.logout(null);//退出登陆
			//停止播放音频
			AudioHTTPPlayer.ref().stopPlay();
			Log.e("CLEAR", "chat");
			wv.clearHistory();//清除历史
			wv.clearCache(false);//去除缓存
			wv.clearDisappearingChildren();
		}
	}

	/*
	 * 更新族角色信息
	 *
	 */
	public void jsmethod_updateRoleInfo(UZModuleContext mc) {
		sendCmd(357, new JSONObject(), NLayer.MsgType.NETWORK);//更新角色信息
	}

	/**
	 * 初始化和注册视图
	 */
	private void initView() {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and later attached to the web view with
		// match-parent size.
		view = inflater.inflate(R.layout.activity_chat, null);

		mSwipeLayout = (ImprovedSwipeLayout) view.findViewById(R.id.id_swipe_ly);
		mListView = (ListView) view.findViewById(R.id.list);
		mMenuBar = (RelativeLayout) view.findViewById(R.id.menu_bar);
		
		mTopBar = (RelativeLayout) view.findViewById(R.id.top_bar);
		mMenuBtn = (RelativeLayout) view.findViewById(R.id.rl_menu);
		mBackBtn = (RelativeLayout) view.findViewById(R.id.rl_out);
		mCallBtn = (RelativeLayout) view.findViewById(R.id.rl_call);
		voiceBtn = (RecordButton) view.findViewById(R.id.voice_btn);
		groupNameTv = (TextView) view.findViewById(R.id.name);//名字栏
		callIconBtn = (ImageView)view.findViewById(R.id.ico_call);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//如果版本号大于等于19
			mTopBar.getLayoutParams().height = TL.getRawSize(mContext, 65.0F);
			mMenuBar.setPadding(0,TL.getRawSize(mContext, 20.0F),0,0);
		}
		
		
		wv.addView(view, param);
		// The call button starts disabled. Only a 103 reply with S equal to "1", or a 99 notice
		// for devid, enables it.
		mCallBtn.setEnabled(false);//对讲
	}

	/**
	 * 初始化监听事件
	 */
	private void initEventListener() {
		voiceBtn.setRecordListener(new RecordButton.RecordListener() {

			@Override
			public void recordStart() {
			}

			@Override
			public void recordEnd(String path, String filename,
								  String duration, String translate) {
				messageManager.sendVoice(path, filename, "" + duration,
						translate);
			}
		});
		mMenuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AudioHTTPPlayer.ref().stopPlay();//停止播放
				// The page must first have registered a callback named SET through
				// jsmethod_regCallBack.
				cbm.get("SET").success(new JSONObject(),false);
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			//点击返回
			@Override
			public void onClick(View v) {
				// The page must first have registered a callback named EXITChat.
				cbm.get("EXITChat").success(new JSONObject(),false);
			}
		});
		mCallBtn.setOnClickListener(new View.OnClickListener() {
			//点击通话
			@Override
			public void onClick(View v) {
			//立即停止播放当前音频。
				AudioHTTPPlayer.ref().stopPlay();
			//发起语音呼叫。
				LECDevice.makeCall(LECDevice.CallType.VOICE, devid);
				// The caller and callee IDs are stored globally after the call is placed. devid is
				// still null if no A or B member has been seen.
				Global.callerID = "" + msgLayer.getMacInfo().userId;
				Global.calledID = devid;
			}
		});
	}

	/**
	 * 注册事件监听
	 */
	@SuppressLint("ResourceAsColor")
	private void setParam() {
		// Both objects go into static fields, so each jsmethod_chat replaces the ones used by
		// handlers and listeners from earlier entries.
		messageAdapter = new ChatMessageAdapter(mContext);
		// MessageManager reports its load results through mSuccessHandler.
		messageManager = new MessageManager(mContext, mSuccessHandler);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		mListView.requestFocus();
		mListView.setAdapter(messageAdapter);
		mListView.setOnScrollListener(new ListScrollListener());
		mSwipeLayout.setColor(android.R.color.holo_blue_bright,
				android.R.color.holo_blue_bright,
				android.R.color.holo_red_light,
				android.R.color.holo_red_light);
		mSwipeLayout.setLoadNoFull(true);

		messageManager.setBotoom(false);// 进入聊天界面且listView加载成功时
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result fires the SET callback, whatever its request and result codes.
		cbm.get("SET").success(new JSONObject(),false);
	}

	//注册回调
	public void jsmethod_regCallBack(UZModuleContext mc) {
		String cb = mc.optString("CallBackName");
		// A later registration under the same name replaces the earlier context. The map is
		// static, so names are shared across all module instances.
		cbm.put(cb, mc);
	}

	public void jsmethod_setMask(UZModuleContext mc) {
		// Only prints the method name; the page gets no reply.
		System.out.print("jsmethod_setMask");
	}

	public void jsmethod_delMask(UZModuleContext mc) {
		System.out.print("jsmethod_delMask");
	}

	// 重写监听事件
	@Override
	public void onRefresh() {
		// When messages are loaded, the first adapter entry's MID anchors the load together with
		// ATTOP. Otherwise an empty MID and -1 are passed.
		if (messageManager != null && messageManager.getSize() != 0) {
			messageManager.loadMoreMsg(messageAdapter.getData(0).getMID(), MessageManager.ATTOP);
		} else {
			messageManager.loadMoreMsg("", -1);
		}

	}

	// 重写监听事件
	@Override
	public void onLoad() {
		// getSize() - 1 indexes the last message. For example, with 20 messages the MID of entry
		// 19 is sent with ATLAST.
		if (messageManager != null && messageManager.getSize()!= 0) {
			messageManager.loadMoreMsg(
					messageAdapter.getData(messageManager.getSize() - 1).getMID(), MessageManager.ATLAST);
		} else {
			messageManager.loadMoreMsg("", -1);
		}
	}

	@Override
	public void onClick(View v) {
	}

	public boolean isBottom() {
		return isBottom;
	}

	public boolean isTop() {
		return isTop;
	}

	private class ListScrollListener implements AbsListView.OnScrollListener {//listview监听

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case SCROLL_STATE_IDLE:// 当屏幕停止滚动时为0
					// With 10 items, the bottom is reached when the last visible position is 9.
					// Only the idle state updates the flag, so a fling reports once it stops.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {// 当滑到底部时为true
						messageManager.setBotoom(true);
					} else {
						messageManager.setBotoom(false);
					}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	}

	private void getAllUserId() {
		sendCmd(357, new JSONObject(), NLayer.MsgType.NETWORK);
	}

	private void getCid() {
		sendCmd(104, new JSONObject(), NLayer.MsgType.SYSTEM);
	}

	private void getDevId() {
		sendCmd(387, new JSONObject(HMap.init().add("GROUPID", rid)), NLayer.MsgType.NETWORK);
	}

	private void regCall(){
		regCmd(402);
		regCmd(403);
		regCmd(405);
	}
	//发送命令请求并处理返回结果
	private void sendCmd(int cmd, JSONObject obj, final int msgType) {
		// One callback serves every request and dispatches on the reply's command number. A reply
		// whose command has no case here is ignored.
		msgLayer.req(cmd, obj, msgType, new MsgLayer.ICallback() {

			@Override
			public void proc(int cmd, JSONObject obj) {
				switch (cmd) {
				case 103:// 查询当前用户（家人）是否在线
					// opt returns the raw value, so S must be the string "1". A numeric 1 falls
					// into the offline branch.
					if (obj.opt("S").equals("1")) {
						runOnUiThread(new Runnable() {
							public void run() {
								callIconBtn.setBackgroundResource(R.drawable.chat_call);
								mCallBtn.setEnabled(true);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								callIconBtn.setBackgroundResource(R.drawable.chat_call_offline);
								mCallBtn.setEnabled(false);
							}
						});
					}
					break;
				case 104:// 登录完成后 会调用其他协议
					System.out.println(obj.toString());
					// The usid from the 104 reply becomes the manager's own user ID, before the
					// chat members are set from the rid and role read in jsmethod_chat.
					String uid = obj.optString("usid");
					messageManager.setUID(uid);

					messageManager.chatMenberChange(rid, role);

					getAllUserId(); //357 获取个人资料
					break;
				case 357:// 成员信息列表
					try {
						// R holds the member list as a JSON string, which is parsed here into an
						// array.
						JSONArray jarry = new JSONArray(obj.optString("R"));
						for (int i = 0; i < jarry.length(); i++) {

							String usid = jarry.getJSONObject(i).optString(
									"USID", "");
							String rold = jarry.getJSONObject(i).optString(
									"FAMILYROLE", "");
							//A，B表示智能设备
							String usrid = jarry.getJSONObject(i).optString(
									"USRID", "");
							// If several members have role A or B, the last one in the list
							// becomes devid.
							if (rold.equals("A") || rold.equals("B")) {
								devid = usrid;
							}
							messageManager.putUserInfo(usid,
									jarry.getJSONObject(i));

							messageManager.putCallUserRole(usrid,rold);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The adapter is refreshed even when parsing fails partway, so it shows
					// whatever members were stored before the failure.
					messageAdapter.refresh(messageManager);
					if (isFirst) {
						getDevId();
						isFirst = false;
					}
					break;
				case 386:
					try {
						// Only stores each member's info. Unlike 357, this branch neither sets
						// devid nor refreshes the adapter.
						JSONArray jarry = new JSONArray(obj.optString("R"));
						for (int i = 0; i < jarry.length(); i++) {
							String usid = jarry.getJSONObject(i).optString("USID", "");
							messageManager.putUserInfo(usid, jarry.getJSONObject(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 387:
					try {
						JSONArray jarry = new JSONArray(obj.optString("R"));
						// Only the first entry's USID is queried with 103; with no entry none is.
						String usid = jarry.getJSONObject(0).optString("USID");
						// The presence answer comes back as a 103 reply to this same callback.
						sendCmd(103, new JSONObject(HMap.init().add("ID", usid)), NLayer.MsgType.SYSTEM);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}

			@Override
			public void error(JSONObject obj_err) {

			}
		});
	}
	//注册命令监听
	private void regCmd(int cmd) {
		// Registers a standing listener, unlike sendCmd's single reply per request. The shared
		// callback ignores every command except 98, 99 and 1002.
		msgLayer.reg(cmd, mContext, new MsgLayer.ICallback() {
			@Override
			public void proc(int cmd, JSONObject data) {
				switch (cmd) {

				case 98:// 设备离线，禁用通话
					// Presence changes for members other than devid, or before devid is known, are
					// ignored.
					if (devid != null && devid.equals(data.opt("USRID"))) {
						runOnUiThread(new Runnable() {
							public void run() {
								callIconBtn.setBackgroundResource(R.drawable.chat_call_offline);
								mCallBtn.setEnabled(false);
							}
						});
					}
					break;
				case 99:// 设备在线，启用通话
					if (devid != null && devid.equals(data.opt("USRID"))) {
						runOnUiThread(new Runnable() {
							public void run() {
								callIconBtn.setBackgroundResource(R.drawable.chat_call);
								mCallBtn.setEnabled(true);
							}
						});
					}
					break;
				case 1002:// 用户改变群组名称的通知接口
					Log.e("1002", "收到没");
					// A missing or empty NAME leaves the title unchanged, but the member list is
					// still reloaded with 357.
					groupName = data.optString("NAME", "");
					// 更新UI
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!groupName.equals("")){
								groupNameTv.setText(groupName);
							}

						}
					});
					getAllUserId();
					break;
				}
			}

			@Override
			public void error(JSONObject arg1) {
			}
		});
	}

	private void transCmd(int cmd, String id, JSONObject obj) {
		// The reply goes to a callback that discards it.
		msgLayer.transCmmd(cmd, id, obj, new MsgLayer.ICallback() {
			@Override
			public void proc(int cmd, JSONObject data) {

			}

			@Override
			public void error(JSONObject obj) {
			}
		});
	}

	// h5发送
	public void jsmethod_sendMessage(final UZModuleContext mc) {//发送聊天信息
		// This local rid hides the field, so the message goes to the GROUPID given here, not to
		// the chat's own rid.
		String rid = mc.optString("GROUPID");
		String msg = mc.optString("MSG");
		// Sent as a 201 request with message type 1. Success always reports Flag 0, whatever the
		// reply holds.
		msgLayer.req(201,
				new JSONObject(HMap.init().add("MTYPE", "V").add("RID", rid).add("TID", "").add("CSTAT", "0").add("CTYPE", "H").add("MSG", msg)), NLayer.MsgType.SYSTEM,
				new MsgLayer.ICallback() {
					@Override
					public void proc(int cmd, JSONObject obj) {
						mc.success(new JSONObject(HMap.init().add("Flag", 0)), false);
					}
					@Override
					public void error(JSONObject obj) {
						// 错误回调
						mc.error(null, obj, false);
					}
				});
	}

	// 设置消息免打扰
	public void jsmethod_setDisturb(UZModuleContext mc) {
		String disturb = mc.optString("S");
		// The value is only stored globally; nothing in this module reads it back.
		Global.DISTURB = disturb;
	}
	//开始通知
	public void jsmethod_startNotice(UZModuleContext mc) {
		// 判断服务是否在运行
		if (!isServiceWork(mContext, "com.nortavia.service.NotificationService")) {
			// The service is started only when it is not already running, judged by matching its
			// class name among running services.
			getContext().startService(
					new Intent(getContext(), NotificationService.class));
		}
	}
	public void jsmethod_stopNotice(UZModuleContext mc) {
		// The service is stopped only when a running service with that class name is found.
		if (isServiceWork(mContext, "com.nortavia.service.NotificationService")) {
			getContext().stopService(
					new Intent(getContext(), NotificationService.class));
		}
	}
	//查询服务是否工作
	public boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are searched.
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(100);
		if (myList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName();
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
	//通知页面跳转到聊天界面
	private void gotoChatView(){
		try {
			// Called from ProcessHandler on message 1. If no chatting callback is registered, get
			// returns null and the resulting exception is caught and printed.
			cbm.get("chatting").success(new JSONObject(),false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//收到广播后回调页面的SET
	public class OpenHtmlReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		 	// Fires the page's SET callback for any broadcast this receiver gets.
		 	cbm.get("SET").success(new JSONObject(),false);
		}

	}
	

}
