/*
 * One shared Wi-Fi helper that switches Wi-Fi on and off and reports three things: the security of
 * a scanned network, whether the hotspot is on, and the type of the active network. ref builds the
 * instance once from the application context of the first caller; contexts passed on later calls
 * are ignored.
 */
package com.nortavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Wi-Fi 开关与状态
 */
public class WifiAdmin {

	private static WifiAdmin admin;

	private final WifiManager wm;

	private WifiAdmin(Context ctx) {
		wm = (WifiManager) ctx.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	public static synchronized WifiAdmin ref(Context ctx) {
		if (admin == null) {
			admin = new WifiAdmin(ctx);
		}
		return admin;
	}

	/**
	 * 扫描到的网络的加密类型：0 无密码，1 WEP，2 WPA/WPA2；没扫描到该网络为 -1。
	 * The same numbers as the type of WifiApAdmin.connectWifi.
	 */
	public int wifiSec(String ssid) {
		List<ScanResult> rs = wm.getScanResults();
		if (rs != null) {
			for (ScanResult r : rs) {
				// Scan results hold the bare name without quotes, so pass the SSID unquoted. The
				// first matching entry decides the result.
				if (r.SSID != null && r.SSID.equals(ssid)) {
					String caps = r.capabilities == null ? "" : r.capabilities;
					// WEP is tested first; an entry whose capabilities name none of these schemes
					// counts as open.
					if (caps.contains("WEP")) {
						return 1;
					} else if (caps.contains("WPA") || caps.contains("RSN")) {
						return 2;
					}
					return 0;
				}
			}
		}
		return -1;
	}

	/**
	 * 热点是否开启（隐藏接口 isWifiApEnabled）
	 */
	public boolean isAp() {
		try {
			// Reflection failure, such as the hidden method missing on this device, is reported as
			// false.
			return (Boolean) wm.getClass().getMethod("isWifiApEnabled").invoke(wm);
		} catch (Exception e) {
			Log.w("WifiAdmin", "isWifiApEnabled", e);
			return false;
		}
	}

	public void openWifi() {
		wm.setWifiEnabled(true);
	}

	public void closeWifi() {
		wm.setWifiEnabled(false);
	}

	/**
	 * 当前网络：0 无网络，1 移动网络，2 Wi-Fi
	 */
	public int getNetWorkType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than Wi-Fi, Ethernet for instance, counts as mobile (1).
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}
}
