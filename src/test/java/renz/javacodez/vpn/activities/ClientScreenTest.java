/*
 * Robolectric tests of the main VPN client screen, built around openClient, a shared helper that
 * the other test classes in this package also call. openClient saves a config with version 7, two
 * servers and two networks (one HTTP, one SSL), binds the VPN service, then starts OpenVPNClient,
 * so the names Alpha, Zulu Server, Smart and Globe asserted across the package all come from it.
 * tearDown shuts the host down after each test, so every test starts from a fresh client.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ClientScreenTest {

    /**
     * The order matters: the config is saved and the service bound before the activity is built,
     * so setup sees both, and pump afterwards runs the work setup posted.
     */
    static OpenVPNClient openClient() throws Exception {
        // Each server row holds a name, a host and two ports. Zulu Server is saved before Alpha,
        // so the sorted order asserted below cannot come from save order. Smart (TunnelType 0)
        // carries a payload and a proxy, and Globe (TunnelType 1) an SNI host.
        TestHost.saveConfig("7", new String[][]{
                {"Zulu Server", "zulu.example", "1194", "443"}, {"Alpha", "alpha.example", "1195", "444"}},
                new JSONObject().put("Name", "Smart").put("Payload", "CONNECT [host_port] HTTP/1.1[crlf][crlf]")
                        .put("TunnelType", 0).put("ProxySettings", new JSONObject().put("Squid", "Default").put("Port", "80")),
                new JSONObject().put("Name", "Globe").put("SNIHost", "m.example").put("TunnelType", 1));
        TestHost.bindVpnService();
        OpenVPNClient client = Robolectric.buildActivity(OpenVPNClient.class).setup().get();
        TestHost.pump();
        return client;
    }

    @After
    public void tearDown() {
        TestHost.shutDown();
    }

    @Test
    public void showsNetworksServersVersionAndWritesOneProfilePerServer() throws Exception {
        OpenVPNClient client = openClient();
        Spinner networks = client.findViewById(R.id.networks);
        // Both spinners list entries by name, not in save order: Globe comes before Smart, and
        // Alpha before Zulu Server. The server list also has an extra "Auto Select Server" row at
        // position 0, which makes three rows.
        assertEquals(2, networks.getCount());
        assertEquals("Globe", ((JSONObject) networks.getItemAtPosition(0)).getString("Name"));
        assertEquals("Smart", ((JSONObject) networks.getItemAtPosition(1)).getString("Name"));
        Spinner servers = client.findViewById(R.id.profile);
        assertEquals(3, servers.getCount());
        assertEquals("Auto Select Server", servers.getItemAtPosition(0));
        assertEquals("Alpha", servers.getItemAtPosition(1));
        assertEquals("Zulu Server", servers.getItemAtPosition(2));
        assertEquals("Config Version: 7", ((TextView) client.findViewById(R.id.config_version)).getText().toString());
        // The space in the server name appears as '+' in the profile file name. The profile uses
        // the server's first port, 1194, and points at a local proxy on port 8989 rather than at
        // the network's proxy port 80.
        String zulu = new String(Files.readAllBytes(new File(client.getFilesDir(), "Zulu+Server.ovpn").toPath()));
        assertTrue(zulu, zulu.contains("remote zulu.example 1194"));
        assertTrue(zulu, zulu.contains("http-proxy 127.0.0.1 8989"));
        assertTrue(new File(client.getFilesDir(), "Alpha.ovpn").exists());
        // The status text is only printed for inspection; nothing is asserted about it.
        System.out.println(((TextView) client.findViewById(R.id.status)).getText());
    }
}
