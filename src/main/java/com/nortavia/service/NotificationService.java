package com.nortavia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Background service that, on each start, registers with MsgLayer for SYSTEM command 202 and turns
 * every such message into a notification through a new NormalNotification; onDestroy unregisters
 * the same command, context and type.
 */
public class NotificationService extends Service {
	
	private MsgLayer mMsgLayer;
	private NormalNotification mNn;
	Handler timer=new Handler();
	Runnable runnable=new Runnable(){
		@Override
		public void run() {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMsgLayer.unReg(202, this.getApplicationContext(), NLayer.MsgType.SYSTEM);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mMsgLayer=MsgLayer.ref(this);
		mMsgLayer.reg(202,getApplicationContext(),NLayer.MsgType.SYSTEM, new MsgLayer.ICallback() {
			@Override
			public void proc(int fid, JSONObject json) {	
				mNn=new NormalNotification(NotificationService.this);
				mNn.setData(json);
			}

			@Override
			public void error(JSONObject json) {
			}
		});
		System.out.println("启动了么");
		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// registration again.
		return START_STICKY;
	}

}
