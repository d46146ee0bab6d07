/*
 * Dialog click listener that finishes the given OpenVPNClient on any button, ignoring both the
 * dialog and which button was clicked.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class ExitListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;

    public ExitListener(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        vpnClient.finish();
    }
}
