package com.nortavia.service;

import java.util.HashMap;

/**
 * These are the callbacks handed to CommClientLib through P2PLayer.init; each returns an int to
 * the library.
 */
public interface P2PCallbackInterface {
	/*connect success*/
	int onRecvConnSuccess(String peerId);
	
	/*recv connect request*/
	int onRecvConnReq(String peerId);

	/*recv command*/
	int onRecvdCommand(String peerId, short cmd_type, short cmd_id, HashMap<String, String> parameter);

	/*recv broadcast*/
	int onRecvdBroadcast(short fromAddr, short cmd_id, HashMap<String, String> parameter);

	/*recv lua command call result*/
	int onLuacallComplete(short cmd_id,HashMap<String, String> parameter);

	/*recv error notify*/
	int onError(String peerId, int errorCode);
}
