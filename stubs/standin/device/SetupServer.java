// Part of a plain stand-in for a Halo device, written from the app's own requests to a new device's
// setup web server (AddHalo/DevicesFound, AddHalo/ConfirmSelections, the keep-alive calls of
// network/ApiClient): while the device is in setup mode it serves, on its own Wi-Fi, the web server
// that a Halo has at 192.168.1.1:8080. Here it is HTTP on 127.0.0.1 and a free port, and start()
// points the app's setting halo.device.url (ApiClient.deviceUrl) at it.
// - GET /key_code.html answers the device id as plain text (or 403 once refuseKeyCode() was called).
// - POST /config.html takes the home Wi-Fi and the room as form fields (__SL_P_USA the SSID,
//   __SL_P_USC the password, __SL_P_USE the room name, ...) and answers 200; then the device leaves
//   setup mode, joins the home network and comes online on MQTT as that device id (Device.start),
//   unless stayOffline() was called. The cloud creates the device when the app associates it.
// - GET /skk?... (the keep-alive: mode, version or status) answers 200.
// Every request is kept, as "METHOD /path?query", for requests().
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class SetupServer {

    /** The app's setting for the device's setup web server (ApiClient.deviceUrl). */
    public static final String URL_PROPERTY = "halo.device.url";

    private final String accountId;
    private final String deviceId;
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private Map<String, String> config;
    private boolean refuseKeyCode;
    private boolean stayOffline;
    private Device device;

    private SetupServer(String accountId, String deviceId) throws IOException {
        this.accountId = accountId;
        this.deviceId = deviceId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "device setup stand-in " + deviceId);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    // The Java API for runs and tests

    /** A device in setup mode, its web server running, and the app pointed at it. */
    public static SetupServer start(String accountId, String deviceId) {
        try {
            SetupServer setup = new SetupServer(accountId, deviceId);
            // Started from a daemon thread, so that the server's own thread does not keep the JVM up.
            Thread starter = new Thread(setup.server::start, "device setup stand-in start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + setup.server.getAddress().getPort());
            return setup;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("device setup stand-in: cannot serve 127.0.0.1", e);
        }
    }

    /** Its key code page answers 403: the app may not read its id. */
    public synchronized void refuseKeyCode() {
        refuseKeyCode = true;
    }

    /** After taking the home Wi-Fi it does not come online (the network cannot be joined). */
    public synchronized void stayOffline() {
        stayOffline = true;
    }

    /** The requests it had, oldest first, as "GET /key_code.html", "GET /skk?mode=2", ... */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The form fields of the Wi-Fi settings it was sent, in their order, or null. */
    public synchronized Map<String, String> config() {
        return config;
    }

    /** Stops its web server, and the device if it came online. */
    public void stop() {
        server.stop(0);
        Device online;
        synchronized (this) {
            online = device;
        }
        if (online != null) {
            online.stop();
        }
    }

    // Answering

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        int status = 200;
        String reply = "";
        boolean joinHome = false;
        synchronized (this) {
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            if (method.equals("GET") && path.equals("/key_code.html")) {
                status = refuseKeyCode ? 403 : 200;
                reply = refuseKeyCode ? "Forbidden" : deviceId;
            } else if (method.equals("POST") && path.equals("/config.html")) {
                config = form(body);
                joinHome = !stayOffline && device == null;
            } else if (!(method.equals("GET") && path.equals("/skk"))) {
                status = 404;
                reply = "Not Found";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
        if (joinHome) {
            Device online = Device.start(accountId, deviceId);
            synchronized (this) {
                device = online;
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
