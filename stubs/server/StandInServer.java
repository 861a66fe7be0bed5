// Stand-in for the app's backend servers, which can't be had here: lexora.example (update API,
// lesson streams), lessonia.example (lesson files, also as www.lessonia.example) and vocabix.example
// (speaking sessions). One HTTPS listener on 127.0.0.1:443 answers for all these names; runs point
// them at it with a hosts file (-Djdk.net.hosts.file=stubs/hosts). Its key is the self-signed store
// that the build makes and that the JVM trusts (javax.net.ssl.trustStore and trustStorePassword).
// It works from a data folder: release.json, sessions.json and media/, and keeps its state in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    private static HttpsServer server;
    private static File dataDir;
    private static JSONObject sessions;

    private StandInServer() {
    }

    /** Serves the given data folder from now on, with fresh state; starts the listener if needed. */
    public static synchronized void serve(File folder) throws Exception {
        dataDir = folder;
        File sessionFile = new File(folder, "sessions.json");
        sessions = new JSONObject(sessionFile.isFile() ? read(sessionFile) : "{}");
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/app/update/")) {
                update(exchange, query);
            } else if (path.startsWith("/api/native-speaking/session/")) {
                session(exchange, path.substring("/api/native-speaking/session/".length()).replaceAll("/$", ""));
            } else if (path.endsWith("/native-media/")) {
                mediaLink(exchange, query);
            } else if (path.startsWith("/files/")) {
                file(exchange, path.substring("/files/".length()));
            } else {
                sendError(exchange, 404, "not_found");
            }
        } catch (Exception error) {
            sendError(exchange, 500, "server_error");
        } finally {
            exchange.close();
        }
    }

    private static void update(HttpExchange exchange, Map<String, String> query) throws Exception {
        int versionCode;
        try {
            versionCode = Integer.parseInt(String.valueOf(query.get("version_code")));
        } catch (NumberFormatException notNumber) {
            sendError(exchange, 400, "bad_version_code");
            return;
        }
        File releaseFile = new File(dataDir, "release.json");
        JSONObject releases = new JSONObject(releaseFile.isFile() ? read(releaseFile) : "{}");
        JSONObject release = releases.optJSONObject(String.valueOf(query.get("channel")));
        if (release == null) {
            send(exchange, 200, "{\"enabled\":false}");
            return;
        }
        String updateUrl = release.optString("update_url", "");
        JSONObject answer = new JSONObject()
            .put("enabled", true)
            .put("update_available", release.getInt("latest_version_code") > versionCode)
            .put("action_available", !updateUrl.isEmpty())
            .put("force_update", versionCode < release.getInt("min_version_code"))
            .put("latest_version_code", release.getInt("latest_version_code"))
            .put("latest_version_name", release.optString("latest_version_name", ""))
            .put("update_url", updateUrl);
        for (String key : new String[] {"title", "message", "button_text", "prompt_interval_hours"}) {
            if (release.has(key)) answer.put(key, release.get(key));
        }
        send(exchange, 200, answer.toString());
    }

    private static void session(HttpExchange exchange, String token) throws Exception {
        JSONObject session;
        synchronized (StandInServer.class) {
            session = sessions.optJSONObject(token);
        }
        if (session == null) {
            sendError(exchange, 404, "not_found");
            return;
        }
        if (session.has("expires_at") && session.getLong("expires_at") < System.currentTimeMillis() / 1000L) {
            sendError(exchange, 410, "expired");
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = body.optString("action", "");
            synchronized (StandInServer.class) {
                if (action.equals("completed")) {
                    session.put("evaluation_score", body.getInt("evaluation_score"))
                        .put("evaluation_label", body.optString("evaluation_label", ""))
                        .put("recognized_text", body.optString("recognized_text", ""))
                        .put("status", "completed");
                } else if (action.equals("cancelled")) {
                    session.put("status", "cancelled");
                } else {
                    sendError(exchange, 400, "bad_action");
                    return;
                }
            }
        }
        JSONObject answer;
        synchronized (StandInServer.class) {
            answer = new JSONObject(session.toString()).put("ok", true);
        }
        send(exchange, 200, answer.toString());
    }

    private static void mediaLink(HttpExchange exchange, Map<String, String> query) throws Exception {
        String name = String.valueOf(query.get("file"));
        if (!new File(dataDir, "media/" + name).isFile()) {
            sendError(exchange, 404, "not_found");
            return;
        }
        String expires = query.get("expires");
        if (expires != null && Long.parseLong(expires) < System.currentTimeMillis() / 1000L) {
            sendError(exchange, 410, "expired");
            return;
        }
        exchange.getResponseHeaders().set("Location", "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        exchange.sendResponseHeaders(302, -1);
    }

    private static void file(HttpExchange exchange, String name) throws Exception {
        File media = new File(dataDir, "media/" + name);
        if (!media.isFile()) {
            sendError(exchange, 404, "not_found");
            return;
        }
        exchange.sendResponseHeaders(200, media.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(media.toPath(), out);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static void sendError(HttpExchange exchange, int status, String error) throws IOException {
        send(exchange, status, "{\"ok\":false,\"error\":\"" + error + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
