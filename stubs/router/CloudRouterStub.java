/*
 * Stand-in for the cloud router (zc-queryengine), a server that can't be had here. It is a small
 * working replacement for the tests, not the real service: it listens for HTTPS on 127.0.0.1, with
 * the JVM's default SSL context (the key store that the build makes, see pom.xml), checks the
 * X-Zc-* headers and their HMAC-SHA256 signature, gunzips and parses each posted JSON body, keeps
 * and prints every request, and answers X-Zc-Ack, or X-Zc-Err with the reason in the body.
 * stubs/hosts points the router host names at this machine.
 */
package router;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CloudRouterStub {
    private static final String PREFIX = "/zc-queryengine/v1/";
    private static final String[] REQUIRED = {"X-Zc-Major-Domain", "X-Zc-Developer-Id", "X-Zc-Access-Key",
            "X-Zc-Timestamp", "X-Zc-Timeout", "X-Zc-Nonce", "X-Zc-Developer-Signature"};

    /** One request that passed the checks: its method with the query, and its JSON body. */
    public static class Request {
        public final String method;
        public final JSONObject body;
        public final Headers headers;

        Request(String method, JSONObject body, Headers headers) {
            this.method = method;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpsServer mServer;
    private final String mSecretKey;
    private final List<Request> mRequests = new ArrayList<>();

    public CloudRouterStub(int port, String secretKey) throws IOException {
        mSecretKey = secretKey;
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        mServer.createContext(PREFIX, this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String query = exchange.getRequestURI().getRawQuery();
        String error = null;
        JSONObject body = null;
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            error = check(exchange.getRequestMethod(), exchange.getRequestHeaders(), method);
            if (error == null) {
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            error = "unreadable body: " + e;
        }
        if (query != null) {
            method += "?" + query;
        }
        System.out.println("router stub: " + method + " " + (error == null ? body : "refused, " + error));
        if (error == null) {
            synchronized (this) {
                mRequests.add(new Request(method, body, exchange.getRequestHeaders()));
            }
            exchange.getResponseHeaders().set("X-Zc-Msg-Name", "X-Zc-Ack");
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] reason = error.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Zc-Msg-Name", "X-Zc-Err");
            exchange.sendResponseHeaders(200, reason.length);
            exchange.getResponseBody().write(reason);
        }
        exchange.close();
    }

    private String check(String requestMethod, Headers headers, String method) throws Exception {
        if (!"POST".equals(requestMethod)) {
            return "not a POST";
        }
        for (String name : REQUIRED) {
            if (headers.getFirst(name) == null) {
                return "missing header " + name;
            }
        }
        // Signed: timeout, timestamp, nonce, developer id, method, major domain and an empty sub
        // domain, URL-encoded, then HMAC-SHA256 with the secret key in lower-case hex.
        String signed = headers.getFirst("X-Zc-Timeout") + headers.getFirst("X-Zc-Timestamp")
                + headers.getFirst("X-Zc-Nonce") + headers.getFirst("X-Zc-Developer-Id") + method
                + headers.getFirst("X-Zc-Major-Domain");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = HexFormat.of().formatHex(
                mac.doFinal(URLEncoder.encode(signed, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(headers.getFirst("X-Zc-Developer-Signature"))) {
            return "bad signature";
        }
        return null;
    }
}
