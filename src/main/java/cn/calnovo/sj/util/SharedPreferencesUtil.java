/*
 * Static getters and setters over the preferences file named config, opened again from the given
 * context on each call. Writes use apply, so the in-memory values change at once while the disk
 * write is queued in the background. A read right after a write therefore already sees the new
 * value.
 */
package cn.calnovo.sj.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session and settings values, all kept in one private preferences file.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unset key gives "".
     */
    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

}
