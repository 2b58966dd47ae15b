/*
 * Joins the recognised words of a dictation result into one string.
 */
package com.nortavia.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * 听写结果 {"ws":[{"cw":[{"w":"..."}]}]}：每个ws取第一个候选词，依次拼接。
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only the first candidate of each word is kept. On any parse error the words
				// gathered so far are returned, so a malformed result gives a partial or empty
				// string.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			Debug.warning(e);
		}
		return ret.toString();
	}
}
