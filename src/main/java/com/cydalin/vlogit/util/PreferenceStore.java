/*
 * Static access to one private SharedPreferences file held by a lazily created singleton.
 * getInstance must run first; until then every setter does nothing and every getter returns its
 * default. Each setter writes through one shared Editor and commits at once.
 */
package com.cydalin.vlogit.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private static PreferenceStore instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("SharePrefs", Context.MODE_PRIVATE);
        // One Editor is kept for the life of the instance and reused by every setter and by
        // remove.
        editor = prefs.edit();
    }

    public static PreferenceStore getInstance(Context context) {
        // Only the first call's context is used; later calls return the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }

        return instance;
    }

    public static void setBoolean(String key, boolean value) {
        if (instance != null) {
            instance.editor.putBoolean(key, value);
            // commit writes synchronously before returning; its boolean result is ignored here and
            // in the other setters.
            instance.editor.commit();
        }

    }

    public static boolean getBoolean(String key, boolean defValue) {
        return instance != null ? instance.prefs.getBoolean(key, defValue) : defValue;
    }

    public static void setString(String key, String value) {
        if (instance != null) {
            instance.editor.putString(key, value);
            instance.editor.commit();
        }

    }

    public static String getString(String key, String defValue) {
        return instance != null ?  instance.prefs.getString(key, defValue) : defValue;
    }

    public static void setInt(String key, int value) {
        if (instance != null) {
            instance.editor.putInt(key, value);
            instance.editor.commit();
        }

    }

    public static int getInt(String key, int defValue) {
        return instance != null ? instance.prefs.getInt(key, defValue) : defValue;
    }

    public static void setLong(String key, long value) {
        if (instance != null) {
            instance.editor.putLong(key, value);
            instance.editor.commit();
        }

    }

    public static long getLong(String key, long defValue) {
        return instance != null ? instance.prefs.getLong(key, defValue) : defValue;
    }

    /**
     * Like the setters, this does nothing until getInstance has run.
     */
    public static void remove(String key) {
        if (instance != null) {
            instance.editor.remove(key);
            instance.editor.commit();
        }
    }
}
