/*
 * Stand-in for the app's outside HTTPS servers (vpnapp.example, pastebin.com), for runs and tests on
 * this machine only. /api/auth.php always refuses ({"device_match":"none"}); /updater/... serves the
 * config JSON file; /raw/... serves the switch file; anything else or a missing file gives 404.
 * Files are read at each request. Usage:
 *   java renz.javacodez.vpn.stub.StubServer port keystore.p12 password updaterFile rawFile
 * Runs until killed.
 */
package renz.javacodez.vpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private final HttpsServer server;
    private final File updaterFile;
    private final File rawFile;

    public StubServer(InetSocketAddress address, File keyStore, String password, File updaterFile, File rawFile)
            throws Exception {
        this.updaterFile = updaterFile;
        this.rawFile = rawFile;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/api/auth.php")) {
            body = "{\"device_match\":\"none\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/updater/") && updaterFile.isFile()) {
            body = Files.readAllBytes(updaterFile.toPath());
        } else if (path.startsWith("/raw/") && rawFile.isFile()) {
            body = Files.readAllBytes(rawFile.toPath());
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new StubServer(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]), args[2],
                new File(args[3]), new File(args[4])).start();
    }
}
