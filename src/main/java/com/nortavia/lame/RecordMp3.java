/*
 * Static entry points into the recordmp3 native encoder: init configures it, encode and flush
 * write into caller buffers, and close ends it.
 */
package com.nortavia.lame;

public class RecordMp3 {
  static {
    System.loadLibrary("recordmp3");
  }
  public static void init(int inSamplerate,int outChannel, int outSamplerate, int outBitrate) {
    // The four-argument form forwards with quality 7.
    init(inSamplerate, outChannel, outSamplerate, outBitrate, 7);
  }
  public static native void init(int inSamplerate,int outChannel, int outSamplerate, int outBitrate, int quality);
  public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[]
      mp3buf);
  public static native int flush(byte[] mp3buf);
  public static native void close();
}
