package com.fendario.android.lib.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendario.android.lib.common.BaseApplicationContext;

/**
 * Reads and writes the application's default shared preferences. A value comes back with the
 * type it was stored with (Integer, Long, Boolean or String); storing null removes the key.
 */
public class PreferenceHelper {

    /**
     * Uses the context of the BaseApplicationContext, so it works from that constructor on.
     */
    public static Object get(String key) {
        return get(BaseApplicationContext.getInstance().mContext, key);
    }

    public static Object get(Context context, String key) {
        return getPreferences(context).getAll().get(key);
    }

    public static void set(String key, Object value) {
        set(BaseApplicationContext.getInstance().mContext, key, value);
    }

    public static void set(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
