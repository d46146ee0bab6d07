/*
 * Loads the client's VPN profile only when the client does not report itself as active, so a run
 * while active does nothing.
 */
package unnamed;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class VpnClientStartRunnable implements Runnable {

    private final OpenVPNClient client;

    public VpnClientStartRunnable(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (!client.isActive()) {
            OpenVPNClient.loadProfileFor(client, false, 65536, null);
        }
    }

}
