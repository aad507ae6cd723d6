/*
 * Static helpers that read and write single string, int and boolean values in the context's
 * default shared preferences, so every caller in the same app shares one store. Each write commits
 * at once and blocks until it is stored.
 */
package com.seldemex.in.datacontainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and cached replies, kept in the default shared preferences.
 */
public class SecurePreferences {

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns whether the value was written.
     */
    public static boolean setPreference(String key, String value, Context context) {
        return get(context).edit().putString(key, value).commit();
    }

    public static String getPreference(String key, String defValue, Context context) {
        return get(context).getString(key, defValue);
    }

    /**
     * Unlike setPreference, the result of commit is not returned here.
     */
    public static void setPreferenceInt(String key, int value, Context context) {
        get(context).edit().putInt(key, value).commit();
    }

    /**
     * Reading a key stored under another type throws ClassCastException rather than returning
     * defValue.
     */
    public static int getPreferenceInt(String key, int defValue, Context context) {
        return get(context).getInt(key, defValue);
    }

    public static void setPreferenceBoolean(String key, boolean value, Context context) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getPreferenceBoolean(String key, boolean defValue, Context context) {
        return get(context).getBoolean(key, defValue);
    }
}
