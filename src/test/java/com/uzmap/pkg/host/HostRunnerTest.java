package com.uzmap.pkg.host;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRunnerTest {

	/** The start command's runner plays a script: a module call and the window's view tree. */
	@Test
	public void runsATwoLineScript() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Host host = new Host(new PrintStream(bytes, true, "UTF-8"));
		host.start();
		host.run(new StringReader("MediaModule.encode {\"PARA\":\"abc\"}\nscreen\n"));
		String out = bytes.toString("UTF-8");
		assertTrue(out, out.contains("MediaModule.encode success {\"PARA\":\"YWJj\"}"));
		assertTrue(out, out.contains("window: com.nortavia.activity.EntranceActivity"));
		assertTrue(out, out.contains("UZWebView"));
	}
}
