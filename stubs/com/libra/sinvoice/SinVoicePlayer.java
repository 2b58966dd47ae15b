// Stand-in for the sound-token library's player: each token (an index in the code book) is played
// through AudioTrack as a 100 ms sine tone of its own frequency, with 50 ms of silence between.
package com.libra.sinvoice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SinVoicePlayer {
	static final String CODE_BOOK = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"";
	static final int RATE = 44100;
	static final int TONE = RATE / 10;
	static final int GAP = RATE * 50 / 1000;

	public interface Listener {
		void onSinVoicePlayStart();

		void onSinVoicePlayEnd();

		void onSinToken(int[] token);
	}

	private Listener listener;
	private volatile Thread thread;

	static double freq(int index) {
		return 1000 + index * 150;
	}

	public void init(Context context) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public int getMaxEncoderIndex() {
		return CODE_BOOK.length() - 1;
	}

	public void play(final int[] tokens, final int len, final boolean repeat, final int muteInterval) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), TONE * 2);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				track.play();
				if (listener != null) {
					listener.onSinVoicePlayStart();
					listener.onSinToken(tokens);
				}
				byte[] gap = new byte[GAP * 2];
				do {
					for (int i = 0; i < len && thread == Thread.currentThread(); i++) {
						if (tokens[i] < 0 || tokens[i] >= CODE_BOOK.length()) {
							continue;
						}
						byte[] pcm = new byte[TONE * 2];
						double w = 2 * Math.PI * freq(tokens[i]) / RATE;
						for (int k = 0; k < TONE; k++) {
							short s = (short) (Math.sin(w * k) * 16000);
							pcm[2 * k] = (byte) s;
							pcm[2 * k + 1] = (byte) (s >> 8);
						}
						track.write(pcm, 0, pcm.length);
						track.write(gap, 0, gap.length);
					}
					// Trailing silence closes the message for the recogniser; muteInterval between repeats.
					byte[] mute = new byte[(repeat ? RATE * muteInterval / 1000 : RATE * 3 / 10) * 2];
					track.write(mute, 0, mute.length);
				} while (repeat && thread == Thread.currentThread());
				track.stop();
				track.release();
				if (listener != null) {
					listener.onSinVoicePlayEnd();
				}
			}
		});
		thread = t;
		t.start();
	}

	public void stop() {
		thread = null;
	}
}
