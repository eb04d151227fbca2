package com.prilaro.tool.encrypt;

import java.nio.charset.StandardCharsets;

/**
 * This class encodes and decodes Base64 data.
 * The work is handed to java.util.Base64.
 */
public class Base64 {

  /**
   * Encodes data with the standard Base64 alphabet.
   * @param data the data to encode.
   * @return the encoded data.
   */
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  /**
   * Encodes data with the URL and file name safe Base64 alphabet, without padding.
   * @param data the data to encode.
   * @return the encoded data.
   */
  public static byte[] encodeURLSafe(byte[] data) {
    return java.util.Base64.getUrlEncoder().withoutPadding().encode(data);
  }

  /**
   * Decodes data written with either the standard or the URL safe Base64 alphabet.
   * @param data the encoded data.
   * @return the decoded data.
   */
  public static byte[] decode(byte[] data) {
    String standard = new String(data, StandardCharsets.US_ASCII).replace('-', '+').replace('_', '/');
    return java.util.Base64.getDecoder().decode(standard);
  }
}
