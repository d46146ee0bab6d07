package unnamed;

/**
 * Where the client stands between a connect request and the VPN permission dialog.
 */
public enum ConnectState {
    IDLE,
    WARNING,
    KEEP_OPEN,
    PERMISSION_NEEDED,
    RESUME
}
