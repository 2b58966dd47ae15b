/*
 * Records Mandarin speech through a cloud speech recognizer while transcribing it, then hands an
 * MP3 file, its length and the text to a listener. starRecord names the take after the current
 * second and starts listening, and onBeginOfSpeech starts a thread that counts seconds. stopRecord
 * ends listening and drops takes under one second. onResult joins the text segments and, on the
 * last one, converts the saved PCM to MP3.
 */
package com.nortavia.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.nortavia.lame.Mp3Tools;
import com.nortavia.utils.Global;
import com.nortavia.utils.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Record implements RecognizerListener {
	private float rmsdb;
	private int sec, min;
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private static final int MIN_RECORD_TIME = 1;// 一秒
	private static final int RECORD_OFF = 0;// 不在录音
	private static final int RECORD_ON = 1;// 正在录音
	private static final int SAMPLE = 16000;
	private PopupWindow popupWindow;
	private TextView recordTimeTV;
	/**
	 * Starts at -1, neither ON nor OFF, so the first starRecord passes and an early stopRecord
	 * does nothing.
	 */
	private int recordState = -1;
	private float recodeTime = 0.0f;
	private boolean isCanceled = false;
	private Context mContext;
	private Handler mHandler = new Handler();
	private String fileName;
	private long lastClickTime = 0;
	private long speechEndTime = -1;
	private RecordListener listener;
	private SpeechRecognizer speechRecognizer;
	private Toast mToast;

	/**
	 * Must run on a thread with a Looper, since the Handler field and the Toast bind to it.
	 */
	public Record(Context cx) {
		this.mContext = cx;
		speechRecognizer = SpeechRecognizer
				.createRecognizer(mContext, null);
		speechRecognizer.setParameter("params", null);

		speechRecognizer.setParameter("engine_type", "cloud");
		speechRecognizer.setParameter("domain", "iat");

		speechRecognizer.setParameter("language", "zh_cn");
		speechRecognizer.setParameter("accent", "mandarin ");
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
	}

	/**
	 * Runs on every start because the audio path uses fileName, which must be set before this
	 * call.
	 */
	private void setParam() {
		// 设置语音前端点:静音超时时间
		speechRecognizer.setParameter("vad_bos", "10000000");
		// 设置语音后端点:后端点静音检测时间
		speechRecognizer.setParameter("vad_eos", "10000000");
		// 设置标点符号
		speechRecognizer.setParameter("asr_ptt", "1");
		// 设置音频保存路径
		speechRecognizer
				.setParameter("asr_audio_path", Global.SDCARDPATH
						+ "Rec/" + fileName + ".pcm");
		// 设置听写结果是否结果动态修正
		speechRecognizer.setParameter("asr_dwa", "0");
	}

	// 开始录音
	public void starRecord() {
		// 检测文件夹是否存在
		File file = new File(Global.SDCARDPATH + "Rec");
		if (!file.exists()) {
			file.mkdir();
		}

		long current = Calendar.getInstance().getTimeInMillis();// 获取系统当前的毫秒数
		// Debounce: a start at 5000 ms is accepted, one at 5800 ms is ignored and leaves
		// lastClickTime at 5000, so one at 6100 ms passes again.
		if (current - lastClickTime > MIN_CLICK_DELAY_TIME) {// 判断之前点击的时间
			lastClickTime = current;
			if (recordState != RECORD_ON) {
				recordState = RECORD_ON;
				fileName = getCurrentDate();
				// 设置参数
				setParam();
				// 清空返回缓存
				mIatResults.clear();
				
				speechRecognizer.startListening(this);
			}
		}
	}

	// 结束录音
	public void stopRecord() {
		if (recordState == RECORD_ON) {
			recordState = RECORD_OFF;

			speechRecognizer.stopListening();
			// RECORD_OFF is set first so the timer loop exits once this interrupt wakes its sleep.
			if(mRecordThread != null) mRecordThread.interrupt();
			
			// Takes under one second are cancelled and their partial PCM file is deleted.
			if (recodeTime < MIN_RECORD_TIME) {// 如果录音时间小于1秒
				speechRecognizer.cancel();
				if (new File(Global.SDCARDPATH 
						+ "Rec/" + fileName + ".pcm").exists()) {
					new File(Global.SDCARDPATH + "Rec/" + fileName + ".pcm").delete();
				}
				Toast.makeText(mContext, "录音时间过短", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private Thread mRecordThread;
	/**
	 * Adds 0.1 per 100 ms sleep, so ten sleeps give about 1.0 s; float steps make the total
	 * approximate.
	 */
	private Runnable recordThread = new Runnable() {

		public void run() {
			recodeTime = 0.0f;
			while (recordState == RECORD_ON) {
				try {
					Thread.sleep(100);
					recodeTime += 0.1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void callRecordTimeThread() {
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	@Override
	public void onVolumeChanged(int arg0, byte[] arg1) {
		
	}

	@Override
	public void onBeginOfSpeech() {//开始录音
		// Timing starts when the recognizer detects speech, not when starRecord is called.
		callRecordTimeThread();
	}

	@Override
	public void onEndOfSpeech() {// 录音结束
		
	}

	@Override
	public void onError(SpeechError error) {//出错
		// listener is used here without a check, so setRecordListener must come before recording;
		// every recognizer error is sent with code 1.
		listener.recordError(1, error.getPlainDescription(true));
	}

	@Override
	public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		String text = JsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// sn stays null if parsing fails, which puts the text under the null key; a repeated sn
		// replaces its earlier text in place, and new ones append in arrival order.
		mIatResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		if (isLast) {// 识别结束
			pcm2mp3(resultBuffer.toString());
		}
	}

	private void print(String msg) {
		Log.d("heheda", "----" + msg);
	}

	private void pcm2mp3(String translate) {
		// Encodes the recognizer's PCM at 16000 Hz into the same path without the .pcm suffix; the
		// PCM is then deleted either way.
		boolean stat = Mp3Tools.pcm2mp3(Global.SDCARDPATH + "Rec/" + fileName
				+ ".pcm", Global.SDCARDPATH + "Rec/" + fileName, SAMPLE);
		File file = new File(Global.SDCARDPATH + "Rec/" + fileName + ".pcm");
		if (file.exists()) {
			file.delete();
		}
		// On failure nothing is reported and recodeTime keeps its value.
		if (listener != null && stat) {
			listener.recordEnd(Global.SDCARDPATH + "Rec/" + fileName, fileName,
					recodeTime + "", translate);
			recodeTime = 0.0f;
		}
	}

	public interface RecordListener {
		public void recordStart();

		public void recordEnd(String filePath, String fileName,
				String recodeTime, String translate);

		public void recordError(int errorCode, String error);
	}

	private String getCurrentDate() {
		// Second resolution: takes begun within the same second share a name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void showTip(final String str) {
		mToast.setText(str);
		mToast.show();
	}

	public boolean isRecord() {
		return speechRecognizer.isListening();
	}
}
