/*
 * Part of the uzmap host stand-in: a group of script steps that a stand-in (server, device, call
 * switch, ...) adds to the host's script. start() runs once before the app's services start.
 */
package com.uzmap.pkg.host;

public interface Steps {
	void start(Host host) throws Exception;

	/** Runs the step if it is this group's verb; false if the verb is not this group's. */
	boolean run(Host host, String verb, String arg) throws Exception;
}
