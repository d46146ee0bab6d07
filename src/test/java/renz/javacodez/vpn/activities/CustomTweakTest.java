/*
 * Robolectric tests of the custom tweak dialog opened from the client menu. The dialog stores
 * either an HTTP network (a payload and an optional proxy) or an SSL network (an SNI host) in
 * Servers.js, under Networks or SSLNetworks. Each test opens a client through
 * ClientScreenTest.openClient, drives the dialog with open, generate and save, then checks the
 * file and the selected network through saved.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.vpn.TestHost;

/** The custom tweak dialog. */
@RunWith(RobolectricTestRunner.class)
public class CustomTweakTest {
    /**
     * This is the payload the generator produces while "Auto Select Server" is chosen: the
     * [host_port] and [host] placeholders stay unfilled.
     */
    private static final String AUTO = "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]";
    private OpenVPNClient client;

    @After
    public void tearDown() {
        TestHost.shutDown();
    }

    private Dialog open() {
        shadowOf(client).clickMenuItem(R.id.menu_custom_tweak);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Types name, payload, proxy host and port; taps Save. */
    private static void save(Dialog d, String... values) {
        // The field ids are listed in the same order as the values (name, payload, proxy host,
        // port), so the caller must pass at least four values.
        int[] ids = {R.id.custom_tweak_name, R.id.custom_tweak_edit, R.id.custom_tweak_proxy, R.id.custom_tweak_proxy_port};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) d.findViewById(ids[i])).setText(values[i]);
        }
        d.findViewById(R.id.custok_tweak_save).performClick();
        // Idling the main looper runs what the Save click posted, so toasts, the file write and
        // the spinner change can be seen when save returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String generate(Dialog d) throws Exception {
        d.findViewById(R.id.custom_tweak_generate).performClick();
        // The generated payload appears in the field later, not at once, so this waits until the
        // field is non-empty; if the generated payload were empty, the wait would fail.
        assertTrue(TestHost.waitFor(() -> text(d, R.id.custom_tweak_edit).length() > 0));
        return text(d, R.id.custom_tweak_edit);
    }

    private File file() {
        return new File(client.getFilesDir(), "Servers.js");
    }

    /** Servers.js, then the name of the selected network. */
    private String saved() throws Exception {
        // The file is parsed and serialized again, so the comparison is made against JSONObject's
        // output rather than the raw bytes on disk.
        return new JSONObject(new String(Files.readAllBytes(file().toPath()))) + " "
                + ((JSONObject) ((Spinner) client.findViewById(R.id.networks)).getSelectedItem()).getString("Name");
    }

    @Test
    public void httpAndSslTweaksAreAppendedAndSelected() throws Exception {
        client = ClientScreenTest.openClient();
        Dialog d = open();
        assertEquals(AUTO, generate(d)); // with "Auto Select Server"
        save(d, "Mine", AUTO, "p.example", "3128");
        assertFalse(d.isShowing());
        JSONObject mine = new JSONObject().put("Name", "Mine").put("Payload", AUTO).put("TunnelType", 0)
                .put("ProxySettings", new JSONObject().put("Squid", "p.example").put("Port", "3128"));
        // Servers.js holds only the tweak just saved, not the networks from openClient's config,
        // and the new network becomes the selected one.
        assertEquals("{\"Networks\":[" + mine + "],\"SSLNetworks\":[]} Mine", saved());

        d = open();
        ((Spinner) d.findViewById(R.id.custom_tweak_mode)).setSelection(1); // SSL
        // In SSL mode the payload field carries the SNI host and the proxy fields are left empty.
        // The result is stored with only Name, SNIHost and TunnelType 1, and it is added next to
        // the HTTP entry.
        save(d, "Tls2", "sni.example", "", "");
        assertEquals("{\"Networks\":[" + mine
                + "],\"SSLNetworks\":[{\"Name\":\"Tls2\",\"SNIHost\":\"sni.example\",\"TunnelType\":1}]} Tls2", saved());
    }

    @Test
    public void withAServerTheDefaultProxyAndPayloadUseIt() throws Exception {
        client = ClientScreenTest.openClient();
        ((Spinner) client.findViewById(R.id.profile)).setSelection(1); // Alpha
        Dialog d = open();
        String payload = generate(d);
        // With Alpha selected, the placeholders are filled with Alpha's host and its first port,
        // which gives alpha.example:1195.
        assertEquals("CONNECT alpha.example:1195 HTTP/1.1[crlf]Host: alpha.example[crlf][crlf]", payload);
        // The default proxy button hides the proxy fields and fills them with the selected
        // server's host and port 8080. Saving those values stores no ProxySettings at all (see the
        // expected object two lines down).
        d.findViewById(R.id.custom_tweak_default_proxy).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.custom_tweak_proxy_layout).getVisibility());
        String host = text(d, R.id.custom_tweak_proxy);
        String port = text(d, R.id.custom_tweak_proxy_port);
        assertEquals("alpha.example:8080", host + ":" + port);
        save(d, "Direct", payload, host, port);
        JSONObject direct = new JSONObject().put("Name", "Direct").put("Payload", payload).put("TunnelType", 0);
        assertEquals("{\"Networks\":[" + direct + "],\"SSLNetworks\":[]} Direct", saved());
    }

    @Test
    public void emptyNameOrPayloadIsRefused() throws Exception {
        client = ClientScreenTest.openClient();
        Dialog d = open();
        // Each refused save shows a toast and leaves the dialog open without writing Servers.js.
        // The empty-payload messages differ between HTTP and SSL mode, and they are asserted
        // letter for letter.
        save(d, "", "GET / HTTP/1.1", "p.example", "80");
        assertEquals("Tweak Name is empty", ShadowToast.getTextOfLatestToast());
        save(d, "Mine", "", "p.example", "80");
        assertEquals("Pleass full fill the fields", ShadowToast.getTextOfLatestToast());
        ((Spinner) d.findViewById(R.id.custom_tweak_mode)).setSelection(1);
        save(d, "Mine", "", "", "");
        assertEquals("Please full fill the fields", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(file().exists());
    }
}
