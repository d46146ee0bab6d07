/*
 * Task that closes the given activity unless the client's UI state is KEEP_OPEN or IDLE, then
 * resets that state to IDLE.
 */
package unnamed;

import android.app.Activity;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class ActivityExitRunnable implements Runnable {

    private final OpenVPNClient vpnClient;
    private final Activity activity;

    public ActivityExitRunnable(OpenVPNClient vpnClient, Activity activity) {
        this.vpnClient = vpnClient;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (OpenVPNClient.getUiState(vpnClient) != ConnectState.KEEP_OPEN && OpenVPNClient.getUiState(vpnClient) != ConnectState.IDLE) {
            activity.finish();
        }
        // The reset runs after the check in every case, so a KEEP_OPEN state spares the activity
        // for one run only.
        OpenVPNClient.setUiState(vpnClient, ConnectState.IDLE);
    }
}
