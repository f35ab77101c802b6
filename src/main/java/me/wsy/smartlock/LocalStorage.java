package me.wsy.smartlock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage for JavaScript and the push receiver, in SharedPreferences. mmContext is set by
 * MainApplication.onCreate.
 */
public class LocalStorage {
    public static Context mmContext;

    private static SharedPreferences preferences() {
        // This throws NullPointerException if called before mmContext is set.
        return mmContext.getSharedPreferences("LocalStorage", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key has none. */
    public static String getStorage(String key) {
        // A stored empty string and a missing key read the same.
        return preferences().getString(key, "");
    }

    public static void saveStorage(String key, String value) {
        // apply writes to disk in the background. Reads in this process see the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    public static void removeStorage(String key) {
        preferences().edit().remove(key).apply();
    }

    public static void cleanStorage() {
        preferences().edit().clear().apply();
    }
}
