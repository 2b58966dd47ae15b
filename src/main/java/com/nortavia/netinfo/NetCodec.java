package com.nortavia.netinfo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of the account protocol's parameters and replies: UTF-8 text as URL-safe Base64
 * without padding, so it can go in a query string as is.
 */
public class NetCodec {

	public static String encode(String s) {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Throws IllegalArgumentException on text that is not URL-safe Base64 and
	 * CharacterCodingException when the bytes are not UTF-8.
	 */
	public static String decode(String s) throws CharacterCodingException {
		byte[] b = Base64.getUrlDecoder().decode(s);
		return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b))
				.toString();
	}

	/**
	 * Body text of a GET on url, null when the request fails.
	 */
	public static String nget(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("NetCodec", "nget " + url, e);
			return null;
		}
	}
}
