package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.activities.OpenVPNClient;

/**
 * Builds a CONNECT payload for the selected server and puts it into the custom tweak text.
 */
public class ClientTask extends Thread {

    private static final String PLACEHOLDER_PAYLOAD = "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]";

    private OpenVPNClient client;

    public ClientTask(OpenVPNClient client) {
        this.client = client;
    }

    public void attachClient(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        String text;
        try {
            // No server (the "Auto Select Server" entry) leaves the placeholders for the injector.
            JSONObject server = OpenVPNClient.findSelectedServerFor(client);
            if (server != null) {
                String host = server.getString("ServerIPHost");
                text = "CONNECT " + host + ":" + server.getString("OpenVPNTCPPort") + " HTTP/1.1[crlf]Host: " + host + "[crlf][crlf]";
            } else {
                text = PLACEHOLDER_PAYLOAD;
            }
        } catch (JSONException e) {
            text = PLACEHOLDER_PAYLOAD;
        }
        final String payload = text;
        final OpenVPNClient target = client;
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                target.setTweakText(payload);
            }
        });
    }
}
