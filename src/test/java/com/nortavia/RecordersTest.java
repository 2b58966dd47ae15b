package com.nortavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nortavia.utils.Global;
import com.nortavia.widget.Record;
import com.uzmap.pkg.host.Air;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String[] end = new String[4];

	@Before
	public void setUp() {
		new Air().install();
		Global.SDCARDPATH = tmp.getRoot() + "/";
	}

	/** Both MediaRecorder strategies count started seconds (2.5 s gives 3); a second stop gives 0. */
	@Test
	public void recordersCountWholeSeconds() {
		com.nortavia.utils.AudioRecorder a = new com.nortavia.utils.AudioRecorder();
		a.ready(tmp.getRoot().getPath());
		a.start();
		com.nortavia.widget.voicebutton.AudioRecorder b = new com.nortavia.widget.voicebutton.AudioRecorder();
		b.ready();
		b.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(3, a.stop());
		assertEquals(3, b.stop());
		assertEquals(0, a.stop());
	}

	/** deleteOldFile removes the last recording at once (the recorder stand-in writes none, so it is made here). */
	@Test
	public void oldRecordingIsDeleted() throws Exception {
		com.nortavia.utils.AudioRecorder a = new com.nortavia.utils.AudioRecorder();
		a.ready(tmp.getRoot().getPath());
		com.nortavia.widget.voicebutton.AudioRecorder b = new com.nortavia.widget.voicebutton.AudioRecorder();
		b.ready();
		assertTrue(new File(a.getFilePath()).createNewFile() && new File(b.getFilePath()).createNewFile());
		a.deleteOldFile();
		b.deleteOldFile();
		assertFalse(new File(a.getFilePath()).exists() || new File(b.getFilePath()).exists());
	}

	/** A speech recording ends in recordEnd with an MP3 made from its PCM, which is removed. */
	@Test
	public void speechRecordEndsInMp3() throws Exception {
		Record r = new Record(RuntimeEnvironment.getApplication());
		r.setRecordListener(new Record.RecordListener() {
			public void recordStart() {
			}

			public void recordEnd(String filePath, String fileName, String recodeTime, String translate) {
				end[0] = filePath;
				end[1] = recodeTime;
				end[2] = translate;
			}

			public void recordError(int errorCode, String error) {
				end[3] = error;
			}
		});
		r.starRecord();
		until(1800);
		r.stopRecord();
		until(3000);
		assertMp3(end[0]);
		assertFalse(new File(end[0] + ".pcm").exists());
		assertTrue(end[1], Float.parseFloat(end[1]) >= 1);
		assertEquals("", end[2]);
	}

	/** Lets real time pass while the main looper runs; a wait of 2 s or more ends early on recordEnd or recordError. */
	private void until(long ms) throws Exception {
		long stop = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < stop && (ms < 2000 || end[0] == null && end[3] == null)) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void assertMp3(String path) throws Exception {
		byte[] b = Files.readAllBytes(new File(path).toPath());
		assertTrue("mp3 size " + b.length, b.length > 1000);
		assertTrue("frame sync", (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0);
	}
}
