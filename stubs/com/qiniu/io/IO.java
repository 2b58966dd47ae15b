// Stand-in for the storage SDK's uploader: PUTs the file to <com.nortavia.store>/<sha1>.fs on a
// background thread; the key is the hex SHA-1 of the content.
package com.qiniu.io;

import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.UploadTask;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

public class IO {
	public static void putFile(final File file, UploadTask.FileType type, final CallBack cb) {
		new Thread(new Runnable() {
			public void run() {
				byte[] data;
				String key;
				try {
					data = Files.readAllBytes(file.toPath());
					StringBuilder sb = new StringBuilder();
					for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
						sb.append(String.format("%02x", b & 0xff));
					}
					key = sb.toString();
				} catch (Exception e) {
					cb.onFailure(new CallRet(-1, e.toString()));
					return;
				}
				cb.onAuthz(key, key, false);
				try {
					String base = System.getProperty("com.nortavia.store", "http://127.0.0.1:8080");
					HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + key + ".fs").openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setFixedLengthStreamingMode(data.length);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
					cb.onProcess(data.length, data.length);
					int code = conn.getResponseCode();
					String msg = conn.getResponseMessage();
					conn.disconnect();
					if (code / 100 != 2) {
						cb.onFailure(new CallRet(code, msg));
						return;
					}
				} catch (Exception e) {
					cb.onFailure(new CallRet(-1, e.toString()));
					return;
				}
				// Hash and key are both the hex SHA-1 of the content here, unlike the storage
				// service, whose returned hash is its own etag in URL-safe Base64 rather than hex.
				cb.onSuccess(new UploadCallRet(key, key));
			}
		}).start();
	}
}
