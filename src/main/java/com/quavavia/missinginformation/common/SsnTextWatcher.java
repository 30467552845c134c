/*
 * Formats digits as they are typed by inserting dashes at indexes 3 and 6. onTextChanged marks an
 * edit as deleting when it inserted no characters, and afterTextChanged reads that flag. For
 * example, typing a third digit turns "123" into "123-", and a fifth digit turns "123-45" into
 * "123-45-".
 */
package com.quavavia.missinginformation.common;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class SsnTextWatcher implements TextWatcher {
    private boolean isDeleting;

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable == null || editable.length() == 0) {
            return;
        }

        // Runs only while typing forward, and only when neither of the last two characters is
        // already a dash; this stops a dash from being added twice in a row.
        if (editable.charAt(StringsKt.getLastIndex(editable)) != '-'
                && editable.length() > 1
                && editable.charAt(StringsKt.getLastIndex(editable) - 1) != '-'
                && !isDeleting) {
            int digitsCount = 0;
            int i = 0;
            int length = editable.length() - 1;
            if (i <= length) {
                while (true) {
                    if (Character.isDigit(editable.charAt(i))) {
                        digitsCount++;
                    }
                    if (i == length) break;
                    i++;
                }
            }

            // Digit count -> index where the dash is inserted
            Integer dashIndex = MapsKt.mapOf(TuplesKt.to(3, 3), TuplesKt.to(4,
                    3), TuplesKt.to(5, 6), TuplesKt.to(6, 6)).get(digitsCount);

            if (dashIndex != null) {
                editable.insert(dashIndex, "-");
            }
        } else if ((!(editable.charAt(StringsKt.getLastIndex(editable)) == '-' && isDeleting) && !CollectionsKt.listOf(0, 1, 2, 4, 5, 7, 8, 9, 10).contains(StringsKt.indexOf(editable, '-', 0, false)))) {
            return;
        } else {
            editable.delete(editable.length() - 1, editable.length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int end) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        isDeleting = count == 0;
    }
}
