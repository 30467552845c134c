/*
 * Formats a Joda DateTime with a pattern the caller supplies, through the shared DEFAULT helper.
 * The pattern is parsed again on each call, and an invalid pattern makes forPattern throw
 * IllegalArgumentException.
 */
package com.quavavia.missinginformation.common;

public final class DateFormatter {
    public static final class FormatterHelper {
        private FormatterHelper() {
        }

        public FormatterHelper(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String formatDate(String format, org.joda.time.DateTime date) {
            return org.joda.time.format.DateTimeFormat.forPattern(format).print(date);
        }
    }

    public static final FormatterHelper DEFAULT = new FormatterHelper(null);
}
