package com.nortavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nortavia.lame.RingBuffer;
import com.nortavia.utils.Record;
import com.uzmap.pkg.host.Air;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the media jobs rest on: Record's minimum length and start guards, RingBuffer's bounds. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	private final List<String> heard = new ArrayList<>();
	private Record record;
	private File dir;

	@Before
	public void setUp() throws Exception {
		new Air().install();
		dir = Files.createTempDirectory("rec").toFile();
		record = new Record(RuntimeEnvironment.getApplication());
		record.setRecordListener(new Record.RecordListener() {
			public void recordStart() {
			}

			public void recordEnd(String filePath, String fileName, String seconds) {
				heard.add("end");
			}

			public void recordError(int code, String message) {
				heard.add("error " + code);
			}
		});
	}

	private void idle(long ms) throws Exception {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Under a second: error 1, and the file is removed. */
	@Test
	public void shortRecordIsRefusedAndRemoved() throws Exception {
		record.starRecord(dir.getPath());
		idle(500);
		record.stopRecord();
		idle(800);
		assertEquals(List.of("error 1"), heard);
		assertEquals(0, dir.list().length);
	}

	/** A start while recording, or within a second of the last start, starts nothing. */
	@Test
	public void secondStartIsIgnored() throws Exception {
		record.starRecord(dir.getPath());
		idle(1800);
		record.starRecord(dir.getPath());
		record.stopRecord();
		record.starRecord(dir.getPath());
		assertEquals(0, record.isRecord());
		idle(800);
		assertEquals(List.of("end"), heard);
		assertEquals(1, dir.list().length);
	}

	/** One slot stays free: 7 of 8 bytes fit, a full ring takes none, an empty one gives none, order holds across the wrap. */
	@Test
	public void ringBufferBounds() {
		RingBuffer ring = new RingBuffer(8);
		byte[] out = new byte[8];
		assertEquals(0, ring.read(out, 8));
		assertEquals(7, ring.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 8));
		assertEquals(0, ring.write(new byte[] {9}, 1));
		assertEquals(5, ring.read(out, 5));
		assertEquals(5, ring.write(new byte[] {8, 9, 10, 11, 12}, 5));
		assertEquals(7, ring.read(out, 8));
		assertArrayEquals(new byte[] {6, 7, 8, 9, 10, 11, 12}, Arrays.copyOf(out, 7));
		assertEquals(0, ring.read(out, 8));
	}
}
