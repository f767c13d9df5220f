package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store on SharedPreferences. init(Context, String) must open it before any other call.
 * Values are String, Long, Boolean or Integer; get returns the stored value typed like its default.
 */
public class SpUtil {
    private static SharedPreferences sp;

    public static void init(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return sp.contains(key);
    }

    public static Object get(String key, Object def) {
        if (def instanceof String) {
            return sp.getString(key, (String) def);
        } else if (def instanceof Long) {
            return sp.getLong(key, (Long) def);
        } else if (def instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) def);
        }
        return sp.getInt(key, (Integer) def);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putInt(key, (Integer) value);
        }
        editor.apply();
    }
}
