/*
 * Small string helpers that map null to empty, encode to UTF-8 and build an MD5 hex digest on
 * those bytes.
 */
package com.taldelor.live.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    public static String escapeNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Throws NullPointerException for null, unlike escapeNull.
     */
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String getMD5Str(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(getBytes(s));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask stops sign extension: without it, byte -1 would print as ffffffff
                // instead of ff. Padding keeps each byte at two digits, for example 0a, so the
                // 16-byte digest becomes 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide, so this is not expected to happen;
            // it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
