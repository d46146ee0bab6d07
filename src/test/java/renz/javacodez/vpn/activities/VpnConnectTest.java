/*
 * Robolectric tests that drive OpenVPNClient end to end. Each test starts an upstream on loopback,
 * saves a one-server config that points at it, opens the activity, taps connect and grants the VPN
 * request. It then checks the on-screen status and what the upstream received. The upstream runs
 * on its own thread and records the first bytes of each connection in seen. Connecting happens
 * asynchronously, so the test thread polls seen and the views through TestHost.waitFor. tearDown
 * shuts the host down and then closes the upstream socket, which ends the listener thread.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import renz.javacodez.vpn.TestHost;
import renz.javacodez.vpn.service.InjectorService;

/** Connect through the injector to an upstream on this machine, and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    /**
     * Closed in tearDown, which makes the blocked accept() throw and so ends the listener thread.
     */
    private ServerSocket upstream;
    /**
     * A StringBuffer because the listener thread appends to it while the test thread reads it.
     */
    private final StringBuffer seen = new StringBuffer();

    /** An upstream that records what comes first, then answers 200 and echoes (or, refusing, closes). */
    private int startUpstream(final boolean answer) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the socket off
        // the network.
        upstream = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = upstream.accept();
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[4096];
                    int n = in.read(buf);
                    // Only the first read of each connection is kept; on an immediate EOF read
                    // returns -1, which Math.max turns into an empty append.
                    seen.append(new String(buf, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
                    if (!answer) {
                        s.close();
                        continue;
                    }
                    // After the 200 reply every later chunk is echoed back until the client
                    // closes, so traffic keeps flowing in both directions.
                    out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
        return upstream.getLocalPort();
    }

    private OpenVPNClient openClient(int port, JSONObject network) throws Exception {
        String p = String.valueOf(port);
        // One server named Home on localhost, with the upstream port in both port fields, plus the
        // given network JSON.
        TestHost.saveConfig("1", new String[][]{{"Home", "localhost", p, p}}, network);
        TestHost.bindVpnService();
        // setup() takes the activity through create, start and resume before the test uses it.
        OpenVPNClient client = Robolectric.buildActivity(OpenVPNClient.class).setup().get();
        TestHost.pump();
        return client;
    }

    private static JSONObject httpNetwork(int port) throws Exception {
        // ProxySettings also points at the upstream, which is where the filled payload arrives.
        // With port 40000, [host_port] becomes localhost:40000, [host] becomes localhost and
        // [crlf] becomes CR LF, as the first test expects.
        return new JSONObject().put("Name", "Web").put("TunnelType", 0)
                .put("Payload", "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]")
                .put("ProxySettings", new JSONObject().put("Squid", "Default").put("Port", String.valueOf(port)));
    }

    /** Taps connect and, as the user, allows the VPN when Android asks. */
    private static void connect(OpenVPNClient client) throws Exception {
        client.findViewById(R.id.connect).performClick();
        ShadowActivity shadow = shadowOf(client);
        // The permission request can start after performClick returns, so the test polls for it
        // before answering.
        assertTrue(TestHost.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    private static String text(OpenVPNClient client, int id) {
        return ((TextView) client.findViewById(id)).getText().toString();
    }

    private static boolean showsConnect(OpenVPNClient client) {
        // Checks the button and the service flag together, so a wait on this ends only when both
        // the UI and the service have settled.
        return client.findViewById(R.id.connect).getVisibility() == View.VISIBLE && !InjectorService.isRunning;
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
        upstream.close();
    }

    @Test
    public void connectsThroughThePayloadAndDisconnects() throws Exception {
        int port = startUpstream(true);
        OpenVPNClient client = openClient(port, httpNetwork(port));
        connect(client);
        assertTrue(TestHost.waitFor(() -> text(client, R.id.status).equals("Connected")));
        assertTrue(seen.toString(), seen.toString().startsWith(
                "CONNECT localhost:" + port + " HTTP/1.1\r\nHost: localhost\r\n\r\n"));
        assertEquals("localhost", text(client, R.id.server_host));
        assertEquals(View.VISIBLE, client.findViewById(R.id.server_port_row).getVisibility());
        assertEquals(View.VISIBLE, client.findViewById(R.id.disconnect).getVisibility());
        assertTrue(TestHost.waitFor(() -> text(client, R.id.bytes_in).length() > 0));
        // Reading one value and then waiting for a larger one shows that the count keeps rising,
        // not just that it was set once.
        long first = Long.parseLong(text(client, R.id.bytes_in));
        assertTrue(TestHost.waitFor(() -> Long.parseLong(text(client, R.id.bytes_in)) > first));

        client.findViewById(R.id.disconnect).performClick();
        assertTrue(TestHost.waitFor(() -> showsConnect(client) && !client.isActive()));

        // Connected again, the notification's Disconnect action ends it too, through OpenVPNDisconnect.
        connect(client);
        assertTrue(TestHost.waitFor(() -> text(client, R.id.status).equals("Connected")));
        ShadowNotificationManager notes = shadowOf(client.getSystemService(NotificationManager.class));
        assertTrue(TestHost.waitFor(() -> notes.size() == 1));
        Notification note = notes.getAllNotifications().get(0);
        assertEquals(OpenVPNClient.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        note.actions[0].actionIntent.send();
        // Robolectric records the activity that the action starts but does not launch it, so the
        // test builds OpenVPNDisconnect itself from that recorded intent.
        Robolectric.buildActivity(OpenVPNDisconnect.class, shadowOf(TestHost.app()).getNextStartedActivity()).create();
        // The notification must be gone and the status no longer Connected once OpenVPNDisconnect
        // has run.
        assertTrue(TestHost.waitFor(() -> showsConnect(client) && !client.isActive() && notes.size() == 0
                && !text(client, R.id.status).equals("Connected")));
    }

    @Test
    public void refusingUpstreamShowsTheFailure() throws Exception {
        int port = startUpstream(false);
        OpenVPNClient client = openClient(port, httpNetwork(port));
        connect(client);
        // The upstream closes right after the payload, so the attempt fails and the status must
        // begin with the Disconnected prefix.
        assertTrue(TestHost.waitFor(() -> text(client, R.id.status).startsWith("Disconnected : ")));
        assertTrue(TestHost.waitFor(() -> showsConnect(client)));
    }

    @Test
    public void sslTweakSendsTheSniHost() throws Exception {
        int port = startUpstream(false);
        // TunnelType 1 and no ProxySettings. The upstream records only the first read and then
        // closes, so the test checks only that the SNI host name shows up in the opening bytes.
        connect(openClient(port, new JSONObject().put("Name", "Tls").put("TunnelType", 1).put("SNIHost", "sni.example")));
        assertTrue(TestHost.waitFor(() -> seen.toString().contains("sni.example")));
    }
}
