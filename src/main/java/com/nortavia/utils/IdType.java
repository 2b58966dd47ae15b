/*
 * Describes each kind of ID by radix, digit width and optional fixed prefix, and converts between
 * a number and its string form through IDs. The constructor subtracts the prefix length from the
 * total width, so toStr pads only the digits. type() picks a kind from string length alone, with a
 * first-letter check for nine-character strings.
 */
package com.nortavia.utils;

/**
 * ID格式
 * 
 * <pre>
 *  1. 主机ID
 *  2. UD账户
 *  3. 用户组ID
 *  4. 设备：imsi（085 + 5位）
 *  5. 固定群组：R + 8位
 *     自定义群组：F + 8位
 *  6. 对话ID
 *  7. 电话号码
 * </pre>
 */
public enum IdType {
	/**
	 * NONE
	 */
	NONE(0, 0, null, 0),
	/**
	 * 主机ID
	 */
	HOSTID(36, 2, null, 0),
	/**
	 * UD：账户个人
	 */
	UD(36, 6, null, 0),
	/**
	 * 群组ID
	 */
	GROUPID(36, 7, null, 0),
	/**
	 * 设备：imsi（085 + 5位）
	 */
	DEVICE_IMSI(36, 8, "085", 3),
	/**
	 * 自定义群组
	 */
	FR_CODE(62, 9, "F", 1),
	/**
	 * 固定群组
	 */
	GROUP_ARCH(62, 9, "R", 1),
	/**
	 * 对话ID
	 */
	CID(IDs.array.length, 10, null, 2),
	/**
	 * 电话号码
	 */
	TEL(10, 11, null, 0);
	private final int radio;
	private final int len;
	private final String prx;
	private final int prxLen;

	private IdType(int radio, int len, String prx, int prxLen) {
		this.radio = radio;
		// The width is stored without the prefix; for example, DEVICE_IMSI has total 8 and prefix
		// 3, so toStr pads its digits to 5.
		this.len = len - prxLen;
		this.prx = prx;
		this.prxLen = prxLen;
	}

	public String toStr(long num) {
		return prx == null ? IDs.num_to_str(IDs.array, num, radio, len) : (prx + IDs.num_to_str(IDs.array, num, radio, len));
	}

	public long toLong(String ids) {
		// Drops the first prxLen characters before decoding; CID has no prx but prxLen 2, so its
		// first two characters are skipped.
		return ids == null || ids.isEmpty() ? 0l : IDs.str_to_num(IDs.array, ids.substring(prxLen), radio);
	}

	public static IdType type(String ids) {
		if (ids == null || ids.isEmpty()) {
			return NONE;
		} else {
			IdType type;
			// Lengths match each kind's total width; HOSTID's length 2, and any length not listed,
			// maps to NONE.
			switch (ids.length()) {
				case 10:
					type = CID;
					break;
				case 7:
					type = GROUPID;
					break;
				case 6:
					type = UD;
					break;
				case 11:
					type = TEL;
					break;
				case 8:
					type = DEVICE_IMSI;
					break;
				case 9:
					// A nine-character string starting with anything other than 'R' counts as
					// FR_CODE.
					switch (ids.charAt(0)) {
						case 'F':
							type = FR_CODE;
							break;
						case 'R':
							type = GROUP_ARCH;
							break;
						default:
							type = FR_CODE;
							break;
					}
					break;
				default:
					type = NONE;
					break;
			}
			return type;
		}
	}
}
