package com.quavavia.missinginformation.testing;

import java.lang.reflect.Field;

/**
 * Each test is a new start of the app, but Robolectric keeps one class loader for many tests: the app's
 * process-wide singletons are cleared here, as a new process would have them.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        clear("com.quavavia.missinginformation.api.ApiClient", "apiService", "okHttpClient", "sessionManager");
        clear("com.quavavia.missinginformation.common.AppPrefs", "instance");
    }

    private static void clear(String className, String... fields) {
        try {
            Class<?> type = Class.forName(className);
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
