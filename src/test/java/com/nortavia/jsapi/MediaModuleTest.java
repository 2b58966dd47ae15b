package com.nortavia.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nortavia.utils.Global;
import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MediaModule's jobs, run as the host runs them: the player, the recorder, the codes, the scanner. */
@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host(new PrintStream(buf, true, "UTF-8"));
		host.start();
	}

	private String run(String script) throws Exception {
		buf.reset();
		host.run(new StringReader(script));
		return buf.toString("UTF-8");
	}

	/** The last callback of that kind in the output, e.g. "MediaModule.play success ". */
	static JSONObject last(String out, String kind) throws Exception {
		int i = out.lastIndexOf(kind);
		assertTrue(out, i >= 0);
		return new JSONObject(out.substring(i + kind.length(), out.indexOf('\n', i)));
	}

	static void assertInOrder(String out, String... parts) {
		int at = 0;
		for (String p : parts) {
			at = out.indexOf(p, at);
			assertTrue(p + " in " + out, at >= 0);
		}
	}

	/** A file the storage stand-in keeps, as the app downloads it. */
	static byte[] stored(String key) throws Exception {
		try (InputStream in = new URL(Global.FILEDOWNLOADPATH + key + ".fs").openStream()) {
			return in.readAllBytes();
		}
	}

	/** A playable sound reports 0, 1 with its duration when it starts and 2 with the data at its end; a url it cannot open -1. */
	@Test
	public void playReportsStagesAndData() throws Exception {
		String out = run("media http://localhost/v.mp3 500\nMediaModule.play {\"url\":\"http://localhost/v.mp3\",\"data\":\"r7\"}\n"
				+ "wait 1\nMediaModule.play {\"url\":\"http://localhost/none.mp3\",\"data\":\"r8\"}");
		assertInOrder(out, "play success {\"stat\":0}", "play success {\"stat\":1,\"duration\":500}", "play success {\"stat\":2,\"data\":\"r7\"}",
				"play success {\"stat\":-1,\"data\":\"r8\"}");
	}

	/** 1.8 s from the microphone become an uploaded MP3; without upload the key is ""; cancelled: no file, no callback. */
	@Test
	public void recordsAndUploadsMp3() throws Exception {
		JSONObject r = last(run("MediaModule.startRecord {}\nwait 1.8\nMediaModule.stopRecord {}\nwait 1"),
				"MediaModule.startRecord success ");
		assertEquals(2, r.getInt("stat"));
		assertEquals("mp3", r.getString("F"));
		assertTrue(r.getInt("L") >= 1);
		byte[] mp3 = stored(r.getString("key"));
		assertTrue(mp3.length > 1000 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);

		File dir = Files.createTempDirectory("rec").toFile();
		String out = run("MediaModule.startRecord {\"upload\":false}\nwait 1.8\nMediaModule.stopRecord {}\nwait 1\n"
				+ "MediaModule.startRecord {\"path\":\"" + dir + "\"}\nwait 1.8\nMediaModule.stopRecord {\"cancel\":true}\nwait 1");
		assertEquals("", last(out, "MediaModule.startRecord success ").getString("key"));
		assertEquals(2, out.split("startRecord (success|error)").length);
		assertEquals(0, dir.list().length);
	}

	/** Encode then decode gives the text back; text that is no encoding decodes to "-1". */
	@Test
	public void encodeDecodeRoundTrip() throws Exception {
		String para = last(run("MediaModule.encode {\"PARA\":\"{\\\"acc\\\":\\\"1380\\\"}\"}"), "encode success ").getString("PARA");
		String out = run("MediaModule.decode " + new JSONObject().put("PARA", para) + "\nMediaModule.decode {\"PARA\":\"%%%\"}");
		assertInOrder(out, "decode success {\"PARA\":\"{\\\"acc\\\":\\\"1380\\\"}\"}", "decode success {\"PARA\":\"-1\"}");
	}

	/** The PNG of the code, shown on a white page, reads back as the data. */
	@Test
	public void barCodeReadsBack() throws Exception {
		String img = last(run("MediaModule.gen2BarCode {\"data\":\"garvarel 家\",\"w\":200,\"h\":200}"), "success ").getString("img");
		byte[] png = Base64.decode(img, Base64.DEFAULT);
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int i = 0; i < px.length; i++) {
			px[i] = px[i] >>> 24 == 0 ? 0xffffffff : px[i];
		}
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
		assertEquals("garvarel 家", new QRCodeReader().decode(bits).getText());
	}

	/** The scanner reads a code held in front of the camera and returns it; back gives the error callback. */
	@Test
	public void scansCodeFromPreview() throws Exception {
		assertInOrder(run("MediaModule.scan2BarCode {}\ncamera.qr garvarel-family\nwait 0.5\nMediaModule.scan2BarCode {}\nback"),
				"scan2BarCode success {\"rs\":\"garvarel-family\"}", "scan2BarCode error");
	}
}
