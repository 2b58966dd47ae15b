/*
 * Records microphone audio into a timestamp-named file under the Rec folder and counts its length
 * in whole seconds. ready must run before each start: it creates the folder, names the file and
 * configures a fresh MediaRecorder for AMR-WB at 16 kHz. If that setup fails, start falls back to
 * AMR-NB at 8 kHz. stop releases the recorder and returns the counted seconds.
 */
package com.nortavia.widget.voicebutton;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.nortavia.utils.Global;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder implements RecordStrategy{
	
	private String fileName;
	private final String fileFolder = Global.SDCARDPATH + "/Rec";
	
	private MediaRecorder recorder;
	
	
	private boolean isRecording = false;//是否正在录音
	
    /**
     * Created with the constructing thread's Looper, so the object must be built on a thread that
     * has one.
     */
    private Handler mHandler=new Handler();   //录音的时等时间的任务 
	
	private int length;//录音长度
    private int reLength;//录音长度
    
    @Override
    public void ready(){
    	//检测文件夹是否存在
    	File file = new File(fileFolder);
		if (!file.exists()) {
			file.mkdir();
		}
		
        // 创建文件
		fileName = getCurrentDate();
		// 创建MediaRecorder
		recorder = new MediaRecorder();

		// 设置输出文件
		recorder.setOutputFile(fileFolder + "/" + fileName);

		// 设置MediaRecorder的音频源为麦克风
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// 设置输出格式
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);//AMR_WB格式

		// 设置MediaRecorder录制的音频格式
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		
		recorder.setAudioSamplingRate(16000);
		
		
    }
    
    
	/**
	 * 以当前系统时间为有关联文件名
	 */
	private String getCurrentDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}
	
	/**
	 * 计时器 
	 */
    Runnable run=new Runnable(){   
        // The first tick runs about 1 ms after start, then one runs every second, so a 2.5 s take
        // counts 3 (ticks near 0, 1 and 2 s).
        public void run() {   
            length++;   
            mHandler.postDelayed(run, 1000);   
        }          
    };
	
    
	/** 
	 * 开始录音
	 */
	@Override
    public void start() {

		if (!isRecording&&recorder!=null) {

			try {
				recorder.prepare();// 准备录制
				recorder.start();// 开始录制
				mHandler.postDelayed(run,1);   //录音的时等时间的任务 
			} catch (Exception e) {
				// 停止录音
				stop();
				// The stop call above found isRecording false, so it only cleared the flag; the
				// failed recorder is released here and rebuilt.
				recorder.release();
				// 适配不同机型
				recorder = new MediaRecorder();
				recorder.setOutputFile(fileFolder + "/" + fileName);
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setAudioSamplingRate(8000);
				try {
					recorder.prepare();
					recorder.start();
					mHandler.postDelayed(run,1);   //录音的时等时间的任务 
				} catch (Exception e2) {
					Log.e("录音", "录音产生异常", e2);
					recorder.release();
					// If both formats fail, the recorder is released and isRecording stays false.
					return;
				}
			}
			isRecording = true;
		}
	}

	/** 
	 * 停止录音,释放资源 
	 */
	@Override
    public int stop() {
		if (isRecording&&recorder!=null) {
			try {
				// If stop throws, the finally block still releases and resets, and then the
				// exception propagates instead of a count being returned.
				recorder.stop();
			} finally {
				recorder.release();
				isRecording = false;
				mHandler.removeCallbacks(run);   //停止录音，计时器停止计时
				reLength = length;
				length = 0;
			}
			
			return reLength;
		}else{
			isRecording = false;
			return 0;
		}
	}

	
	@Override
    public void deleteOldFile() {
		//删除文件
		File file = new File(fileFolder + "/" + fileName);
		// Deletes the file named by the latest ready call; a missing file just makes delete return
		// false.
		file.delete();
	}
	
	
	@Override
    public double getAmplitude() {
		if (isRecording&&recorder!=null){
			// getMaxAmplitude gives the peak since its previous call, so polling reads one peak
			// per interval.
			return  (recorder.getMaxAmplitude());
		}
		else{
			return  0;
		}
	}
	
	@Override
    public String getFilePath() {
		return fileFolder + "/" + fileName;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

}
