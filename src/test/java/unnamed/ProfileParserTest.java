/*
 * Parses profile text with ProfileParser and checks the VpnConfig it yields. Editing the first
 * remote's host, port and proxy options must rewrite the remote line, force proto tcp and add the
 * proxy lines in toConfigText. A profile's own http-proxy lines must become the remote's proxy
 * options and come back out unchanged. A profile with no remote line must throw IOException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class ProfileParserTest {

    /**
     * An inline <ca> block whose body holds a line that looks like a remote directive; the parser
     * must neither treat it as a remote nor change it.
     */
    private static final String CA = "<ca>\n-----BEGIN CERTIFICATE-----\nremote in.block 1\n-----END CERTIFICATE-----\n</ca>\n";

    @Test
    public void defaultProfileGoesThroughLocalProxyOverTcp() throws Exception {
        ProfileParser parser = new ProfileParser();
        parser.parse(new StringReader("client\ndev tun\nproto udp\nremote old.host 1194\nverb 3\n" + CA));
        VpnConfig config = parser.getConfig();
        // The default profile has no proxy lines, so the parsed remote starts without a proxy.
        assertFalse(config.remotes[0].useProxy);

        // As writeDefaultProfiles sets it.
        RemoteEntry remote = config.remotes[0];
        remote.host = "vpn.example";
        remote.port = "443";
        remote.useProxy = true;
        remote.proxyOptions = "http-retry 1\nhttp-rertry-max 3\nhttp-proxy 127.0.0.1 8989";
        String text = config.toConfigText(null, true);

        assertTrue(text, text.contains("\nremote vpn.example 443\n"));
        assertTrue(text, text.contains("\nproto tcp\n"));
        // The profile's own proto udp is dropped, not kept beside the new proto tcp.
        assertFalse(text, text.contains("proto udp"));
        // The old host is replaced on the remote line, not left elsewhere in the text.
        assertFalse(text, text.contains("old.host"));
        assertTrue(text, text.contains("\nhttp-proxy 127.0.0.1 8989\n"));
        assertTrue(text, text.startsWith("client\ndev tun\n"));
        // The inline block is kept verbatim, a remote-like line inside it included.
        assertTrue(text, text.endsWith("verb 3\n" + CA));
    }

    @Test
    public void httpProxyLinesOfTheProfileBecomeProxyOptions() throws Exception {
        ProfileParser parser = new ProfileParser();
        parser.parse(new StringReader("client\nremote a.host 1194 udp\nhttp-proxy-retry\nhttp-proxy p.host 8080\n"));
        RemoteEntry remote = parser.getConfig().remotes[0];
        assertTrue(remote.useProxy);
        // Only the proxy-related lines are collected, joined with newlines and without a trailing
        // one.
        assertEquals("http-proxy-retry\nhttp-proxy p.host 8080", remote.proxyOptions);
        String text = parser.getConfig().toConfigText(null, false);
        // With false as the second argument the output equals the input exactly, the udp word of
        // the remote line included.
        assertEquals("client\nremote a.host 1194 udp\nhttp-proxy-retry\nhttp-proxy p.host 8080\n", text);
    }

    @Test(expected = IOException.class)
    public void profileWithoutRemoteThrows() throws Exception {
        // The only remote text is inside the <ca> block, so the throw shows that inline blocks are
        // not searched for remotes.
        new ProfileParser().parse(new StringReader("client\ndev tun\n" + CA));
    }
}
