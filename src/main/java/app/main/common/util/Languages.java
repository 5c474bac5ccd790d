/*
 * Lists the language codes the system's assets offer, each named in its own language, and switches
 * the app's locale to a chosen code. Every code is parsed as a BCP 47 tag through
 * Locale.forLanguageTag, and the empty code, which means following the system, is skipped
 * throughout.
 */
package app.main.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The languages the device offers for the app, by code, and applying the chosen one. */
public final class Languages {

    private Languages() {
    }

    /** A new map of the device's languages: code to the language's own name. */
    public static Map<String, String> getDisplayNames() {
        // A TreeMap keeps the entries sorted by code, so the list comes back in a stable order.
        Map<String, String> names = new TreeMap<>();
        for (String code : Resources.getSystem().getAssets().getLocales()) {
            if (!code.isEmpty()) {
                names.put(code, getDisplayName(code, code));
            }
        }
        return names;
    }

    /** The language's own name, or the default label for "" (follow the system). */
    public static String getDisplayName(String code, String defaultLabel) {
        if (code == null || code.isEmpty()) {
            return defaultLabel;
        }
        Locale locale = Locale.forLanguageTag(code);
        String name = locale.getDisplayName(locale);
        // Only the first letter is upper-cased, using the language's own rules, so "français"
        // becomes "Français"; an empty name falls back to the code itself.
        return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** Shows the app in the language of the code; "" keeps the system's. */
    public static void apply(Context context, String code) {
        if (code == null || code.isEmpty()) {
            return;
        }
        Locale locale = Locale.forLanguageTag(code);
        Locale.setDefault(locale);
        // A copy of the current configuration is changed and then pushed back, and
        // Locale.setDefault also changes formatting for the rest of the process.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
