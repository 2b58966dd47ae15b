/*
 * Shows one VoIP call screen and keeps the device suited to a call while it is open. onCreate
 * wires the buttons, takes a proximity wake lock and disables the keyguard. The VoIP listener then
 * drives the view: the incoming or outgoing ringing layout, a one-second timer once the call is
 * answered, and closing the screen on release. The proximity sensor switches audio between speaker
 * and earpiece. Global.isCall, callerID and calledID are shared state that this activity reads and
 * then resets in onDestroy, which also undoes the wake lock, the keyguard change and the sensor
 * registration.
 */
package com.nortavia;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavia.msg.IVoIPCallActivty;
import com.nortavia.msg.LECDevice;
import com.nortavia.msg.Listener;
import com.nortavia.service.MsgLayer;
import com.nortavia.utils.Global;
import com.nortavia.utils.IdType;
import com.nortavia.utils.TimeUtil;
import com.garvarel.R;

import java.util.List;

public class CallActity extends IVoIPCallActivty implements SensorEventListener {
    public final static String TAG = "CallActity";
    SurfaceView remoteView;
    SurfaceView localView;
    private TextView msgTextView;
    private TextView role1TextView;
    private TextView role2TextView;
    private TextView timeTextView;
    private ImageView role1ImageView;
    private ImageView role2ImageView;
    private ImageButton rejBtn;
    private ImageButton cutBtn;
    private ImageButton acceptBtn;
    private AnimationDrawable anim;
    private MsgLayer msgLayer;
    private SensorManager mManager;
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
    private AudioManager audioManager;
    private KeyguardManager.KeyguardLock kl;
    /**
     * Handed to the base class through getVoIP; only doProc reacts, and the two media-type switch
     * callbacks are empty.
     */
    private final Listener.VoIP voip = new Listener.VoIP() {
        @Override
        public void onSwitchCallMediaTypeResponse(String callid,
                                                  LECDevice.CallType calltype) {

        }

        @Override
        public void onSwitchCallMediaTypeRequest(String callid,
                                                 LECDevice.CallType calltype) {

        }

        @Override
        public void doProc(String callId, final String caller, String called,
                           LECDevice.CallDirect cdr, LECDevice.CallState callState, int obj) {
            Log.e("dd", "");
            // View changes go through runOnUiThread and the timer is started by posting to handle,
            // so this callback may arrive on any thread. PROCEEDING and ALERTING share one branch
            // and differ only by call direction.
            switch (callState) {
                case PROCEEDING:
                case ALERTING:
                    switch (cdr) {
                        case INCOMING:
                            // Incoming call: slot 1 shows the caller, slot 2 shows this device's
                            // own user id from MsgLayer, and the user gets accept and reject
                            // buttons instead of hang-up.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getMyHead(caller);
                                    getOtherHead(msgLayer.getMacInfo().userId + "");
                                    msgTextView.setText("接听中 ...");
                                    rejBtn.setVisibility(View.VISIBLE);
                                    acceptBtn.setVisibility(View.VISIBLE);
                                    cutBtn.setVisibility(View.GONE);
                                }
                            });
                            break;
                        case OUTGOING:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    msgTextView.setText("正在呼叫...");
                                }
                            });
                            break;
                    }
                    break;
                case ANSWERED:
                    // Starts the elapsed-time ticker; from here on, callRunnable reposts itself
                    // every second.
                    handle.post(callRunnable);
                    break;
                case RELEASED:
                    // The remote side ended the call, so call resources are released and the
                    // screen closes.
                    releaseCall();
                    finish();
                    break;
                case FAILED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            msgTextView.setText("拨打失败");
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Number of timer ticks since the call was answered, one per second.
     */
    int elapsedSeconds = 0;
    /**
     * Created on the thread that builds the activity, so callRunnable runs there; setting it to
     * null stops the ticker from rescheduling.
     */
    Handler handle = new Handler();
    Runnable callRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the first tick replaces the status text; later ticks update just the time.
            if (msgTextView != null && elapsedSeconds == 0) {
                msgTextView.setText("通话中...");
            }
            elapsedSeconds++;
            // Seconds become milliseconds for the formatter, e.g. the 65th tick passes 65000.
            String time = TimeUtil.getTimeString1(elapsedSeconds * 1000);
            if (timeTextView != null) {
                timeTextView.setText(time);
            }
            // The hang-up button and onDestroy null handle after removing callbacks, so a tick
            // that is already running does not post itself again.
            if (handle != null) {
                handle.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_layout);
        // regSensor must come first, because it creates audioManager and mManager, which are used
        // below and in onResume.
        regSensor();
        // lsnEvent binds the three buttons, which the outgoing branch below hides or shows.
        lsnEvent();
        msgTextView = (TextView) findViewById(R.id.tv_msg);
        role1TextView = (TextView) findViewById(R.id.tv_role_1);
        role2TextView = (TextView) findViewById(R.id.tv_role_2);
        timeTextView = (TextView) findViewById(R.id.tv_time);
        role1ImageView = (ImageView) findViewById(R.id.iv_role1);
        role2ImageView = (ImageView) findViewById(R.id.iv_role2);
        ImageView animIV = (ImageView) findViewById(R.id.anim);
        anim = (AnimationDrawable) animIV.getDrawable();
        anim.start();
        // Read by onSensorChanged to decide how to handle the wake lock; reset to false in
        // onDestroy.
        Global.isCall = true;
        msgLayer = MsgLayer.ref(this);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // When both ids are non-empty, this device is treated as the caller and shows only the
        // hang-up button; otherwise the buttons stay as the layout defines them until doProc
        // reports an incoming call. Global.callerID must not be null here.
        if (!Global.callerID.equals("") && !Global.calledID.equals("")) {//说明是拨打方

            getMyHead(Global.callerID);
            getOtherHead(Global.calledID);
            rejBtn.setVisibility(View.GONE);
            acceptBtn.setVisibility(View.GONE);
            cutBtn.setVisibility(View.VISIBLE);

        }

    }

    private void lsnEvent() {
        rejBtn = (ImageButton) findViewById(R.id.btn_reject_line);
        cutBtn = (ImageButton) findViewById(R.id.btn_cut_line);
        acceptBtn = (ImageButton) findViewById(R.id.btn_accept_line);
        rejBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectCall();
                finish();
            }
        });
        cutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing callbacks drops a pending tick, and nulling handle stops a running one
                // from reposting, so onDestroy skips this step afterwards.
                handle.removeCallbacks(callRunnable);
                handle = null;
                timeTextView.setText("");
                rejectCall();
                finish();
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After accepting, only the hang-up button stays visible.
                acceptCall();
                rejBtn.setVisibility(View.GONE);
                acceptBtn.setVisibility(View.GONE);
                cutBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void regSensor() {
        /** 初始化感应器管理器 **/
        mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A proximity wake lock turns the screen off while something covers the sensor;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        localWakeLock = localPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is disabled so the call screen shows over the lock screen; onDestroy
        // re-enables it.
        kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();// 解锁
        // Held from creation on; onStop may release it, and onResume acquires it again.
        localWakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // Cleanup reverses onCreate: stop the ticker, release the call, stop the animation,
        // unregister the sensor, release the wake lock and re-enable the keyguard, then reset the
        // shared Global call state.
        if (handle != null && callRunnable != null) {
            handle.removeCallbacks(callRunnable);
            handle = null;
        }
        releaseCall();
        anim.stop();
        if (mManager != null) {
            mManager.unregisterListener(this);// 注销传感器监听
        }
        if (localWakeLock != null) {
            // Releasing a wake lock that is not held throws, and onStop may already have released
            // it.
            if (localWakeLock.isHeld()) {
                localWakeLock.release();
            }
        }
        kl.reenableKeyguard();

        // Reset to empty rather than null, since onCreate calls equals on them.
        Global.callerID = "";
        Global.calledID = "";
        Global.isCall = false;
        super.onDestroy();
    }

    /**
     * 手势感应监听
     */
    @Override
    protected void onResume() {
        Sensor defaultSensor = mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The listener is registered on each resume and unregistered in onStop.
        mManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // onStop lets the wake lock go when the app went to the background; take it again.
        if (!localWakeLock.isHeld()) {
            localWakeLock.acquire();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The wake lock is released only when the app has gone to the background, not on navigation
        // within this app.
        if (isApplicationBroughtToBackground()) {

            if (localWakeLock != null && localWakeLock.isHeld()) {
                localWakeLock.release();
            }
        }
        if (mManager != null) {
            mManager.unregisterListener(this);
        }
        super.onStop();
    }

    // 判断程序是否在后台运行的方法
    public boolean isApplicationBroughtToBackground() {
        // Returns true only when this app's process has left the foreground, i.e. another app is in
        // front. No process list counts as foreground.
        ActivityManager am = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(getPackageName())) {
                    // Any importance other than foreground, such as visible or cached, counts as
                    // background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A list that lacks this package also counts as foreground.
        return false;
    }

    @Override
    protected Listener.VoIP getVoIP() {
        return voip;
    }

    @Override
    protected SurfaceView getRemoteView() {
        return remoteView;
    }

    @Override
    protected SurfaceView getLocalView() {
        return localView;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Fills slot 1 from the role that MessageManager reports for the id. A null role leaves the
     * slot unchanged. A blank role shows the default picture and the id formatted by IdType.UD,
     * which needs a numeric id. Any other role loads resources by name, e.g. role "Dad" gives
     * drawable family_roledad and string family_role_dad.
     */
    private void getMyHead(String caller) {
        //设置头像,player1
        String type = MessageManager.getRole(caller);
        if (type != null) {
            if (type.trim().equals("")) {
                role1ImageView.setImageResource(R.drawable.family_role_defaut);
                role1TextView.setText(IdType.UD.toStr(Long.parseLong(caller)));
            } else {
                int id = getResources()
                        .getIdentifier("family_role" + type.toLowerCase(), "drawable", getPackageName());
                role1ImageView.setImageResource(id);
                int nid = getResources()
                        .getIdentifier("family_role_" + type.toLowerCase(), "string", getPackageName());
                role1TextView.setText(nid);

            }
        }
    }

    /**
     * Same lookup as getMyHead, applied to slot 2; keep the two resource-name patterns in step.
     */
    private void getOtherHead(String calledId) {
        //player2
        String type = MessageManager.getRole(calledId);
        if (type != null) {
            if (type.trim().equals("")) {
                role2ImageView.setImageResource(R.drawable.family_role_defaut);
                role2TextView.setText(IdType.UD.toStr(Long.parseLong(calledId)));
            } else {
                int id = getResources()
                        .getIdentifier("family_role" + type.toLowerCase(), "drawable", getPackageName());
                role2ImageView.setImageResource(id);
                int nid = getResources()
                        .getIdentifier("family_role_" + type.toLowerCase(), "string", getPackageName());
                role2TextView.setText(nid);
            }
        }

    }

    /** 传感器数值发生变化时调用该方法 **/
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] its = event.values;
        // Only proximity readings are handled; onResume registers just that sensor.
        if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            System.out.println("its[0]:" + its[0]);
            // Only an exact 0.0 reading counts as near, which sends audio to the earpiece in
            // communication mode; any other distance takes the far branch and switches back to
            // speaker in normal mode.
            if (its[0] == 0.0) {// 贴近手机
                audioManager.setSpeakerphoneOn(false);
    			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    			System.out.println("hands up");
    			Log.d(TAG, "hands up in calling activity");
                // During a call, the proximity wake lock stays held so that covering the sensor
                // blanks the screen.
                if (Global.isCall){//通话中
                    if(!localWakeLock.isHeld()){
                        localWakeLock.acquire();
                    }

                }else{//待机
                	if(!localWakeLock.isHeld()){
                		localWakeLock.release();
                        localWakeLock.setReferenceCounted(false);
                	}               	 
                }
            } else {// 远离手机

                audioManager.setSpeakerphoneOn(true);
    			audioManager.setMode(AudioManager.MODE_NORMAL);
    			System.out.println("hands moved");
    			Log.d(TAG, "hands moved in calling activity");

                if(Global.isCall){
                    if (!localWakeLock.isHeld()) {
                        localWakeLock.setReferenceCounted(false);
                        localWakeLock.release();
                    }
                }
            }
        }
    }

}
