/*
 * Wraps Android Base64 so that null input gives null and malformed input decodes to null instead
 * of throwing.
 */
package com.lormevio.accounting.util;

import android.util.Base64;

public class Base64Util {

    protected Base64Util() {
    }

    /** 不是合法的 Base64 时为 null。 */
    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the output on one line.
        return data == null ? null : Base64.encode(data, Base64.NO_WRAP);
    }
}
