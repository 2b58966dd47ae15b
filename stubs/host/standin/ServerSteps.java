/*
 * Script steps of the account and message server stand-in. start() starts it and points the
 * app's settings (account server URL, file store, download base) at it. Admin steps, for another
 * member of the family room (acc as in accounts.json):
 *   server.login <acc> | server.logout <acc> | server.say <acc> <text> | server.rename <name>
 *   server.voice <acc> <seconds>: a voice message with its MP3 in the file store
 * and server.file <name> <bytes>: a file in the server's folder, served at <base>/<name>.
 */
package standin;

import com.nortavia.lame.Mp3Tools;
import com.nortavia.service.ShadowNLayer;
import com.nortavia.utils.Global;
import com.uzmap.pkg.host.Host;
import com.uzmap.pkg.host.Steps;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ServerSteps implements Steps {
	public MessageServer server;

	@Override
	public void start(Host host) throws Exception {
		ShadowNLayer.reset();
		server = new MessageServer(new File("stubs/host/standin/accounts.json"), host.out());
		server.start();
		System.setProperty("com.nortavia.host", server.base());
		System.setProperty("com.nortavia.store", server.base().substring(0, server.base().length() - 1));
		Global.FILEDOWNLOADPATH = server.base();
	}

	@Override
	public boolean run(Host host, String verb, String arg) throws Exception {
		String[] a = arg.split("\\s+", 2);
		switch (verb) {
		case "server.login":
			server.join(server.member(a[0]));
			break;
		case "server.logout":
			server.leave(server.session(a[0]));
			break;
		case "server.say":
			// a voice message whose transcript is the text
			host.out().println("server: stored " + server.say(server.member(a[0]), new JSONObject()
					.put("MTYPE", "V").put("RID", server.rid()).put("TID", "").put("CSTAT", "0").put("CTYPE", "Q")
					.put("MSG", new JSONObject().put("L", "1").put("F", "mp3").put("TR", a[1]).put("E", "").toString())));
			break;
		case "server.voice": {
			// a voice message of n seconds (silence) recorded on the member's phone, its MP3 in the store
			File pcm = File.createTempFile("voice", ".pcm"), mp3 = new File(pcm.getPath() + ".mp3");
			Files.write(pcm.toPath(), new byte[Integer.parseInt(a[1]) * 32000]);
			Mp3Tools.pcm2mp3(pcm.getPath(), mp3.getPath(), 16000);
			byte[] b = Files.readAllBytes(mp3.toPath());
			String key = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(b)));
			Files.write(new File(server.folder, key + ".fs").toPath(), b);
			host.out().println("server: stored " + server.say(server.member(a[0]), new JSONObject()
					.put("MTYPE", "V").put("RID", server.rid()).put("TID", "").put("CSTAT", "0").put("CTYPE", "Q")
					.put("MSG", new JSONObject().put("L", a[1]).put("F", "mp3").put("TR", "").put("E", key).toString())));
			break;
		}
		case "server.rename":
			server.rename(arg);
			break;
		case "server.file": {
			// the admin puts a file of n bytes (e.g. an update package) in the server's folder
			byte[] b = new byte[Integer.parseInt(a[1])];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (i * 31 + i / 251);
			}
			Files.write(new File(server.folder, a[0]).toPath(), b);
			host.out().println("server: " + a[0] + " md5 "
					+ String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b))));
			break;
		}
		default:
			return false;
		}
		host.waitFor(300);
		return true;
	}
}
