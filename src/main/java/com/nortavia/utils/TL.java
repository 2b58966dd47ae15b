package com.nortavia.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.nortavia.service.NLayer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * 常用工具
 */
public class TL {

	private static final String TAG = "TL";

	/**
	 * True if any of the strings is null or "".
	 */
	public static boolean isEmpty(String... ss) {
		for (String s : ss) {
			if (s == null || s.length() == 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * URL of the account server for a request path such as "dev.reg?DEE=...". The server's base
	 * URL (ending in '/') is the system property com.nortavia.host. One server serves every mode;
	 * the mode goes in the request parameters where the server needs it.
	 */
	public static String hosts(int mode, String path) {
		return System.getProperty("com.nortavia.host", "http://127.0.0.1:8080/") + path;
	}

	public static void showToast(String msg, Context ctx) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes everything under f; f itself only when self is true.
	 */
	public static void deleteFile(File f, boolean self) {
		File[] fs = f.listFiles();
		if (fs != null) {
			for (File c : fs) {
				deleteFile(c, true);
			}
		}
		if (self) {
			f.delete();
		}
	}

	public static void close(Closeable... cs) {
		for (Closeable c : cs) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					Log.w(TAG, "close", e);
				}
			}
		}
	}

	/**
	 * The device id the account server gave at dev.reg (stored by MsgService), "-" before that.
	 */
	public static String getDid(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"==KEY_DEV==", "-");
	}

	/**
	 * GET url; the entity streams the body and carries its length (-1 if unknown).
	 */
	public static HttpEntity fget(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("GET");
		return new InputStreamEntity(conn.getInputStream(), conn.getContentLength());
	}

	/**
	 * Starts the system installer for the apk; 0 once started.
	 */
	public static int installApk(String path, Context ctx) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			return 0;
		} catch (Exception e) {
			Log.w(TAG, "installApk", e);
			return -1;
		}
	}

	/**
	 * "pm install -r path" (needs root or system rights); returns its exit code, 0 = installed.
	 * With reboot the device is restarted after a successful install.
	 */
	public static int installSlient(Context ctx, String path, boolean reboot) {
		try {
			int rs = Runtime.getRuntime()
					.exec(new String[] { "pm", "install", "-r", path }).waitFor();
			if (rs == 0 && reboot) {
				Runtime.getRuntime().exec("reboot");
			}
			return rs;
		} catch (Exception e) {
			Log.w(TAG, "installSlient", e);
			return -1;
		}
	}

	public static String getEnvPath() {
		return NLayer.getConnInfo().getEnvPath();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * dp -> px
	 */
	public static int getRawSize(Context ctx, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Current time as yyyyMMddHHmmss, used as a file name.
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
