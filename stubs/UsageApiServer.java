/*
 * Stand-in for the mobile operator's data-usage API, which can't be had here. It answers the two
 * calls the library makes (util.API) from its config: the number the network reports for the
 * calling phone, the registered apps, and each subscriber's data left. It also serves a plain
 * top-up page for the redirect_url that it hands out.
 *
 * Run: java stubs/UsageApiServer.java [port] [config]   (8080, stubs/usage-api.properties)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UsageApiServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Properties config = new Properties();
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(args.length > 1 ? args[1] : "stubs/usage-api.properties"), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        start(port, config);
        System.out.println("Operator API stand-in on http://localhost:" + port);
    }

    /** Serves on the port (0 for any free one); the config is read anew on every request. */
    public static HttpServer start(int port, Properties config) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/msisdn", ex -> {
            String msisdn = config.getProperty("msisdn", "").trim();
            if (msisdn.isEmpty()) {
                send(ex, "application/json", "{\"code\":404,\"message\":\"Unknown phone\"}");
            } else {
                send(ex, "application/json", "{\"code\":200,\"msisdn\":" + quote(msisdn)
                        + ",\"timestamp\":" + quote(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) + "}");
            }
        });
        server.createContext("/usage", ex -> send(ex, "application/json", usage(config, query(ex), ex)));
        server.createContext("/topup", ex -> send(ex, "text/html",
                "<html><body><h1>Top up</h1><p>Number " + query(ex).getOrDefault("msisdn", "")
                        + "</p><a href=\"/topup/done\">Buy a data package</a></body></html>"));
        server.start();
        return server;
    }

    static String usage(Properties config, Map<String, String> q, HttpExchange ex) {
        String appId = q.getOrDefault("app_id", "");
        String secret = config.getProperty("app." + appId);
        if (secret == null || !secret.equals(q.get("app_secret"))) {
            return "{\"response\":{\"status\":401,\"message\":\"Unknown app_id or wrong app_secret\"}}";
        }
        String local = q.getOrDefault("msisdn", "");
        String msisdn = local.startsWith("0") ? "66" + local.substring(1) : local;
        String left = config.getProperty("data." + msisdn);
        if (left == null) {
            return "{\"response\":{\"status\":404,\"message\":\"Unknown number\"}}";
        }
        left = left.trim();
        boolean has = Integer.parseInt(left) > 0;
        boolean th = "th".equals(q.get("lang"));
        String message = has
                ? (th ? "หมายเลข " + local + " มีอินเทอร์เน็ตเหลือ " + left + " MB"
                      : "Number " + local + " has " + left + " MB of data left")
                : (th ? "แพ็กเกจอินเทอร์เน็ตของหมายเลข " + local + " หมดแล้ว เติมเงินตอนนี้หรือไม่"
                      : "The data package of number " + local + " has run out. Top up now?");
        String redirect = "http://" + ex.getRequestHeaders().getFirst("Host") + "/topup?msisdn=" + local;
        return "{\"response\":{\"status\":200,\"data\":{\"have_data\":\"" + (has ? "Y" : "N")
                + "\",\"message\":" + quote(message) + ",\"redirect_url\":" + quote(redirect) + "}}}";
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A JSON string, with every character outside printable ASCII as a \\u escape. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
