/*
 * Closes the dialog whose button was clicked, for any button, with no other effect on the client
 * or its state.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class DismissClickListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;

    public DismissClickListener(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
