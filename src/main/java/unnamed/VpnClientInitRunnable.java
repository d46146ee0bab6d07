/*
 * Refreshes the client's statistics once, then starts its statistics updates, so the figures are
 * current before updates begin.
 */
package unnamed;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class VpnClientInitRunnable implements Runnable {

    private final OpenVPNClient client;

    public VpnClientInitRunnable(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        OpenVPNClient.updateStatsFor(client);
        OpenVPNClient.startStatsUpdatesFor(client);
    }

}
