/*
 * Part of the uzmap host stand-in: the air between the device's speaker and its microphone.
 * AudioRecord reads block like a microphone (n samples take n / rate seconds) and hear what the
 * app plays through AudioTrack (16-bit PCM) at the time it plays, or silence; AudioTrack writes
 * block until the audio before them has played.
 */
package com.uzmap.pkg.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class Air {
	private static final long KEEP = 10_000_000_000L;

	/** A stretch of mono sound that starts at a System.nanoTime(). */
	private static class Sound {
		final long start;
		final int rate;
		final short[] samples;

		Sound(long start, int rate, short[] samples) {
			this.start = start;
			this.rate = rate;
			this.samples = samples;
		}

		long end() {
			return start + samples.length * 1_000_000_000L / rate;
		}
	}

	private final List<Sound> sounds = new ArrayList<>();
	private final Map<AudioTrack, Long> trackEnds = Collections.synchronizedMap(new WeakHashMap<AudioTrack, Long>());
	private final Map<AudioRecord, Mic> mics = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Mic>());

	public void install() {
		ShadowAudioTrack.addAudioDataListener(this::played);
		ShadowAudioRecord.setSourceProvider(r -> {
			synchronized (mics) {
				Mic m = mics.get(r);
				if (m == null) {
					m = new Mic(r.getSampleRate(), r.getChannelCount());
					mics.put(r, m);
				}
				return m;
			}
		});
	}

	/** Puts sound in the air, starting now or when this track's earlier sound ends; waits until it starts. */
	private void played(AudioTrack track, byte[] data, AudioFormat format) {
		int ch = format.getChannelCount();
		short[] mono = new short[data.length / 2 / ch];
		for (int i = 0; i < mono.length; i++) {
			int sum = 0;
			for (int c = 0; c < ch; c++) {
				int p = (i * ch + c) * 2;
				sum += (short) ((data[p] & 0xff) | (data[p + 1] << 8));
			}
			mono[i] = (short) (sum / ch);
		}
		long now = System.nanoTime();
		Long end = trackEnds.get(track);
		Sound s = new Sound(end == null || end < now ? now : end, format.getSampleRate(), mono);
		trackEnds.put(track, s.end());
		add(s);
		sleepUntil(s.start);
	}

	private void add(Sound s) {
		synchronized (sounds) {
			long old = System.nanoTime() - KEEP;
			sounds.removeIf(o -> o.end() < old);
			sounds.add(s);
		}
	}

	/** The air at time t: the sum of what sounds then. */
	private int at(long t) {
		int sum = 0;
		for (Sound s : sounds) {
			long i = (t - s.start) * s.rate / 1_000_000_000L;
			if (t >= s.start && i < s.samples.length) {
				sum += s.samples[(int) i];
			}
		}
		return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
	}

	private static void sleepUntil(long t) {
		long d = t - System.nanoTime();
		if (d > 0) {
			try {
				Thread.sleep(d / 1_000_000, (int) (d % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One AudioRecord's microphone: it hears from its first read on, one frame per 1 / rate s. */
	private class Mic implements ShadowAudioRecord.AudioRecordSource {
		final int rate, channels;
		long start, frames;

		Mic(int rate, int channels) {
			this.rate = rate;
			this.channels = channels;
		}

		/** Waits until n more frames have sounded and returns them, interleaved. */
		synchronized short[] hear(int n) {
			if (start == 0) {
				start = System.nanoTime();
			}
			long from = frames;
			frames += n;
			sleepUntil(start + frames * 1_000_000_000L / rate);
			short[] out = new short[n * channels];
			synchronized (sounds) {
				for (int i = 0; i < n; i++) {
					short v = (short) at(start + (from + i) * 1_000_000_000L / rate);
					for (int c = 0; c < channels; c++) {
						out[i * channels + c] = v;
					}
				}
			}
			return out;
		}

		@Override
		public int readInShortArray(short[] buf, int off, int len, boolean isBlocking) {
			short[] s = hear(len / channels);
			System.arraycopy(s, 0, buf, off, s.length);
			return s.length;
		}

		@Override
		public int readInByteArray(byte[] buf, int off, int len, boolean isBlocking) {
			short[] s = hear(len / 2 / channels);
			for (int i = 0; i < s.length; i++) {
				buf[off + 2 * i] = (byte) s[i];
				buf[off + 2 * i + 1] = (byte) (s[i] >> 8);
			}
			return s.length * 2;
		}
	}
}
