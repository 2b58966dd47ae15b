/*
 * One shared helper, built once from the first caller's application context, that turns the
 * hotspot on or off and joins a given network. startWifiAp and closeWifiAp share one reflective
 * call that returns false on any failure. connectWifi builds a configuration for the security
 * type, switches Wi-Fi on when needed, then adds the network and enables it.
 */
package com.nortavia.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 热点开关与连接指定wifi
 */
public class WifiApAdmin {

	private static final String TAG = "WifiApAdmin";

	private static WifiApAdmin admin;

	private final WifiManager wm;

	private WifiApAdmin(Context ctx) {
		wm = (WifiManager) ctx.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	public static synchronized WifiApAdmin ref(Context ctx) {
		if (admin == null) {
			admin = new WifiApAdmin(ctx);
		}
		return admin;
	}

	/**
	 * 开启WPA加密的热点（隐藏接口 setWifiApEnabled）
	 */
	public boolean startWifiAp(String ssid, String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		// The hotspot name and key are used as given, while connectWifi wraps its name and key in
		// quotes.
		config.SSID = ssid;
		config.preSharedKey = pwd;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return setWifiApEnabled(config, true);
	}

	public boolean closeWifiAp() {
		return setWifiApEnabled(null, false);
	}

	private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			return (Boolean) wm.getClass()
					.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
					.invoke(wm, config, enabled);
		} catch (Exception e) {
			Log.w(TAG, "setWifiApEnabled " + enabled, e);
			return false;
		}
	}

	/**
	 * 连接wifi，type：0 无密码，1 WEP，2 WPA/WPA2（同WifiAdmin.wifiSec）
	 */
	public boolean connectWifi(String ssid, String pwd, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// The quotes mark the SSID, and the keys below, as text rather than hex, as
		// WifiConfiguration expects.
		config.SSID = "\"" + ssid + "\"";
		switch (type) {
		case 1:
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			// Both open and shared-key authentication are allowed for WEP.
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			break;
		case 2:
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			break;
		default:
			// Any other type, including -1 from wifiSec, is joined as an open network.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		int id = wm.addNetwork(config);
		// addNetwork returns -1 on failure. Passing true to enableNetwork disables the other saved
		// networks, so this one is the one joined.
		return id != -1 && wm.enableNetwork(id, true);
	}
}
