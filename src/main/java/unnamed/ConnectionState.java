package unnamed;

import android.content.Context;

import dev.scbuild.xvpnlite.R;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;

/**
 * One event of the VPN service as the client shows it: state is an R.string id.
 */
public class ConnectionState {
    public int state;
    public String detail = "";
    public int severity;
    public int iconRes = -1;
    public int progress;
    public int flags;
    public String profileName;
    public ClientAPI_ConnectionInfo connectionInfo;

    public ConnectionState(int state, String detail, int severity, int iconRes, int progress) {
        this.state = state;
        this.detail = detail;
        this.severity = severity;
        this.iconRes = iconRes;
        this.progress = progress;
    }

    /**
     * The state shown before the service has told anything: disconnected, with no detail.
     */
    public static ConnectionState createEmpty() {
        return new ConnectionState(R.string.disconnected, "", 1, -1, 0);
    }

    /**
     * True when the tunnel interface could not be made, which only a restart of the app cures.
     */
    public boolean isRestartNeeded(Context context) {
        return state == R.string.tun_iface_create || state == R.string.tap_not_supported;
    }
}
