package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the SDK talks to (bootstrap config, mediation config and analytics,
 * marketplace offers): one HTTPS server on 127.0.0.1:443. The JVM reaches it under the code's
 * own host names through the hosts file stubs/hosts (-Djdk.net.hosts.file) and trusts its
 * self-signed certificate (-Djavax.net.ssl.trustStore), both set by the build. Its data files
 * are in stubs/data (-Dstub.data).
 */
public final class StubServer {
    private static HttpsServer server;
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private StubServer() {}

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sdk/uibootstrap/", new BootstrapHandler());
        server.createContext("/embedded_offers/", new MarketplaceHandler());
        server.createContext("/mediation/", new MediationHandler());
        server.start();
    }

    /** "METHOD path?query body" of every request received, oldest first. */
    public static List<String> received() {
        return received;
    }

    static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), name)), StandardCharsets.UTF_8);
    }

    /** Reads the request body and records the request. */
    static String record(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        InputStream in = exchange.getRequestBody();
        while ((read = in.read(buffer)) > 0) {
            body.write(buffer, 0, read);
        }
        String text = body.toString("UTF-8");
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + text);
        return text;
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"status":"error","message":message} */
    static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "error");
        error.addProperty("message", message);
        return error.toString();
    }

    static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }
}
