package com.nortavia.jsapi;

import static com.nortavia.jsapi.MediaModuleTest.assertInOrder;
import static com.nortavia.jsapi.MediaModuleTest.last;
import static com.nortavia.jsapi.MediaModuleTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileModule's and CameraModule's jobs, run as the host runs them against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileCameraModuleTest {
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private Host host;
	private File pkg;
	private String md5;

	@Before
	public void start() throws Exception {
		host = new Host(new PrintStream(buf, true, "UTF-8"));
		host.start();
		String out = run("server.file g.apk 8192");
		md5 = out.substring(out.indexOf("md5 ") + 4).trim();
		pkg = new File(Environment.getExternalStorageDirectory(), "garvarel/g.apk");
	}

	private String run(String script) throws Exception {
		buf.reset();
		host.run(new StringReader(script));
		return buf.toString("UTF-8");
	}

	private String update(String url, String md5) throws Exception {
		return run("FileModule.update {\"FILE\":\"garvarel\",\"URL\":\"" + url + "\",\"MD5\":\"" + md5 + "\",\"ID\":2}\nwait 1");
	}

	/** The package comes with progress, its MD5 is checked, the installer started and the file removed; no server: 0. */
	@Test
	public void updateDownloadsChecksAndInstalls() throws Exception {
		assertInOrder(update("${host}g.apk", md5), "update success {\"progress\":", "update success {\"progress\":100}",
				"act=android.intent.action.VIEW", "typ=application/vnd.android.package-archive");
		assertFalse(pkg.exists());
		assertTrue(update("http://127.0.0.1:1/g.apk", md5).contains("update error {} {\"err\":\"download file fail!\",\"state\":0}"));
	}

	/** The MD5 check: a wrong one gives state 4, keeps the file and installs nothing; the check ignores case and keeps leading zeros. */
	@Test
	public void md5CheckGuardsTheInstall() throws Exception {
		String out = update("${host}g.apk", "0123456789abcdef0123456789abcdef");
		assertTrue(out.contains("update error {} {\"err\":\"md5 not match!\",\"state\":4}"));
		assertFalse(out.contains("package-archive"));
		assertTrue(pkg.exists());
		assertTrue(update("${host}g.apk", md5.toUpperCase()).contains("package-archive"));
		String zero = run("server.file z.apk 8213");
		assertTrue(update("${host}z.apk", zero.substring(zero.indexOf("md5 ") + 4).trim()).contains("package-archive"));
	}

	/** A file on the SD card is stored under its hash as the key; a missing one gives the error callback. */
	@Test
	public void uploadStoresTheFile() throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath(), "hello".getBytes());
		String out = run("FileModule.upload {\"path\":\"${sdcard}/note.txt\",\"type\":\"file\"}\nwait 0.5\n"
				+ "FileModule.upload {\"path\":\"${sdcard}/none.txt\"}");
		JSONObject r = last(out, "FileModule.upload success ");
		assertEquals(r.getString("hash"), r.getString("key"));
		assertEquals("hello", new String(stored(r.getString("key"))));
		assertTrue(out.contains("FileModule.upload error {} {\"err\":\"file not found!\"}"));
	}

	/** A picture taken, cropped to 200 x 200 and uploaded comes back as its key; back on the first question: result 1. */
	@Test
	public void cameraTakesCropsAndUploads() throws Exception {
		String out = run("CameraModule.camera {}\ntap button1\ncamera.picture\nwait 1\nCameraModule.camera {}\nback");
		byte[] jpg = stored(last(out, "CameraModule.camera success ").getString("Key"));
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertEquals(200, b.getWidth());
		assertEquals(200, b.getHeight());
		assertTrue(out.contains("CameraModule.camera error {} {\"Key\":null}"));
	}
}
