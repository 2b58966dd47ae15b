/*
 * Downloads an update package, checks its MD5 and installs it, and reports each stage through
 * UpdateCallBack.updateState using the status codes below. updateApp stores the context, callback
 * and silent flag in the shared instance, builds the local path from the URL's last segment and
 * calls downFile, which streams the file on a new thread. When the download completes, that thread
 * posts a message carrying the path and expected MD5 to handler, which checks the hash and
 * installs on the handler's thread. The fields are per-instance state, so a second updateApp call
 * replaces the callback and flags used by any download still running.
 */
package com.nortavia.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortavia.utils.TL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;

/**
 * 软件更新管理
 * 
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	/**
	 * These codes are passed as the state argument of updateState. The value INSTALL_SUCCESSFUL is
	 * also used as the handler message that starts MD5 checking after a download.
	 */
	public static final int INSTALL_SUCCESSFUL = 1;// 安装成功
	public static final int DOWNLOAD_FILE_FAIL = 0;// 下载文件失败
	public static final int GET_MD5_FAIL = 2;// MD5获取失败
	public static final int INSTALL_FAIL = 3;// 安装失败
	public static final int MD5_NOT_MATCH = 4;// MD5校验失败
	public static final int GET_UPDATE_INFO_FAIL = 5;// 获取版本信息失败
	public static final int NEW_VER = 6;// 已经最新版本
	public static final int UPDATE_PROGRESS = 7;// 更新安装包下载进度消息
	public static final int DOWNLOAD_SUCCESSFUL=8;//安装包下载成功
	private static UpdateManager updateManager;
	private Context context;// 上下文对象
	private UpdateCallBack updateCallBack;// 安装结果回调接口
	/**
	 * Starts false and no method here changes it. It is passed as the reboot argument of the
	 * silent install.
	 */
	private boolean isReboot = false;// 重启标志
	private boolean isSlientInstall;// 是否静默安装

	/**
	 * 更新管理类唯一实例
	 * 
	 * @return
	 */
	public static UpdateManager getInstance() {
		// The handler field is built when the instance is created on the first call, so it binds
		// to the Looper of the thread making that first call.
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * 更新软件
	 * 
	 * @param context
	 *            Context对象
	 * @param dowloadPath
	 *            String 下载目录
	 * @param url
	 *            String 下载地址
	 * @param md5
	 *            String MD5码
	 * @param moduleType
	 *            int 类型
	 * @param updateCallBack
	 *            UpdateCallBack 更新回调
	 * @param isSlientInstall
	 *            boolean 是否静默安装
	 */
	public void updateApp(Context context, String dowloadPath, String url, String md5, int moduleType, UpdateCallBack updateCallBack, boolean isSlientInstall) {
		this.context = context;
		this.updateCallBack = updateCallBack;
		this.isSlientInstall = isSlientInstall;
		// The file name is everything after the last '/'. For example, dowloadPath "/sdcard/upd/"
		// and a url ending in "/app-2.apk" give "/sdcard/upd/app-2.apk". No separator is added, so
		// dowloadPath has to end with one.
		String filePath = dowloadPath + url.substring(url.lastIndexOf("/") + 1);
		downFile(filePath, url, md5);
	}
	/**
	 * 下载安装包
	 * @param filePath
	 * @param url
	 * @param md5
	 */
	public void downFile(final String filePath, final String url, final String md5) {

		// Network and file I/O run off the caller's thread. Results come back through
		// updateCallBack from this thread, and through handler for the install step.
		new Thread() {

			public void run() {

				try {
					HttpEntity httpEntity = TL.fget(url);
					InputStream is = httpEntity.getContent();
					long length = httpEntity.getContentLength();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(filePath);
						// Any earlier file at the same path is removed so the write starts from
						// empty.
						if (file.exists()) {
							file.delete();
						}
						fileOutputStream = new FileOutputStream(file);
						byte[] b = new byte[1024];

						int count = 0;
						int numread;
						int size = 0;
						while ((numread = is.read(b)) != -1) {
							count += numread;
							// Gives the percent of getContentLength received so far; for example,
							// 51200 of 1024000 bytes gives 5.
							int progress = (int) (((float) count / length) * 100);
							// 更新进度
							if (updateCallBack != null) {
								// Throttles the callbacks. The first chunk always reports, and
								// after that size holds the next multiple of 5 to report. A report
								// goes out only when progress equals size exactly, giving 0, 5, 10
								// and so on.
								if ((progress - size) == 0 || size == 0) {
									size += 5;
									updateCallBack.updateState(UPDATE_PROGRESS, progress);
								}
							}
							fileOutputStream.write(b, 0, numread);
						}
						is.close();
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {

						fileOutputStream.close();
					}
					if(updateCallBack!=null){
						// This is reported before the MD5 check, so DOWNLOAD_SUCCESSFUL does not
						// mean the package is valid.
						updateCallBack.updateState(DOWNLOAD_SUCCESSFUL, 100);
					}
					// Hands the path and expected MD5 to handler. Checking and installing happen
					// on the handler's thread, not on this one.
					Message message = handler.obtainMessage();
					Bundle data = new Bundle();

					data.putString("path", filePath);
					data.putString("md5", md5);
					message.what = INSTALL_SUCCESSFUL;
					message.setData(data);
					handler.sendMessage(message);
					Log.i(TAG, "download file successful");
				} catch (Exception e) {
					// Any exception during the fetch or the write ends up here as
					// DOWNLOAD_FILE_FAIL. A partly written file is left at filePath.
					if (updateCallBack != null) {
						updateCallBack.updateState(DOWNLOAD_FILE_FAIL, 0);
					}
					Log.i(TAG, "download file fail");
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * 校验文件MD5码
	 * 
	 * @param apkPath
	 *            sd卡下文件路径
	 * @param md5
	 *            String 待校验文件MD5码
	 * @return
	 */
	private boolean checkFileMD5(String apkPath, String md5) {
		boolean result = false;
		try {
			String srcMD5 = getMd5ByFile(new File(apkPath));
			// The comparison ignores case, so an upper-case expected hash matches the lower-case
			// hex from getMd5ByFile. A null srcMD5 gives false.
			if (md5.toLowerCase().equalsIgnoreCase(srcMD5)) {
				result = true;
			}
		} catch (FileNotFoundException e) {
			// Only a missing or unopenable file lands here. Other hashing errors are handled
			// inside getMd5ByFile and show up as a null hash.
			if (updateCallBack != null) {
				updateCallBack.updateState(GET_MD5_FAIL, 0);
			}
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取文件的MD5码
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 */
	private String getMd5ByFile(File file) throws FileNotFoundException {
		String value = null;
		FileInputStream in = new FileInputStream(file);
		try {
			// Maps the whole file read-only so the digest can consume it as one ByteBuffer.
			MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			// Signum 1 keeps the 16 digest bytes as a positive number, and %032x pads with leading
			// zeros. For example, a digest starting 0x0A still yields 32 hex characters beginning
			// "0a".
			BigInteger bi = new BigInteger(1, md5.digest());
			value = String.format("%032x", bi);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the callback gets GET_MD5_FAIL and null is returned. checkFileMD5 treats
			// null as a mismatch, so MD5_NOT_MATCH is reported as well.
			if (updateCallBack != null) {
				updateCallBack.updateState(GET_MD5_FAIL, 0);
			}
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					if (updateCallBack != null) {
						updateCallBack.updateState(GET_MD5_FAIL, 0);
					}
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	/**
	 * Receives the download result on the Looper it was built on. Only INSTALL_SUCCESSFUL messages
	 * are acted on.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			if (msg != null) {
				Log.i(TAG, "handle message what:" + msg.what);
			}
			switch (msg.what) {
			case INSTALL_SUCCESSFUL:
				Bundle bundle = msg.getData();
				if (bundle == null) {
					if (updateCallBack != null) {
						updateCallBack.updateState(DOWNLOAD_FILE_FAIL, 0);
					}
					break;
				}
				String path = bundle.getString("path");
				String md5 = bundle.getString("md5");
				// A null context is treated like a failed check and reported as MD5_NOT_MATCH.
				if (checkFileMD5(path, md5) && context != null) {
					Log.i(TAG, "install file... isSlientInstall:" + isSlientInstall);
					// 检查通过，开始安装
					int state;
					if (isSlientInstall) {
						// 静默安装
						state = TL.installSlient(context, path, isReboot);
					} else {
						state = TL.installApk(path, context);
					}

					Log.i(TAG, "install state :" + state);
					// A state of 0 is taken as success, and the package file is then deleted.
					if (state == 0) {
						// 安装成功
						if (updateCallBack != null) {
							updateCallBack.updateState(INSTALL_SUCCESSFUL, 0);
						}
						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
					} else {
						// A failed normal install sends no callback; INSTALL_FAIL is reported only
						// for silent installs.
						if (updateCallBack != null && isSlientInstall) {
							// 安装失败,发送消息提示
							updateCallBack.updateState(INSTALL_FAIL, 0);
						}
					}
				} else {

					if (updateCallBack != null) {
						updateCallBack.updateState(MD5_NOT_MATCH, 0);
					}
					Log.i(TAG, "updata file md5 not match");
				}
				break;
			default:
				break;
			}

		};
	};

	/**
	 * 软件更新回调接口
	 */
	public interface UpdateCallBack {
		/**
		 * 消息回调
		 * 
		 * @param state
		 *            状态码，取值见本类常量
		 * @param progress
		 *            下载进度
		 */
		public void updateState(int state, int progress);
	}
}
