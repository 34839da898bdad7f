package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's PHP service (which can't be had): a small working replacement on the
 * JDK's HTTP server, on a loopback port. API calls go to "app/<name>.php" (form, multipart or query
 * parameters, as PHP's $_REQUEST), web pages to "web/<path>", stored uploads and seed images to
 * "files/<name>". All data is kept in memory in one {@link Store}; each area of the app has its own
 * handler class (AccountApi, BusinessApi, FeedApi, PostApi, RewardsApi).
 */
public class StubServer {

    /** One endpoint: returns a JSONObject (sent as JSON) or a String (sent as an HTML page). */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static HttpServer server;
    private static String base;
    private static volatile Store store;
    static final Map<String, Handler> api = new HashMap<>();
    static final Map<String, Handler> web = new HashMap<>();
    /** Endpoints that several areas share, by their "action" (e.g. get_info.php, photo_review_action.php). */
    static final Map<String, Map<String, Handler>> actions = new HashMap<>();

    /** Registers one action of a shared endpoint; "*" answers the actions no one registered. */
    static void action(String php, String action, Handler h) {
        actions.computeIfAbsent(php, k -> {
            api.put(php, r -> {
                Map<String, Handler> m = actions.get(php);
                Handler x = m.containsKey(r.s("action")) ? m.get(r.s("action")) : m.get("*");
                return x != null ? x.handle(r) : new JSONObject().put("status", "error").put("success", "false")
                        .put("message", "Unknown action " + r.s("action")).put("result", new org.json.JSONArray());
            });
            return new HashMap<>();
        }).put(action, h);
    }

    /** Starts the server once per JVM on a free loopback port; sets and returns "selronex.server". */
    public static synchronized String start() {
        return start(0);
    }

    public static synchronized String start(int port) {
        if (server != null) return base;
        try {
            Store st = new Store();
            AccountApi.routes(api, web);
            BusinessApi.routes(api, web);
            FeedApi.routes(api, web);
            PostApi.routes(api, web);
            RewardsApi.routes(api, web);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", StubServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread t = new Thread(runnable, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            st.base = base;
            st.seed();
            store = st;
            server.start();
            System.setProperty("selronex.server", base);
            System.setProperty("selronex.country_lookup", base + "json");
            return base;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** What the server holds, for tests. */
    public static Store store() {
        if (store == null) start();
        return store;
    }

    public static void main(String[] args) {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + url);
    }

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Req r = new Req(path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (path.startsWith("files/")) {
                Store.StoredFile f;
                synchronized (store) {
                    f = store.files.get(path.substring(6));
                }
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.type, f.bytes);
                return;
            }
            if (path.equals("json")) { // the country lookup by the caller's address
                String code = store.ipCountries.get(ex.getRemoteAddress().getAddress().getHostAddress());
                JSONObject out = code == null ? new JSONObject().put("status", "fail")
                        : new JSONObject().put("status", "success").put("countryCode", code);
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler h = null;
            if (path.startsWith("app/")) h = api.get(path.substring(4));
            else if (path.startsWith("web/")) h = web.get(path.substring(4));
            if (h == null && path.startsWith("web/") && path.indexOf('/', 4) > 0)
                h = web.get(path.substring(4, path.indexOf('/', 4)) + "/*");
            if (h == null) {
                send(ex, 404, "application/json", new JSONObject().put("status", "error")
                        .put("message", "no such endpoint: " + path).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object out;
            synchronized (store) {
                out = h.handle(r);
            }
            if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json", ("{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(t)) + "}")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
