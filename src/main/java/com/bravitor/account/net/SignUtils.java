/*
 * Builds the request sign used by calls to both servers. MD5 always yields 16 bytes, so the hex
 * text is always 32 characters and substring(8, 24) always returns 16 of them.
 */
package com.bravitor.account.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signature: characters 8..24 of the lower-case hex MD5 of params + key.
 */
public class SignUtils {

    public static String getSign16(String params, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((params + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the byte into 0..255, so each byte gives exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
