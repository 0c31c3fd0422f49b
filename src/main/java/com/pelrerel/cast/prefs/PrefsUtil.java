/*
 * Reads and writes single values in one named SharedPreferences file, which getPrefs opens again
 * on every call. Missing strings read as "", and missing flags read as false in isFlagSet. Each
 * setter writes one key and saves it with commit, whose result is ignored.
 */
package com.pelrerel.cast.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PrefsUtil {
    private static SharedPreferences getPrefs(Context context) {
        // MODE_MULTI_PROCESS is passed only on Honeycomb and later, and MODE_PRIVATE before that,
        // so older devices open the file with default flags.
        return context.getSharedPreferences("com.pelrerel.cast.pref",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk when this call returns.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean isFlagSet(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }
}
