package com.example.sinvoicedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** A text sent as tones comes back through the microphone to onMsgRecEnd; an empty one only toasts. */
	@Test
	public void sentTextIsHeard() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Host host = new Host(new PrintStream(bytes, true, "UTF-8"));
		host.start();
		host.run(new StringReader("sinvoice.rec\nsinvoice.send abc123\nwait 2.5\nsinvoice.send\nsinvoice.stop\n"));
		String out = bytes.toString("UTF-8");
		int start = out.indexOf("AtListener.onSendStart\n"), end = out.indexOf("AtListener.onSendEnd\n");
		assertTrue(out, start >= 0 && end > start && out.indexOf("AtListener.onMsgRecEnd abc123\n") > end);
		assertEquals(out.indexOf("onSendStart"), out.lastIndexOf("onSendStart"));
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
	}

	/** A text with characters outside the token table sends the characters that are in it. */
	@Test
	public void textWithWideCharactersIsSent() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Host host = new Host(new PrintStream(bytes, true, "UTF-8"));
		host.start();
		host.run(new StringReader("sinvoice.rec\nsinvoice.send 你好ab\nwait 2.5\nsinvoice.stop\n"));
		String out = bytes.toString("UTF-8");
		assertTrue(out, out.contains("AtListener.onMsgRecEnd ab\n"));
	}
}
