/*
 * Accepts local TCP connections on one listener thread and handles each connection on its own
 * thread. handle parses the CONNECT line and opens the upstream leg from the current VpnSettings.
 * It then answers the client with 200 and pumps bytes in both directions through two pipe calls.
 * Every open socket is tracked in the shared sockets set, so onDestroy can close them all, which
 * also ends the blocked threads. Nothing listens until onStartCommand receives the "START" action.
 */
package renz.javacodez.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.VpnSettings;

/**
 * Local HTTP CONNECT proxy on 127.0.0.1:8989 that the OpenVPN profiles point at. For each CONNECT it opens
 * the tunnel the VpnSettings describe: tunnel type 0 sends the filled-in HTTP payload to the proxy host and
 * waits for its answer; tunnel type 1 opens TLS to the server's SSL port with the SNI host. Then it relays
 * bytes both ways. The settings are read for each connection, so a new START only re-broadcasts.
 */
public class InjectorService extends Service {
    public static final String ACTION_STARTED = "renz.javacodez.vpn.service.InjectorService.STARTED";
    /**
     * Set true once the listener is bound and false in onDestroy. It is volatile so reads from any
     * thread see the latest write.
     */
    public static volatile boolean isRunning;
    private static final String TAG = "InjectorService";
    private static final int PORT = 8989;
    /**
     * ISO-8859-1 maps each char to one byte, the same encoding handle uses for payloads.
     */
    private static final byte[] ESTABLISHED =
            "HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * A concurrent set, because the accept, connection and pipe threads add and remove sockets
     * while onDestroy iterates over it.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private ServerSocket listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a restart with a null intent, does nothing, and the service is not
        // recreated.
        if (intent == null || !"START".equals(intent.getAction())) return START_NOT_STICKY;
        // A second START keeps the existing listener; only the first one binds.
        if (listener == null) {
            try {
                final ServerSocket server = new ServerSocket();
                // Lets the port be bound again right after a previous listener closed, while old
                // connections may still hold it.
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
                // Assigned only after a successful bind, so a failed bind leaves listener null and
                // the next START tries again.
                listener = server;
                // The thread gets the local server, so it never reads the field that onDestroy
                // sets to null.
                new Thread(() -> acceptLoop(server), "injector-accept").start();
            } catch (IOException e) {
                Log.e(TAG, "cannot listen on port " + PORT, e);
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        isRunning = true;
        Log.i(TAG, "listening on port " + PORT);
        sendBroadcast(new Intent(ACTION_STARTED).setPackage(getPackageName()));
        return START_NOT_STICKY;
    }

    private void acceptLoop(ServerSocket server) {
        try {
            while (true) {
                final Socket client = server.accept();
                // accept can return a socket just as onDestroy closes the server; that client is
                // closed and the loop ends.
                if (server.isClosed()) {
                    client.close();
                    break;
                }
                sockets.add(client);
                new Thread(() -> handle(client), "injector-conn").start();
            }
        } catch (IOException e) {
            // accept throws once the server is closed, and that is how the loop normally ends.
            Log.i(TAG, "listener closed");
        }
    }

    private void handle(Socket client) {
        Socket upstream = null;
        try {
            String header = readHeader(client.getInputStream());
            // Only the first header line counts; "CONNECT example.com:443 HTTP/1.1" splits into
            // method, target and version.
            String[] request = header.split("\r\n")[0].split(" ");
            if (request.length < 2 || !request[0].equals("CONNECT")) throw new IOException("not a CONNECT request");
            // Splitting at the last colon lets the host itself contain colons; "a.b:443" gives
            // host "a.b" and port "443". A target with no colon makes substring throw, and the
            // RuntimeException catch turns that into a failed connection.
            String host = request[1].substring(0, request[1].lastIndexOf(':'));
            String port = request[1].substring(request[1].lastIndexOf(':') + 1);
            // Read for each connection, so changed settings apply to the next CONNECT without a
            // restart.
            VpnSettings settings = VpnSettings.getInstance(this);
            boolean tls = settings.getTunnelType() == 1;
            // In TLS mode the client's host is dialled on the SSL port. Otherwise the configured
            // proxy host and port are dialled, and the client's target only goes into the payload.
            String upHost = tls ? host : settings.getProxyHost();
            String upPort = tls ? settings.getSslPort() : settings.getProxyPort();
            upstream = new Socket();
            // Tracked before connecting, so onDestroy can abort a connect that is still waiting.
            sockets.add(upstream);
            Log.i(TAG, (tls ? "TLS" : "HTTP") + " tunnel for " + host + ":" + port + " via " + upHost + ":" + upPort);
            // Waits at most 10 seconds for the TCP connection. A port that is not a number throws
            // NumberFormatException.
            upstream.connect(new InetSocketAddress(upHost, Integer.parseInt(upPort)), 10000);
            if (tls) {
                // TLS over the connected socket: the host given here is the one sent as SNI.
                String sni = settings.getSniHost().isEmpty() ? host : settings.getSniHost();
                // The final true (autoClose) means closing the TLS socket also closes the plain
                // socket under it.
                upstream = trustAllContext().getSocketFactory().createSocket(upstream, sni, Integer.parseInt(upPort), true);
                // The TLS socket is tracked because it is the one pipe reads from and writes to.
                sockets.add(upstream);
                ((SSLSocket) upstream).startHandshake();
            } else {
                // For host a.b and port 443, "CONNECT [host_port] HTTP/1.1[crlf][crlf]" becomes
                // "CONNECT a.b:443 HTTP/1.1\r\n\r\n".
                String payload = fillPayload(settings.getPayload(), host, port);
                upstream.getOutputStream().write(payload.getBytes(StandardCharsets.ISO_8859_1));
                // The proxy's answer header is read and discarded whatever its status; any bytes
                // after it stay in the stream for the pipe. An empty payload sends nothing, so
                // nothing is awaited.
                if (!payload.isEmpty() && readHeader(upstream.getInputStream()).isEmpty()) {
                    throw new IOException("upstream closed without answering");
                }
            }
            // The client hears 200 only after the upstream leg is ready. On failure it gets no
            // reply, only a closed socket.
            client.getOutputStream().write(ESTABLISHED);
            // upstream is reassigned above, so the lambda needs a final copy.
            final Socket up = upstream;
            new Thread(() -> pipe(up, client), "injector-down").start();
            // This thread carries client-to-upstream and the new thread the reverse. When either
            // side ends, its pipe closes both sockets and the other read fails.
            pipe(client, upstream);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.w(TAG, "connection failed: " + e);
            close(client);
            close(upstream);
        }
    }

    /** TLS accepting any server certificate: the servers' are self-signed; OpenVPN inside authenticates. */
    private static SSLContext trustAllContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty issuer list goes with checks that never throw.
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    /** Fills [host], [port], [host_port], [crlf], [cr] and [lf] in an HTTP payload. */
    static String fillPayload(String payload, String host, String port) {
        // Every occurrence of each tag is replaced; any other bracketed text stays as typed.
        return payload.replace("[host_port]", host + ":" + port).replace("[host]", host).replace("[port]", port)
                .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n");
    }

    /** Reads up to and including the blank line that ends an HTTP header, or to EOF ("" when nothing came). */
    private static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        // Reads one byte at a time, so nothing after the header is taken from the stream; each
        // byte becomes one char.
        for (int c = in.read(); c >= 0; c = in.read()) {
            header.append((char) c);
            // After "HTTP/1.1 200 OK\r\n\r\n" the last four chars match and the loop stops.
            if (header.length() >= 4 && header.substring(header.length() - 4).equals("\r\n\r\n")) break;
        }
        return header.toString();
    }

    /** Copies from one socket to the other until either side closes, then closes both. */
    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // read returns -1 at end of stream, which ends the loop without an exception.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            // Closing both sockets here unblocks the opposite pipe thread, whose read then throws.
            close(from);
            close(to);
        }
    }

    private void close(Socket socket) {
        if (socket == null) return;
        // Removed from the set first, so onDestroy does not close it again.
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        try {
            // Closing the server makes the blocked accept throw, which ends acceptLoop.
            if (listener != null) listener.close();
        } catch (IOException e) {
            // already closed
        }
        listener = null;
        // Iterating the concurrent set while close removes from it does not throw.
        for (Socket socket : sockets) close(socket);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }
}
