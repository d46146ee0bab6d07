/*
 * Static helpers that stand in for the Android system in Robolectric tests. They seed the saved
 * config and credentials, make OpenVPNService bindable, and deliver service start and stop intents
 * to controllers kept in static fields. Those fields outlive a single test, so shutDown must run
 * after each test to destroy the services and clear them.
 */
package renz.javacodez.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import renz.javacodez.vpn.activities.OpenVPNClient;
import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.OpenVPNService;
import unnamed.VpnSettings;

/**
 * Plays Android's part for the tests: binds and runs the app's two services and its main looper.
 */
public final class TestHost {
    private static ServiceController<OpenVPNService> vpn;
    private static ServiceController<InjectorService> injector;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A saved config with these servers (name, host, tcp port, ssl port) and networks, and saved credentials. */
    public static void saveConfig(String version, String[][] servers, JSONObject... networks) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] s : servers) {
            list.put(new JSONObject().put("Name", s[0]).put("ServerIPHost", s[1])
                    .put("OpenVPNTCPPort", s[2]).put("OpenVPNSSLPort", s[3]));
        }
        JSONArray http = new JSONArray();
        JSONArray ssl = new JSONArray();
        // Networks with TunnelType 0 go under Networks, any other value under SSLNetworks.
        for (JSONObject n : networks) {
            (n.getInt("TunnelType") == 0 ? http : ssl).put(n);
        }
        VpnSettings.getInstance(app()).saveConfig(new JSONObject().put("Version", version).put("Servers", list)
                .put("Networks", http).put("SSLNetworks", ssl).toString());
    }

    public static void saveCredentials() {
        // commit writes synchronously, so the values are in place as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(OpenVPNClient.KEY_USERNAME, "alice")
                .putString(OpenVPNClient.KEY_PASSWORD, "secret").commit();
    }

    /** Makes OpenVPNService bindable, as Android would. */
    public static void bindVpnService() {
        vpn = Robolectric.buildService(OpenVPNService.class).create();
        // Registers the created service's binder for the OpenVPNService component, so the app's
        // bindService calls connect to it.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), OpenVPNService.class), vpn.get().onBind(new Intent()));
    }

    /** Delivers the intents of started and stopped services, then runs what waits on the main looper. */
    public static void pump() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // OpenVPNService intents reach the service only after bindVpnService; without it they
            // are taken off the queue and dropped, as are intents for any other component.
            if (name.equals(OpenVPNService.class.getName()) && vpn != null) {
                vpn.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(InjectorService.class.getName())) {
                if (injector == null) {
                    // InjectorService is built on its first start intent, then reused for later
                    // ones until a stop intent destroys it.
                    injector = Robolectric.buildService(InjectorService.class, intent).create();
                }
                injector.get().onStartCommand(intent, 0, 1);
            }
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (intent.getComponent().getClassName().equals(InjectorService.class.getName()) && injector != null) {
                injector.destroy();
                injector = null;
            }
        }
        // The main looper's clock moves on with the real time the tests wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds of real time and returns false; a condition that already holds
        // returns true at once without pumping.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Pumping before each check lets the work the services posted run first.
            pump();
            Thread.sleep(50);
        }
        return true;
    }

    public static void shutDown() {
        // The injector is destroyed before the VPN service, and both fields are cleared so the
        // next test builds fresh controllers.
        if (injector != null) {
            injector.destroy();
            injector = null;
        }
        if (vpn != null) {
            vpn.destroy();
            vpn = null;
        }
    }
}
