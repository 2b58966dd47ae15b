/*
 * Plays one audio source at a time through a single MediaPlayer and reports its progress to a
 * StatCallback. prepare() tears down any previous player and wires the completion, error and
 * prepared listeners. It then prepares asynchronously for http and https URLs and synchronously
 * for any other source. Every ending goes through the private stopPlay, which clears the shared
 * fields, releases the player and reports the final stage. The playing flag is static, and ref()
 * hands out one lazily created shared instance.
 */
package com.nortavia.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioHTTPPlayer {
	private MediaPlayer mediaPlayer;
	private StatCallback scb;
	private static boolean isPlaying = false;
	/**
	 * Stops and releases any current player first, so one MediaPlayer is live at a time. The
	 * callback gets stage 0 while it prepares, stage 1 and the duration when playback starts, 2 on
	 * completion or stop, and -1 on error.
	 */
	public synchronized void prepare(String url, final StatCallback mc) {
		try {
			stopPlay();
			// Set before the player exists, so isPlaying() is true during preparation as well as
			// during playback.
			isPlaying = true;

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopPlay(mc, mp, 2);
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d("MP", "onError " + what + "::" + extra);
					stopPlay(mc, mp, -1);
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					Log.d("MP", "onPrepared ");
					mp.start();
					if (mc != null) {
						mc.stage(1);
						mc.duration(mp.getDuration());
					}
				}
			});
			// Stored before setDataSource, so a later stopPlay() can still report stage 2 to this
			// callback while preparation is pending.
			scb = mc;
			mediaPlayer.setDataSource(url);
			if (mc != null) {
				mc.stage(0);
			}
			if (url.startsWith("http://") || url.startsWith("https://")) {
				mediaPlayer.prepareAsync();
			} else {
				mediaPlayer.prepare();
			}
		} catch (Exception ex) {
			stopPlay(mc, mediaPlayer, -1);
			Log.w("AudioHTTPPlayer", ex);
		}
	}

	public void stopPlay() {
		// scb is cleared before the private call, so a second stopPlay() with nothing playing
		// reports nothing.
		StatCallback lscb = scb;
		scb = null;
		stopPlay(lscb, mediaPlayer, 2);
	}

	private synchronized void stopPlay(StatCallback mc, MediaPlayer mp, int state) {
		isPlaying = false;
		scb = null;
		mediaPlayer = null;
		if (mp != null) {
			try {
				mp.release();
				Log.w("AudioHTTPPlayer", "release");
			} catch (Exception e) {
				Log.e("PLAYER", "http player is stop error!", e);
			}
		}
		if (mc != null) {
			mc.stage(state);
		}
	}

	/**
	 * Static, so it reflects whichever instance last started or stopped.
	 */
	public static boolean isPlaying() {
		return isPlaying;
	}

	public static interface StatCallback {
		void stage(int state);
		void duration(int length);
	}

	static AudioHTTPPlayer audioHTTPPlayer = null;

	/**
	 * Synchronized so that concurrent first calls get the same instance.
	 */
	public static synchronized AudioHTTPPlayer ref() {
		if (audioHTTPPlayer == null) {
			audioHTTPPlayer = new AudioHTTPPlayer();
		}
		return audioHTTPPlayer;
	}
}
