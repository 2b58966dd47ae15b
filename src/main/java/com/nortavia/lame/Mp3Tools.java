/*
 * Loads the mpxlame native library and exposes its PCM-to-MP3 file conversion.
 */
package com.nortavia.lame;

public class Mp3Tools {
    static {
        System.loadLibrary("mpxlame");
    }
    public static native boolean pcm2mp3(String rawfile, String mp3file, int mp3Bitrate);
}
