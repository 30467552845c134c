package com.quavavia.missinginformation.common;

public final class DateFormatter {
    public static final class FormatterHelper {
        private FormatterHelper() {
        }

        public FormatterHelper(f.d0.d.g_2 marker) {
            this();
        }

        /**
         * A formatter is built from the pattern on every call and used once.
         */
        public final String formatDate(String format, i.a.a.b_2 date) {
            String formatted = i.a.a.r.a_2.b(format).e(date);
            return formatted;
        }
    }

    public static final FormatterHelper DEFAULT = new FormatterHelper(null);
}
