/*
 * Stand-in for the native OpenVPN engine, which can't be had here. It makes the TCP connection the
 * profile describes (through the profile's http-proxy when there is one), keeps it alive and counts
 * the bytes, but does no VPN crypto and opens no TUN device. One instance per connection attempt:
 * evalConfig(), then connect() on a worker thread; stop() from any thread makes connect() return.
 */
package net.openvpn.openvpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class ClientAPI_OpenVPNClient {
    public interface Callback {
        void event(String name, String info, boolean error);

        void log(String line);
    }

    private static final byte[] KEEPALIVE = {0, 1, 0};
    private final Callback callback;
    private final ClientAPI_ConnectionInfo info = new ClientAPI_ConnectionInfo();
    private final Socket socket = new Socket();
    private String remoteHost, remotePort, proto = "tcp", proxyHost, proxyPort, serverOverride;
    private volatile long bytesIn, bytesOut, lastPacketTime;
    private volatile boolean stopped;

    public ClientAPI_OpenVPNClient(Callback callback) {
        this.callback = callback;
    }

    /** The host of the remote to use instead of the first one; null: the first. Before evalConfig. */
    public void setServerOverride(String host) {
        serverOverride = host;
    }

    /** Reads the remote (the first, or the override's), proto and http-proxy lines; null when usable, else the error. */
    public String evalConfig(String profileText) {
        for (String line : profileText.split("\r?\n")) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("remote") && w.length >= 3
                    && (remoteHost == null || w[1].equals(serverOverride) && !remoteHost.equals(serverOverride))) {
                remoteHost = w[1];
                remotePort = w[2];
                if (w.length >= 4) proto = w[3];
            } else if (w[0].equals("proto") && w.length >= 2) {
                proto = w[1];
            } else if (w[0].equals("http-proxy") && w.length >= 3) {
                proxyHost = w[1];
                proxyPort = w[2];
            }
        }
        return remoteHost == null ? "profile has no remote server" : null;
    }

    /** Blocks until stop() or failure. Events: CONNECTING, [CONNECTED], [one error event], DISCONNECTED. */
    public void connect() {
        callback.event("CONNECTING", "", false);
        try {
            if (!proto.startsWith("tcp")) callback.log("Profile asks for " + proto + "; using TCP");
            if (!stopped && open()) {
                try {
                    info.serverIp = InetAddress.getByName(remoteHost).getHostAddress();
                } catch (IOException e) {
                    info.serverIp = remoteHost;
                }
                info.serverHost = remoteHost;
                info.serverPort = remotePort;
                info.serverProto = "TCP";
                callback.log("Connected to " + remoteHost + ":" + remotePort);
                callback.event("CONNECTED", "", false);
                relay();
            }
        } finally {
            stop();
            callback.log("Disconnected");
            callback.event("DISCONNECTED", "", false);
        }
    }

    /** Connects, through the proxy if any; false when it failed (the error is already reported). */
    private boolean open() {
        boolean viaProxy = proxyHost != null;
        String host = viaProxy ? proxyHost : remoteHost, port = viaProxy ? proxyPort : remotePort;
        String errorEvent = viaProxy ? "PROXY_ERROR" : "TRANSPORT_ERROR";
        try {
            callback.log("Contacting " + host + ":" + port + " via TCP");
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
            if (!viaProxy) return true;
            callback.log("Sending CONNECT " + remoteHost + ":" + remotePort + " to the HTTP proxy");
            socket.getOutputStream().write(("CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            String status = readStatusLine(socket.getInputStream());
            callback.log("HTTP proxy replied: " + (status == null ? "nothing" : status));
            String[] parts = status == null ? new String[0] : status.split(" ");
            if (parts.length >= 2 && parts[1].startsWith("2")) return true;
            report(errorEvent, status == null ? "no reply" : status);
        } catch (IOException | RuntimeException e) {
            if (!stopped) report(errorEvent, describe(e));
        }
        return false;
    }

    /** Reads a reply header up to the blank line; returns its first line, or null on EOF. */
    private static String readStatusLine(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            header.append((char) c);
            if (header.length() >= 4 && header.substring(header.length() - 4).equals("\r\n\r\n")) {
                return header.substring(0, header.indexOf("\r\n"));
            }
        }
        return null;
    }

    private void relay() {
        byte[] buf = new byte[4096];
        long lastSent = 0;
        try {
            socket.setSoTimeout(1000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (!stopped) {
                if (System.currentTimeMillis() - lastSent >= 1000) {
                    out.write(KEEPALIVE);
                    bytesOut += KEEPALIVE.length;
                    lastSent = System.currentTimeMillis();
                }
                try {
                    int n = in.read(buf);
                    if (n < 0) {
                        report("TRANSPORT_ERROR", "connection closed by server");
                        return;
                    }
                    bytesIn += n;
                    lastPacketTime = System.currentTimeMillis();
                } catch (SocketTimeoutException e) {
                    // nothing came this second
                }
            }
        } catch (IOException e) {
            if (!stopped) report("TRANSPORT_ERROR", describe(e));
        }
    }

    private void report(String event, String text) {
        callback.log(event + ": " + text);
        callback.event(event, text, true);
    }

    /** The exception's message, or its type when the message names an address (never show 127.0.0.1). */
    private static String describe(Exception e) {
        String m = e.getMessage();
        return m == null || m.matches("(?s).*(\\d+\\.\\d+\\.\\d+\\.\\d+|/|:).*") ? e.getClass().getSimpleName() : m;
    }

    /** Thread-safe; closes the socket so that connect() returns. */
    public void stop() {
        stopped = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public ClientAPI_ConnectionInfo getConnectionInfo() {
        return info;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public long getLastPacketTime() {
        return lastPacketTime;
    }
}
