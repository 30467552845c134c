/*
 * Keeps a field on the password transformation type while showing its text unmasked:
 * getTransformation returns a wrapper whose length, characters and slices all read straight from
 * the source.
 */
package com.quavavia.missinginformation.common;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PassThroughTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PlainCharSequence(source);
    }

    /**
     * Holds a reference to the source and does not copy it, so later edits to the text show
     * through.
     */
    private class PlainCharSequence implements CharSequence {
        private CharSequence source;
        PlainCharSequence(CharSequence source){
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int i) {
            return source.charAt(i);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return source.subSequence(start, end);
        }
    }
}
