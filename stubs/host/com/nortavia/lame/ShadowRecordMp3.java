/*
 * Stand-in for the native library librecordmp3 (lame): Robolectric runs these methods in place of
 * RecordMp3's native ones and encodes with jump3r, a Java port of lame. As in the library, one
 * encoder is held for the process between init and close.
 */
package com.nortavia.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RecordMp3.class, isInAndroidSdk = false)
public class ShadowRecordMp3 {
	private static LameEncoder encoder;
	private static int channels;

	@Implementation
	protected static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality) {
		channels = outChannel;
		encoder = new LameEncoder(new AudioFormat(inSamplerate, 16, outChannel, true, false), outBitrate,
				outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
	}

	@Implementation
	protected static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf) {
		byte[] pcm = new byte[samples * channels * 2];
		for (int i = 0, p = 0; i < samples; i++) {
			for (int c = 0; c < channels; c++) {
				short s = c == 0 ? buffer_l[i] : buffer_r[i];
				pcm[p++] = (byte) s;
				pcm[p++] = (byte) (s >> 8);
			}
		}
		return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
	}

	@Implementation
	protected static int flush(byte[] mp3buf) {
		return encoder.encodeFinish(mp3buf);
	}

	@Implementation
	protected static void close() {
		encoder.close();
		encoder = null;
	}
}
