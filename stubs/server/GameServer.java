/*
 * Stand-in for the game's server, which cannot be had here: a small HTTP server on localhost,
 * JDK only, serving a release folder the way the app asks for it.
 *
 *   GET  /client/android/release.json  the signed envelope around <folder>/client/android/manifest.json
 *   GET  /public/notify?lang=L         <folder>/public/notify-L.json
 *   GET  any other path                that file under <folder>
 *   POST /client/log                   a log report, kept for the caller and printed as one line
 *
 * Run alone: java stubs/server/GameServer.java <folder> [port]   (from the project's root)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer {

    /** One log upload as it arrived: its X-Reason header and its body. */
    public record Report(String reason, String body) {
    }

    private final Path folder;
    private final PrivateKey key;
    private final HttpServer http;
    private final List<Report> reports = new CopyOnWriteArrayList<>();

    /** Serves the folder on the port (0 for a free one), signing with the key in stubs/server. */
    public GameServer(File folder, int port) throws Exception {
        this(folder, port, key(new File("stubs/server/update-key.pk8")));
    }

    public GameServer(File folder, int port, PrivateKey key) throws Exception {
        this.folder = folder.toPath().toAbsolutePath().normalize();
        this.key = key;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** A PKCS#8 EC private key file. */
    public static PrivateKey key(File pk8) throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(pk8.toPath())));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port();
    }

    /** The log reports received so far, oldest first. */
    public List<Report> reports() {
        return reports;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/client/log")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String reason = String.valueOf(exchange.getRequestHeaders().getFirst("X-Reason"));
                reports.add(new Report(reason, new String(body, StandardCharsets.UTF_8)));
                System.out.println("log " + reason + ": " + body.length + " bytes");
                send(exchange, 200, new byte[0]);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new byte[0]);
            } else if (path.equals("/client/android/release.json")) {
                send(exchange, 200, envelope(file("client/android/manifest.json")));
            } else if (path.equals("/public/notify")) {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                String lang = query.startsWith("lang=") ? query.substring(5) : "";
                send(exchange, 200, lang.matches("[a-z]+") ? file("public/notify-" + lang + ".json") : null);
            } else {
                send(exchange, 200, file(path.substring(1)));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The bytes of a file under the folder; null when it is missing or would lie outside. */
    private byte[] file(String relative) throws IOException {
        Path file = folder.resolve(relative).normalize();
        return file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private byte[] envelope(byte[] manifest) throws Exception {
        if (manifest == null) {
            return null;
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(manifest);
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"manifest\": \"" + base64.encodeToString(manifest) + "\", \"signature\": \""
                + base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the body, or a 404 for a null one. */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + server.folder + " at " + server.url());
    }
}
