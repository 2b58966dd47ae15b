/*
 * Represents one discovered device, identified only by sid. equals and hashCode ignore ip and the
 * other fields, so a reply from a new address counts as the same peer. Discovery refreshes udate
 * and times on each reply. When the peer goes stale, EmbedDiscovery's removal path calls release,
 * which marks it offline and frees any EmbedCCL made by getEmbedCCL.
 */
package com.nortavia.service.embed;

import com.nortavia.service.EmbedCCL;

public class Peer {

  protected EmbedCCL ref;
  public int times = 1;
  public final String sid;
  public final String ip;
  public long udate;
  public boolean isConnected = false;
  private boolean isOnLine = true;
  /**
   * Cleared by the receive loop when a reply matches a stored peer, so the duplicate is not added.
   */
  public boolean isNew = true;


  public Peer(String sid, String ip) {
    this.sid = sid;
    this.ip = ip;
    this.udate = System.currentTimeMillis();
  }

  public int hashCode() {
    return 51 + (this.sid != null ? this.sid.hashCode() : 0);
  }

  public boolean isOnLine() {
    return this.isOnLine;
  }

  public void update() {
    this.times++;
    this.udate = System.currentTimeMillis();
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if ((obj == null) || (getClass() != obj.getClass()))
      return false;
    final Peer other = (Peer) obj;
    if (this.sid == null ? other.sid != null : !this.sid.equals(other.sid))
      return false;
    return true;
  }

  public EmbedCCL getEmbedCCL() {
    // Created once on the first call and reused until release clears it.
    if (this.ref == null)
      this.ref = new EmbedCCL(this);
    return this.ref;
  }

  public void release() {
    this.isOnLine = false;
    if(this.ref!=null){
      this.ref.release();
      this.ref = null;
    }
  }

  public String toString() {
    return String.format("%s <-> %s <-> %d <-> %b", sid, ip, times, isConnected);
  }

}
