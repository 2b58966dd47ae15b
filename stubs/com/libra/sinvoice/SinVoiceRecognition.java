// Stand-in for the sound-token library's recogniser: reads AudioRecord in 20 ms windows, finds the
// code-book tone in each (Goertzel) and reports a char per tone; 200 ms of silence ends a message.
package com.libra.sinvoice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class SinVoiceRecognition {
	private static final int WINDOW = SinVoicePlayer.RATE / 50;
	private static final double SILENCE = 1000.0 * 1000.0;

	public interface Listener {
		void onSinVoiceRecognitionStart();

		void onSinVoiceRecognition(char ch);

		void onSinVoiceRecognitionEnd(int result);
	}

	private Listener listener;
	private volatile Thread thread;

	public void init(Context context) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start(int tokenCount, boolean isReadFromFile) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int size = Math.max(AudioRecord.getMinBufferSize(SinVoicePlayer.RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT), WINDOW * 2);
				AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SinVoicePlayer.RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				rec.startRecording();
				byte[] buf = new byte[WINDOW * 2];
				double[] x = new double[WINDOW];
				int fill = 0, last = -1, run = 0, quiet = 0;
				boolean inMsg = false;
				while (thread == Thread.currentThread()) {
					int n = rec.read(buf, fill, buf.length - fill);
					if (n <= 0) {
						continue;
					}
					fill += n;
					if (fill < buf.length) {
						continue;
					}
					fill = 0;
					double energy = 0;
					for (int k = 0; k < WINDOW; k++) {
						x[k] = (short) ((buf[2 * k] & 0xff) | (buf[2 * k + 1] << 8));
						energy += x[k] * x[k];
					}
					int idx = energy / WINDOW < SILENCE ? -1 : strongest(x);
					run = idx == last ? run + 1 : 1;
					last = idx;
					if (idx < 0) {
						if (inMsg && ++quiet >= 10) {
							inMsg = false;
							listener.onSinVoiceRecognitionEnd(0);
						}
						continue;
					}
					quiet = 0;
					if (run == 2) {
						if (!inMsg) {
							inMsg = true;
							listener.onSinVoiceRecognitionStart();
						}
						listener.onSinVoiceRecognition(SinVoicePlayer.CODE_BOOK.charAt(idx));
					}
				}
				rec.stop();
				rec.release();
				if (inMsg) {
					listener.onSinVoiceRecognitionEnd(0);
				}
			}
		});
		thread = t;
		t.start();
	}

	public void stop() {
		thread = null;
	}

	// Goertzel power at each code-book frequency; the index of the strongest.
	private static int strongest(double[] x) {
		int best = 0;
		double bestPower = -1;
		for (int i = 0; i < SinVoicePlayer.CODE_BOOK.length(); i++) {
			double c = 2 * Math.cos(2 * Math.PI * SinVoicePlayer.freq(i) / SinVoicePlayer.RATE);
			double s1 = 0, s2 = 0;
			for (double v : x) {
				double s0 = v + c * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - c * s1 * s2;
			if (power > bestPower) {
				bestPower = power;
				best = i;
			}
		}
		return best;
	}
}
