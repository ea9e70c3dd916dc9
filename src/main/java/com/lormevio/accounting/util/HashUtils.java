/*
 * Computes MD5 digests of bytes or text, converts between byte arrays and lowercase hex strings,
 * and builds query strings one key=value pair at a time. Each md5 call gets a fresh MessageDigest
 * instance, so no digest state is shared between calls or threads.
 */
package com.lormevio.accounting.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    private static final String HEX_DIGITS = "0123456789abcdef";

    static MessageDigest getMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this is rethrown
            // unchecked and callers need no try block.
            throw new RuntimeException(e);
        }
    }

    public static byte[] md5(byte[] data) {
        return getMd5Digest().digest(data);
    }

    public static byte[] md5(String text) {
        return md5(text.getBytes());
    }

    public static String md5Hex(byte[] data) {
        return toHex(md5(data));
    }

    public static String md5Hex(String text) {
        return toHex(md5(text));
    }

    public static String toHex(byte[] data) {
        StringBuilder r = new StringBuilder();
        for (byte b : data) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, giving 511, "1ff", then
            // "ff".
            r.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }

        return r.toString();
    }

    public static byte[] fromHex(String hex) {
        // Each output byte takes two characters, high nibble first, and integer division drops an
        // odd trailing character, so "abc" yields the single byte 0xab.
        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return binary;
    }

    /**
     * Appends key=value to the query string; an empty value leaves it unchanged.
     */
    public static String appendQueryParam(String str, String key, String value1) {
        if (!str.equals("")) {
            if (!value1.equals("")) {
                str = str + "&" + key + "=" + value1;
            }
        } else if (!value1.equals("")) {
            str = key + "=" + value1;
        }

        return str;
    }

    /**
     * Appends key=value to the query string, also when the value is empty.
     */
    public static String joinQueryParam(String str, String key, String value1) {
        if (!str.equals("")) {
            str = str + "&" + key + "=" + value1;
        } else {
            str = key + "=" + value1;
        }

        return str;
    }
}
