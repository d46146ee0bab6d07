package unnamed;

import android.app.PendingIntent;

/**
 * Gets the events of the bound OpenVPNService, on the main thread.
 */
public interface ConnectionStatusListener {
    void onConnectionState(ConnectionState state);

    PendingIntent createActivityIntent(int requestCode);

    void onTunnelReady();

    void onAuthFailed(String message);

    void onConnectFailed(String message);

    void onLogLine(String line);
}
