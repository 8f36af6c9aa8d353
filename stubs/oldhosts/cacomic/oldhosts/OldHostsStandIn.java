package cacomic.oldhosts;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the hosts that the oldest screens name (comics.example and www.comic-upload.example),
 * which can't be had: a small server on 127.0.0.1 (port 80, as the screens' URLs imply; runs map the
 * names here with the JVM's hosts file, stubs/oldhosts/hosts). From the data folder it is given it
 * serves the comic list pages (GET /cac/file/NAME[?page=N] from NAME[.N].json) and their images
 * (GET /img/FILE from img/FILE); it takes the upload form (POST /cac/file/index: image, status,
 * deviceid, username), keeps what it received (GET /cac/file/received) and answers a text.
 */
public class OldHostsStandIn {
    private static final String[] FORM = {"image", "status", "deviceid", "username"};
    private final File data;
    private final HttpServer server;
    private final List<Map<String, String>> received = new ArrayList<>();

    public OldHostsStandIn(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new OldHostsStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        if (x.getRequestMethod().equals("POST") && path.equals("/cac/file/index")) {
            Map<String, String> upload = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String field : FORM) {
                if (!upload.containsKey(field)) {
                    send(x, 400, "text/plain", ("Missing " + field).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            received.add(upload);
            send(x, 200, "text/plain", ("Thank you " + upload.get("username") + ", your comic was uploaded")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cac/file/received")) {
            send(x, 200, "application/json", new Gson().toJson(received).getBytes(StandardCharsets.UTF_8));
        } else {
            File file = path.startsWith("/cac/file/")
                    ? new File(data, path.substring("/cac/file/".length()) + (query.containsKey("page") ? "." + query.get("page") : "") + ".json")
                    : new File(data, path.substring(1));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
                send(x, 404, "application/json", "{\"error\":{\"message\":\"No such page\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(x, 200, file.getName().endsWith(".json") ? "application/json" : "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // a field sent without a value is there, empty
            String name = eq < 0 ? pair : pair.substring(0, eq);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
