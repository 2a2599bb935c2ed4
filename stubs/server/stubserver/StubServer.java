// Stands in for the maker's servers (site API "belveria", maps API, subscriptions API "abo", SSO API
// and login page, async signals, tile and DTM file hosts) for local runs and tests. JDK HttpServer
// plus Jackson; data lives in memory, seeded from seed.json beside this file.
//
// URL forms answered (as the clients build them at the "dev" level with the "app.debug.server"
// preference set to http://127.0.0.1:<port>/):
//   /<appKey>/<service>/<action...>?...   REST calls of AbstractSityAPIClient (service belveria|maps|abo)
//   /<appKey>/catalog/trails/<id>/export/gpx|kml   TrailSharer's exports (answered by the site API)
//   /<appKey>/<service>?action=<action>   action-style calls of AbstractSityAPIClient
//   /API/<method>?key=<appKey>&...        SSOAPIClient at API_LEVEL_DEV_LOCAL
//   /asyncSignals?asyncssotoken=...       GLVBelveriaApiClient long poll
//   /sso/, /tiles/, /styles/, /dtm/       login page, placeholder tiles, styles, elevation files
//   /banners/<alias>.png                  placeholder banners of the categories
//   /search?q=...&format=xml              geocoding of GeocoderProviderOSM (Nominatim's XML)
//   /t/<w>/<h>/<file>&... or ext.<format>?...&url=<media url>   media service (ResourceUrlBuilder): a media's image
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    static final ObjectMapper JSON = new ObjectMapper().configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS, true);

    private final HttpServer server;
    final Store store;
    final CatalogApi catalog;
    final MapsApi maps;
    final SsoApi sso;
    final AboApi abo;
    final Signals signals;

    public StubServer(int port, String seedPath) throws IOException {
        store = Store.load(seedPath);
        catalog = new CatalogApi(this);
        maps = new MapsApi(this);
        sso = new SsoApi(this);
        abo = new AboApi(this);
        signals = new Signals(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free local port (port 0) with the shipped seed. */
    public static StubServer start() throws IOException {
        return start(0, null);
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        StubServer s = new StubServer(port, seedPath);
        s.server.start();
        return s;
    }

    public void stop() {
        signals.closeAll();
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Value for the "app.debug.server" preference, e.g. "http://127.0.0.1:41234/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Store getStore() {
        return store;
    }

    /** Gives the user the subscription for some days. Only a test's own call does: the seed holds no activation and payments are refused. */
    public void subscribe(int userId, String subscriptionRef, double days) {
        abo.subscribe(userId, subscriptionRef, days);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = start(port, args.length > 1 ? args[1] : null);
        System.out.println("Stub server listening on " + s.getBaseUrl());
        System.out.println("Point the app at it: app.debug.platform=dev, app.debug.server=" + s.getBaseUrl());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Req req = null;
        try {
            req = new Req(ex);
            String[] seg = req.segments();
            if (seg.length == 0) {
                req.sendText(200, "text/plain", "stub server");
            } else if (seg[0].equals("API")) {
                sso.handle(req, tail(seg, 1));
            } else if (seg[0].equals("asyncSignals")) {
                signals.handle(req);
            } else if (seg[0].equals("sso")) {
                sso.handleLoginPage(req);
            } else if (seg[0].equals("search")) {
                maps.handleSearch(req);
            } else if (seg[0].equals("tiles") || seg[0].equals("styles") || seg[0].equals("dtm") || seg[0].equals("minimaps") || seg[0].equals("banners") || seg[0].equals("t")) {
                maps.handleFiles(req, seg);
            } else if (seg.length >= 2) {
                // /<appKey>/<service>/<action...> or /<appKey>/<service>?action=<action>
                req.appKey = seg[0];
                String action = seg.length > 2 ? tail(seg, 2) : req.param("action", "");
                switch (seg[1]) {
                    case "belveria": case "catalog": catalog.handle(req, action); break;
                    case "maps": maps.handle(req, action); break;
                    case "abo": abo.handle(req, action); break;
                    default: throw new ApiError(404, 404, "error_not_found", "Unknown service " + seg[1]);
                }
            } else {
                throw new ApiError(404, 404, "error_not_found", "Unknown path " + req.path);
            }
        } catch (ApiError e) {
            if (req != null) req.sendError(e);
        } catch (Exception e) {
            e.printStackTrace();
            if (req != null) req.sendError(new ApiError(500, 0, "error_unknown", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static String tail(String[] seg, int from) {
        return String.join("/", java.util.Arrays.copyOfRange(seg, from, seg.length));
    }

    // ---------------------------------------------------------------- errors

    /** An error answered in the site API's ERROR envelope (errorCode, localeKey, message). */
    static class ApiError extends RuntimeException {
        final int http, code;
        final String localeKey;

        ApiError(int http, int code, String localeKey, String message) {
            super(message);
            this.http = http;
            this.code = code;
            this.localeKey = localeKey;
        }

        static ApiError denied(String message) {
            return new ApiError(403, 4, "error_authenticate", message);
        }

        static ApiError notFound(String what) {
            return new ApiError(404, 404, "error_not_found", what + " not found");
        }

        static ApiError bad(String message) {
            return new ApiError(400, 1002, "error_request", message);
        }
    }

    // ---------------------------------------------------------------- request

    /** One request: path, query and form parameters (url-encoded or multipart), uploaded file. */
    static class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] fileContent;
        String fileName;
        String appKey;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getRawPath();
            parseUrlEncoded(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0) {
                if (ct != null && ct.startsWith("multipart/form-data")) {
                    parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
                } else {
                    parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
                }
            }
        }

        String[] segments() {
            List<String> out = new ArrayList<>();
            for (String s : path.split("/")) if (!s.isEmpty()) out.add(decode(s));
            return out.toArray(new String[0]);
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String param(String name, String def) {
            String v = param(name);
            return v == null ? def : v;
        }

        Integer intParam(String name) {
            String v = param(name);
            try {
                return v == null ? null : Integer.valueOf(v.trim());
            } catch (NumberFormatException e) {
                throw ApiError.bad("Parameter " + name + " is not a number");
            }
        }

        Double doubleParam(String name) {
            String v = param(name);
            return v == null ? null : Double.valueOf(v.trim());
        }

        /** The JSON object or array posted in form field "data" (or another field). */
        Object jsonParam(String name) {
            String v = param(name);
            if (v == null) return null;
            try {
                return JSON.readValue(v, Object.class);
            } catch (IOException e) {
                throw ApiError.bad("Field " + name + " is not JSON");
            }
        }

        boolean isPost() {
            return method.equals("POST") || method.equals("PUT");
        }

        boolean isDelete() {
            return method.equals("DELETE");
        }

        private void parseUrlEncoded(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i));
                String v = i < 0 ? "" : decode(pair.substring(i + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delim = "--" + boundary;
            for (String part : text.split(java.util.regex.Pattern.quote(delim))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                java.util.regex.Matcher nm = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!nm.find()) continue;
                java.util.regex.Matcher fm = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fm.find()) {
                    fileName = fm.group(1);
                    fileContent = content.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    params.computeIfAbsent(nm.group(1), x -> new ArrayList<>()).add(value);
                }
            }
        }

        // -------------------------------------------------------------- answers

        /** SUCCESS envelope of the site, maps, abo and SSO APIs: {"status":"SUCCESS","data":{...}}. */
        void sendData(Map<String, Object> data) throws IOException {
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("status", "SUCCESS");
            env.put("data", data);
            sendJson(200, env);
        }

        void sendError(ApiError e) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("errorCode", e.code);
            data.put("localeKey", e.localeKey);
            data.put("message", e.getMessage());
            data.put("MESSAGE", e.getMessage());
            data.put("stacktrace", "stubserver: " + e.getMessage());
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("status", "ERROR");
            env.put("data", data);
            try {
                sendJson(e.http, env);
            } catch (IOException ignored) {
            }
        }

        /** JSON answer; "{base}" in seeded URLs becomes this server's base URL. */
        void sendJson(int code, Object body) throws IOException {
            String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/";
            send(code, "application/json; charset=UTF-8", JSON.writeValueAsString(body).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        }

        void sendText(int code, String type, String text) throws IOException {
            send(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
