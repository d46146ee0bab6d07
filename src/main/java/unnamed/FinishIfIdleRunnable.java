/*
 * Task that finishes the client activity when its resume state is anything other than IDLE, and
 * leaves it open when idle.
 */
package unnamed;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class FinishIfIdleRunnable implements Runnable {

    private final OpenVPNClient vpnClient;

    public FinishIfIdleRunnable(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void run() {
        if (OpenVPNClient.getResumeState(vpnClient) != ConnectState.IDLE) {
            vpnClient.finish();
        }
    }
}
