/*
 * Stand-in for what the app reaches on the network and can't be had here: the media portal's app
 * API (POST /wp-json/portal-app/v1/register and GET .../check-update) on media-portal.example and
 * the artwork host images.example, served over HTTPS on 127.0.0.1:443. The JVM's hosts file
 * (stubs/hosts) points both names here, and the key store it serves with is the one that the JVM
 * is given as its trust store (javax.net.ssl.trustStore), so the app's URLs stay as they are.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the portal's registration and update-check calls and the artwork downloads over HTTPS
 * from one server per JVM, routing by the Host header and taking its TLS key from the key store
 * the JVM trusts. Artwork is served from the artwork folder by the last path segment, with 404
 * when the file is absent. Registrations are kept in arrival order, and the install_id is echoed
 * back. An update check compares the version_code query value with the release file, which is read
 * again on every request. A missing or non-numeric version code, or JSON that does not parse,
 * gives 400.
 */
public final class PortalStub {

    public static final Path RELEASE = Paths.get("stubs", "release.json");
    public static final Path ARTWORK = Paths.get("stubs", "artwork");
    private static final String API = "/wp-json/portal-app/v1/";

    private static PortalStub running;

    private final HttpsServer server;
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    private volatile Path release;

    private PortalStub(Path release) throws Exception {
        this.release = release;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stub once for this JVM, answering check-update from the release description in
     * [release] (read at each request); a later call only changes that file.
     */
    public static synchronized PortalStub start(Path release) throws Exception {
        if (running == null) {
            running = new PortalStub(release);
        }
        running.release = release;
        return running;
    }

    /** The registrations received, oldest first. */
    public List<JSONObject> registrations() {
        return registrations;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("images.example") && exchange.getRequestMethod().equals("GET")) {
                Path file = ARTWORK.resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else if (host.equals("media-portal.example") && path.equals(API + "register")
                    && exchange.getRequestMethod().equals("POST")) {
                register(exchange);
            } else if (host.equals("media-portal.example") && path.equals(API + "check-update")
                    && exchange.getRequestMethod().equals("GET")) {
                checkUpdate(exchange);
            } else {
                sendFailure(exchange, 404);
            }
        } catch (JSONException error) {
            // A body or release description that is not the JSON expected.
            sendFailure(exchange, 400);
        }
    }

    private void register(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            registrations.add(body);
            sendJson(exchange, 200, new JSONObject().put("success", true).put("install_id", body.optString("install_id")));
        }
    }

    private void checkUpdate(HttpExchange exchange) throws IOException, JSONException {
        int versionCode;
        try {
            versionCode = Integer.parseInt(query(exchange, "version_code"));
        } catch (NumberFormatException error) {
            sendFailure(exchange, 400);
            return;
        }
        JSONObject latest = new JSONObject(Files.readString(release));
        JSONObject answer = new JSONObject()
                .put("success", true)
                .put("update_available", versionCode < latest.getInt("latest_version_code"))
                .put("force_update", versionCode < latest.getInt("min_supported_version_code"));
        for (String key : new String[] {"latest_version_code", "latest_version_name", "release_notes",
                "play_store_url", "apk_url", "download_url"}) {
            answer.put(key, latest.opt(key));
        }
        sendJson(exchange, 200, answer);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void sendFailure(HttpExchange exchange, int status) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
