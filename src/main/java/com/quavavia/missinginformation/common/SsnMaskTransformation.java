/*
 * Shows typed text masked with the same length as the source: each position becomes X except
 * indexes 3 and 6, which show a dash. An 11-character entry therefore displays as XXX-XX-XXXX
 * whatever was typed.
 */
package com.quavavia.missinginformation.common;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class SsnMaskTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new SsnMaskedCharSequence(source);
    }

    private class SsnMaskedCharSequence implements CharSequence {
        private CharSequence source;
        SsnMaskedCharSequence(CharSequence source){
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int i) {
            if(i == 3 || i == 6){
                return '-';
            }
            return 'X';
        }

        @Override
        public CharSequence subSequence(int start, int end) {

            // Slices are taken from the masked characters of this view, not from the source, so no
            // original character leaks out.
            return new StringBuilder(this).subSequence(start, end);
        }
    }
}
