/*
 * Reads and writes the app's default shared preferences, looked up again through the shared
 * context on each call, so callers pass only a key and a default. Writes use apply, which updates
 * memory at once and stores to disk in the background.
 */
package id.delta.utils.pref;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import id.delta.utils.tool.Tools;

public class Prefs {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Tools.getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
