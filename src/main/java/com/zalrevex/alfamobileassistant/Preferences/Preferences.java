/*
 * Reads and writes string and boolean settings in one private SharedPreferences file named after
 * the package with a _preferences suffix.
 */
package com.zalrevex.alfamobileassistant.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public static String password;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String readPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static Boolean readPreference(Context context, String key, Boolean defaultValue) {
        // getBoolean takes a primitive default, so defaultValue must not be null or unboxing
        // throws.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void savePreference(Context context, String key, String value) {
        // commit writes to disk before returning, so the caller blocks until the value is saved.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void savePreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
