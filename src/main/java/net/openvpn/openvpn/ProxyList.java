/*
 * Loads the saved proxy list once in the constructor and answers every query from that in-memory
 * JSON. Nothing is written back until save(), which stores the whole list in one preference.
 * Callers that edit through set_enabled, forget_creds or remove must call save() afterwards, or
 * the change is lost with the object. get_enabled checks the enabled name against the list on each
 * call, so a name left over from a removed proxy reads as unset.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's saved proxies plus the fixed "None" choice, kept as JSON under one preference key:
 * {"enabled":"name","proxies":[{"name","host","port","username","password"}]}.
 * Changes stay in memory until save().
 */
public class ProxyList {

    public static final String KEY = "proxy_list";
    public static final String NONE = "None";

    private final SharedPreferences prefs;
    private JSONArray proxies = new JSONArray();
    private String enabled;

    public ProxyList(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            // A missing key parses as an empty object, which leaves proxies empty and enabled
            // null.
            JSONObject data = new JSONObject(prefs.getString(KEY, "{}"));
            // A missing "proxies" entry, or one that is not an array, keeps the empty array the
            // field starts with.
            if (data.optJSONArray("proxies") != null) {
                proxies = data.optJSONArray("proxies");
            }
            enabled = data.has("enabled") ? data.getString("enabled") : null;
        } catch (JSONException e) {
            // Unparsable: no saved proxies.
        }
    }

    public int size() {
        return proxies.length();
    }

    public String[] get_name_list(boolean withNone) {
        int first = withNone ? 1 : 0;
        // With None the array is one longer and every proxy name shifts by one place; two proxies
        // a and b give ["None", "a", "b"].
        String[] names = new String[first + proxies.length()];
        if (withNone) {
            names[0] = NONE;
        }
        for (int i = 0; i < proxies.length(); i++) {
            // optString gives "" for a proxy that has no name.
            names[first + i] = proxies.optJSONObject(i).optString("name");
        }
        return names;
    }

    public String get_enabled(boolean noneIfUnset) {
        // Returns the stored name only if it is neither null nor "None" and still names a saved
        // proxy. Otherwise it returns None or null, as the flag asks.
        if (!is_none(enabled) && find(enabled) != null) {
            return enabled;
        }
        return noneIfUnset ? NONE : null;
    }

    public void set_enabled(String name) {
        enabled = name;
    }

    public void save() {
        JSONObject data = new JSONObject();
        try {
            // With org.json, putting a null enabled removes the key, so the constructor reads it
            // back as null.
            data.put("enabled", enabled);
            data.put("proxies", proxies);
        } catch (JSONException e) {
            // Not thrown for string and array values.
        }
        prefs.edit().putString(KEY, data.toString()).apply();
    }

    public boolean is_none(String name) {
        return name == null || NONE.equals(name);
    }

    public boolean has_saved_creds(String name) {
        JSONObject proxy = find(name);
        // True when either credential field is non-empty; a missing field counts as empty.
        return proxy != null && (proxy.optString("username").length() > 0 || proxy.optString("password").length() > 0);
    }

    public void forget_creds(String name) {
        JSONObject proxy = find(name);
        if (proxy != null) {
            proxy.remove("username");
            proxy.remove("password");
        }
    }

    public void remove(String name) {
        for (int i = 0; i < proxies.length(); i++) {
            // Only the first proxy with that name is removed.
            if (proxies.optJSONObject(i).optString("name").equals(name)) {
                proxies.remove(i);
                break;
            }
        }
        // The enabled choice is cleared whenever it equals the name, even if no proxy matched.
        if (name != null && name.equals(enabled)) {
            enabled = null;
        }
    }

    private JSONObject find(String name) {
        for (int i = 0; i < proxies.length(); i++) {
            // Returns the object held in the array itself, so forget_creds edits the data that
            // save() writes.
            if (proxies.optJSONObject(i).optString("name").equals(name)) {
                return proxies.optJSONObject(i);
            }
        }
        return null;
    }
}
