/*
 * Plays two queued tracks through AudioPlayer with a recording IPlayer. waitFor advances real time
 * and the Robolectric main looper together, so the player's posted work runs. The test checks the
 * order of stages across tracks, that playing stops at the end of the queue, and that stopAll
 * leaves nothing for playNext.
 */
package com.nortavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/** Each queued track reports stages 0, 1, 2 in turn, then the player stops; stopAll empties the queue. */
	@Test
	public void playsTheQueueInTurn() throws Exception {
		// Registers both media paths with the host, under the exact strings used by the queued
		// Music entries below.
		Host host = new Host(System.out);
		host.media("http://media/a.mp3", 300);
		host.media("/sdcard/b.mp3", 300);
		final List<String> stages = new ArrayList<>();
		AudioPlayer.init(new AudioPlayer.IPlayer() {
			@Override
			public void stage(int state) {
				synchronized (stages) {
					// Each entry is the current track's ID followed by the stage, or "-" when
					// there is no current track.
					stages.add((music() == null ? "-" : music().ID) + state);
				}
			}
		});
		AudioPlayer.add(new AudioPlayer.Music("a", "A", "http://media/a.mp3"));
		AudioPlayer.add(new AudioPlayer.Music("b", "B", "/sdcard/b.mp3"));
		AudioPlayer.playNext();
		waitFor(1500);
		assertEquals(Arrays.asList("a0", "a1", "a2", "b0", "b1", "b2"), stages);
		assertFalse(AudioPlayer.isPlaying());

		AudioPlayer.add(new AudioPlayer.Music("a", "A", "http://media/a.mp3"));
		// The queue is emptied before playNext, so no stage is added and the count stays at 6.
		AudioPlayer.stopAll();
		AudioPlayer.playNext();
		waitFor(500);
		assertEquals(6, stages.size());
	}

	/**
	 * Sleeps in 20 ms steps and idles the main looper by the same 20 ms each time, until ms of
	 * real time have passed.
	 */
	private static void waitFor(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
