// Stand-in for the VoIP SDK's listeners: call progress for the call screen.
package com.nortavia.msg;

public interface Listener {
	interface VoIP {
		void doProc(String callId, String caller, String called, LECDevice.CallDirect cdr,
				LECDevice.CallState callState, int obj);

		void onSwitchCallMediaTypeRequest(String callid, LECDevice.CallType calltype);

		void onSwitchCallMediaTypeResponse(String callid, LECDevice.CallType calltype);
	}
}
