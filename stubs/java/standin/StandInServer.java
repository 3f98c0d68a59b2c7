/*
 * Stand-in for the devices and servers the app talks to over HTTP (NVR and camera CGIs, ONVIF, the account
 * server, the servlets, and the device side of the vendor SDK stand-ins). Not the real thing: one small HTTP
 * server on 127.0.0.1 that keeps its own state (users, channels, records...) and answers from the request.
 * Each family adds a Route of its own and lists it in ROUTES.
 *
 * Start: java -cp target/classes standin.StandInServer [port] [settings.properties]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StandInServer {

    /** A family's part of the server: it registers its paths on start. */
    public interface Route {
        void register(StandInServer server);
    }

    /** The routes started by main and by start(); each family adds its own class here. */
    static final Route[] ROUTES = {
        new AccountRoute(),
        new G2016Route(),
        new G2018Route(),
        new HikvisionRoute(),
        new OnvifRoute(),
    };

    /** Settings shared by the stand-in devices: user, password, channels... (see settings()). */
    public final Properties settings;
    private final HttpServer http;

    public StandInServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (Route route : ROUTES) {
            route.register(this);
        }
        http.start();
    }

    public static StandInServer start(int port, Properties settings) throws IOException {
        return new StandInServer(port, settings);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String setting(String key, String byDefault) {
        return settings.getProperty(key, byDefault);
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The query string (and a form-encoded body, if given) as a map. */
    public static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    public static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                settings.load(in);
            }
        }
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, settings);
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }
}
