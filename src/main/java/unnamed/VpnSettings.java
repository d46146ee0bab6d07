/*
 * Wraps the default SharedPreferences with typed getters and setters under fixed keys, plus the
 * stored config JSON. getInstance keeps one instance and rebuilds it when called with a different
 * application context. Setters write with apply, so a later read sees the value at once while the
 * disk write happens in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server config JSON and the values startVpn hands to the InjectorService, kept in the app's
 * default SharedPreferences. One instance per application context.
 */
public class VpnSettings {

    private static VpnSettings instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private VpnSettings(Context appContext) {
        this.appContext = appContext;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static synchronized VpnSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Any context is reduced to its application context first, so activities and services
        // share one instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new VpnSettings(appContext);
        }
        return instance;
    }

    public void saveConfig(String json) {
        putString("Config", json);
    }

    /**
     * Falls back to an empty object both when nothing is saved and when the saved text is not
     * valid JSON, so this never returns null.
     */
    public JSONObject getConfig() {
        try {
            return new JSONObject(prefs.getString("Config", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * An empty string when no config is saved or it has no Version.
     */
    public String getConfigVersion() {
        return getConfig().optString("Version", "");
    }

    public void setServerName(String name) {
        putString("ServerName", name);
    }

    public void setCustomTweak(boolean customTweak) {
        prefs.edit().putBoolean("CustomTweak", customTweak).apply();
    }

    public void setSslPort(String port) {
        putString("SSLPort", port);
    }

    /**
     * Getters return an empty string, or 0 for the tunnel type, for keys never set.
     */
    public String getSslPort() {
        return prefs.getString("SSLPort", "");
    }

    public void setTcpPort(String port) {
        putString("TCPPort", port);
    }

    public void setTunnelType(int tunnelType) {
        prefs.edit().putInt("TunnelType", tunnelType).apply();
    }

    public int getTunnelType() {
        return prefs.getInt("TunnelType", 0);
    }

    public void setSniHost(String sniHost) {
        putString("SNIHost", sniHost);
    }

    public String getSniHost() {
        return prefs.getString("SNIHost", "");
    }

    public void setPayload(String payload) {
        putString("Payload", payload);
    }

    public String getPayload() {
        return prefs.getString("Payload", "");
    }

    public void setProxyHost(String host) {
        putString("ProxyHost", host);
    }

    public String getProxyHost() {
        return prefs.getString("ProxyHost", "");
    }

    public void setProxyPort(String port) {
        putString("ProxyPort", port);
    }

    public String getProxyPort() {
        return prefs.getString("ProxyPort", "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
