/*
 * Remote endpoint whose identity is its peerId alone. It holds a connected flag toggled by connect
 * and disConnect, and its connection type is CLIENT from the only constructor.
 */
package com.nortavia.core;

public class Peer {
    public final String peerId;
    private String hosts;
    private int port;
    private boolean connected = false;
    private final ConntionType connType;

    public Peer(String peerId) {
        this.peerId = peerId;
        this.connType = ConntionType.CLIENT;
    }

    public LfData req(LfData data) {
        return null;
    }

    public void notice(LfData data) {

    }

    public void notice(LfHeader header, LfBody body) {
    }

    public void addHandle(LfHeader header, LfHandler handler) {
    }

    public String getPeerId() {
        return peerId;
    }


    public String getHosts() {
        return hosts;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disConnect() {
        this.connected = false;
    }

    //防止重复连接
    public void connect() {
        if (isConnected()) {
            disConnect();
        }
        this.connected = true;
    }

    public ConntionType getConnType() {
        return connType;
    }

    /**
     * Two peers are equal when their peerIds match, including both being null, whatever their
     * hosts, ports or connection state.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Peer other = (Peer) obj;
        if (this.peerId == null) {
            if (other.peerId != null) {
                return false;
            }
        } else if (!this.peerId.equals(other.peerId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 59;
        // Uses the same field as equals, so equal peers share a hash. For example, a null peerId
        // gives 5 * 59 = 295.
        hash = 5 * hash + (peerId != null ? peerId.hashCode() : 0);
        return hash;
    }

    public enum ConntionType {
        SERVICE, CLIENT
    }

}
