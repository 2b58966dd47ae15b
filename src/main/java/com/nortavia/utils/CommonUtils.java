/*
 * Device helpers for SIM readiness, the mobile-data switch, the connected Wi-Fi name and its
 * quotes, file copying, and base-62 to decimal conversion through IDs. The reflection and copy
 * helpers log any failure and return false instead of throwing.
 */
package com.nortavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * sim卡是否可用
	 */
	public static boolean getSimState(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * 移动数据开关是否打开（反射调用ConnectivityManager.getMobileDataEnabled，arg为其参数）
	 */
	public static boolean getMobileDataState(Context ctx, Object[] arg) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?>[] types = null;
			if (arg != null) {
				types = new Class<?>[arg.length];
				for (int i = 0; i < arg.length; i++) {
					// Parameter types come from the arguments' runtime classes, so a null element
					// throws and a boxed value looks up a boxed parameter type. A null arg looks
					// up the method with no parameters.
					types[i] = arg[i].getClass();
				}
			}
			Method m = cm.getClass().getMethod("getMobileDataEnabled", types);
			// Any failure gives false, including when the hidden method is absent.
			return (Boolean) m.invoke(cm, arg);
		} catch (Exception e) {
			Log.w(TAG, "getMobileDataState", e);
			return false;
		}
	}

	/**
	 * 当前连接的wifi名称（系统返回的原样，可能带双引号），没有则为""
	 */
	public static String getSSID(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		return ssid == null ? "" : ssid;
	}

	/**
	 * 去掉首尾的双引号："abc" -> abc
	 */
	public static String whetherToRemoveTheDoubleQuotationMarks(String ssid) {
		// The length check stops a lone "\"" from matching as both the opening and the closing
		// quote; "\"\"" becomes "".
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * 复制文件，目标目录不存在时先创建
	 */
	public static boolean copyFile(String src, String dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File f = new File(dest);
			// getParentFile is null for a bare file name; the resulting exception is caught and
			// reported as false.
			f.getParentFile().mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// true is returned before finally closes the streams, so an error on close is only
			// logged.
			return true;
		} catch (Exception e) {
			Log.w(TAG, "copyFile", e);
			return false;
		} finally {
			TL.close(in, out);
		}
	}

	/**
	 * 62进制转10进制（字符表见IDs）："10" -> "62"
	 */
	public static String convertBase62ToDecimal(String s) {
		return String.valueOf(IDs.str_to_num(IDs.array, s, 62));
	}
}
