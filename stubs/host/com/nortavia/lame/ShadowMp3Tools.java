/*
 * Stand-in for the native library libmpxlame (lame): Robolectric runs pcm2mp3 in place of the
 * native one. It encodes a raw 16-bit little-endian mono PCM file with jump3r, a Java port of lame,
 * taking the number the callers pass as the PCM's sample rate; false if the file cannot be read or
 * written.
 */
package com.nortavia.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Mp3Tools.class, isInAndroidSdk = false)
public class ShadowMp3Tools {
	@Implementation
	protected static boolean pcm2mp3(String rawfile, String mp3file, int mp3Bitrate) {
		LameEncoder encoder = new LameEncoder(new AudioFormat(mp3Bitrate, 16, 1, true, false),
				LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
		try {
			byte[] pcm = Files.readAllBytes(Paths.get(rawfile));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			for (int p = 0, step = encoder.getPCMBufferSize() & ~1; p < pcm.length; p += step) {
				out.write(mp3, 0, encoder.encodeBuffer(pcm, p, Math.min(step, pcm.length - p), mp3));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			Files.write(Paths.get(mp3file), out.toByteArray());
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			encoder.close();
		}
	}
}
