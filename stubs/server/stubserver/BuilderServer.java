/*
 * Stand-in for the app builder's server, which can't be had here. It answers the paths that the
 * app calls from the files of its data folder, and records what is posted there:
 *   promo/<appid>.html        the promo popup message of an app (GET promo/<appid>)
 *   accounts.properties       username=password pairs that the login accepts (POST auth/login/<appid>)
 *   profiles/<token>.json     the user profile that a Facebook token stands for (POST facebook/register/<appid>)
 *   mailinglist.txt           emails posted to mailinglist/register, one a line (written)
 *   devices.txt               "<id> <device>" for each POST to device/register, which answers the new id (written)
 * POST auth/logout/<appid> answers the id that it was given.
 * Run: java stubs/server/stubserver/BuilderServer.java [port [data folder]]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BuilderServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path data = Paths.get(args.length > 1 ? args[1] : "server-data");
        start(port, data);
        System.out.println("Builder server stand-in on port " + port + ", data in " + data.toAbsolutePath());
    }

    public static HttpServer start(int port, final Path data) throws IOException {
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "{}");
            }
        });
        server.start();
        return server;
    }

    private static synchronized void answer(HttpExchange exchange, Path data) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String route = path[0] + "/" + (path.length > 1 ? path[1] : "");
        if (path[0].equals("promo") && path.length == 2) {
            send(exchange, 200, "{\"message\":" + quote(text(data.resolve("promo").resolve(path[1] + ".html"))) + "}");
        } else if (route.equals("mailinglist/register")) {
            append(data.resolve("mailinglist.txt"), form.get("email"));
            send(exchange, 200, "{\"email\":" + quote(form.get("email")) + "}");
        } else if (route.equals("device/register")) {
            Path devices = data.resolve("devices.txt");
            int id = Files.exists(devices) ? Files.readAllLines(devices).size() + 1 : 1;
            append(devices, id + " " + form.get("device"));
            send(exchange, 200, "{\"id\":\"" + id + "\"}");
        } else if (route.equals("auth/login")) {
            Properties accounts = new Properties();
            Path file = data.resolve("accounts.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    accounts.load(reader);
                }
            }
            String password = accounts.getProperty(String.valueOf(form.get("username")));
            send(exchange, 200, "{\"auth\":" + (password != null && password.equals(form.get("password"))) + "}");
        } else if (route.equals("auth/logout")) {
            send(exchange, 200, "{\"logout\":" + quote(form.get("id")) + "}");
        } else if (route.equals("facebook/register")) {
            String profile = text(data.resolve("profiles").resolve(form.get("token") + ".json"));
            send(exchange, 200, profile.isEmpty() ? "{}" : "{\"user_profile\":" + profile.trim() + "}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String text(Path file) throws IOException {
        return Files.exists(file) ? Files.readString(file) : "";
    }

    private static void append(Path file, String line) throws IOException {
        Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
