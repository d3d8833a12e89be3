/*
 * Stand-in for the promo-stats server (promo-stats.example), which can't be had here.
 * It logs the launch stats that the app posts and answers its update check.
 * Run: java stubs/PromoStatsServer.java ID=LATEST_VERSION,PACKAGE ...  (e.g. 1=1.1,com.zalmevex.shaver.cutter.machine)
 * It listens on 127.0.0.1 port 80, since the app's URLs name no port; stubs/hosts points the name here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PromoStatsServer {

    private static final Map<String, String[]> apps = new HashMap<>();      // id -> {latest version, package}
    private static final Map<String, int[]> counts = new HashMap<>();       // id -> {launches, installs}

    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            String[] idRest = arg.split("=", 2);
            apps.put(idRest[0], idRest[1].split(",", 2));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/app_resources/log_market_stat.php", PromoStatsServer::logStat);
        server.createContext("/app_resources/new_check_for_updates.php", PromoStatsServer::checkForUpdates);
        server.start();
        System.out.println("promo-stats stand-in listening on 127.0.0.1:80");
    }

    private static synchronized void logStat(HttpExchange exchange) throws IOException {
        Map<String, String> stat = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int[] count = counts.computeIfAbsent(String.valueOf(stat.get("a")), id -> new int[2]);
        count[0]++;
        if ("1".equals(stat.get("i"))) {
            count[1]++;
        }
        System.out.println("stat " + stat + " -> app " + stat.get("a") + ": " + count[0] + " launches, " + count[1] + " installs");
        answer(exchange, "");
    }

    private static void checkForUpdates(HttpExchange exchange) throws IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String id = query.get("a");
        String[] app = apps.get(id);
        String answer = "current";
        if (app != null && isOlder(String.valueOf(query.get("v")), app[0])) {
            String pkg = app.length > 1 ? app[1] : "";
            switch (String.valueOf(query.get("p"))) {
                case "2": answer = "market://details?id=" + pkg; break;
                case "3": answer = "amzn://apps/android?p=" + pkg; break;
                default: answer = "http://promo-stats.example/app.php?app=" + id;
            }
        }
        System.out.println("update check " + query + " -> " + answer);
        answer(exchange, answer);
    }

    /** Compares dotted versions number by number; a missing or non-numeric part counts as 0. */
    private static boolean isOlder(String version, String latest) {
        String[] have = version.split("\\."), want = latest.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int a = number(have, i), b = number(want, i);
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
