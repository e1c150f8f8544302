package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and JSON caches, all in the one preferences file "app_prefs".
 */
public final class PrefsUtil {

    private static final String FILE = "app_prefs";

    private PrefsUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Stores the value as a boolean when type is "boolean", else as a string. */
    public static void put(Context context, String key, String value, String type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if ("boolean".equals(type)) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /** The stored value as text, whatever type it was stored with; null when the key is missing. */
    public static String get(Context context, String key, String type) {
        Object value = prefs(context).getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static String getString(Context context, String key) {
        return get(context, key, "string");
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value, "string");
    }
}
