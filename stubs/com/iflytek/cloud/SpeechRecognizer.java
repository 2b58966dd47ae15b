// Stand-in for the speech SDK's recognizer: records 16 kHz mono PCM from AudioRecord into the
// "asr_audio_path" file; the cloud recogniser cannot be had, so the result carries no words.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Each startListening runs a new Session thread. The thread reads 1280-byte chunks, posts
 * onBeginOfSpeech and then onVolumeChanged for every chunk, and ends with a fixed onResult, or
 * with onError if recording fails. stopListening ends the loop. cancel also drops any callbacks
 * not yet run. Unlike the SDK, this stub never reports end of speech, and startListening returns 0
 * even when recording fails.
 */
public class SpeechRecognizer {
	private static final int RATE = 16000;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> params = new HashMap<String, String>();
	private Session session;

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer r = new SpeechRecognizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return r;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public int startListening(RecognizerListener listener) {
		session = new Session(listener, params.get("asr_audio_path"));
		new Thread(session).start();
		return 0;
	}

	public void stopListening() {
		if (session != null) {
			session.running = false;
		}
	}

	public void cancel() {
		if (session != null) {
			session.running = false;
			session.cancelled = true;
		}
	}

	public boolean isListening() {
		return session != null && session.running;
	}

	public boolean destroy() {
		cancel();
		return true;
	}

	private class Session implements Runnable {
		final RecognizerListener listener;
		final String path;
		volatile boolean running = true;
		volatile boolean cancelled;

		Session(RecognizerListener listener, String path) {
			this.listener = listener;
			this.path = path;
		}

		public void run() {
			int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), 1280);
			AudioRecord rec = null;
			OutputStream out = null;
			try {
				rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size);
				if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new IllegalStateException("AudioRecord not initialized");
				}
				if (path != null) {
					out = new FileOutputStream(path);
				}
				rec.startRecording();
				post(new Runnable() {
					public void run() {
						listener.onBeginOfSpeech();
					}
				});
				byte[] buf = new byte[1280];
				while (running) {
					int n = rec.read(buf, 0, buf.length);
					if (n <= 0) {
						continue;
					}
					if (out != null) {
						out.write(buf, 0, n);
					}
					long sum = 0;
					for (int i = 0; i + 1 < n; i += 2) {
						int s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
						sum += (long) s * s;
					}
					final int volume = (int) Math.min(30, Math.sqrt(sum / Math.max(1, n / 2)) / 300);
					final byte[] data = Arrays.copyOf(buf, n);
					post(new Runnable() {
						public void run() {
							listener.onVolumeChanged(volume, data);
						}
					});
				}
				rec.stop();
				close(out);
				post(new Runnable() {
					public void run() {
						listener.onResult(new RecognizerResult(
								"{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"), true);
					}
				});
			} catch (final Exception e) {
				running = false;
				close(out);
				post(new Runnable() {
					public void run() {
						listener.onError(new SpeechError(20006, "录音失败: " + e.getMessage()));
					}
				});
			} finally {
				if (rec != null) {
					rec.release();
				}
			}
		}

		// Runs on the main looper, and only while this session has not been cancelled.
		private void post(final Runnable r) {
			main.post(new Runnable() {
				public void run() {
					if (!cancelled) {
						r.run();
					}
				}
			});
		}

		private void close(OutputStream out) {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
