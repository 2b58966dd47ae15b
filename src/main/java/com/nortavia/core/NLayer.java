/*
 * Native connection layer: init with an id, per-peer connections, sending commands with key-value
 * byte maps, and empty Java callback methods.
 */
package com.nortavia.core;

import java.util.HashMap;

public class NLayer {
    native int init(int jid, String id);

    native int uninit();

    native int createConnection(String host, String peerId, int port, HashMap<String, byte[]> context);

    native int deleteConnection(String peerId);

    /**
     * cmd is a short while LfHeader keeps an int, so a command must fit in 16 bits when passed
     * here.
     */
    native int sendUserCommand(String peerId, short cmd, int context, int maggicNum, HashMap<String, byte[]> data);

    //callback
    void onRecvdCommand(String peerId, short cmd, int context, int maggicNum, HashMap<String, byte[]> data) {
    }

    void onError(String peerId, int errcode) {
    }

    void onRecvConnSuccess(String peerId) {
    }

    void onRecvConnReq(String peerId) {
    }

}
