/*
 * Rejects an edit when any inserted character from start to end is an other-symbol or a surrogate.
 * The empty return drops the whole insertion, while null keeps it as typed.
 */
package com.quavavia.missinginformation.common;

import android.text.InputFilter;
import android.text.Spanned;

public class UnsupportedCharacterFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        for (int i = start; i < end; i++) {
            int type = Character.getType(source.charAt(i));
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                return "";
            }
        }
        return null;
    }
}
