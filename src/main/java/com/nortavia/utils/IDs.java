/*
 * Converts between non-negative longs and strings in bases up to 62 using one digit table of
 * digits, then uppercase, then lowercase letters.
 */
package com.nortavia.utils;

public class IDs {

	/*
	 * 26+26+10=62 0-9 A-Z a-z 0-61
	 */
	public static final char[] array = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	public static String _10_to_36(final long number) {
		return num_to_str(array, number, 36, 0);
	}

	public static String _10_to_36(final long number, final int pos) {
		return num_to_str(array, number, 36, pos);
	}

	public static String _10_to_62(final long number) {
		return num_to_str(array, number, 62, 0);
	}

	public static String _10_to_62(final long number, final int pos) {
		return num_to_str(array, number, 62, pos);
	}

	public static long _36_to_10(final String num) {
		return str_to_num(array, num, 36);
	}

	public static String str_to_str(String number, int rx1, int rx2) {

		return null;
	}

	public static long str_to_num(char[] dict, String number, int radio) {

		char[] num = number.toCharArray();

		// Walks from the last character and multiplies the place value by the radix; for example
		// "1Z" in base 36 gives 35*1 + 1*36 = 71.
		long rst = 0, mul = 1, p;
		int e = radio - 1;
		for (int i = num.length - 1; i > -1; i--) {

			p = _pos_(dict, num[i], 0, e);

			rst += p * mul;

			mul *= radio;
		}

		return rst;
	}

	private static int _pos_(char[] dict, char c, int s, int e) {

		// Searches inward from both ends of the first radix table entries; a character outside
		// them yields -1.
		while (s <= e) {

			if (c == dict[s]) {
				return s;
			} else if (c == dict[e]) {
				return e;
			}

			s += 1;
			e -= 1;
		}
		return -1;
	}

	public static String num_to_str(char[] dict, long number, int radio, int pos) {

		// Digits are appended least significant first and then reversed. For example, 71 in base
		// 36 with pos 4 builds "Z1", pads it to "Z100" and reverses it to "001Z".
		StringBuilder rs = new StringBuilder(pos);

		while (number > 0) {

			rs.append(dict[(int) (number % radio)]);

			number = number / radio;

			pos -= 1;
		}
		for (int i = 0; i < pos; i++) {

			rs.append('0');
		}

		return rs.reverse().toString();
	}
}
