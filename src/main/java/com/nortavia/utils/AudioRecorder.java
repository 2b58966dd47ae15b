/*
 * Records microphone audio into a file named after the current time, as a RecordStrategy. ready()
 * builds a MediaRecorder for wide-band AMR at 16 kHz. start() prepares and starts it; if that
 * throws, it rebuilds for narrow-band AMR at 8 kHz, and it schedules a once-per-second counter on
 * a Handler. stop() stops and releases the recorder, cancels the counter and returns the counted
 * seconds. ready() must come before start(), and each recording needs its own ready() because
 * stop() releases the recorder.
 */
package com.nortavia.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder implements RecordStrategy {
    private String fileName;
    private boolean isRecording = false;
    private MediaRecorder recorder;
    private int length;
    private int reLength;
    /**
     * Created on the thread that builds this object, which must have a Looper; the counter runs on
     * that looper.
     */
    private Handler mHandler = new Handler();
    /**
     * The first run comes 1 ms after start, so a 4.5 s recording runs at about 0, 1, 2, 3 and 4 s,
     * and stop() returns 5.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            length++;
            mHandler.postDelayed(run, 1000);
        }
    };

    @Override
    public void ready(String path) {
        File file = new File(path);

        if (!file.exists()) {
            // mkdir creates only the last directory level, so the parent directories must already
            // exist.
            file.mkdir();
        }
        // The name has one-second resolution, so two recordings readied in the same second share
        // one file.
        fileName = path + "/" + getCurrentDate();
        recorder = new MediaRecorder();
        recorder.setOutputFile(fileName);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        recorder.setAudioSamplingRate(16000);
    }

    private String getCurrentDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    @Override
    public void start() {

        if (!isRecording && recorder != null) {

            try {

                recorder.prepare();
                recorder.start();
                mHandler.postDelayed(run, 1);
            } catch (Exception e) {
                // fall back to narrow-band AMR at 8 kHz
                stop();
                // The failed recorder is released and a fresh one is built with the same output
                // file, so the fallback writes to the same path.
                recorder.release();
                recorder = new MediaRecorder();
                recorder.setOutputFile(fileName);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioSamplingRate(8000);
                try {
                    recorder.prepare();
                    recorder.start();
                    mHandler.postDelayed(run, 1);
                } catch (Exception ex) {
                    Log.e("录音", "录音产生异常", ex);
                    recorder.release();
                    // Returns without setting isRecording, so stop() and getAmplitude() treat the
                    // recorder as idle.
                    return;
                }
            }
            // Becomes true once either attempt starts, so further start() calls are ignored until
            // stop().
            isRecording = true;
        }
    }

    @Override
    public int stop() {

        if (isRecording && recorder != null) {

            try {
                // If stop() throws, the finally block still releases the recorder and resets the
                // counter, but the exception propagates and no length is returned.
                recorder.stop();
            } finally {
                recorder.release();
                isRecording = false;
                mHandler.removeCallbacks(run);
                // reLength keeps the finished count after length is reset for the next recording.
                reLength = length;
                length = 0;
            }
            return reLength;
        }
        isRecording = false;
        return 0;

    }

    @Override
    public void deleteOldFile() {
        File file = new File(fileName);
        // Deletes the file named by the last ready().
        file.delete();
    }

    @Override
    public double getAmplitude() {

        if (isRecording && recorder != null) {
            // Gives the maximum absolute amplitude sampled since the previous call; it is 0 when
            // idle.
            return (recorder.getMaxAmplitude());
        }
        return 0;
    }

    @Override
    public String getFilePath() {

        // Both getters return the full path built in ready(), directory included.
        return fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

}
