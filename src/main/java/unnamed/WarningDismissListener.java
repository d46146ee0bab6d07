/*
 * Dialog button handler that dismisses the dialog whichever button was pressed, holding the client
 * it was built with.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class WarningDismissListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;

    public WarningDismissListener(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
