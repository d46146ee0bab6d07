/*
 * Splits an OpenVPN profile into the lines kept as written and the parts VpnConfig regenerates:
 * the remote lines, the last proto line and all http-proxy* lines. Inline blocks are tracked, so
 * nothing inside them is taken out. A parse either replaces the stored config or throws and leaves
 * the previous one in place.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OpenVPN client profile into a VpnConfig. Inline blocks such as <ca>...</ca> are kept
 * verbatim; remote, proto and http-proxy* lines outside them are taken out for VpnConfig to write.
 */
public class ProfileParser {

    private VpnConfig config;

    public void parse(Reader reader) throws IOException {
        VpnConfig result = new VpnConfig();
        List<RemoteEntry> remotes = new ArrayList<RemoteEntry>();
        StringBuilder proxyOptions = new StringBuilder();
        boolean useProxy = false;
        // Closing tag of the inline block being read, or null outside a block; a block that never
        // closes keeps every later line verbatim.
        String blockEnd = null;
        BufferedReader in = new BufferedReader(reader);
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String trimmed = line.trim();
                String[] words = trimmed.split("\\s+");
                if (blockEnd != null) {
                    if (trimmed.equals(blockEnd)) {
                        blockEnd = null;
                    }
                    result.lines.add(line);
                } else if (trimmed.startsWith("<") && !trimmed.startsWith("</") && trimmed.endsWith(">")) {
                    // "<ca>" makes the end tag "</ca>"; lines are compared trimmed, so the end tag
                    // must stand alone on its line.
                    blockEnd = "</" + trimmed.substring(1);
                    result.lines.add(line);
                } else if (words[0].equals("remote") && words.length > 1) {
                    if (remotes.isEmpty()) {
                        // The remotes are written back at the index the first remote would have
                        // had among the kept lines: client, remote a 443, remote b 1194 udp,
                        // <ca>... gives remoteIndex 1.
                        result.remoteIndex = result.lines.size();
                    }
                    RemoteEntry remote = new RemoteEntry();
                    remote.host = words[1];
                    remote.port = words.length > 2 ? words[2] : null;
                    remote.proto = words.length > 3 ? words[3] : null;
                    remotes.add(remote);
                } else if (words[0].startsWith("http-proxy")) {
                    if (proxyOptions.length() > 0) {
                        proxyOptions.append('\n');
                    }
                    proxyOptions.append(trimmed);
                    // Only a plain http-proxy line turns the proxy on; http-proxy-option lines are
                    // collected either way.
                    useProxy |= words[0].equals("http-proxy");
                } else if (words[0].equals("proto")) {
                    result.protoLine = line;
                } else {
                    result.lines.add(line);
                }
            }
        } finally {
            in.close();
        }
        if (remotes.isEmpty()) {
            throw new IOException("profile has no remote");
        }
        // Every remote gets the same proxy flag and options, because both are read across the
        // whole profile.
        for (int i = 0; i < remotes.size(); i++) {
            remotes.get(i).useProxy = useProxy;
            remotes.get(i).proxyOptions = proxyOptions.toString();
        }
        result.remotes = remotes.toArray(new RemoteEntry[remotes.size()]);
        config = result;
    }

    public VpnConfig getConfig() {
        return config;
    }
}
