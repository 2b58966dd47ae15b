/*
 * Formats a call duration given in milliseconds.
 */
package com.nortavia.utils;

public class TimeUtil {

	/**
	 * 通话计时：65000 ms -> "01:05"，满一小时后 -> "01:00:05"
	 */
	public static String getTimeString1(long ms) {
		// Integer division drops the fraction: 65999 ms gives 65 s.
		long s = ms / 1000;
		long h = s / 3600;
		long m = s % 3600 / 60;
		s = s % 60;
		// 3725000 ms gives h = 1, m = 2, s = 5, formatted as "01:02:05".
		if (h > 0) {
			return String.format("%02d:%02d:%02d", h, m, s);
		}
		return String.format("%02d:%02d", m, s);
	}
}
