package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed OpenVPN profile. The proto, remote and http-proxy lines are written where the first
 * remote stood; every other line is written back as it was.
 */
public class VpnConfig {

    public RemoteEntry[] remotes;
    public String fileName;
    final List<String> lines = new ArrayList<String>();
    int remoteIndex;
    String protoLine;

    public String toConfigText(Context context, boolean forceTcp) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i == remoteIndex) {
                appendRemotes(out, forceTcp);
            }
            out.append(lines.get(i)).append('\n');
        }
        if (remoteIndex >= lines.size()) {
            appendRemotes(out, forceTcp);
        }
        return out.toString();
    }

    private void appendRemotes(StringBuilder out, boolean forceTcp) {
        // The local HTTP proxy only carries TCP, so forceTcp replaces every proto.
        if (forceTcp) {
            out.append("proto tcp\n");
        } else if (protoLine != null) {
            out.append(protoLine).append('\n');
        }
        String proxyOptions = null;
        for (int i = 0; i < remotes.length; i++) {
            RemoteEntry remote = remotes[i];
            out.append("remote ").append(remote.host);
            if (remote.port != null) {
                out.append(' ').append(remote.port);
            }
            if (remote.proto != null && !forceTcp) {
                out.append(' ').append(remote.proto);
            }
            out.append('\n');
            // OpenVPN takes one http-proxy per profile: the first proxied remote's options.
            if (remote.useProxy && proxyOptions == null) {
                proxyOptions = remote.proxyOptions;
            }
        }
        if (proxyOptions != null) {
            out.append(proxyOptions).append('\n');
        }
    }
}
