/*
 * Thin facade over CommClientLib: each method forwards its arguments unchanged and returns the
 * library's int status, adding no checks or state of its own. init hands the library the
 * P2PCallbackInterface, the context and TL.getDid(context).
 */
package com.nortavia.service;

import android.content.Context;

import com.nortavia.utils.TL;

import java.util.HashMap;
import java.util.Map;

public class P2PLayer {
	private CommClientLib commClientLib;

	/**
	 * Each P2PLayer builds its own CommClientLib here, so separate instances do not share a
	 * library object.
	 */
	public P2PLayer() {
		if (commClientLib==null) {
			commClientLib = new CommClientLib();
		}
	}

	public int init(int dev_type, Context context, P2PCallbackInterface callback) {
		return commClientLib.initLib(dev_type,TL.getDid(context), callback,context);
	}

	public int uninit () {
		return commClientLib.uninit();
	}
	
	// On line || Off line
	public int onLine(HashMap<String, String> setting){
		return commClientLib.onLine(setting);
	}
	public int offLine(){
		return commClientLib.offLine();
	}
	
	// Enable P2P
	public int enableP2p() {
		return commClientLib.enableP2p();
	}
	
	// Disable P2P
	public int disableP2p() {
		return commClientLib.disableP2p();
	}

	// Enable to recv broadcast
	public int enableRecvBrCapability(){
		return commClientLib.enableRecvBrCapability();
	}

	// Disable to recv broadcast
	public int disableRecvBrCapability(){
		return commClientLib.disableRecvBrCapability();
	}

	// Advertise myself as a connect accept peer
	public int advertiseMe(){
		return commClientLib.advertiseMe();
	}

	// Stop advertise myself
	public int stopAdvertiseMe(){
		return commClientLib.stopAdvertiseMe();
	}

	// Create a connection
	public int createConnection(int conn_type, String targetPeerId) {
		return commClientLib.createConnection(conn_type, targetPeerId);
	}

	// Delete connection
	public int deleteConnection(String targetPeerId) {
		return commClientLib.deleteConnection(targetPeerId);
	}

	// Send file
	public int sendFile(String targetPeerId, String filePath){
		return commClientLib.sendFile(targetPeerId,filePath);
	}

	// Query peer
	public int queryPeers(Map<String, String> query_content) {
		return commClientLib.queryPeers(query_content);
	}
	
	// Response query
	public int respQueryPeers(Map<String, String> rqst_content) {
		return commClientLib.respQueryPeers(rqst_content);
	}
	
	// Stop query
	public int stopQueryPeers(){
		return commClientLib.stopQueryPeers();
	}

	// Lua send command
	public int luaSendUserCommand(String p_strDstPeerId, short p_cmdType, short p_cmdId, HashMap<String, String> p_parameter, short p_neetReturn, int p_timeout) {
		// Parameter types differ from sendUserCommand: here the return flag is short and the
		// timeout int, while there the flag is int and the timeout short, so callers must match
		// each signature.
		return commClientLib.luaSendUserCommand(p_strDstPeerId,p_cmdType,p_cmdId, p_parameter, p_neetReturn, p_timeout);
	}


	// Send command
	public int sendUserCommand(String p_strDstPeerId, short p_cmdType, short p_cmdId, HashMap<String, String> p_parameter, int p_neetReturn, short p_timeout) {
		return commClientLib.sendUserCommand(p_strDstPeerId,p_cmdType,p_cmdId,p_parameter, p_neetReturn, p_timeout);
	}

}
