package unnamed;

/**
 * Byte counts and times of the running connection.
 */
public class ConnectionStats {
    public long bytesIn;
    public long bytesOut;
    // Seconds since the connection came up.
    public int duration;
    // Seconds since the last packet came in, -1 when none came.
    public int lastPacketAge = -1;
}
