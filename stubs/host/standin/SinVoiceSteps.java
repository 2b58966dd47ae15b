/*
 * Script steps of a caller of the sound-token API (com.example.sinvoicedemo.MainActivity, which
 * EntranceActivity inits): send a text as tones, listen for one, stop both; prints what its
 * AtListener gets. The tones reach the recogniser through the host's air.
 *   sinvoice.send <text> | sinvoice.rec | sinvoice.stop
 */
package standin;

import com.example.sinvoicedemo.MainActivity;
import com.nortavia.AtListener;
import com.uzmap.pkg.host.Host;
import com.uzmap.pkg.host.Steps;

import java.io.PrintStream;

public class SinVoiceSteps implements Steps {
	@Override
	public void start(Host host) {
		final PrintStream out = host.out();
		MainActivity.ref().setAtListener(new AtListener() {
			@Override
			public void onMsgRecEnd(String strReg) {
				out.println("AtListener.onMsgRecEnd " + strReg);
			}

			@Override
			public void onSendStart() {
				out.println("AtListener.onSendStart");
			}

			@Override
			public void onSendEnd() {
				out.println("AtListener.onSendEnd");
			}
		});
	}

	@Override
	public boolean run(Host host, String verb, String arg) {
		switch (verb) {
		case "sinvoice.send":
			MainActivity.ref().sendTxt(arg);
			return true;
		case "sinvoice.rec":
			MainActivity.ref().recText();
			return true;
		case "sinvoice.stop":
			MainActivity.ref().stopSend();
			MainActivity.ref().stopRec();
			return true;
		default:
			return false;
		}
	}
}
