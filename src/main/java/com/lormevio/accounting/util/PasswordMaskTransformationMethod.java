package com.lormevio.accounting.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks every character with '*' as soon as it is typed, instead of showing it briefly first.
 */
public class PasswordMaskTransformationMethod extends PasswordTransformationMethod {

    /**
     * Returns a CharSequence that will mask the source character.
     *
     * @param source The original string being edited
     * @return A masked CharSequence
     */
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    /**
     * This class is used by getTransformation to mask the characters.
     */
    private class MaskedCharSequence implements CharSequence {

        private CharSequence text;

        MaskedCharSequence(CharSequence source) {
            // This keeps a reference to the source, so the length follows later edits to the text.
            text = source;
        }

        /**
         * Returns the mask character '*' for every position.
         *
         * @param index The position of the char
         * @return A char representing the masked value
         */
        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            // The mask is always exactly as long as the real text.
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Ranges come from the source text unmasked. Only charAt returns the mask.
            return text.subSequence(start, end);
        }
    }
}
