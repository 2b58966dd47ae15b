/*
 * Holds one process-wide Discovery set up with a fixed port and a 3000 ms interval, and forwards
 * found and lost peers to an optional IPeerProc listener. Its IProc broadcasts a fixed probe
 * string to the local broadcast address. It accepts replies of three comma-separated fields,
 * taking the second as the peer's sid and the sender address as its ip. The Discovery is built
 * when the class loads, release tears it down, and getDiscovery builds a new one on the next call.
 */
package com.nortavia.service.embed;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

public class EmbedDiscovery {

  public static interface IPeerProc {

    public void discover(Peer peer);

    public void miss(Peer peer);

  }
  /**
   * Null if binding the port failed, and after release; getDiscovery retries creation in that
   * case.
   */
  static Discovery disc;
  /**
   * The listener may be null, in which case peer events are dropped.
   */
  private static IPeerProc iproc;

  final static IProc _iproc = new IProc() {

    private InetAddress iaddr = null;

    @Override
    public int getInterval() {
      return 3000;
    }

    @Override
    public int getPort() {
      return 48899;
    }

    @Override
    public void removePeer(Peer peer) {
      // The peer is marked offline and its resources are freed before the listener hears of the
      // loss.
      peer.release();
      if (iproc != null)
        iproc.miss(peer);
    }

    @Override
    public void findNewPeer(Peer peer) {
      if (iproc != null)
        iproc.discover(peer);
    }

    @Override
    public Peer decodeAndGenPeer(DatagramPacket packet) {
      String host = packet.getAddress().getHostAddress();
      byte[] buf = packet.getData();
      // Copies only the received length, since the packet buffer is reused and may still hold
      // bytes from a longer earlier packet.
      byte[] message = new byte[packet.getLength()];
      System.arraycopy(buf, 0, message, 0, packet.getLength());
      Log.i("INFO", new String(message));
      String[] info = new String(message).split(",");
      // Any reply without exactly three fields is ignored, for example "a,b" or "a,b,c,d".
      if (info.length != 3)
        return null;
      return new Peer(info[1], host);
    }

    @Override
    public DatagramPacket genDatagramPacket() {
      byte[] data = "HF-A11ASSISTHREAD".getBytes();
      DatagramPacket dp = new DatagramPacket(data, data.length);
      try {
        dp.setAddress(getBroadcastAddr());
        dp.setPort(getPort());
      } catch (Exception e) {
        e.printStackTrace();
      }
      return dp;
    }

    // Once found, the address is kept for all later packets, including after release and a new
    // Discovery.
    private InetAddress getBroadcastAddr() {
      if (this.iaddr != null)
        return this.iaddr;
      Enumeration<NetworkInterface> niEnum;
      try {
        niEnum = NetworkInterface.getNetworkInterfaces();
        while (niEnum.hasMoreElements()) {
          NetworkInterface ni = niEnum.nextElement();
          if (!ni.isLoopback() && ni.isUp() && !ni.isVirtual()) {
            // When several interfaces or addresses have a broadcast address, the last one seen
            // wins.
            for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
              if (interfaceAddress.getBroadcast() != null) {
                this.iaddr = interfaceAddress.getBroadcast();
              }

            }
          }
        }
        return this.iaddr;
      } catch (Exception e) {
      }

      // Any lookup error yields null.
      return null;
    }

  };

  static void init() {
    try {
      disc = new Discovery(_iproc);
    } catch (SocketException ex) {
      Log.w("EMBED", "初始化广播地址失败", ex);
    }
  }

  static {
    // Runs at class load, so the port is bound on first use of EmbedDiscovery.
    init();
  }

  public static Discovery getDiscovery() {
    if (disc == null)
      init();
    return disc;
  }

  public static void release() {
    if (disc == null)
      return;
    // Closing the socket makes the blocked receive throw so the loop can exit; shutdown then lets
    // the executor finish.
    disc.stopScan();
    disc.socket.close();
    disc.es.shutdown();
    try {
      // the port is free only once the receive thread has left receive
      disc.es.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    // Cleared so that the next getDiscovery call binds a fresh socket.
    disc = null;
  }

  /**
   * Replaces any earlier listener; passing null stops the notices.
   */
  public static void setPeerLister(IPeerProc cbk) {
    iproc = cbk;
  }
}
