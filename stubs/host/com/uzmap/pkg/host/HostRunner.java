/*
 * The start command of the uzmap host stand-in: runs the app under Robolectric and plays the
 * script named by -Dscript (default stubs/example.script).
 *   mvn -q test -Dtest=HostRunner -Dscript=stubs/example.script
 */
package com.uzmap.pkg.host;

import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
	@Test
	public void run() throws Exception {
		Host host = new Host(System.out);
		host.start();
		try (FileReader script = new FileReader(System.getProperty("script", "stubs/example.script"))) {
			host.run(script);
		}
		host.waitFor(500);
	}
}
