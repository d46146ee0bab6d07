/*
 * Wraps one SharedPreferences with boolean and string getters and setters. The by-profile variants
 * only prefix the key and delegate to the plain ones, so get_string_by_profile("p", "k") and
 * get_string("p.k") read the same entry.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

/**
 * Typed access to the preferences; per-profile values are kept under "<profile>.<key>".
 */
public class PrefUtil {

    private final SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean get_boolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void set_boolean(String key, boolean value) {
        // Writes with apply(), so the change may not be on disk yet when this returns.
        prefs.edit().putBoolean(key, value).apply();
    }

    public String get_string(String key) {
        // Returns null when the key is unset; unlike the boolean getter, there is no default
        // parameter.
        return prefs.getString(key, null);
    }

    public void set_string(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String get_string_by_profile(String profile, String key) {
        // With profile "work" and key "proto", this reads the key "work.proto".
        return get_string(profile + "." + key);
    }

    public void set_string_by_profile(String profile, String key, String value) {
        set_string(profile + "." + key, value);
    }

    public boolean get_boolean_by_profile(String profile, String key, boolean defValue) {
        return get_boolean(profile + "." + key, defValue);
    }

    public void set_boolean_by_profile(String profile, String key, boolean value) {
        set_boolean(profile + "." + key, value);
    }
}
