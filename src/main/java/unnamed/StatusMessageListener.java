package unnamed;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class StatusMessageListener implements MessageCallback {

    private final OpenVPNClient vpnClient;

    public StatusMessageListener(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void onMessage(String message) {
        // Each message is passed straight to startConnectionFor with this client.
        OpenVPNClient.startConnectionFor(vpnClient, message);
    }
}
