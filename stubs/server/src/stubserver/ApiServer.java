/*
 * Stand-in for the e-book app's HTTP API, written for this project's tests and start command.
 * A small server on the JDK's com.sun.net.httpserver with real logic over the seed data in
 * stubs/server/data: it answers each request the app makes from that data and the request, and
 * refuses what it should (unknown token, wrong password, missing file).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ApiServer {

    /** One request: its method, path after /api/, query and form fields, headers and body. */
    public static class Request {
        public String method, path, body;
        public Map<String, String> params = new HashMap<>();
        HttpExchange exchange;

        public String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** A reply: status and body bytes. */
    public static class Reply {
        public final int status;
        public final byte[] body;
        public final String type;

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply text(int status, String text) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        public static Reply json(Object json) {
            return new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    public interface Route {
        Reply handle(Request request, String[] pathParts) throws Exception;
    }

    public final File dataDir;
    public final JSONObject data;
    /** Sessions: token to user id. */
    public final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** A slow network for tests: while set, each reply's body stops halfway until it counts down. */
    public volatile CountDownLatch holdBodies;
    private HttpServer server;

    public ApiServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.has("session")) {
                sessions.put(user.getString("session"), user.getString("idUser"));
            }
        }
        UpdateRoutes.register(this);
        BookRoutes.register(this);
        LibraryRoutes.register(this);
        AccountScreenRoutes.register(this);
        AccountRoutes.register(this);
        ReviewRoutes.register(this);
        LiveBookRoutes.register(this);
        ReaderRoutes.register(this);
    }

    /** Adds a route for "METHOD first-path-segment", e.g. "GET channels". */
    public void route(String key, Route route) {
        routes.put(key, route);
    }

    /** Starts on a free loopback port and returns the API base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath().substring("/api/".length());
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(request.body, request.params);
            }
            String[] parts = request.path.split("/");
            Route route = routes.get(request.method + " " + parts[0]);
            reply = route == null ? Reply.text(404, "Not found") : route.handle(request, parts);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Server error");
        }
        if (reply == null) {
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            CountDownLatch hold = holdBodies;
            int half = hold == null ? reply.body.length : reply.body.length / 2;
            out.write(reply.body, 0, half);
            if (hold != null) {
                out.flush();
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(reply.body, half, reply.body.length - half);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The user whose session token the request carries in PASSWORD, or null. */
    public JSONObject sessionUser(Request request) throws JSONException {
        String idUser = sessions.get(request.header("PASSWORD"));
        return idUser == null ? null : find("users", "idUser", idUser);
    }

    /** The entry of a seed array whose key has the value, or null. */
    public JSONObject find(String array, String key, String value) throws JSONException {
        JSONArray entries = data.getJSONArray(array);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString(key).equals(value)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the array holds the string. */
    static boolean has(JSONArray values, String value) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the server until killed: java stubserver.ApiServer [dataDir]. */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println(server.start());
    }
}
