/*
 * Finds peers on the local network over UDP broadcast; an IProc supplies the port, interval,
 * packet format and peer events. The constructor binds a broadcast socket and starts a receive
 * loop on a single-thread executor. startScan adds a timer that broadcasts a probe every interval
 * and drops peers that have been silent too long. Peers live in a concurrent set shared by the
 * receive loop, the timer and callers of getPeers, so different threads can iterate and remove at
 * the same time.
 */
package com.nortavia.service.embed;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Discovery {

  final ExecutorService es = Executors.newSingleThreadExecutor();
  /**
   * The set is backed by ConcurrentHashMap, so the receive loop, the clear task and callers can
   * iterate and modify it at once. Membership follows Peer.equals, which compares sid.
   */
  final Set<Peer> coll = Collections.newSetFromMap(new ConcurrentHashMap<Peer, Boolean>());
  final DatagramSocket socket;
  final IProc iproc;
  private Timer timer;

  public Discovery(IProc _iproc) throws SocketException {
    this.socket = new DatagramSocket(_iproc.getPort());
    this.socket.setBroadcast(true);
    es.submit(recv);
    iproc = _iproc;
  }

  public void startScan() {
    this.timer = new Timer();
    // Broadcasting starts at once and the first clear runs 2000 ms later. Both then repeat every
    // getInterval milliseconds.
    this.timer.scheduleAtFixedRate(new SendBroadcastTask(), 0, iproc.getInterval());
    this.timer.scheduleAtFixedRate(new ClearPeerTask(), 2000, iproc.getInterval());
  }

  /**
   * Does a linear search that ignores the case of sid, and returns null when no peer matches.
   */
  public Peer getPeer(String sid) {
    Peer p = null;
    for (Peer pp : coll) {
      if (pp.sid.equalsIgnoreCase(sid)) {
        p = pp;
        break;
      }
    }
    return p;
  }

  /**
   * Returns the live set itself, not a copy, so callers see later additions and removals.
   */
  public Set<Peer> getPeers() {
    return this.coll;
  }

  public void stopScan() {
    if (this.timer != null) {
      // Cancels both tasks. startScan can then be called again, since it builds a new Timer.
      this.timer.cancel();
      this.timer.purge();
    }
  }

  final Runnable recv = new Runnable() {

    @Override
    public void run() {
      // One buffer is reused for every packet, so decodeAndGenPeer must copy whatever it keeps
      // before the next receive.
      byte[] buf = new byte[2048];
      // The loop ends once the socket is closed: receive then throws, the catch logs it, and this
      // check fails.
      while (!socket.isClosed()) {
        try {
          DatagramPacket packet = new DatagramPacket(buf, buf.length);
          socket.receive(packet);
          Peer peer = iproc.decodeAndGenPeer(packet);
          if (peer == null)
            continue;
          //update时间
          for (Peer _peer : coll) {
            if (_peer.equals(peer)){
              _peer.update();
              peer.isNew = false;
            }
          }
          //加入新的peer时
          if (peer.isNew) {
            // The listener hears of the peer before it enters the set.
            iproc.findNewPeer(peer);
            coll.add(peer);  
          }
        } catch (Exception e) {
          Log.i("RECV", "proc recive datagrampacket error.", e);
        }
      }
    }
  };

  class SendBroadcastTask extends TimerTask {
    @Override
    public void run() {
      try {
        socket.send(iproc.genDatagramPacket());
      } catch (Exception ex) {
        Log.i("SEND", "send DatagramPacket fails", ex);
      }
    }
  }

  class ClearPeerTask extends TimerTask {
    @Override
    public void run() {
      long now = System.currentTimeMillis();
      // A peer is dropped after missing about two broadcast rounds; with a 3000 ms interval, that
      // means one not heard from for over 6000 ms.
      int timeout = (2 * iproc.getInterval());
      Iterator<Peer> iterator = coll.iterator();
      while (iterator.hasNext()) {
        Peer p = iterator.next();
        if (now - p.udate > timeout) {
          // The peer is removed through the iterator and then handed to removePeer, which can
          // release its resources.
          iterator.remove();
          iproc.removePeer(p);
        }
      }
    }
  }
}
