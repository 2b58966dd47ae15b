/*
 * Declares conversion between an InputStream or byte array and a DMap. As written, decode consumes
 * one byte and both methods return null.
 */
package com.nortavia.service.core;

import com.nortavia.utils.DMap;

import java.io.IOException;
import java.io.InputStream;

public class Codes {

  public static DMap<String, Object> decode(InputStream in) throws IOException {
    in.read();
    return null;
  }

  public static byte[] encode(DMap<String, Object> data) {
    return null;
  }
}
