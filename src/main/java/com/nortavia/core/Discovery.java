/*
 * Native entry points for P2P, UDP messages and device discovery, each returning an int, plus an
 * empty broadcast callback.
 */
package com.nortavia.core;

public class Discovery {

    native int enableP2p();

    native int disableP2p();

    native int enableRecvUdpPackage();

    native int disableRecvUdpPackage();

    native int sendUdpMessage(String host, byte[] udpMessage);

    native int startDeviceDiscovery(int mode);

    native int stopDeviceDiscovery();

    //callback
    void onRecvdBroadcast(String host, byte[] data) {
    }


}
