/*
 * Script steps of the account and message server stand-in: starts it and points the app's
 * settings (account server URL, file store, download base) at it.
 */
package standin;

import com.nortavia.utils.Global;
import com.uzmap.pkg.host.Host;
import com.uzmap.pkg.host.Steps;

public class ServerSteps implements Steps {
	public MessageServer server;

	@Override
	public void start(Host host) throws Exception {
		server = new MessageServer();
		server.start();
		System.setProperty("com.nortavia.host", server.base());
		System.setProperty("com.nortavia.store", server.base().substring(0, server.base().length() - 1));
		Global.FILEDOWNLOADPATH = server.base();
	}

	@Override
	public boolean run(Host host, String verb, String arg) throws Exception {
		return false;
	}
}
