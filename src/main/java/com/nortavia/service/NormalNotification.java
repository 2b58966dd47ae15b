/*
 * Turns an incoming chat message in JSON into a status-bar notification: setData filters the
 * message and extracts its text, then showNotification posts it under the fixed id 0, which
 * cancelNotification removes. Messages from the local user, and any message while Global.DISTURB
 * is "1", produce nothing.
 */
package com.nortavia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.nortavia.activity.EntranceActivity;
import com.nortavia.utils.Global;
import com.garvarel.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalNotification {
	private String mType;
	private String mContent;
	private String mRid;//房间ID
	private Object mUid;//发送者的ID
	private String mTitle;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private MsgLayer msgLayer;
	private SharedPreferences sp;
	
	private String mDisturb;
	
	
	public NormalNotification(Context cx){
		this.mContext=cx;
		mNotificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		msgLayer=MsgLayer.ref(mContext);
	}
	/**
	 * 显示通知部分
	 */
	public void showNotification() {
				
				long when = System.currentTimeMillis();
				NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext);
				notification.setSmallIcon(R.drawable.uz_icon);
				notification.setTicker(mContent);
				notification.setContentTitle("智能金洋");
				notification.setContentText(mContent);
				notification.setAutoCancel(true);
				notification.setDefaults(Notification.DEFAULT_ALL);					
				Intent it = new Intent(mContext, EntranceActivity.class);
				// NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
				// reuses an instance already on top.
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				//处理点击后进入的流程
				Bundle b=new Bundle();
				b.putBoolean("flag", true);
				b.putLong("index", Calendar.getInstance().getTimeInMillis());
				it.putExtras(b);
				// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose extras
				// are overwritten by each new notification.
				PendingIntent ti = PendingIntent.getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setContentIntent(ti);
				// The fixed id 0 makes each notification replace the previous one instead of
				// stacking.
				mNotificationManager.notify(0, notification.getNotification());
			}
	public void setData(JSONObject obj){
		mRid=obj.optString("RID");
		mUid=obj.optString("UID");
		/**
		 * 如果uid不是我自己，那么显示通知；
		 */
		if(!mUid.equals(msgLayer.getMacInfo().usid)){
				mType=obj.optString("MTYPE");
				mRid=obj.optString("RID");	
				if(!Global.DISTURB.equals("1")){
					// Type V shows a fixed text; other types show the M text of their MSG.
					if(mType.equals("V")){
						mContent="收到一条语音";
					}else{
						// If MSG is not valid JSON, the raw MSG string is shown instead.
						try{
							mContent=new JSONObject(obj.optString("MSG")).optString("M");
						}catch(JSONException e){
							mContent=obj.optString("MSG");
						}
					}
					showNotification();
				}
		}
	}
	/**
	 * 取消通知；
	 */
	public void cancelNotification() {
		mNotificationManager.cancel(0);
	}

}
