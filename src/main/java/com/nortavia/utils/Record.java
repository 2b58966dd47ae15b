/*
 * Controls an MP3 recording session through Mp3Recorder and measures its length. starRecord()
 * ignores calls within 1000 ms of the last accepted one. It starts the recorder with a date-based
 * .mp3 name and launches a thread that adds 0.1 s to recodeTime every 100 ms while recordState is
 * on. stopRecord() and cancelRecord() turn the state off, which ends that loop. A stop under one
 * second deletes the file and reports error code 1, while a cancel always deletes the file.
 */
package com.nortavia.utils;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavia.lame.Mp3Recorder;

import java.util.Calendar;

/**
 * 语音
 * 
 */
public class Record {

	private static final int RECORD_OFF = 0; // 不在录音
	private static final int RECORD_ON = 1; // 正在录音

	private static final int MIN_RECORD_TIME = 1; // 最短录音时间，单位秒

	private static final int SAMPLE = 16000; // 采样频率

	/**
	 * getInstance() keeps the first Context it receives, and later contexts are ignored.
	 */
	private static Record record;
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private int recordState = RECORD_OFF; // 录音状态

	private float recodeTime = 0.0f; // 录音的时间
	private double voiceValue = 0.0; // 麦克风获取的音量值

	private float downY;

	private TextView dialogTextView;

	private Context mContext;

	public interface RecordListener {

		void recordStart();

		void recordEnd(String filePath, String fileName, String seconds);

		void recordError(int code, String message);

	}

	/**
	 * 录音
	 * 
	 */
	private Mp3Recorder mp3Recorder;

	public Record(Context context) {
		mContext = context;
		mp3Recorder = new Mp3Recorder();
	}

	/**
	 * 单例
	 * 
	 * @param context
	 * @return
	 */
	public static Record getInstance(Context context) {
		if (null == record) {
			record = new Record(context);
		}
		return record;
	}

	private long lastClickTime = 0;

	/**
	 * 开始录音
	 * 
	 * @param
	 */
	public void starRecord(String path) {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// For example, a call 800 ms after an accepted one is dropped, while one at 1200 ms is
		// accepted.
		if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			if (recordState != RECORD_ON && mp3Recorder != null) {
				recordState = RECORD_ON;
				mp3Recorder.startRecording(path, TL.getCurrentDate() + ".mp3");
				callRecordTimeThread();
			}
		}
	}

	/**
	 * 停止录音
	 * 
	 */
	public void stopRecord() {
		if (recordState == RECORD_ON) {
			recordState = RECORD_OFF;
			mp3Recorder.stopRecording();
			// The interrupt wakes the timing thread from its sleep; recordState is already off, so
			// its loop exits.
			mRecordThread.interrupt();
			voiceValue = 0.0;
			// recodeTime counts 100 ms ticks, so a stop after about 0.9 s (9 ticks) is below
			// MIN_RECORD_TIME and the file is deleted.
			if (recodeTime < MIN_RECORD_TIME) {
				showWarnToast("时间太短  录音失败");
				listener.recordError(1, "时间太短  录音失败");
				mp3Recorder.deleteRecord();
			}

		}
	}

	/**
	 * 取消录音
	 * 
	 */
	public void cancelRecord() {
		if (recordState == RECORD_ON) {
			recordState = RECORD_OFF;
			mRecordThread.interrupt();
			voiceValue = 0.0;
			mp3Recorder.stopRecording();
			mp3Recorder.deleteRecord();
		}
	}

	// 录音的时长
	private Thread mRecordThread;

	private Runnable recordThread = new Runnable() {

		@Override
		public void run() {
			recodeTime = 0.0f;
			while (recordState == RECORD_ON) {

				try {
					Thread.sleep(100);
					// Time is added only after a full sleep, and an interrupted sleep adds
					// nothing, so the total can trail real time by up to 0.1 s.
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

	private RecordListener listener;

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;

		// The same listener is passed to Mp3Recorder, so both objects report to it.
		mp3Recorder.setRecordListener(listener);

	}

	public int isRecord() {
		// Returns 0 when idle and 1 while recording.
		return recordState;
	}

	/**
	 * * 显示提示消息
	 * 
	 * @param toastText
	 */
	private void showWarnToast(String toastText) {
		Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
	}
}
