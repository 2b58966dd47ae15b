/*
 * Exposes two script-callable methods to the web view: update hands an app-update download to
 * UpdateManager and relays its progress and failure states through the module context, while
 * upload sends a local file through IO.putFile and reports the stored key and hash. The
 * isAppUpdating flag ties update calls together: it is set before UpdateManager starts and cleared
 * only on the success state or a recognised failure state, and while it is true a new update call
 * returns without any callback. Upload keeps no state between calls.
 */
package com.nortavia.jsapi;

import android.os.Environment;

import com.nortavia.service.UpdateManager;
import com.nortavia.utils.HMap;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.UploadTask;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONObject;

public class FileModule extends UZModule {
	
	/**
	 * Shared by every update call on this module instance.
	 */
	private boolean isAppUpdating = false;

	public FileModule(UZWebView webView) {
		super(webView);
	}
	
	/**
	 * JS方法文件更新操作的接口
	 * 应用内自动更新的功能
	 * @param mc
	 */
	public void jsmethod_update(final UZModuleContext mc) {
		// A null context or an update already in flight ends the call silently, with no success or
		// error callback.
		if(mc==null || isAppUpdating)
			return;
		// The FILE value names a folder under external storage and gets a trailing slash, so
		// UpdateManager receives a directory path.
		String path = Environment.getExternalStorageDirectory() + "/" + mc.optString("FILE") + "/";
		String url  = mc.optString("URL");
		String md5  = mc.optString("MD5");
		int update_id = mc.optInt("ID");
		
		File root = new File(path);
		
		if(!root.exists())
			root.mkdir();
		
		// Set before updateApp starts so that a second call during the download is turned away by
		// the check above.
		isAppUpdating = true;
		UpdateManager.getInstance().updateApp(mc.getContext(), path, url, md5, update_id, new UpdateManager.UpdateCallBack() {
			
			@Override
			public void updateState(int state,int progress) {
				// Progress reports pass false like the other interim replies in this module, while
				// final upload replies pass true.
				if(state == UpdateManager.UPDATE_PROGRESS)
					mc.success(new JSONObject(HMap.init(1).add("progress", progress)),false);
				// A progress state also reaches the else branch, but the switch finds no message
				// for it, so err_msg stays empty and no error is sent.
				if(state == UpdateManager.DOWNLOAD_SUCCESSFUL){
					mc.success(new JSONObject(HMap.init(1).add("progress", 100)),false);
					isAppUpdating = false;
				}else{
					// An empty message marks a state that is not a failure; only a non-empty
					// message clears the flag and sends an error.
					String err_msg = ""; //更新失败信息
					switch(state){
					case UpdateManager.DOWNLOAD_FILE_FAIL:err_msg = "download file fail!";break;
					case UpdateManager.GET_MD5_FAIL:err_msg = "get file md5 fail!";break;
					case UpdateManager.INSTALL_FAIL:err_msg = "install app fail!";break;
					case UpdateManager.MD5_NOT_MATCH:err_msg = "md5 not match!";break;
					case UpdateManager.GET_UPDATE_INFO_FAIL:err_msg = "get update info fail!";break;
					case UpdateManager.NEW_VER:err_msg = "it is new app!";break;
					default:;
					}
					if(!err_msg.equals("")){
						isAppUpdating = false;
						// The error carries both the readable message and the raw state code, e.g.
						// {"err":"md5 not match!","state":MD5_NOT_MATCH}.
						mc.error(new JSONObject(), new JSONObject(HMap.init(2).add("err", err_msg).add("state", state)), false);
					}
				}
			}
		}, false);
	}
	
	/**
	 * JS方法文件上传到七牛云存储时调用
	 * 这是一个完整的json配置格式
	 * <pre>
	 *  {
	 * 		"path"		:string, 上传的路径
	 * 		"type"		:string, 上传的类型
	 * }
	 * </pre>
	 * @param mc
	 */
	public void jsmethod_upload(final UZModuleContext mc) {
		File f = new File(mc.optString("path"));
		UploadTask.FileType fileType = UploadTask.FileType.FILE;
		// Matching ignores case; any other value, including the "-" default when type is absent,
		// uploads as FileType.FILE.
		String type = mc.optString("type", "-");
		if (type.equalsIgnoreCase("amr")) {
			fileType = UploadTask.FileType.AMR;
		} else if (type.equalsIgnoreCase("mp3")) {
			fileType = UploadTask.FileType.MP3;
		} else if (type.equalsIgnoreCase("img")) {
			fileType = UploadTask.FileType.IMG;
		}
		// A missing file ends the call with one error and no upload.
		if (!f.exists()) {
			mc.error(new JSONObject(),
					new JSONObject(HMap.init(1).add("err", "file not found!")),
					true);
		}else{
			// onSuccess and onFailure close the call with true, while onAuthz sends an interim
			// success with false before the final reply.
			IO.putFile(f, fileType, new CallBack() {
				
				@Override
				public void onSuccess(UploadCallRet ret) {
					mc.success(
							new JSONObject(HMap.init(2)
									.add("hash", ret.getHash())
									.add("key", ret.getKey())),true);
				}
				
				// Upload progress is not forwarded to script.
				@Override
				public void onProcess(long current, long total) {
				}
				
				@Override
				public void onFailure(CallRet ret) {
					mc.error(new JSONObject(),
							new JSONObject(HMap.init(1).add("err", ret.toString())),
							true);
				}
				
				@Override
				public void onAuthz(String key, String etag, boolean ret) {
					mc.success(
							new JSONObject(HMap.init(2)
									.add("hash", etag)
									.add("key",key)
									.add("done",ret)),
							false);
				}
			});
		}
	}
}
