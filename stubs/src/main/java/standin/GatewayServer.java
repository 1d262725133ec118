/*
 * Stand-in for the operator's gateway and metric servers, on loopback. POST
 * /rapid/gateway/request/v1 and /rapid/gateway/update/v1 take the form that the SDK's ApiClient
 * sends (m, s, t, v): s must be the Base64 HMAC-SHA1 of m under the secret key the server was
 * started with, m is decrypted with the PRT engine stand-in's AES, a vnoId that the config does
 * not serve is refused with a non-zero code, and the answer is {"code":0,"msg":…,"result": the
 * config, encrypted}. The config is a JSON file read at each request, with ${self} standing for
 * this server's host:port. POST /metric/batchpost/v1 takes MetricSender's form (value = Base64 of
 * the deflated JSON list) and prints each decoded batch.
 */
package standin;

import com.stream.prt.utils.JniApiImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vms.metric.sender.util.Base64Util;
import com.vms.metric.sender.util.DeflateUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayServer implements AutoCloseable {
    private final HttpServer server;
    private final String secretKey;
    private final Path configFile;
    /** The decrypted request bodies, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The Authorization header of each gateway request, in arrival order. */
    public final List<String> authorizations = new CopyOnWriteArrayList<>();
    /** The decoded metric batches (JSON lists), in arrival order. */
    public final List<String> metricBatches = new CopyOnWriteArrayList<>();

    public GatewayServer(int port, String secretKey, Path configFile) throws IOException {
        this.secretKey = secretKey;
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rapid/gateway/", this::handleGateway);
        server.createContext("/metric/batchpost/v1", this::handleMetrics);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handleGateway(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())
                || !(path.equals("/rapid/gateway/request/v1") || path.equals("/rapid/gateway/update/v1"))) {
            answer(exchange, 404, "{}");
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> form = readForm(exchange);
            String m = form.get("m");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(), "HmacSHA1"));
            byte[] expected = mac.doFinal(m.getBytes());
            byte[] given = Base64Util.getDecoder().decode(form.get("s"));
            byte[] plain = MessageDigest.isEqual(expected, given)
                    ? JniApiImpl.getInstance().aesDecrypt(secretKey.getBytes(), m.getBytes(), 1) : null;
            if (plain == null) {
                reply.put("code", 401).put("msg", "invalid signature");
            } else {
                String request = new String(plain, StandardCharsets.UTF_8);
                requests.add(request);
                authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
                String text = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8)
                        .replace("${self}", "127.0.0.1:" + server.getAddress().getPort());
                JSONObject config = new JSONObject(text);
                String vnoId = new JSONObject(request).optString("vnoId");
                if (!vnoId.equals(config.optString("vnoId"))) {
                    reply.put("code", 403).put("msg", "vno " + vnoId + " is not served");
                } else {
                    byte[] encrypted = JniApiImpl.getInstance().aesEncrypt(secretKey.getBytes(),
                            config.toString().getBytes(StandardCharsets.UTF_8), 1, 1);
                    reply.put("code", 0).put("msg", "success").put("result", new String(encrypted, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            reply = new JSONObject();
            try {
                reply.put("code", 400).put("msg", "bad request: " + e.getMessage());
            } catch (org.json.JSONException ignored) {
                // not reached: the keys are plain strings
            }
        }
        answer(exchange, 200, reply.toString());
    }

    private void handleMetrics(HttpExchange exchange) throws IOException {
        try {
            String batch = DeflateUtil.decompressStr(Base64Util.getDecoder().decode(readForm(exchange).get("value")));
            metricBatches.add(batch);
            System.out.println("metric batch: " + batch);
            answer(exchange, 200, "{\"code\":0}");
        } catch (Exception e) {
            answer(exchange, 400, "{\"code\":400}");
        }
    }
}
