package com.nortavia.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortavia.utils.Record.RecordListener;
import com.nortavia.utils.TL;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records 16 kHz mono PCM from the microphone on its own thread and encodes it with RecordMp3
 * into dir/name as it goes. The listener hears of the result on the main thread, so a
 * deleteRecord() made right after stopRecording() on that thread always wins over recordEnd.
 */
public class Mp3Recorder {
  private static final int SAMPLE_RATE = 16000;
  private static final int BIT_RATE = 32;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private volatile RecordListener listener;
  private Task task;

  public void setRecordListener(RecordListener listener) {
    this.listener = listener;
  }

  public void startRecording(String dir, String name) {
    new File(dir).mkdirs();
    task = new Task(new File(dir, name));
    new Thread(task).start();
  }

  public void stopRecording() {
    if (task != null) {
      task.running = false;
    }
  }

  public void deleteRecord() {
    if (task != null) {
      task.delete();
    }
  }

  private class Task implements Runnable {
    final File file;
    volatile boolean running = true;
    private boolean deleted, done;

    Task(File file) {
      this.file = file;
    }

    /** Removes the file now if the recording is over, else when it ends; recordEnd is dropped. */
    synchronized void delete() {
      deleted = true;
      if (done) {
        file.delete();
      }
    }

    private synchronized boolean end() {
      done = true;
      if (deleted) {
        file.delete();
      }
      return deleted;
    }

    @Override
    public void run() {
      // RecordMp3 holds one encoder, so a new recording waits until the previous one has flushed.
      synchronized (Mp3Recorder.class) {
        record();
      }
    }

    private void record() {
      // 100 ms of samples per read; the mp3 buffer size is lame's worst case for that many.
      short[] pcm = new short[SAMPLE_RATE / 10];
      byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
      long samples = 0;
      String error = null;
      AudioRecord ar = null;
      FileOutputStream out = null;
      RecordMp3.init(SAMPLE_RATE, 1, SAMPLE_RATE, BIT_RATE);
      try {
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(min, pcm.length * 2) * 2);
        out = new FileOutputStream(file);
        ar.startRecording();
        while (running) {
          int n = ar.read(pcm, 0, pcm.length);
          if (n < 0) {
            throw new IllegalStateException("AudioRecord.read " + n);
          }
          samples += n;
          out.write(mp3, 0, RecordMp3.encode(pcm, pcm, n, mp3));
        }
        out.write(mp3, 0, RecordMp3.flush(mp3));
      } catch (Exception e) {
        Log.w("Mp3Recorder", "record " + file, e);
        error = e.toString();
        file.delete();
      } finally {
        if (ar != null) {
          ar.release();
        }
        RecordMp3.close();
        TL.close(out);
      }
      if (end()) {
        return;
      }
      final String seconds = String.valueOf(samples / (float) SAMPLE_RATE);
      final String err = error;
      handler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (Task.this) {
            if (deleted || listener == null) {
              return;
            }
          }
          if (err == null) {
            listener.recordEnd(file.getAbsolutePath(), file.getName(), seconds);
          } else {
            listener.recordError(2, err);
          }
        }
      });
    }
  }
}
