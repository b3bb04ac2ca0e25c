/*
 * Keeps the server and its state in static fields, and the server runs once per JVM. Each test
 * calls start to clear routes and recorded requests and to repoint Settings. It then registers
 * answers with route, drives the app, waits with await, and checks the UI with shows or inspects
 * requests. The collections are concurrent because the handler runs on server threads while the
 * test reads them on its own thread.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a local HTTP server in the server's place on 127.0.0.2:5984 (away from a stand-in on
 * 127.0.0.1), answering each "METHOD path" (path without query) as routed and recording every
 * request, and the app's Settings pointed at it as a user would.
 */
public final class LocalCouch {

    public static final class Request {
        /**
         * uri keeps the query string, unlike the route key. body is the request body decoded as
         * UTF-8.
         */
        public final String method, uri, body;

        Request(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }
    }

    /**
     * Keyed "METHOD path". Each value holds an Integer status and a byte[] body. Routing the same
     * key again replaces the earlier answer.
     */
    private static final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private LocalCouch() {
    }

    /** Starts the server (once per JVM), clears routes and requests, points the app at it. */
    public static void start(Context context) throws IOException {
        // Later start calls reuse the running server. It is never stopped here, so the port stays
        // bound for the rest of the JVM.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.2", 5984), 0);
            server.createContext("/", exchange -> {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String method = exchange.getRequestMethod();
                requests.add(new Request(method, exchange.getRequestURI().toString(), body));
                // Only the path is used for lookup, so "GET /db/doc?rev=1" matches a route "GET
                // /db/doc".
                Object[] answer = routes.get(method + " " + exchange.getRequestURI().getPath());
                // HEAD falls back to the GET route, so a GET route also answers existence checks
                // with the same status.
                if (answer == null && method.equals("HEAD")) {
                    answer = routes.get("GET " + exchange.getRequestURI().getPath());
                }
                int code = answer == null ? 404 : (Integer) answer[0];
                // Unrouted requests get a 404 with a JSON not_found error body.
                byte[] bytes = answer == null ? "{\"error\":\"not_found\"}".getBytes() : (byte[]) answer[1];
                if (method.equals("HEAD")) {
                    // A length of -1 sends no body, as a HEAD response requires.
                    exchange.sendResponseHeaders(code, -1);
                } else {
                    // For the JDK HttpServer, 0 means a chunked body of any length and -1 means no
                    // body. So an empty routed body is sent as -1, and any other body with its
                    // fixed length.
                    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                // Closing the exchange completes the response and frees the connection.
                exchange.close();
            });
            server.start();
        }
        routes.clear();
        requests.clear();
        // commit writes synchronously, so the new server setting is in place before the test
        // continues.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_server_options_key), "custom")
                .putString(context.getString(R.string.settings_server_custom_key), "127.0.0.2")
                .commit();
    }

    public static void route(String methodAndPath, int code, String body) {
        route(methodAndPath, code, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void route(String methodAndPath, int code, byte[] body) {
        routes.put(methodAndPath, new Object[]{code, body});
    }

    /** Runs the main looper and waits for background work until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // Each round runs pending main-looper tasks and then checks the condition. It sleeps 20 ms
        // so background threads can progress, and fails the test after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Whether the view, or one below it, is a shown TextView with that text. */
    public static boolean shows(View view, String text) {
        // isShown requires the view and all its ancestors to be visible and attached. The whole
        // text must match exactly.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read blocks until at least one byte arrives or returns -1 at the end, so the loop ends
        // at the end of the stream. The stream is not closed here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
