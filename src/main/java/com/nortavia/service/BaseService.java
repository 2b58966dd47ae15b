/*
 * Base for services that react to connectivity changes and restart one another. The shared
 * receiver turns CONNECTIVITY_ACTION into onNetworkEnable or onNetworkDisable, depending on
 * whether an active network is connected. It turns an action starting with "::" into startService
 * on the class named by the rest of the action. Subclasses register only the actions they need,
 * and onDestroy broadcasts "::" plus this service's own class name for a peer to pick up.
 */
package com.nortavia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.nortavia.utils.TL;

/**
 * 服务基类：网络变化通知；两个服务互相守护，一方销毁时广播"::"+类名，另一方收到后重新启动它。
 */
public abstract class BaseService extends Service {

	/** 子类在 onCreate 中按需注册自己关心的 action */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (isNetworkAvailable()) {
					onNetworkEnable();
				} else {
					onNetworkDisable();
				}
			} else if (action.startsWith("::")) {
				Log.i(getName(), "重新启动服务 " + action.substring(2));
				// The text after "::" is a full class name from getName, resolved in this app's
				// package.
				startService(new Intent().setClassName(context, action.substring(2)));
			}
		}
	};

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// MsgService stops itself before registering it when its configuration can't be loaded
		}
		// The receiver is unregistered first, so this service never hears its own restart request.
		sendBroadcast(new Intent("::" + getName()));
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public String getName() {
		return getClass().getName();
	}

	protected boolean isNetworkAvailable() {
		return TL.isNetworkAvailable(this);
	}

	protected abstract void onNetworkEnable();

	protected abstract void onNetworkDisable();
}
