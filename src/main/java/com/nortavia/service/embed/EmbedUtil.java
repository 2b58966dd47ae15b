/*
 * Converts between a DMap of hex-keyed integers and a compact little-endian byte record. Each key
 * is 8 uppercase hex digits, and its first digit names the value width: 0 for one byte, 8 for two,
 * C or F for four. encode writes the 4 key bytes reversed, followed by the value. parse reads them
 * back, reversing the key to rebuild its hex string. The remaining methods are the byte-order and
 * hex helpers these two share.
 */
package com.nortavia.service.embed;

import com.nortavia.utils.DMap;

public class EmbedUtil {

  public static byte[] encode(DMap<String, Integer> val) {
    // Sized for the worst case of 4 key bytes plus up to 4 value bytes per entry; the result is
    // trimmed to pos1 at the end.
    byte[] data = new byte[val.size() * 8];
    int pos = 0, pos1 = 0;
    Integer vl;
    for (String es : val.keys()) {
      // For example, key "8000000A" becomes bytes 80 00 00 0A and is written reversed as 0A 00 00
      // 80.
      byte[] df = EmbedUtil.reve(EmbedUtil.hexStringToByte(es));
      System.arraycopy(df, 0, data, pos, df.length);
      pos1 = pos + df.length;
      vl = val.get(es);
      switch (es.charAt(0)) {
      case '0':// uint8
        data[pos1++] = vl.byteValue();
        break;
      case '8':// int16
        // Writes the low byte first, so 300 (0x012C) becomes 2C 01 and that entry takes 6 bytes in
        // all.
        data[pos1++] = (byte) (vl & 0xFF);
        data[pos1++] = (byte) ((vl >> 8) & 0xFF);
        break;
      case 'F':
      case 'C':// int32,float
        data[pos1++] = (byte) (vl & 0xFF);
        data[pos1++] = (byte) ((vl >> 8) & 0xFF);
        data[pos1++] = (byte) ((vl >> 16) & 0xFF);
        data[pos1++] = (byte) ((vl >> 24) & 0xFF);
        break;
      default:
        // Any other first digit, including a lowercase 'c' or 'f', aborts the whole encode.
        throw new RuntimeException("无效的数据类型" + es);
      }
      pos = pos1;
    }
    // An empty map gives an empty array.
    byte[] x = new byte[pos1];
    System.arraycopy(data, 0, x, 0, pos1);
    return x;
  }

  public static DMap<String, Integer> parse(byte[] data) {
    DMap<String, Integer> map = DMap.init();
    // Input of fewer than 4 bytes yields an empty map.
    if (data.length >= 4) {
      int pos = 0;
      while (true) {
        byte[] keys = new byte[4];
        System.arraycopy(data, pos, keys, 0, 4);
        // The type is the high nibble of the last key byte, which is the first hex digit of the
        // key. It must be read before reve reverses keys in place.
        int vtype = (keys[3] & 0xf0) >> 4;
        pos += 4;
        int value;
        switch (vtype) {
        case 0:
          value = data[pos++] & 0xFF;
          break;
        case 8:
          // The cast to short sign-extends, so bytes FF FF give -1, while type 0 stays unsigned in
          // the range 0 to 255.
          value = (short) EmbedUtil.bytesToInt2(data, pos);
          pos += 2;
          break;
        case 0xc:
        case 0xf:
          value = EmbedUtil.bytesToInt4(data, pos);
          pos += 4;
          break;
        default:
          // An unknown type stores 0 and reads no value bytes, so the next key starts right after
          // this one.
          value = 0;
        }
        String k = EmbedUtil.bytesToHexString(EmbedUtil.reve(keys));
        map.put(k, value);
        // Continues only while pos is below length minus 4; the 6-byte record above stops after
        // one entry because 6 < 2 fails.
        if (pos < data.length - 4)
          continue;
        break;
      }
    }
    return map;
  }

  /**
   * Reverses the array in place and returns the same array, so the caller's array is changed; for
   * example, 0A 00 00 80 becomes 80 00 00 0A.
   */
  static final byte[] reve(byte[] data) {
    int t = data.length - 1;
    byte x;
    for (int i = 0; i <= (t / 2); i++) {
      x = data[i];
      data[i] = data[t - i];
      data[t - i] = x;
    }
    return data;
  }

  /**
   * Each byte becomes two uppercase hex digits, with a leading zero when needed, so 0x0A gives
   * "0A". Null input returns null.
   */
  public final static String bytesToHexString(byte[] bArray) {
    if (bArray == null)
      return null;
    StringBuilder sb = new StringBuilder(bArray.length);
    String sTemp;
    for (int i = 0; i < bArray.length; i++) {
      sTemp = Integer.toHexString(0xFF & bArray[i]);
      if (sTemp.length() < 2)
        sb.append(0);
      sb.append(sTemp.toUpperCase());
    }
    return sb.toString();
  }

  /**
   * Little-endian: src[offset] is the lowest byte, and four bytes are needed from offset.
   */
  public static int bytesToInt4(byte[] src, int offset) {
    return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8) | ((src[offset + 2] & 0xFF) << 16) | ((src[offset + 3] & 0xFF) << 24);
  }

  public static int bytesToInt2(byte[] src, int offset) {
    return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8);
  }

  /**
   * These are the inverse of bytesToInt4 and bytesToInt2, writing the lowest byte first.
   */
  public static byte[] int4ToBytes(int value) {
    byte[] src = new byte[4];
    src[0] = (byte) (value & 0xFF);
    src[1] = (byte) ((value >> 8) & 0xFF);
    src[2] = (byte) ((value >> 16) & 0xFF);
    src[3] = (byte) ((value >> 24) & 0xFF);
    return src;
  }

  public static byte[] int2ToBytes(int value) {
    byte[] src = new byte[2];
    src[0] = (byte) (value & 0xFF);
    src[1] = (byte) ((value >> 8) & 0xFF);
    return src;
  }

  /*-
  *<p>
  *16进制字符串转换成字节数组
  *</p>
  */
  public static byte[] hexStringToByte(String hex) {
    // Takes two digits per byte; an odd trailing digit is dropped.
    int len = (hex.length() / 2);
    byte[] result = new byte[len];
    char[] achar = hex.toCharArray();
    for (int i = 0; i < len; i++) {
      int pos = i * 2;
      result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
    }
    return result;
  }

  private static byte toByte(char c) {
    // Maps 0-9 and A-F to their values, so 'C' gives 12. Any other character, including a
    // lowercase digit, gives -1.
    return (byte) "0123456789ABCDEF".indexOf(c);
  }

}
