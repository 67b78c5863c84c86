/*
 * Reads and writes int and string values in the private preferences file oupaicar_sp; the put
 * methods use apply(), so a later get sees the value at once while the disk write happens in the
 * background.
 */
package com.jaltato.oupaicar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用 SharedPreferences 的读写。
 */
public class SpHelper {
    private static final String SP_NAME = "oupaicar_sp";

    private final SharedPreferences sp;

    public SpHelper(Context context) {
        // The application context keeps a helper from holding on to an Activity.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
