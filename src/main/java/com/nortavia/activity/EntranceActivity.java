/*
 * Main entrance screen built on the platform's entrance activity, with a shared no-network dialog,
 * a one-time old-Android warning and a check when the app comes back from the background. onCreate
 * registers a receiver for four request and login actions; each shows the dialog only while the
 * network is unavailable. onStop marks the activity inactive when the whole app has left the
 * foreground, and the next onResume reads the app parameter JSON. A new index with flag true sends
 * message 1 to ChatModoule.processHandler. The static flag and index are shared by all instances
 * in the process.
 */
package com.nortavia.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.example.sinvoicedemo.MainActivity;
import com.nortavia.jsapi.ChatModoule;
import com.nortavia.utils.TL;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EntranceActivity extends com.uzmap.pkg.EntranceActivity {
    /**
     * Holds the decision taken in onResume; it is reset to false right after use so it never
     * carries over to the next resume.
     */
    public static boolean flag = false;
    /**
     * Last index read from the app parameter; being static it outlives recreation of this activity
     * within the same process.
     */
    public static long index  = 0;
    /**
     * Cleared only by onStop when the app is in the background, and set again at the end of the
     * onResume check.
     */
    private boolean isActive = true;
    private AlertDialog dialog;
    private loginBroadcastReciver loginBroadcastReciver;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.ref().init(this);
        loginBroadcase();

        // Built once and reused by the receiver, which checks isShowing so repeated broadcasts
        // never stack several dialogs.
        dialog = new AlertDialog.Builder(this)
                .setTitle("无网络连接")
                .setMessage("网络连接失败，请尝试按照以下方式检测：\n" +
                        "1.请检测手机是否连上移动网络或wifi热点。\n" +
                        "2.请检查路由器是否可以连接上Internet\n" +
                        "3.请查看示例应用网络权限是否为“允许”。")
                .setPositiveButton("我了解了", null)
                .create();
        sp=getSharedPreferences("ZB", Context.MODE_PRIVATE);
        // OS stays 0 until the warning has been shown once. For example, a first launch on API 16
        // shows it and stores OS=1, so later launches skip it; on API 19 or above nothing is
        // written.
        if((sp.getInt("OS", 0)==0) && (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)){
            new AlertDialog.Builder(this)
                    .setTitle("版本过低")
                    .setMessage("当前手机版本过低，将会影响软件的部分功能，请在android4.4 或以上的手机使用。")
                    .setPositiveButton("ok", null)
                    .show();
            SharedPreferences.Editor editor1=sp.edit();
            editor1.putInt("OS", 1);
            editor1.commit();
        }

    }
    private void loginBroadcase(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nortavia.login.error");
        intentFilter.addAction("com.nortavia.login.paraerr");
        intentFilter.addAction("com.nortavia.req.nonetwork");
        intentFilter.addAction("com.nortavia.req.noright");
        loginBroadcastReciver = new loginBroadcastReciver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired to avoid
        // leaking the receiver.
        registerReceiver(loginBroadcastReciver, intentFilter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginBroadcastReciver);

    }
    private class loginBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All four actions are handled the same way, and the dialog appears only if TL reports
            // no network, so an error broadcast while online does nothing.
            if((intent.getAction().equals("com.nortavia.req.nonetwork")
                    || intent.getAction().equals("com.nortavia.req.noright")
                    || intent.getAction().equals("com.nortavia.login.error")
                    || intent.getAction().equals("com.nortavia.login.paraerr"))
                    && !TL.isNetworkAvailable(getApplicationContext())){
                if(!dialog.isShowing()){
                    dialog.show();
                }

            }
        }

    }
    @Override
    protected void onResume() {
        // Runs only after onStop found the app in the background; the first resume after creation
        // is skipped because isActive starts true.
        if(!isActive){
            JSONObject json;
            try {
                String r = getAppParam();
                // A missing, empty or "{}" parameter means nothing is pending.
                if(r==null || r.equals("") ||r.equals("{}")){
                    flag = false;
                }else{

                    json = new JSONObject(r);
                    boolean tmpflag = json.getBoolean("flag");
                    long newIndex = json.getLong("index");
                    // The index guards against acting twice on the same parameter. With stored
                    // index 5, a parameter index of 5 gives flag false; index 6 with flag true
                    // stores 6 and triggers the handler message.
                    if(newIndex==index){
                        flag = false;
                    }else{
                        index = newIndex;
                        flag = tmpflag;
                    }

                }
            } catch (JSONException e) {
                // A missing or mistyped key leaves flag and index as they were; flag is normally
                // already false because it is reset after each use.
                e.printStackTrace();
            }
            if(flag){
                if(ChatModoule.processHandler!=null){
                    ChatModoule.processHandler.sendEmptyMessage(1);
                }
                flag = false;
            }
            isActive = true;
        }
        super.onResume();
    }
    @Override
    protected void onStop() {
        // A stop caused by another screen of this app keeps isActive true, so only a real return
        // from the background runs the onResume check.
        if(isApplicationBroughtToBackground()){
            isActive = false;
        }
        super.onStop();
    }
    /**
     * 当前程序是否已切到后台
     */
    public boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // No process list is treated as foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(getPackageName())) {
                    // Any importance other than IMPORTANCE_FOREGROUND counts as background; the
                    // first process whose name matches the package decides.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
