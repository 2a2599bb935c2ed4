// Stands in for the SSO server: the SSO API that SSOAPIClient calls at API_LEVEL_DEV_LOCAL
// (http://<host>:<port>/API/<method>?key=<appKey>&...; token create/check, users, settings, meta,
// devices, policies, sign-in) with its upper-case data keys (SSOTOKEN, ID_USER, ROLES, USER, ...),
// and the web login page whose final URL carries username and api_key.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SsoApi {

    private final Store db;

    SsoApi(StubServer srv) {
        this.db = srv.store;
    }

    /** The Users entity of the SSO client, as the app reads it. */
    static Map<String, Object> ssoUser(Map<String, Object> u) {
        Map<String, Object> sso = Store.sso(u);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("idUser", u.get("userId"));
        out.put("login", u.get("label"));
        out.put("registerDate", sso.get("registerDate"));
        out.put("roles", sso.get("roles"));
        out.put("mailNotification", sso.getOrDefault("mailNotification", false));
        out.put("newsletter", sso.getOrDefault("newsletter", false));
        out.put("mailPartners", sso.getOrDefault("mailPartners", 0));
        return out;
    }

    private Map<String, Object> byToken(String token) {
        Integer id = token == null ? null : db.tokens.get(token);
        if (id == null) throw StubServer.ApiError.denied("Invalid SSO token");
        return db.get("users", id, "User");
    }

    private Map<String, Object> tokenData(String token, Map<String, Object> u) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("SSOTOKEN", token);
        d.put("ID_USER", u.get("userId"));
        d.put("ROLES", Store.sso(u).get("roles"));
        return d;
    }

    @SuppressWarnings("unchecked")
    void handle(StubServer.Req req, String method) throws IOException {
        String[] a = method.split("/");
        Map<String, Object> d = new LinkedHashMap<>();
        switch (a[0]) {
            case "token":
                if (a.length > 1 && a[1].equals("create")) {
                    Map<String, Object> u = db.userByApiKey(req.param("apikey"));
                    if (u == null) throw StubServer.ApiError.denied("Invalid API key");
                    d.putAll(tokenData(db.newToken(u), u));
                } else {
                    String token = req.param("ssotoken");
                    d.putAll(tokenData(token, byToken(token)));
                }
                break;
            case "apis": {
                Map<String, Object> u = db.userByApiKey(req.param("apikey"));
                if (u == null) throw StubServer.ApiError.denied("Invalid API key");
                d.put("ID_USER", u.get("userId"));
                d.put("ROLES", Store.sso(u).get("roles"));
                break;
            }
            case "apps":
                if (req.param("appkey") == null || req.param("appkey").isEmpty()) throw StubServer.ApiError.denied("Unknown application");
                d.put("APPKEY", req.param("appkey"));
                d.put("VALID", true);
                break;
            case "policy": {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("type", a.length > 1 ? a[1] : "terms");
                p.put("lang", req.param("lang", "en"));
                p.put("content", "Stub " + p.get("type") + " policy (" + p.get("lang") + ")");
                d.put("POLICY", p);
                break;
            }
            case "users":
                users(req, a, d);
                break;
            case "devices": {
                Map<String, Object> u = byToken(req.param("ssotoken"));
                Map<String, Object> dev = CatalogApi.clean((Map<String, Object>) req.jsonParam("data"));
                List<Object> devices = (List<Object>) Store.sso(u).computeIfAbsent("devices", k -> new ArrayList<>());
                devices.removeIf(o -> ((Map<String, Object>) o).get("deviceId") != null && ((Map<String, Object>) o).get("deviceId").equals(dev.get("deviceId")));
                dev.put("id", devices.size() + 1);
                devices.add(dev);
                d.put("DEVICE", dev);
                break;
            }
            case "sign": {
                Map<String, Object> u = null;
                for (Map<String, Object> row : new ArrayList<>(db.table("users"))) {
                    Map<String, Object> sso = Store.sso(row);
                    boolean basic = a.length > 1 && a[1].equals("basic") && req.param("email", "").equalsIgnoreCase(String.valueOf(sso.get("email")))
                            && req.param("password", "").equals(sso.get("password"));
                    boolean code = a.length > 1 && a[1].equals("nc") && req.param("code", "").equals(String.valueOf(sso.get("code")));
                    if (basic || code) u = row;
                }
                if (u == null) throw StubServer.ApiError.denied("Wrong credentials");
                d.put("USER", ssoUser(u));
                break;
            }
            default:
                throw StubServer.ApiError.notFound("SSO method " + method);
        }
        req.sendData(d);
    }

    @SuppressWarnings("unchecked")
    private void users(StubServer.Req req, String[] a, Map<String, Object> d) {
        if (a.length == 1) {
            d.put("USER", ssoUser(byToken(req.param("ssotoken"))));
            return;
        }
        Map<String, Object> u = a[1].equals("me") ? byToken(req.param("ssotoken")) : db.get("users", a[1], "User");
        Map<String, Object> sso = Store.sso(u);
        String sub = a.length > 2 ? a[2] : "";
        if (req.isPost() && !String.valueOf(byToken(req.param("ssotoken")).get("userId")).equals(String.valueOf(u.get("userId")))) {
            throw StubServer.ApiError.denied("Token of another user");
        }
        switch (sub) {
            case "":
                d.put("USER", ssoUser(u));
                break;
            case "settings":
                if (req.isPost()) {
                    sso.put("newsletter", Boolean.parseBoolean(req.param("newsletter")));
                    sso.put("mailPartners", req.intParam("partners"));
                }
                d.put("NEWSLETTER", sso.getOrDefault("newsletter", false));
                d.put("PARTNERS", sso.getOrDefault("mailPartners", 0));
                break;
            case "meta": {
                Map<String, Object> meta = (Map<String, Object>) sso.computeIfAbsent("meta", k -> new LinkedHashMap<>());
                if (req.isPost()) meta.putAll((Map<String, Object>) req.jsonParam("data"));
                d.putAll(meta);
                break;
            }
            case "devices":
                d.put("DEVICES", sso.getOrDefault("devices", new ArrayList<>()));
                break;
            default:
                throw StubServer.ApiError.notFound("SSO method users/" + sub);
        }
    }

    /** /sso/ : login form; a good e-mail and password lead to /sso/?username=..&api_key=.. */
    void handleLoginPage(StubServer.Req req) throws IOException {
        if (req.isPost()) {
            for (Map<String, Object> u : new ArrayList<>(db.table("users"))) {
                Map<String, Object> sso = Store.sso(u);
                if (req.param("email", "").equalsIgnoreCase(String.valueOf(sso.get("email"))) && req.param("password", "").equals(sso.get("password"))) {
                    String to = "/sso/?username=" + java.net.URLEncoder.encode(String.valueOf(u.get("publishName")), "UTF-8")
                            + "&api_key=" + sso.get("apikey");
                    req.ex.getResponseHeaders().set("Location", to);
                    req.send(302, "text/html", new byte[0]);
                    return;
                }
            }
        }
        String user = req.param("username");
        String body = user != null && req.param("api_key") != null
                ? "<p>Signed in as " + user + "</p>"
                : (req.isPost() ? "<p>Wrong e-mail or password</p>" : "")
                + "<form method=\"post\" action=\"/sso/\"><input name=\"email\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Sign in</button></form>";
        req.sendText(200, "text/html; charset=UTF-8", "<html><body>" + body + "</body></html>");
    }
}
