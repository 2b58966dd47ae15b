/*
 * Fixed-size byte ring with separate read and write indexes. One slot always stays empty so that
 * equal indexes mean empty, which leaves a capacity of size-1. Reads and writes copy as much as
 * fits and return the count.
 */
package com.nortavia.lame;

public class RingBuffer {

  public RingBuffer(int size) {
    this.size = size;
    buffer = new byte[size];
    rp = 0;
    wp = 0;
  }

  /**
   * Example with size 8, rp 2 and wp 5: write space is 2-5+8-1=4 and read space is 5-2=3. Together
   * they always total size-1.
   */
  private int checkSpace(boolean writeCheck) {
    int space;
    if (writeCheck) {
      if (wp > rp) {
        space = rp - wp + size - 1;
      } else if (wp < rp) {
        space = rp - wp - 1;
      } else {
        space = size - 1;
      }
    } else {
      if (wp > rp) {
        space = wp - rp;
      } else if (wp < rp) {
        space = wp - rp + size;
      } else {
        space = 0;
      }
    }
    return space;
  }

  public int read(byte[] dst, int size) {
    int rs = checkSpace(false);
    if (rs == 0) {
      return 0;
    }
    // Clamps the request to the bytes available, and returns 0 at once when the ring is empty.
    if (size > rs) {
      size = rs;
    }
    for (int i = 0; i < size; i++) {
      dst[i] = buffer[rp++];
      if (rp == this.size) {
        rp = 0;
      }
    }
    return size;
  }

  public int write(byte[] src, int size) {
    int ws = checkSpace(true);
    if (ws == 0) {
      return 0;
    }
    // Clamps the request to the free space, so a full ring accepts nothing and returns 0.
    if (size > ws) {
      size = ws;
    }
    for (int i = 0; i < size; i++) {
      buffer[wp++] = src[i];
      if(wp == this.size){
        wp = 0;
      }
    }
    return size;
  }

  private int size;
  private byte[] buffer;
  private int rp;
  private int wp;
}
