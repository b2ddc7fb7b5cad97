// Stand-in for the queue server that the kiosk talks to (see README.md): a small working
// replacement of its HTTP contract, JDK only. The services and the tenant name come from a data
// file (lokets.txt beside this file by default); "take" hands out a running number per prefix.
//   java stubs/QueueServer.java [port] [data file]
// GET  /api/kiosk/lokets[?all=true]  -> {"tenantName": .., "lokets": [..]}, active ones unless all
// POST /api/kiosk/take {"prefix": ..} -> the ticket; 400 without a prefix, 404 for a prefix that
//                                        names no active service

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueueServer {
    record Loket(int id, String namaLoket, String kategori, String prefix, boolean isActive) {}

    private String tenantName;
    private final List<Loket> lokets = new ArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private int lastId;

    QueueServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("tenant=")) {
                tenantName = line.substring("tenant=".length()).trim();
                continue;
            }
            String[] f = line.split("\\|");
            lokets.add(new Loket(Integer.parseInt(f[0].trim()), f[1].trim(), f[2].trim(), f[3].trim(),
                    Boolean.parseBoolean(f[4].trim())));
        }
    }

    /** Starts the server on localhost; port 0 takes a free one (read it from getAddress()). */
    public static HttpServer start(int port, Path data) throws IOException {
        QueueServer queue = new QueueServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/kiosk/lokets", queue::lokets);
        server.createContext("/api/kiosk/take", queue::take);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of("stubs", "lokets.txt");
        HttpServer server = start(port, data);
        System.out.println("Queue server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void lokets(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) {
            reply(ex, 405, "{\"message\":\"GET only\"}");
            return;
        }
        String query = ex.getRequestURI().getQuery();
        boolean all = query != null && query.contains("all=true");
        StringBuilder items = new StringBuilder();
        for (Loket l : lokets) {
            if (!all && !l.isActive()) continue;
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":").append(l.id())
                    .append(",\"namaLoket\":").append(quote(l.namaLoket()))
                    .append(",\"kategori\":").append(quote(l.kategori()))
                    .append(",\"prefix\":").append(quote(l.prefix()))
                    .append(",\"isActive\":").append(l.isActive()).append('}');
        }
        reply(ex, 200, "{\"tenantName\":" + quote(tenantName) + ",\"lokets\":[" + items + "]}");
    }

    private void take(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "{\"message\":\"POST only\"}");
            return;
        }
        String prefix = field(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "prefix");
        if (prefix == null || prefix.isBlank()) {
            reply(ex, 400, "{\"message\":\"prefix wajib diisi\"}");
            return;
        }
        Loket loket = lokets.stream().filter(l -> l.isActive() && l.prefix().equals(prefix)).findFirst().orElse(null);
        if (loket == null) {
            reply(ex, 404, "{\"message\":\"Layanan tidak ditemukan\"}");
            return;
        }
        int id;
        int number;
        synchronized (this) {
            id = ++lastId;
            number = counters.merge(prefix, 1, Integer::sum);
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDateTime local = LocalDateTime.ofInstant(now, ZoneId.systemDefault());
        reply(ex, 200, "{\"id\":" + id + ",\"nomorUrut\":" + number
                + ",\"nomorAntrean\":" + quote(prefix + String.format("%03d", number))
                + ",\"kategori\":" + quote(loket.kategori()) + ",\"prefix\":" + quote(prefix)
                + ",\"waktuAmbil\":" + quote(local.toString())
                + ",\"waktuAmbilIso\":" + quote(now.toString())
                + ",\"waktuAmbilDisplay\":" + quote(local.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))) + "}");
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
