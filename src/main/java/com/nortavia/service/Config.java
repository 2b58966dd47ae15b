/*
 * Builds the device description sent at registration as one JSON object text.
 */
package com.nortavia.service;

import android.content.Context;
import android.os.Build;

import com.nortavia.utils.HMap;
import com.nortavia.utils.TL;

/**
 * 设备配置信息
 */
public class Config {

	/** 设备注册(dev.reg)时上报的设备描述，JSON文本 */
	public static String getDevInfo(Context ctx) {
		// SDK is an int, so it goes out as a JSON number; DID stays "-" until the server has
		// assigned one.
		return HMap.init(8).add("DID", TL.getDid(ctx)).add("OS", "android")
				.add("VER", Build.VERSION.RELEASE).add("SDK", Build.VERSION.SDK_INT)
				.add("BRAND", Build.BRAND).add("MODEL", Build.MODEL)
				.add("PKG", ctx.getPackageName()).toJson();
	}
}
