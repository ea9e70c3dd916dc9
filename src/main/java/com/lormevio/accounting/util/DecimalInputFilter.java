/*
 * An Android InputFilter for amount fields. It accepts only digits and a single decimal point,
 * allows at most two digits after the point, blocks a second digit after a lone leading zero, and
 * rejects values above maxValue (1,000,000,000 unless given to the constructor). filter returns ""
 * to drop the typed text, source to accept it, or the replaced slice of dest to leave the field
 * unchanged.
 */
package com.lormevio.accounting.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    private static final int MAX_DECIMAL_DIGITS = 2;
    private static final String DECIMAL_POINT = ".";
    private static final String ZERO = "0";
    private int maxValue = 1_000_000_000;
    Pattern numberPattern;
    public DecimalInputFilter() {
        numberPattern = Pattern.compile("([0-9]|\\.)*");
    }

    public DecimalInputFilter(int maxValue){
        this();
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String sourceText = source.toString();
        String destStr = dest.toString();
        CharSequence newText = "";
        if (TextUtils.isEmpty(sourceText)) {
            return newText;
        }
        boolean inputValid = numberPattern.matcher(source).matches();
        if (destStr.contains(DECIMAL_POINT)) {
            if (!inputValid) {
                return newText;
            }
            if (DECIMAL_POINT.equals(sourceText)) {
                return newText;
            }
            int index = destStr.indexOf(DECIMAL_POINT);
            // dend is measured from the existing point. For example, with dest "12.34" the point
            // is at index 2; typing at the end gives dend 5, so 5 - 2 = 3 > 2 and the edit is
            // refused. Edits before the point give a value of 0 or less and pass this check.
            int decimal = dend - index;
            if (decimal > MAX_DECIMAL_DIGITS) {
                return dest.subSequence(dstart, dend);
            }
        } else {
            if (!inputValid) {
                return newText;
            }
            if (DECIMAL_POINT.equals(sourceText) && TextUtils.isEmpty(destStr)) {
                return newText;
            }
            if (ZERO.equals(destStr) && !DECIMAL_POINT.equals(sourceText)) {
                return newText;
            }
        }
        try {
            // The check appends source to the whole of dest, so it models typing at the end. For
            // example, "99999999" + "99" = 9,999,999,999 > 1e9 and is refused. Pasted text that
            // forms an unparsable number, such as "3.5" + "1.", throws and is dropped.
            if (Double.parseDouble(destStr + sourceText) > maxValue) {
                return dest.subSequence(dstart, dend);
            }
        } catch (NumberFormatException e) {
            return newText;
        }
        return sourceText;
    }

}
