/*
 * Converts between bytes and Base64 text using the JDK's java.util.Base64 codecs: the basic
 * encoder, which writes one unbroken line, and the MIME decoder.
 */
package com.fenvelin.libs.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of bytes to text and back.
 */
public class Base64 {

    /**
     * @return the bytes encoded in Base64 (standard alphabet, padded, on one line).
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; line breaks in the text are ignored.
     */
    public static byte[] decode(String data) {
        // The text is read as US-ASCII bytes, and the MIME decoder skips characters outside the
        // Base64 alphabet, such as CR and LF.
        return java.util.Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
    }
}
