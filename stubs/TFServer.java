/*
 * Stand-in for the three outside servers the SDK talks to, which can't be had here: the SDK back
 * end (/sdk/regirest, /sdk/event), the score-config server (/score_config) and the real-name
 * service (https://cid.ssl.analytics.example/api/v2/default/cid, pointed at this machine by
 * stubs/hosts). Start it from the project root: java stubs/TFServer.java
 * Settings: -Dtf.signKey (the app's sign_key) and -Dtf.verifyNameKey (the real-name key).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TFServer {
    static final String SIGN_KEY = System.getProperty("tf.signKey", "tf-sign-key");
    static final String VERIFY_NAME_KEY = System.getProperty("tf.verifyNameKey", "tf-cid-key");
    static final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    static final Pattern FIELD = Pattern.compile("\"(action_name|value|unique|user_id|device_id)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/sdk/regirest", TFServer::register);
        http.createContext("/score_config", exchange ->
                reply(exchange, 200, Files.readString(Path.of("stubs/score_config.json"))));
        http.createContext("/sdk/event", TFServer::event);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/cid.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/v2/default/cid", TFServer::realName);
        https.start();
        System.out.println("back end and score config on http://127.0.0.1:8080, real-name on https://127.0.0.1:443");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static void register(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String who = q.get("app_id") + "|" + q.get("oaid") + "|" + q.get("imei");
        String id = deviceIds.computeIfAbsent(who, k -> "dev" + (deviceIds.size() + 1));
        System.out.println("register " + q + " -> device_id " + id);
        reply(exchange, 200, "{\"device_id\":\"" + id + "\"}");
    }

    static void event(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (!md5Hex(body + SIGN_KEY).equals(sign)) {
            System.out.println("event refused, bad sign from app_id " + exchange.getRequestHeaders().getFirst("app_id"));
            reply(exchange, 403, "{\"code\":403,\"msg\":\"bad sign\"}");
            return;
        }
        // One line an event: the SDK writes each as a flat JSON object inside the array.
        for (String one : body.split("\\},\\{")) {
            StringBuilder line = new StringBuilder("event");
            Matcher m = FIELD.matcher(one);
            while (m.find()) {
                line.append(' ').append(m.group(1)).append('=').append(m.group(2));
            }
            System.out.println(line);
        }
        reply(exchange, 200, "{\"code\":200,\"msg\":\"ok\"}");
    }

    static void realName(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (!VERIFY_NAME_KEY.equals(q.get("key"))) {
            reply(exchange, 200, "{\"code\":403,\"msg\":\"bad key\"}");
            return;
        }
        for (String line : Files.readAllLines(Path.of("stubs/realname.txt"))) {
            String[] person = line.trim().split("\\s+");
            if (person.length == 2 && person[0].equals(q.get("oid"))) {
                System.out.println("real-name " + person[0] + " born " + person[1]);
                reply(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"ymd\":\"" + person[1] + "\"}}");
                return;
            }
        }
        reply(exchange, 200, "{\"code\":404,\"msg\":\"not found\"}");
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
