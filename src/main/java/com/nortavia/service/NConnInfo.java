/*
 * Gives the network layer its device, connectivity and location data, and prepares its working
 * files on external storage. getEnvPath fills a directory named after pn and mode with bundled
 * assets, and initUsr adds three database files for each cid. The "LF-RUN-MODE" preferences record
 * completed setup: the key "init" for the directory and one key per cid. Setup is marked done only
 * when every copy succeeds, so a failed setup is redone on the next call.
 */
package com.nortavia.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nortavia.netinfo.ConnInfo;
import com.nortavia.utils.TL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NConnInfo implements ConnInfo {

	private static final String TAG = "NConnInfo";

	private final Context ctx;
	private final String pn;
	private final int mode;

	public NConnInfo(Context c, String pn, int mode) {
		ctx = c;
		this.pn = pn;
		this.mode = mode;
	}

	@Override
	public int getNetworkType() {
		// Stays -1 when the telephony service cannot be read.
		int networkType = -1;
		try {
			TelephonyManager telmng = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			networkType = telmng.getNetworkType();
		} catch (Exception e) {
			Log.e("NetworkType", "Get NetworkType error!", e);
		}
		return networkType;
	}

	@Override
	public String getDevInfo() {
		return Config.getDevInfo(ctx);
	}
 
	@Override
	public String getEnvPath() {
		String path = null;
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root != null) {
				// The name is pn, then "-0", then mode: pn "demo-zh" with mode 3 gives
				// "demo-zh-03", and mode 12 gives "demo-zh-012".
				File f = new File(root, String.format("%s-0%d", pn, mode));
				if (f.exists()) {
					if (ctx.getSharedPreferences("LF-RUN-MODE", Context.MODE_PRIVATE).contains(
							"init")) {
						return f.getAbsolutePath();
					}
					// A directory that exists without the "init" mark is passed to TL.deleteFile
					// before being filled again.
					TL.deleteFile(f, false);
				} else {
					f.mkdirs();
				}
				boolean flag = copyFile(ctx.getAssets().open("res/sys.env"),
						new File(f, "sys.env.db"));
				flag &= copyFile(ctx.getAssets().open("res/sys.proc"),
						new File(f, "sys.proc.db"));
				flag &= copyFile(ctx.getAssets().open("res/LuaMain.lua"),
						new File(f, "LuaMain.lua"));
				flag &= copyFile(ctx.getAssets().open("res/tmpl.lua"),new File(f, "tmpl.lua"));
				if (flag) {
					ctx.getSharedPreferences("LF-RUN-MODE", Context.MODE_PRIVATE).edit()
							.putBoolean("init", true).commit();
				}
				// The path is returned even when a copy failed; it is null only without external
				// storage or after an exception.
				path = f.getAbsolutePath();
			} else {
				TL.showToast("对不起，系统暂时不支持无SD卡的手机。", ctx);
			}
		} catch (Exception e) {
			Log.e("EnvPath", "Get EnvPath error!", e);
		}
		return path;
	}
	
	@Override
	public boolean initUsr(String cid){
		boolean result=false;
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root != null) {
				File f = new File(root, String.format("%s-0%d", pn, mode));
				if (f.exists()) {
					// An existing directory with this cid already marked needs no copying.
					if (ctx.getSharedPreferences("LF-RUN-MODE", Context.MODE_PRIVATE).contains(cid)) {
						return true;
					}  
				} else {
					f.mkdirs();
				}
				File baseDb = new File(f, cid + ".base.db");
				File cacheDb = new File(f, cid + ".cache.db");
				File zanbaoDb = new File(f, cid + ".zanbao.db");
				// Rejects a cid that resolves outside the directory, such as one starting with
				// "../".
				if (!isInside(f, baseDb) || !isInside(f, cacheDb)
						|| !isInside(f, zanbaoDb)) {
					Log.e(TAG, "Invalid cid for user files: " + cid);
					return false;
				}
				boolean flag = copyFile(ctx.getAssets().open("res/guest.base"), baseDb);
				flag &= copyFile(ctx.getAssets().open("res/guest.cache"), cacheDb);
				flag &= copyFile(ctx.getAssets().open("res/guest.zanbao"), zanbaoDb);
				if (flag) {
					ctx.getSharedPreferences("LF-RUN-MODE", Context.MODE_PRIVATE).edit().putBoolean(cid, true).commit(); 
					result=true;
				}
			} else {
				TL.showToast("对不起，系统暂时不支持无SD卡的手机。", ctx);
			}
		} catch (Exception e) {
			Log.e("EnvPath", "Get EnvPath error!", e);
			result=false;
		}
		return result;
	}

	private static boolean isInside(File base, File child) throws IOException {
		// The trailing separator stops a sibling such as "demo-zh-03x" from matching the base
		// "demo-zh-03".
		String basePath = base.getCanonicalPath() + File.separator;
		return child.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Leaves an existing destination untouched but still closes the stream and reports success. A
	 * new file is copied in 8 KB chunks, and any exception returns false.
	 */
	static boolean copyFile(InputStream in, File dest) {
		if (!dest.exists()) {
			Log.d("copy file", dest.getAbsolutePath());
			FileOutputStream out = null;
			try {
				int length;
				byte[] data = new byte[8192];
				out = new FileOutputStream(dest);
				while ((length = in.read(data)) != -1) {
					out.write(data, 0, length);
				}
			} catch (Exception e) {
				Log.i("SIL", "copyFile^^", e);
				return false;
			} finally {
				TL.close(in, out);
			}
			return true;
		}
		TL.close(in);
		return true;
	}

	@Override
	public int getNetworkStatus() {
		int st = -1;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// 1 with an active network, 0 without one, -1 when the service cannot be queried.
			st = networkInfo == null ? 0 : 1;
		} catch (Exception e) {
			Log.e("NetworkStatus", "Get NetworkStatus error!", e);
		}
		return st;
	}

	@Override
	public String getLocation() {
		String result = "{}";
		try {
			LocationManager locMgr = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			Location loc = locMgr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null) {
				Log.w("Location", "Can't get Location !");
			} else {
				double latitude = loc.getLatitude();
				double longitude = loc.getLongitude();
				double altitude = loc.getAltitude();
				// For example, a latitude of 31.2304 is written with six decimals, as 31.230400.
				// The result stays "{}" when no last known network location exists.
				result = String
						.format("{\"LAT\":%f,\"LON\":%f,\"ALT\":%f}", latitude,
								longitude, altitude);
			}
		} catch (Exception e) {
			Log.e("Location", "Get Location error!", e);
		}
		return result;
	}
}
