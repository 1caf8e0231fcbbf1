/*
 * Stores and reads string and boolean values in the "MKSLASER" shared preferences through one
 * lazily created instance. Each call fetches the preferences again from the application context,
 * and each put commits synchronously, so the value is written before put returns and a reader sees
 * it right after.
 */
package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import evbenor.com.mkslaser.AppContext;

/**
 * Typed access to the app's preferences "MKSLASER".
 */
public class PrefUtil {
    private static PrefUtil prefUtil;

    public static PrefUtil getInstance() {
        if (prefUtil == null) {
            prefUtil = new PrefUtil();
        }
        return prefUtil;
    }

    private SharedPreferences sp() {
        return AppContext.getInstance().getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
    }

    public String get(String key, String def) {
        return sp().getString(key, def);
    }

    public boolean get(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public void put(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }
}
