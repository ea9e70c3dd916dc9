/*
 * Holds a string check that needs no Android classes, with whitespace judged by
 * Character.isWhitespace.
 */
package com.lormevio.accounting.util;

public class StringUtils {

    protected StringUtils() {
    }

    /** null、空串或只有空白字符。 */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            // The method returns on the first non-whitespace character. An empty string never
            // enters the loop and counts as blank.
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
