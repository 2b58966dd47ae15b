// Stand-in for the VoIP SDK's call screen base: registers with the call switch (LECDevice) and
// gives its accept / reject / release buttons to it.
package com.nortavia.msg;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public abstract class IVoIPCallActivty extends Activity {
	protected abstract Listener.VoIP getVoIP();

	protected abstract SurfaceView getRemoteView();

	protected abstract SurfaceView getLocalView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LECDevice.attach(this);
	}

	public void acceptCall() {
		LECDevice.state(LECDevice.CallState.ANSWERED);
	}

	public void rejectCall() {
		LECDevice.state(LECDevice.CallState.RELEASED);
	}

	public void releaseCall() {
		LECDevice.state(LECDevice.CallState.RELEASED);
	}
}
