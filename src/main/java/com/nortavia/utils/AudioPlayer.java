/*
 * Drives a playlist. Music items wait in a static queue, and each message posted to a dedicated
 * handler thread takes the next item and hands it to the shared MiniPlayer. playNext() only posts
 * that message, so queue polling and player setup happen on that thread in arrival order.
 * DefaultPlayerProc relays MediaPlayer events to the IPlayer given to init(). On completion or
 * error it calls playNext() again, so the queue drains itself, and the player is stopped once the
 * queue is empty.
 */
package com.nortavia.utils;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频播放器
 */
@SuppressLint("NewApi")
public class AudioPlayer {
	/**
	 * 播放状态回调
	 */
	public static abstract class IPlayer {
		private int len;

		/**
		 * Counts only the items still waiting in the shared queue; the one being played has
		 * already been polled out.
		 */
		public int size() {
			return list.size();
		}

		public int duration() {
			return len;
		}

		/**
		 * Set by DefaultPlayerProc when the player is prepared, from MediaPlayer.getDuration().
		 */
		void duration(int len) {
			this.len = len;
		}

		private Music music;

		public Music music() {
			return music;
		}

		void music(Music music) {
			this.music = music;
		}

		public abstract void stage(int state);
	}

	/**
	 * 列表
	 */
	private static final BlockingQueue<Music> list = new LinkedBlockingQueue<Music>();
	/**
	 * Started in the static block before the Handler is built, because the handler runs on this
	 * thread's looper.
	 */
	private static final HandlerThread ht = new HandlerThread("MUSIC-CLT");
	private static final MiniPlayer miniPlayer = new MiniPlayer();
	/**
	 * 内部处理器
	 */
	private static final Handler handler;

	/**
	 * 添加
	 * 
	 * @param music
	 */
	public static void add(Music music) {
		try {
			// The queue has no explicit capacity, so put() does not wait for space; an interrupt
			// is logged and the item is dropped.
			list.put(music);
			Log.d("list size", "current playlists size is :" + list.size());
		} catch (InterruptedException e) {
			Log.i("ERR", "增加失败");
		}
	}

	/**
	 * 添加
	 * 
	 * @param
	 */
	public static void add(Collection<Music> lsx) {
		// Only enqueues; playback begins when playNext() is called.
		list.addAll(lsx);
	}

	/**
	 * 是否播放
	 * 
	 * @return boolean
	 */
	public static boolean isPlaying() {
		return miniPlayer.isPlaying();
	}

	/**
	 * 初始化
	 * 
	 * @param
	 */
	public static void init(IPlayer ipl) {
		miniPlayer.setIPlayer(ipl);
	}

	/**
	 * 播放下一首
	 */
	public static synchronized void playNext() {
		// The handler ignores the message's what value and treats every message as a request for
		// the next item.
		handler.sendEmptyMessage(3);
	}

	/**
	 * 释放
	 */
	public static void release() {
		stopAll();
	}

	/**
	 * 停止
	 */
	public static void stop() {
		miniPlayer.stop();
	}

	/**
	 * 停止全部
	 */
	public static void stopAll() {
		list.clear();
		stop();
	}

	static class DefaultPlayerProc implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener {
		private final IPlayer player;

		public DefaultPlayerProc(IPlayer player) {
			super();
			this.player = player;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// report stage
			player.stage(2);
			// Stage 2 is reported before the next item is posted, so the listener sees this item
			// end before stage 0 of the next one.
			AudioPlayer.playNext();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// report stage
			player.stage(-1);
			// Returning true marks the error as handled, so onCompletion does not also fire, and
			// playNext() is posted once per error.
			AudioPlayer.playNext();
			return true;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {

		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Stored before stage 1, so a listener that reads duration() on stage 1 gets the new
			// value.
			player.duration(mp.getDuration());
			// report stage
			player.stage(1);
			// start play
			mp.start();
		}

		public void onPreparing(Music music) {
			player.music(music);
			// report stage
			player.stage(0);
		}
	}

	/**
	 * music obj
	 * 
	 */
	public static class Music {
		public final String URL;
		public final String ID;
		public final String NAMES;
		public final String OTHS;
		public final boolean net;

		public Music(String ID, String NAMES, String URL) {
			this.ID = ID;
			this.NAMES = NAMES;
			this.URL = URL;
			// URL must not be null. Any URL starting with http, https included, counts as network
			// and is prepared asynchronously.
			this.net = URL.startsWith("http");
			OTHS = null;
		}

		public Music(String ID, String NAMES, String URL, String OTHS) {
			super();
			this.ID = ID;
			this.NAMES = NAMES;
			this.URL = URL;
			this.OTHS = OTHS;
			this.net = URL.startsWith("http");
		}
	}

	static {
		ht.start();
		handler = new Handler(ht.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				// 获取队列中的下一个Music
				Music music = list.poll();
				Log.d("list size", " playlists have :" + list.size());
				if (music == null) {

					miniPlayer.stop();
					Log.d("PlayNext", "not found music");
				} else {
					// 开始播放

					miniPlayer.play(music);
				}

				return true;
			}
		});
	}
}
