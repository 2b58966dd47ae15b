/*
 * Sticky background service that, when created, subscribes the receiver it inherits from
 * BaseService to login, logout, request-failure and service actions; its network availability
 * hooks are empty. startTask schedules an hourly broadcast starting at 21:35 today.
 */
package com.nortavia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

/**
 * 处理服务；
 *
 */
public class ProcService extends BaseService{
	private AlarmManager alarmManager;
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter f = new IntentFilter();
		f.addAction("::com.nortavia.service.MsgService");
		f.addAction("com.nortavia.login.delay");
		f.addAction("com.nortavia.login.delay.starting");
		f.addAction("com.nortavia.login.paraerr");
		f.addAction("com.nortavia.login.error");
		f.addAction("com.nortavia.login");
		f.addAction("com.nortavia.login.authz.fails");//authz credential failed;
		f.addAction("com.nortavia.logout");
		f.addAction("com.nortavia.req.noright");
		f.addAction("com.nortavia.req.nonetwork");
		// Registering once in onCreate rather than in onStartCommand keeps repeated starts from
		// adding the receiver twice.
		registerReceiver(receiver, f);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	protected void onNetworkEnable() {
	}

	@Override
	protected void onNetworkDisable() {
	}

	//开启定时任务
	private void startTask() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 21);//小时
		calendar.set(Calendar.MINUTE, 35);// 分
		calendar.set(Calendar.SECOND, 0);// 秒
		Intent i = new Intent("com.imindo.service.start");//另写一个广播
		i.putExtra("time", calendar.getTimeInMillis());
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC,calendar.getTimeInMillis(),sender);// 设置定时器
		// Passing the same PendingIntent replaces the one-shot alarm from set with this repeating
		// one, which fires every hour from 21:35; if that time has already passed today, the first
		// delivery comes right away.
		alarmManager.setRepeating(AlarmManager.RTC,calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR,sender);
	}
}
