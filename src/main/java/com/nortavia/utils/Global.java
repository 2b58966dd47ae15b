/*
 * Holds process-wide mutable settings as public static fields: the application context, storage
 * paths, ringer and translation settings, call state with caller and called IDs, and base URLs for
 * downloads and help.
 */
package com.nortavia.utils;

import android.content.Context;

/**
 * 全局类，用于保存通话的bean
 */
public class Global {

	public static Context CONTEXTE;
	public static String SDCARDPATH = "";
	public static String FILEDIR = "";

	public static int RINGER_MODE = 0;

	public static String VIDEOPATH = "";

	public static int TRANSLATE = 0;

	public static String DISTURB = "";

	public static String FILEDOWNLOADPATH = "http://downloads.example/";

	public static boolean isCall = false;

	public static String callerID = "";
	public static String calledID = "";
	public static String HELPURL = "http://help.example/";
}
