/*
 * Supplies Discovery's port, interval in milliseconds, probe packet and reply parser, and receives
 * its peer found and lost events.
 */
package com.nortavia.service.embed;

import java.net.DatagramPacket;

public interface IProc {

  public int getPort();

  public int getInterval();

  public void removePeer(Peer peer);

  public void findNewPeer(Peer peer);

  public Peer decodeAndGenPeer(DatagramPacket packet);

  public DatagramPacket genDatagramPacket();

}
