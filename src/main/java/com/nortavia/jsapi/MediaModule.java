/*
 * Collects script-callable media helpers on one module: audio playback through AudioHTTPPlayer,
 * recording through the Record singleton with an optional upload of the result via IO.putFile,
 * string encoding and decoding through NetCodec, QR code generation with ZXing returned as a
 * base64 PNG, and QR scanning through MipcaActivityCapture. Most methods answer through the
 * context they are given; scanning answers later in onActivityResult, so its context is kept in
 * the mc field between the two. Recording spans two calls: startRecord registers the listener that
 * reports the finished file, and stopRecord ends or cancels the recording.
 */
package com.nortavia.jsapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.nortavia.netinfo.NetCodec;
import com.nortavia.service.MsgLayer;
import com.nortavia.utils.AudioHTTPPlayer;
import com.nortavia.utils.HMap;
import com.nortavia.utils.Record;
import com.nortavia.utils.TL;
import com.nortavia.widget.barcode.MipcaActivityCapture;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.UploadTask;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaModule extends UZModule {

	/** The Constant SCANNIN_GREQUEST_CODE. */
	private static final int SCANNIN_GREQUEST_CODE = 1;// 扫描二维码的请求码

	public MediaModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * JS 方法调用音频播放接口
	 * <pre>
	 *  [I]url { "url": "音频路径(可为网络地址)", "data": 播放结束时原样返回的数据 }
	 * </pre>
	 * * 接口将进行播放状态实时反馈<br>
	 * <pre>
	 *  [O] { "stat": 0 -- 开始播放  | 1 -- 播放中	| 2 -- 播放结束 | -1 -- 播放失败 }
	 *  { "duration": 回调播放总时长(stat==1时返回) }
	 * </pre>
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_play(final UZModuleContext mc) {
		// States 0 and 1 go out as hand-built JSON text; states -1 and 2 are built as a JSONObject
		// and also echo the caller's data value (empty when absent), so script can match the end
		// event to its request.
		AudioHTTPPlayer.ref().prepare(mc.optString("url"), new AudioHTTPPlayer.StatCallback() {
			
			@Override
			public void stage(int stat) {
				switch(stat){
				case 0: case 1:
					mc.success("{\"stat\":"+stat+"}", true, false);
					break;
				case -1: 
				case 2:
					try{
						mc.success(new JSONObject()
							.put("stat", stat)
							.put("data",mc.optString("data", "")), true);
					}catch(JSONException je){
						Log.w("PLAY", "\u5904\u7406\u6570\u636e\u4e1a\u52a1\u5f02\u5e38", je);
					}
					break;
				}
			}
			
			@Override
			public void duration(int duration) {
				// Duration arrives as a stat 1 report with an extra field, e.g. 3000 gives
				// {"stat":1,"duration":3000}.
				mc.success("{\"stat\":1,\"duration\":"+duration+"}", true, false);
			}
		});
	}
	
	/**
	 * JS 开始录音，录音结束后返回录音信息
	 * <pre>
	 * [I](可选) { "upload" : 录音是否立即上传七牛(true|false false不调用上传 默认true) } 
	 * 				{"path": 设置文件存储的位置(默认存储位置为/temp目录)}
	 * [O] { "stat":2, "key":"", "L":录音时长, "F":"mp3" }
	 * <pre>
	 * 
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_startRecord(final UZModuleContext mc) {
		System.out.println("\u8fdb\u6765\u6ca1\u6709");
		final boolean upload = mc.optBoolean("upload", true);
		// When no path is given, the recording goes to the temp folder under TL.getEnvPath().
		final String path = mc.optString("path", TL.getEnvPath()+"/temp");
		// A recording already running (isRecord() returns 1) is stopped before the new one starts.
		if(Record.getInstance(mContext).isRecord() == 1){
			Record.getInstance(mContext).stopRecord();
		}
		Record.getInstance(mContext).starRecord(path);
		Record.getInstance(mContext).setRecordListener(new Record.RecordListener() {
			@Override
			public void recordStart() {
			}
			
			@Override
			public void recordEnd(final String filePath,final String fileName, final String length) {
				// With upload false the reply is sent at once with an empty key, so only the local
				// file holds the audio.
				if(upload){
					// 创建文件
					final File f = new File(filePath);
					// 上传文件
					UploadTask.FileType fileType = UploadTask.FileType.MP3;
					if (!f.exists()) {
						mc.error(new JSONObject(),
								new JSONObject(HMap.init(1).add("err",
										"file not found!")), true);
						System.out.println("1");
					}else{
						IO.putFile(f, fileType,new CallBack() {
							
							@Override
							public void onSuccess(UploadCallRet ret) {
								// The local file is deleted after upload only when path equals the
								// empty string.
								if (path.equals("")) {
									f.delete();
								}
								// L is the length string rounded half up to a whole number, e.g.
								// "12.5" gives 13 and "12.4" gives 12; a non-numeric length makes
								// BigDecimal throw NumberFormatException.
								mc.success(new JSONObject(HMap.init(4).add("stat", 2).add("key", ret.getKey())
										.add("L", new BigDecimal(length).setScale(0, BigDecimal.ROUND_HALF_UP))
										.add("F", "mp3")), true);
								System.out.println("2");
							}
							
							@Override
							public void onProcess(long current, long total) {
							}
							
							@Override
							public void onFailure(CallRet ret) {
								mc.error(new JSONObject(),
										new JSONObject(HMap.init(1).add("stat", -1)
												.add("err", ret.toString())), true);
								System.out.println("3");
							}
							
							@Override
							public void onAuthz(String key, String etag,boolean ret) {
								// Interim stat 1 with the key is sent with false so the call stays
								// open for the final stat 2 reply.
								mc.success(new JSONObject(HMap.init(2)
										.add("stat", 1).add("key",key)), false);
								System.out.println("4");
							}
						});
					}
				}else{
					mc.success(new JSONObject(HMap.init(4).add("stat", 2).add("key", "")
							.add("L", new BigDecimal(length).setScale(0, BigDecimal.ROUND_HALF_UP))
							.add("F", "mp3")), true);
				}
			}
			
			@Override
			public void recordError(int error, String string) {
				// The recorder's numeric error code is sent as text under err, with stat -1.
				mc.error(new JSONObject(),
						new JSONObject(HMap.init(1).add("stat", -1)
								.add("err", error + "")), true);
				System.out.println("6");
			}
		});
		
	}
	
	/**
	 * 调用此接口停止录制音频<br>
	 * <pre>
	 * [I](可选) { "cancel" : 是否是取消操作(true|false) false 默认 }
	 * <pre>
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_stopRecord(final UZModuleContext mc) {
		boolean isCancel = mc.optBoolean("cancel",false);
		// Acts only while a recording runs; cancel picks cancelRecord over stopRecord. No reply
		// goes to this context, since results come through the listener set in startRecord.
		if(Record.getInstance(mContext)!=null && Record.getInstance(mContext).isRecord() == 1){
			if(isCancel)
				Record.getInstance(mContext).cancelRecord();
			else
				Record.getInstance(mContext).stopRecord();
		}
	}
	
	/**
	 * jsmothod_encode传入的参数编码
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_encode(final UZModuleContext mc){
		// PARA defaults to empty and the encoded text is returned under the same key.
		String para = mc.optString("PARA","");
		mc.success(new JSONObject(HMap.init().add("PARA", NetCodec.encode(para))), true);
	}
	
	/**
	 *jsmothod_decode 传入的参数解码
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_decode(final UZModuleContext mc){
		String para = mc.optString("PARA","");
		// Any decoding exception becomes a success with PARA "-1", so script must check the value
		// rather than wait for an error callback.
		try{
			mc.success(new JSONObject(HMap.init().add("PARA", NetCodec.decode(para))), true);
		}catch(Exception e){
			mc.success(new JSONObject(HMap.init().add("PARA", "-1")), true);
		}
	}
	
	/**
	 * 编码基本通信数据并返回编码后的字符串<br>
	 * 基本通信数据包含[工程名称、CID、当前通信模式]等基本信息<br>
	 * 传入参数将覆盖同名的基本信息<br>
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_encodeBaseInfo(final UZModuleContext mc) {
		MsgLayer ml = MsgLayer.ref(mContext);
		HMap map = HMap.init().add("PN", ml.getProjName())
				.add("CID", ml.getMacInfo().cid)
				.add("MODE", ml.getMode());  //依赖通信层处理
		JSONObject obj = mc.get();
		@SuppressWarnings("unchecked")
		Iterator<String> is = obj.keys();
		// Each top-level key of the caller's JSON is added to the base map; a key whose value
		// cannot be read is skipped.
		while(is.hasNext()){
			String k = is.next();
			try {map.add(k, obj.get(k));} catch (JSONException e) {}
		}
		// The merged map is encoded as one string and returned as plain text, not as a JSON
		// object.
		mc.success(NetCodec.encode(map.toJson()), false, true);
	}
	
	/**
	 * 生成二维码
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_gen2BarCode(final UZModuleContext mc) {
		try {
			MultiFormatWriter writer = new MultiFormatWriter();
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			// The UTF-8 hint lets non-ASCII data be encoded into the QR code.
			hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Width and height default to 400 pixels when not given.
			BitMatrix matrix = writer.encode(mc.optString("data"),BarcodeFormat.QR_CODE, mc.optInt("w", 400), mc.optInt("h", 400),hst);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// The array starts at zero, which ARGB_8888 reads as transparent; only set modules
			// become opaque black. The index is row-major, e.g. width 400 and point (3,2) gives
			// 803.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			mc.success(new JSONObject().put("img", bitmaptoString(bitmap)), true);
		} catch (Exception e) {
			// Any failure, from encoding to bitmap conversion, ends the call with an empty error.
			mc.error(new JSONObject(), new JSONObject(), true);
			Log.w("GEN Bars ", "======", e);
		}
	}

	// 将生成的二维码转换成base64
	@SuppressLint("NewApi")
	private String bitmaptoString(Bitmap bitmap) {
		// 将Bitmap转换成字符串
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		byte[] bytes = bStream.toByteArray();
		// Base64.DEFAULT wraps the output with line breaks, which the script side receives as is.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * Holds the context of the latest scan request; a new scan replaces it, so only the latest
	 * request receives the result.
	 */
	private UZModuleContext mc;

	/**
	 * 扫描二维码
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_scan2BarCode(final UZModuleContext mc) {
		this.mc = mc;
		Intent intent = new Intent();
		intent.setClass(getContext(), MipcaActivityCapture.class);
		intent.putExtra("titleColor", mc.optString("titleColor", "994297d7")); // 设置顶部颜色
		// CLEAR_TOP brings an existing scanner activity to the front instead of stacking a second
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			// On RESULT_OK the scanned text from the result extra is returned as rs; any other
			// result code, such as the user backing out, gives an empty error.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// 返回扫描到的内容
				String rs = bundle.getString("result");
				try {
					mc.success(new JSONObject().put("rs", rs), true);
				} catch (JSONException e) {
					Log.w("\u4e8c\u7ef4\u7801", "\u751f\u6210\u5f02\u5e38",e);
				}
			}else{
				mc.error(new JSONObject(), new JSONObject(), true);
			}
			break;
		}
	}
	
	
}
