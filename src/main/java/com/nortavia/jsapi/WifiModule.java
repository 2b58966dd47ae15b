/*
 * Bridges script calls from the web view to Wi-Fi, hotspot and mobile-data checks, and to a device
 * pairing flow run over P2PLayer. Most methods answer once through their call context.
 * jsmethod_connectAP instead keeps its context open and sends single-letter codes through stat as
 * the P2P callbacks advance: A when a peer broadcast is handled, B once credentials are sent, C
 * then D on the closing command, E on the login broadcast and F on any error. netWorkType,
 * recorded by jsmethod_connectAP, later decides whether Wi-Fi is reopened, and loginReceiver is
 * shared state guarded by this object's lock.
 */
package com.nortavia.jsapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.nortavia.netinfo.NetCodec;
import com.nortavia.service.P2PCallbackInterface;
import com.nortavia.service.P2PLayer;
import com.nortavia.utils.CommonUtils;
import com.nortavia.utils.HMap;
import com.nortavia.utils.WifiAdmin;
import com.nortavia.utils.WifiApAdmin;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiModule extends UZModule {
    /**
     * Reset to 0 at the start of each jsmethod_connectAP call.
     */
    int time = 0;
    /**
     * Captured at the start of jsmethod_connectAP. A value of 2 makes both the closing command and
     * jsmethod_disconnect reopen Wi-Fi after closing it. Stays 0 until the first connect call.
     */
    private int netWorkType;
    private final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * One layer per module. Each jsmethod_connectAP call re-initializes it, and the closing
     * command and jsmethod_disconnect disable it.
     */
    private final P2PLayer p2pLayer;
    private final SharedPreferences sp;
    /**
     * Set true only by command id 0x10 and reset to false by each jsmethod_connectAP call.
     */
    private boolean connect = false;
    /**
     * The pending login receiver, or null once it has fired or been cleaned. It is read and
     * replaced under this object's lock so that onClean, loginBroadcase and the receiver itself
     * agree on whether it is still registered.
     */
    private BroadcastReceiver loginReceiver;

    public WifiModule(UZWebView webView) {
        super(webView);
        Log.i("WIFIMODULE", "init wifi module");
        // Preferences file "garvarel" receives the "dvid" key written by jsmethod_connectAP.
        sp = mContext.getSharedPreferences("garvarel", Context.MODE_PRIVATE);
        p2pLayer = new P2PLayer();
    }

    @Override
    protected synchronized void onClean() {
        Log.i("WIFIMODULE", "uninit wifi module");
        // Only a receiver that has not fired is still held here, because a receiver clears the
        // field before unregistering itself.
        if (loginReceiver != null) {
            mContext.unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
    }

    /**
     * 判断当前wifi的加密类型
     *
     * @param mc SSID
     */
    public void jsmethod_getWifiSecType(UZModuleContext mc) {
        /** 获取SSID参数 */
        String ssid = mc.optString("SSID");
        // Answers {"SEC": ...} with whatever wifiSec reports for the SSID, passing true as the
        // delete flag for a one-shot answer.
        JSONObject ret = new JSONObject(HMap.init().add("SEC", WifiAdmin.ref(mContext).wifiSec(ssid)));
        mc.success(ret, true);
    }

    /**
     * One-shot listener for "com.nortavia.login". On the first broadcast it reports "E" and
     * unregisters itself. A new one is registered on every P2P broadcast received in
     * jsmethod_connectAP, in place of the one still waiting.
     */
    private synchronized void loginBroadcase(final UZModuleContext mc, final Context ctx) {
        // Drops the previous receiver first, so at most one login receiver is registered at a
        // time.
        if (loginReceiver != null) {
            ctx.unregisterReceiver(loginReceiver);
        }
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The lock and identity check ignore a late delivery to a receiver that was
                // already replaced or cleaned, so E is sent at most once per registration and no
                // receiver is unregistered twice.
                synchronized (WifiModule.this) {
                    if (loginReceiver != this) {
                        return;
                    }
                    loginReceiver = null;
                }
                Log.e("wifiOpen", "收到广播了吗");
                stat(mc, "E", false);
                ctx.unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nortavia.login");
        ctx.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * 发送状态响应
     */
    private void stat(final UZModuleContext mc, final String msg, final Boolean delete) {
        Log.w("RTN", mc.toString() + "-->" + msg);
        // Posts the answer through runOnUiThread, so callers on any thread deliver it on the UI
        // thread. The delete argument decides whether the context stays open for later codes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mc.success(new JSONObject(HMap.init().add("R", msg)), delete);
            }
        });
    }

    /**
     * 判断是否是ap状态
     */
    public void jsmethod_isApStart(UZModuleContext mc) {
        mc.success(new JSONObject(HMap.init().add("R", WifiAdmin.ref(mContext).isAp())), true);
    }

    /**
     * 是否在热点模式对当前网络进行切换
     */
    public void jsmethod_start4G(final UZModuleContext mc) {
        // Registers a fresh receiver on every call before the toggle below, so it sees the state
        // change that the toggle causes.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                if (WIFI_AP_STATE_CHANGED_ACTION.equals(act)) {
                    int wifiApState = intent.getIntExtra("wifi_state", 0);
                    Log.e("H3c", "wifiApState" + String.valueOf(wifiApState));
                    // Only states 10 and 12 answer. State 10 unregisters this receiver and reports
                    // AP 1. State 12 reports AP 0 and keeps listening. Every other state is
                    // ignored.
                    switch (wifiApState) {
                        case 10:
                            if (mContext != null) {
                                mContext.unregisterReceiver(this);
                            }
                            mc.success(new JSONObject(HMap.init().add("AP", 1)), true);
                            break;
                        case 12:
                            mc.success(new JSONObject(HMap.init().add("AP", 0)), true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }, mFilter);
        // The Wi-Fi side is closed before the hotspot starts, and the hotspot is closed before
        // Wi-Fi reopens, so only one of them is asked to run at a time.
        if (
                WifiAdmin.ref(mContext).isAp()
                ) {
            /** AP模式转WIFI模式 */
            WifiApAdmin.ref(mContext).closeWifiAp();
            WifiAdmin.ref(mContext).openWifi();
        } else {
            /** WIFI模式转AP模式 */
            WifiAdmin.ref(mContext).closeWifi();
            WifiApAdmin.ref(mContext).startWifiAp("znjy", "12345678");
        }
    }

    /**
     * 判断4G网络是否连接
     */
    public void jsmethod_isMobileConnected(UZModuleContext mc) {
        /** sim卡是否存在 && 数据开关是否开启 */
        if (CommonUtils.getSimState(mContext) && CommonUtils.getMobileDataState(mContext, null)) {
            // R is true only when both checks hold. If either fails, R is false.
            mc.success(new JSONObject(HMap.init().add("R", true)), true);
        } else {
            mc.success(new JSONObject(HMap.init().add("R", false)), true);
        }
    }

    /**
     * 连接WIFI
     */
    public void jsmethod_connectAP(final UZModuleContext mc) {
        // Clears the per-attempt state so that a repeated call starts fresh.
        connect = false;
        time = 0;
        final Context context = mContext;
        // Read before any Wi-Fi switching below, so the later restore step depends on the network
        // state before pairing.
        netWorkType = WifiAdmin.ref(context).getNetWorkType(mContext);
        // DVID defaults to "" and is committed synchronously under "dvid". For example, DVID "A1"
        // makes the network joined below "LF_A1", and an empty DVID gives "LF_".
        String dvid = mc.optString("DVID", "");
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dvid", dvid);
        editor.commit();
        Log.e("SSID", mc.optString("SSID", ""));
        Log.e("SEC", mc.optString("SEC", ""));
        Log.e("SSID", mc.optString("SSID", ""));
        WifiApAdmin.ref(mContext).connectWifi("LF_" + dvid, "12345678", 2);
        // Mode 1 with these callbacks, each of which returns 0. mIP and mRPID hold the sender of
        // the latest broadcast.
        p2pLayer.init(1, context, new P2PCallbackInterface() {
            private String mIP, mRPID;

            // Drops any existing connection to the broadcasting RPID, opens a new one and reports
            // A. An exception skips A, but a fresh login receiver is still registered afterwards.
            public int onRecvdBroadcast(short sock_id, short from_id, HashMap<String, String> recv_broad_data) {
                mIP = recv_broad_data.get("RIP");
                mRPID = recv_broad_data.get("RPID");

                try {
                    Log.e("CCL", "in android, ip: " + mIP + " pid: " + mRPID);
                    p2pLayer.deleteConnection(mRPID);
                    p2pLayer.createConnection(1, "" + mRPID);
                    stat(mc, "A", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loginBroadcase(mc, context);
                return 0;
            }

            public int onRecvdCommand(String rpid, short channel, short cmd_id, HashMap<String, String> data) {

                // Only command id 0x10 ends pairing. It closes the connection to the last
                // broadcast's RPID and stops P2P reception, then reports C. It closes Wi-Fi and
                // reopens it when the saved type is 2, then reports D, all with the context left
                // open.
                if (cmd_id == 0x10) {
                    connect = true;
                    p2pLayer.deleteConnection(mRPID);
                    p2pLayer.disableP2p();
                    p2pLayer.disableRecvBrCapability();
                    stat(mc, "C", false);
                    WifiAdmin.ref(context).closeWifi();
                    if (netWorkType == 2) {
                        WifiAdmin.ref(context).openWifi();
                    }
                    stat(mc, "D", false);
                }

                return 0;
            }

            public int onLuacallComplete(short command, final HashMap<String, String> results) {
                return 0;
            }

            public int onError(String rpid, final int err) {
                Log.e("ERRO", "" + String.valueOf(err));
                // Reports F with the context left open. P2P stays enabled, so later callbacks can
                // still send codes.
                stat(mc, "F", false);
                return 0;
            }

            @Override
            public int onRecvConnSuccess(String rpid) {


                // Re-reads the original call's parameters: TYPE defaults to "2" and the rest
                // default to "".
                String ssid = mc.optString("SSID", "");
                String psw = mc.optString("SEC", "");
                String type = mc.optString("TYPE", "2");
                String dvid = mc.optString("DVID", "");
                HashMap<String, String> data = new HashMap<String, String>();

                try {
                    // Packs the four fields into one JSON string, encodes it with NetCodec and
                    // sends it under the single key "SSID". For example,
                    // {"SSID":"home","SEC":"pw","DVID":"A1","TYPE":"2"} is encoded as one value.
                    // If building the JSON throws, the map stays empty and the command is still
                    // sent.
                    data.put("SSID", NetCodec.encode(new JSONObject().put("SSID", ssid).put("SEC", psw).put("DVID", dvid).put("TYPE", type).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                short CMD_TYPE = 0x0B;
                short CMD_ID = 0x0F;
                short SEQ = 0;
                Log.e("Send", data.toString());
                p2pLayer.sendUserCommand(rpid, CMD_TYPE, CMD_ID, data, 2, SEQ);

                // B follows the send without checking what sendUserCommand returned.
                stat(mc, "B", false);

                return 0;
            }

            @Override
            public int onRecvConnReq(String rpid) {
                return 0;
            }
        });


        p2pLayer.enableP2p();
        p2pLayer.enableRecvBrCapability();

    }

    /**
     * 获取wifi名称
     *
     * @param mc {SSID}
     */
    public void jsmethod_getCurrentWifiName(UZModuleContext mc) {
        // getSSID is called again to build the answer, and quote stripping applies only to a
        // non-empty name. Both branches pass false, so the context stays open.
        if (!CommonUtils.getSSID(mContext).equals("")) {
            mc.success(new JSONObject(HMap.init().add("SSID", CommonUtils.whetherToRemoveTheDoubleQuotationMarks(CommonUtils.getSSID(mContext)))), false);
        } else {
            mc.success(new JSONObject(HMap.init().add("SSID", "")), false);
        }
    }

    public void jsmethod_disconnect(final UZModuleContext mc) {
        // P2P shutdown is posted to the UI thread, so it may run after the Wi-Fi calls below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                p2pLayer.disableP2p();
                p2pLayer.disableRecvBrCapability();
            }
        });
        WifiAdmin.ref(mContext).closeWifi();
        // When the saved type is 2, an interim D is sent with the context open before Wi-Fi
        // reopens. A final D with delete true always follows. Before any connect call netWorkType
        // is 0, so only the final D is sent.
        if (netWorkType == 2) {
            stat(mc, "D", false);
            WifiAdmin.ref(mContext).openWifi();
        }

        stat(mc, "D", true);
    }
}
