package unnamed;

/**
 * One `remote host port [proto]` line of a profile, with the http-proxy options written after it.
 */
public class RemoteEntry {

    public String host;
    public String port;
    public boolean useProxy;
    public String proxyOptions;
    // The remote's own proto argument, null when the line had none.
    String proto;
}
