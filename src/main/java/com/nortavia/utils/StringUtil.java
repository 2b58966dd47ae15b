package com.nortavia.utils;

public class StringUtil {

	/**
	 * null and "" have no data.
	 */
	public static boolean hasData(String s) {
		return s != null && s.length() > 0;
	}
}
