/*
 * Keeps, in memory only, the journal entries posted for each uuid and serves them back over three
 * loopback HTTP endpoints. A post copies the non-null metadata fields, turns its UTC "yyyy-MM-dd
 * HH:mm:ss" times into epoch-millisecond strings, and numbers the entry from one counter shared by
 * all uuids. The count and fetch handlers both run through entriesAfter, which keeps a uuid's
 * entries with a timestamp strictly after the query's and sorts them oldest first. A client reads
 * the count, then fetches offsets 0 to count-1 of that same list. All three handlers synchronize
 * on the server, so posts and reads never interleave.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the sync server that DataUploader talks to: it keeps the journal entries posted for
 * each uuid in memory and serves them back. It listens on loopback only.
 * Start it with: mvn -q compile exec:java -Dexec.mainClass=syncserver.SyncServer -Dexec.args=PORT
 */
public class SyncServer {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> entriesByUuid = new HashMap<String, List<JSONObject>>();
    private long nextId = 1;

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/api/add_journal_entry.json", this::addJournalEntry);
        server.createContext("/v1/api/number_of_entries_after_timestamp.json", this::numberOfEntriesAfter);
        server.createContext("/v1/api/entry_after_timestamp_with_offset.json", this::entryAfterWithOffset);
    }

    public static void main(String[] args) throws IOException {
        SyncServer syncServer = new SyncServer(Integer.parseInt(args[0]));
        syncServer.start();
        System.out.println("Sync server listening on http://127.0.0.1:" + syncServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Keeps the posted metadata under its uuid, with its times as epoch-ms strings. */
    private synchronized void addJournalEntry(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        Map<String, String> form = parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        JSONObject metadata = (JSONObject) JSONValue.parse(form.get("metadata"));
        JSONObject entry = new JSONObject();
        for (Object key : metadata.keySet()) {
            if (metadata.get(key) != null) {
                entry.put(key, metadata.get(key));
            }
        }
        try {
            entry.put("timestamp", toEpochMillis((String) metadata.get("timestamp")));
            if (metadata.get("related_timestamp") != null) {
                entry.put("related_timestamp", toEpochMillis((String) metadata.get("related_timestamp")));
            }
        } catch (ParseException e) {
            respond(exchange, 400, "{\"status\":\"ERROR\"}");
            return;
        }
        entry.put("id", nextId++);
        entriesByUuid.computeIfAbsent(form.get("uuid"), k -> new ArrayList<JSONObject>()).add(entry);
        respond(exchange, 200, "{\"status\":\"OK\"}");
    }

    private synchronized void numberOfEntriesAfter(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        respond(exchange, 200, "{\"count\": " + entriesAfter(query).size() + "}");
    }

    /** The entry at the offset among those after the timestamp, oldest first; {} if none. */
    private synchronized void entryAfterWithOffset(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        List<JSONObject> entries = entriesAfter(query);
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        respond(exchange, 200, offset >= 0 && offset < entries.size() ? entries.get(offset).toJSONString() : "{}");
    }

    private List<JSONObject> entriesAfter(Map<String, String> query) {
        long timestamp = Long.parseLong(query.getOrDefault("timestamp", "0"));
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject entry : entriesByUuid.getOrDefault(query.get("uuid"), new ArrayList<JSONObject>())) {
            if (Long.parseLong((String) entry.get("timestamp")) > timestamp) {
                result.add(entry);
            }
        }
        result.sort(Comparator.comparingLong(entry -> Long.parseLong((String) entry.get("timestamp"))));
        return result;
    }

    /** Uploads send "YYYY-MM-DD hh:mm:ss" in UTC. */
    private static String toEpochMillis(String utcDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.valueOf(format.parse(utcDate).getTime());
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
