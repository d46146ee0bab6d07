/*
 * Reads, writes and deletes one string per type and profile in the given SharedPreferences. Every
 * call builds the same key, so a value is found again only with the same type and profile pair.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

/**
 * Saved passwords ("auth", "pk", ...) per profile, as plain preferences under "<type>.<profile>".
 */
public class PasswordUtil {

    private final SharedPreferences prefs;

    public PasswordUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String get(String type, String profile) {
        // Returns null when nothing is saved for that pair.
        return prefs.getString(type + "." + profile, null);
    }

    public void set(String type, String profile, String value) {
        // apply() writes to disk in the background, but a following get on the same
        // SharedPreferences already sees the new value.
        prefs.edit().putString(type + "." + profile, value).apply();
    }

    public void remove(String type, String profile) {
        prefs.edit().remove(type + "." + profile).apply();
    }
}
