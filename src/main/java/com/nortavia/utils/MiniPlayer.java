/*
 * Wraps one MediaPlayer at a time for AudioPlayer. play() releases the previous player and builds
 * a new one whose listeners all point at the DefaultPlayerProc from setIPlayer(). It prepares
 * asynchronously for network items and synchronously otherwise. setIPlayer() must run before
 * play(), because _init() and the error path use that processor.
 */
package com.nortavia.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

class MiniPlayer {
	private MediaPlayer player;
	private AudioPlayer.DefaultPlayerProc dpp;
	private boolean isPlaying = false;

	public MiniPlayer() {
		super();
	}

	public void setIPlayer(AudioPlayer.IPlayer ipl) {
		this.isPlaying = false;
		this.dpp = new AudioPlayer.DefaultPlayerProc(ipl);
	}

	private void _init() {
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(dpp);
		player.setOnErrorListener(dpp);
		player.setOnSeekCompleteListener(dpp);
		player.setOnPreparedListener(dpp);
	}

	public void play(AudioPlayer.Music music) {
		try {
			isPlaying = false;
			stop();
			if (music == null) {
				return;
			}
			_init();
			// Set before preparation, so isPlaying() also covers the preparing phase.
			isPlaying = true;
			player.setDataSource(music.URL);
			if (music.net) {
				player.prepareAsync();
			} else {
				player.prepare();
			}
			// Reports the Music and stage 0; a throw earlier skips this and goes to the error
			// report instead.
			dpp.onPreparing(music);
		} catch (Exception e) {
			isPlaying = false;
			// Sends the failure through the shared error handler, which reports stage -1 and posts
			// playNext().
			dpp.onError(player, 99, 99);
		}
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void stop() {
		isPlaying = false;
		if (player != null) {
			try {
				player.release();
				Log.e("release", System.currentTimeMillis() + "");
			} catch (Exception e) {
				Log.e("MPL-RELS", "关闭播放器失败！", e);
			} finally {
				// Cleared even if release throws, so a repeated stop() skips release.
				player = null;
			}
		}
	}
}
