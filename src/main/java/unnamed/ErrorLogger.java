/*
 * Turns a reported client exception into one log line of the form "ClassName: message" and hands
 * it to the client's log output.
 */
package unnamed;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class ErrorLogger implements ErrorCallback {

    private final OpenVPNClient vpnClient;

    public ErrorLogger(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void onError(ClientException exception) {
        String output = exception.getClass().getName() + ": ";
        vpnClient.onLogLine(output + exception.getMessage());
    }
}
