/*
 * Builds contexts whose configuration uses a chosen language and a fixed font scale.
 * wrapWithLanguage copies the current configuration and changes its locale when needed, through
 * the API 24+ or the legacy accessor. It then creates a configuration context and wraps it. The
 * wrapper passes its base through ViewPump and hands out resources wrapped in LocalizedResources.
 */
package com.quavavia.missinginformation.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.quavavia.missinginformation.localization.LocalizedResources;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(base));
    }

    @TargetApi(24)
    public static Locale getPrimaryLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    public static Locale getLegacyLocale(Configuration config) {
        return config.locale;
    }

    @TargetApi(24)
    public static void setPrimaryLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    /**
     * language must not be null, because equals is called on it.
     */
    public static ContextWrapper wrapWithLanguage(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Pinning fontScale to 1.0 makes text in the returned context ignore the system font size
        // setting.
        config.fontScale = 1.0f;
        Locale sysLocale = Build.VERSION.SDK_INT >= 24 ? getPrimaryLocale(config) : getLegacyLocale(config);
        // With an empty language, or one equal to the current locale's language, the locale is
        // kept; the copy always becomes a new configuration context, so the font pin applies too.
        if (!language.equals("") && !sysLocale.getLanguage().equals(language)) {
            Locale locale = new Locale(language);
            // This also changes the process-wide default locale, so anything formatting with
            // Locale.getDefault() follows the chosen language from now on.
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= 24) {
                setPrimaryLocale(config, locale);
            } else {
                setLegacyLocale(config, locale);
            }
        }
        context = context.createConfigurationContext(config);
        return new LocaleContextWrapper(context);
    }

    public Resources getResources() {
        // A new LocalizedResources wrapper is built on every call rather than cached.
        return new LocalizedResources(super.getResources());
    }
}
