/*
 * Holds precompiled regexes for email addresses and for phone numbers made of 1 followed by ten
 * digits, the same rule Utility2 uses.
 */
package com.lormevio.accounting.util;

import java.util.regex.Pattern;

public class RegexPatterns {

    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    protected RegexPatterns() {
    }
}
