/*
 * A null-safe emptiness check: true for null or an empty string, false for whitespace such as " ".
 */
package app.analytics.events;

class Strings {

    protected static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
