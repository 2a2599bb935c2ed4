// Stands in for the site API service "belveria" (GLVBelveriaApiClient): catalogue of trails and
// places (search, f_ filters, sorting, pagination, details, status), reviews, medias and uploads,
// users, communities, news feed, notifications, folders, preferences; a trail's GPX and KML exports
// and the QR codes of shared links (ZXing). Answers carry the keys that the client reads ("trails",
// "trail", "poi", "community", "reviews", "review", "folder", ...).
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CatalogApi {

    /** The links that the app's sharers share, by the object type of a QR code request. */
    private static final Map<String, String> SHARED_LINKS = Map.of("trails", "https://hikebook.example/t/", "pois", "https://hikebook.example/p/",
            "users", "https://hikebook.example/u/", "communities", "https://links.example/c/", "folders", "https://links.example/l/", "beacon", "https://links.example/b/");

    private final StubServer srv;
    private final Store db;

    CatalogApi(StubServer srv) {
        this.srv = srv;
        this.db = srv.store;
    }

    /** Caller's user id from ssotoken (or apikey); null when anonymous; 403 for an unknown one. */
    Integer auth(StubServer.Req req) {
        String token = req.param("ssotoken");
        if (token != null) {
            Integer id = db.tokens.get(token);
            if (id == null) throw StubServer.ApiError.denied("Invalid or expired SSO token");
            return id;
        }
        String apikey = req.param("apikey");
        if (apikey != null) {
            Map<String, Object> u = db.userByApiKey(apikey);
            if (u == null) throw StubServer.ApiError.denied("Invalid API key");
            return ((Number) u.get("userId")).intValue();
        }
        return null;
    }

    static int need(Integer me) {
        if (me == null) throw StubServer.ApiError.denied("Authentication needed");
        return me;
    }

    @SuppressWarnings("unchecked")
    void handle(StubServer.Req req, String action) throws IOException {
        Integer me = auth(req);
        String[] a = action.split("/");
        Map<String, Object> d = new LinkedHashMap<>();
        String head = a[0];
        if (a.length == 3 && a[2].equals("map") && (head.equals("trails") || head.equals("pois"))) {
            srv.maps.sendMinimap(req, head + "-" + a[1]);
            return;
        }
        if (a.length == 3 && a[2].equals("file") && head.equals("medias")) {
            byte[] bytes = (byte[]) db.get("medias", a[1], "Media").get("_content");
            if (bytes == null) throw StubServer.ApiError.notFound("Media file " + a[1]);
            req.send(200, "application/octet-stream", bytes);
            return;
        }
        if (a.length == 4 && a[2].equals("export") && head.equals("trails")) {
            Map<String, Object> row = db.get("trails", a[1], "Trail");
            if (!visible(row, me)) throw StubServer.ApiError.denied("This trail is private");
            export(req, row, a[3]);
            return;
        }
        if (a.length == 3 && a[2].equals("qr.png") && SHARED_LINKS.containsKey(head)) {
            req.send(200, "image/png", qrCode(SHARED_LINKS.get(head) + a[1]));
            return;
        }
        switch (head) {
            case "":
                d.put("service", "belveria");
                break;
            case "trails":
            case "pois":
                objects(req, me, a, d, head);
                break;
            case "cluster": {
                Map<String, Object> q = db.query(db.table("trails"), req, "trails", r -> visible(r, me));
                d.put("clusters", cluster((List<Map<String, Object>>) q.get("trails")));
                break;
            }
            case "categories": {
                String type = req.param("type");
                d.put("categories", list("categories", r -> type == null || type.isEmpty() || type.equals(r.get("typeCategory"))));
                break;
            }
            case "communities":
                communities(req, me, a, d);
                break;
            case "users":
                users(req, me, a, d);
                break;
            case "folders":
                folders(req, me, a, d);
                break;
            case "newsfeed":
                d.putAll(db.query(db.table("newsfeed"), req, "newsfeed", r -> newsVisible(r, me)));
                break;
            case "reviews":
                reviews(req, me, a, d);
                break;
            case "search": {
                String table = a.length > 1 ? (a[1].equals("stusers") ? "users" : a[1]) : "trails";
                String q = req.param("q", "").toLowerCase();
                d.putAll(rated(db.query(db.table(table), req, "results", r -> visible(r, me) && text(r).contains(q)), "results", table));
                break;
            }
            case "medias":
                medias(req, me, a, d);
                break;
            case "usersperformances": {
                need(me);
                Object data = req.jsonParam("data");
                for (Object o : data instanceof List ? (List<Object>) data : Arrays.asList(data)) {
                    Map<String, Object> p = (Map<String, Object>) o;
                    p.put("_owner", me);
                    db.insert("usersperformances", p);
                }
                break;
            }
            case "preferences":
                d.put("preferences", list("preferences", r -> true));
                break;
            case "link": {
                String link = req.param("link", "");
                Map<String, Object> lp = new LinkedHashMap<>();
                lp.put("url", link);
                lp.put("title", link.replaceFirst("^https?://", "").replaceFirst("/.*$", ""));
                d.put("linkpreview", lp);
                break;
            }
            default:
                throw StubServer.ApiError.notFound("Action " + action);
        }
        req.sendData(d);
    }

    // ---------------------------------------------------------------- trails and pois

    @SuppressWarnings("unchecked")
    private void objects(StubServer.Req req, Integer me, String[] a, Map<String, Object> d, String table) throws IOException {
        String one = table.equals("trails") ? "trail" : "poi";
        if (a.length == 1) {
            if (req.isPost()) {
                Map<String, Object> row = clean((Map<String, Object>) req.jsonParam("data"));
                row.remove("id");
                row.put("idUserOwner", Store.ref("userId", need(me)));
                row.put("idUserCreator", Store.ref("userId", me));
                row.putIfAbsent("status", "draft");
                row.put("creationDate", System.currentTimeMillis());
                row.put("modifDate", System.currentTimeMillis());
                locate(row);
                d.put(one, details(db.insert(table, row), me));
                return;
            }
            Integer community = req.intParam("id_community");
            d.putAll(rated(db.query(db.table(table), req, table, r -> visible(r, me)
                    && (community == null || community == 0 || String.valueOf(community).equals(String.valueOf(refId(r, "idCommunityOwner", "id"))))), table, table));
            return;
        }
        if (a[1].equals("changestatus")) {
            String status = req.param("status");
            for (String id : req.param(table + "_ids", "").split(";")) {
                if (id.isEmpty()) continue;
                Map<String, Object> row = owned(table, id, me);
                row.put("status", status);
            }
            return;
        }
        if (a[1].equals("import")) {
            if (a.length > 2) {
                importGpx(req, need(me), d);
                return;
            }
            Map<String, Object> src = db.get("trails", req.param("trail_id"), "Trail");
            Map<String, Object> copy = new LinkedHashMap<>(src);
            copy.put("idUserOwner", Store.ref("userId", need(me)));
            Integer dest = req.intParam("id_community_dest");
            if (dest != null) copy.put("idCommunityOwner", Store.ref("id", dest));
            d.put("trail", details(db.insert("trails", copy), me));
            return;
        }
        if (a[1].equals("uploadrecordlog")) {
            need(me);
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("_owner", me);
            log.put("fileName", req.fileName);
            log.put("size", req.fileContent == null ? 0 : req.fileContent.length);
            db.insert("recordlogs", log);
            return;
        }
        Map<String, Object> row = db.get(table, a[1], one);
        if (!visible(row, me)) throw StubServer.ApiError.denied("This " + one + " is private");
        String sub = a.length > 2 ? a[2] : "";
        switch (sub) {
            case "":
                if (req.isDelete()) {
                    owned(table, a[1], me);
                    db.delete(table, a[1]);
                } else if (req.isPost()) {
                    owned(table, a[1], me);
                    Map<String, Object> edit = clean((Map<String, Object>) req.jsonParam("data"));
                    edit.remove("id");
                    edit.remove("idUserOwner");
                    if ("0".equals(req.param("edit_geometry"))) {
                        edit.keySet().removeAll(Arrays.asList("trace_wkt", "depart_wkt", "location_wkt", "latitude", "longitude"));
                    }
                    if ("0".equals(req.param("edit_metadata"))) {
                        edit.keySet().retainAll(Arrays.asList("trace_wkt", "depart_wkt", "location_wkt", "latitude", "longitude"));
                    }
                    row.putAll(edit);
                    row.put("modifDate", System.currentTimeMillis());
                    locate(row);
                    d.put(one, details(row, me));
                } else {
                    d.put(one, details(row, me));
                }
                break;
            case "status":
                d.put("status", row.get("status"));
                break;
            case "finalize":
                owned(table, a[1], me);
                if ("draft".equals(row.get("status"))) row.put("status", "private");
                row.put("_finalized", true);
                break;
            case "reviews": {
                String key = table.equals("trails") ? "idTrail" : "idPoi";
                Object id = row.get("id");
                if (a.length > 3 && a[3].equals("mine")) {
                    int uid = need(me);
                    Map<String, Object> mine = null;
                    for (Map<String, Object> r : list0("reviews")) {
                        if (Objects.equals(String.valueOf(refId(r, key, "id")), String.valueOf(id)) && Objects.equals(String.valueOf(refId(r, "idUser", "userId")), String.valueOf(uid))) mine = r;
                    }
                    if (req.isDelete()) {
                        if (mine != null) db.table("reviews").remove(mine);
                    } else if (req.isPost()) {
                        Map<String, Object> edit = clean((Map<String, Object>) req.jsonParam("data"));
                        if (mine == null) {
                            mine = new LinkedHashMap<>();
                            mine.put(key, Store.ref("id", id));
                            mine.put("idUser", Store.ref("userId", uid));
                            db.insert("reviews", mine);
                            notifyOwner(row, uid, one + " " + id);
                        }
                        edit.remove("id");
                        edit.remove(key);
                        edit.remove("idUser");
                        mine.putAll(edit);
                        mine.put("dateVote", System.currentTimeMillis());
                        d.put("review", db.view(mine));
                    } else {
                        d.put("review", mine == null ? null : db.view(mine));
                    }
                } else {
                    d.putAll(db.query(db.table("reviews"), req, "reviews", r -> String.valueOf(id).equals(String.valueOf(refId(r, key, "id")))));
                }
                break;
            }
            default:
                throw StubServer.ApiError.notFound("Action " + String.join("/", a));
        }
    }

    /** trails/<id>/export/gpx|kml: the trail's stored trace as a GPX track or a KML line string. */
    private static void export(StubServer.Req req, Map<String, Object> row, String format) throws IOException {
        String name = String.valueOf(row.getOrDefault("nameEn", row.get("nameFr"))).replace("&", "&amp;").replace("<", "&lt;");
        boolean gpx = format.equals("gpx");
        if (!gpx && !format.equals("kml")) throw StubServer.ApiError.notFound("Export " + format);
        StringBuilder points = new StringBuilder();
        Matcher m = Pattern.compile("(-?[0-9.]+)\\s+(-?[0-9.]+)").matcher(String.valueOf(row.get("trace_wkt")));
        while (m.find()) points.append(gpx ? "<trkpt lat=\"" + m.group(2) + "\" lon=\"" + m.group(1) + "\"/>" : m.group(1) + "," + m.group(2) + " ");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (gpx
                ? "<gpx version=\"1.1\" creator=\"stubserver\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>" + name + "</name><trkseg>" + points + "</trkseg></trk></gpx>"
                : "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>" + name + "</name><LineString><coordinates>" + points.toString().trim() + "</coordinates></LineString></Placemark></Document></kml>");
        req.sendText(200, gpx ? "application/gpx+xml" : "application/vnd.google-earth.kml+xml", xml);
    }

    /** A black on white PNG of the QR code that encodes the text. */
    static byte[] qrCode(String text) throws IOException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            throw StubServer.ApiError.bad(e.getMessage());
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Review count and rating (the average note of the object's reviews, null without one) put into its view. */
    private void rate(Map<String, Object> v, String key) {
        v.putAll(db.rating(v.get("id"), key));
    }

    /** A list answer whose trails or pois carry their review count and rating, as their details do. */
    private Map<String, Object> rated(Map<String, Object> page, String listKey, String table) {
        if (table.equals("trails") || table.equals("pois")) {
            for (Object o : (List<?>) page.get(listKey)) rate(castMap(o), table.equals("trails") ? "idTrail" : "idPoi");
        }
        return page;
    }

    /** A trail or poi for the details calls: the row plus computed rating and review count, and the lists the caller sees that hold it. */
    Map<String, Object> details(Map<String, Object> row, Integer me) {
        Map<String, Object> v = db.view(row);
        if (v.get("trace_wkt") != null) v.put("trace_wkt", MapsApi.withElevations(v.get("trace_wkt").toString()));
        String key = Store.isTrail(row) ? "idTrail" : "idPoi";
        rate(v, key);
        v.put("detailed", true);
        List<Object> folders = new ArrayList<>();
        for (Map<String, Object> f : list0("folders")) {
            if (visible(f, me) && ((List<?>) f.getOrDefault(key.equals("idTrail") ? "_trails" : "_pois", new ArrayList<>())).contains(row.get("id"))) folders.add(folderView(f));
        }
        v.put("foldersCollection", folders);
        return v;
    }

    /** Latitude/longitude and start point worked out from the trace or location WKT. */
    static void locate(Map<String, Object> row) {
        Object wkt = row.get("trace_wkt") != null ? row.get("trace_wkt") : row.get("location_wkt");
        if (wkt == null) return;
        Matcher m = Pattern.compile("(-?[0-9.]+)\\s+(-?[0-9.]+)").matcher(wkt.toString());
        if (m.find()) {
            row.put("longitude", Double.valueOf(m.group(1)));
            row.put("latitude", Double.valueOf(m.group(2)));
            if (row.containsKey("trace_wkt")) row.put("depart_wkt", "POINT(" + m.group(1) + " " + m.group(2) + ")");
        }
        // A trace sent without its climbs gets them measured on the terrain.
        if (row.containsKey("trace_wkt") && row.get("ascent") == null) {
            List<double[]> path = new ArrayList<>();
            for (m.reset(); m.find(); ) path.add(new double[]{Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1))});
            double[] climbs = MapsApi.climbs(path);
            row.put("ascent", (int) Math.round(climbs[0]));
            row.put("descent", (int) Math.round(climbs[1]));
        }
    }

    /** Private and draft objects are seen by their owner only; deleted ones by nobody. */
    boolean visible(Map<String, Object> row, Integer me) {
        Object status = row.get("status");
        if ("deleted".equals(status)) return false;
        if ("private".equals(status) || "draft".equals(status)) {
            Object owner = refId(row, row.containsKey("idUserOwner") ? "idUserOwner" : "userId", "userId");
            return me != null && String.valueOf(me).equals(String.valueOf(owner));
        }
        return true;
    }

    private Map<String, Object> owned(String table, Object id, Integer me) {
        Map<String, Object> row = db.get(table, id, table);
        Object owner = refId(row, row.containsKey("idUserOwner") ? "idUserOwner" : "userId", "userId");
        if (!String.valueOf(need(me)).equals(String.valueOf(owner))) throw StubServer.ApiError.denied("Not the owner");
        return row;
    }

    /** trails/import/gpx: one trail per uploaded GPX track, in a new folder. */
    @SuppressWarnings("unchecked")
    private void importGpx(StubServer.Req req, int me, Map<String, Object> d) {
        String gpx = req.fileContent == null ? "" : new String(req.fileContent, java.nio.charset.StandardCharsets.UTF_8);
        Map<String, Object> folder = new LinkedHashMap<>();
        folder.put("name", req.param("new_folder_name", "Import"));
        folder.put("status", req.param("status", "private"));
        folder.put("userId", Store.ref("userId", me));
        folder.put("_trails", new ArrayList<>());
        db.insert("folders", folder);
        Matcher m = Pattern.compile("<trkpt[^>]*lat=\"([-0-9.]+)\"[^>]*lon=\"([-0-9.]+)\"").matcher(gpx);
        List<String> pts = new ArrayList<>();
        while (m.find()) pts.add(m.group(2) + " " + m.group(1));
        if (!pts.isEmpty()) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("nameEn", req.fileName);
            t.put("status", folder.get("status"));
            t.put("trace_wkt", "LINESTRING(" + String.join(", ", pts) + ")");
            t.put("idUserOwner", Store.ref("userId", me));
            t.put("creationDate", System.currentTimeMillis());
            locate(t);
            db.insert("trails", t);
            ((List<Object>) folder.get("_trails")).add(t.get("id"));
        }
        d.put("folder", folderView(folder));
    }

    /** Start points grouped on a 0.1 degree grid. */
    private static List<Object> cluster(List<Map<String, Object>> trails) {
        Map<String, Map<String, Object>> cells = new LinkedHashMap<>();
        for (Map<String, Object> t : trails) {
            Double lat = Store.num(t.get("latitude")), lng = Store.num(t.get("longitude"));
            if (lat == null || lng == null) continue;
            String key = Math.round(lat * 10) + ":" + Math.round(lng * 10);
            Map<String, Object> c = cells.computeIfAbsent(key, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("latitude", Math.round(lat * 10) / 10.0);
                m.put("longitude", Math.round(lng * 10) / 10.0);
                m.put("count", 0);
                return m;
            });
            c.put("count", (Integer) c.get("count") + 1);
        }
        return new ArrayList<>(cells.values());
    }

    // ---------------------------------------------------------------- communities

    private void communities(StubServer.Req req, Integer me, String[] a, Map<String, Object> d) throws IOException {
        if (a.length == 1) {
            String type = req.param("type");
            boolean demo = "1".equals(req.param("include_demo"));
            d.putAll(db.query(db.table("communities"), req, "communities", r -> (type == null || type.equals(r.get("type")))
                    && (demo || !Boolean.TRUE.equals(r.get("_demo")))));
            List<Map<String, Object>> all = list0("communities");
            if (!all.isEmpty()) d.put("community", community(all.get(0)));
            List<Object> views = new ArrayList<>();
            for (Object o : (List<?>) d.get("communities")) views.add(counts(castMap(o)));
            d.put("communities", views);
            return;
        }
        Map<String, Object> c = db.get("communities", a[1], "Community");
        Object cid = c.get("id");
        String sub = a.length > 2 ? a[2] : "";
        switch (sub) {
            case "":
                d.put("community", community(c));
                break;
            case "join": {
                int uid = need(me);
                Map<String, Object> m = membership(cid, uid);
                if (req.isDelete()) {
                    if (m != null) db.table("memberships").remove(m);
                } else if (req.isPost()) {
                    if (m == null) {
                        m = new LinkedHashMap<>();
                        m.put("communitiesUsersPK", pk(cid, uid));
                        m.put("roles", "MEMBER");
                        m.put("status", "validated");
                        m.put("joinDate", System.currentTimeMillis());
                        m.put("users", Store.ref("userId", uid));
                        m.put("communities", Store.ref("id", cid));
                        db.table("memberships").add(m);
                    }
                    d.put("status", db.view(m));
                } else {
                    d.put("status", m == null ? new LinkedHashMap<>() : db.view(m));
                }
                break;
            }
            case "members":
                d.putAll(db.query(db.table("memberships"), req, "members", r -> String.valueOf(cid).equals(String.valueOf(refId(r, "communities", "id")))));
                break;
            case "newsfeed":
                d.putAll(db.query(db.table("newsfeed"), req, "newsfeed", r -> String.valueOf(cid).equals(String.valueOf(refId(r, "idCommunity", "id"))) && newsVisible(r, me)));
                break;
            default:
                throw StubServer.ApiError.notFound("Action communities/" + sub);
        }
    }

    private Map<String, Object> community(Map<String, Object> c) {
        Map<String, Object> v = counts(db.view(c));
        v.put("detailed", true);
        return v;
    }

    /** Members, trails and places counted from the tables. */
    private Map<String, Object> counts(Map<String, Object> v) {
        String id = String.valueOf(v.get("id"));
        v.put("membersCount", count("memberships", r -> id.equals(String.valueOf(refId(r, "communities", "id")))));
        v.put("trailsCount", count("trails", r -> id.equals(String.valueOf(refId(r, "idCommunityOwner", "id")))));
        v.put("poisCount", count("pois", r -> id.equals(String.valueOf(refId(r, "idCommunityOwner", "id")))));
        return v;
    }

    private Map<String, Object> membership(Object cid, int uid) {
        for (Map<String, Object> m : list0("memberships")) {
            if (String.valueOf(cid).equals(String.valueOf(refId(m, "communities", "id"))) && String.valueOf(uid).equals(String.valueOf(refId(m, "users", "userId")))) return m;
        }
        return null;
    }

    private static Map<String, Object> pk(Object cid, int uid) {
        Map<String, Object> pk = new LinkedHashMap<>();
        pk.put("idCommunity", cid);
        pk.put("idUser", uid);
        return pk;
    }

    // ---------------------------------------------------------------- users

    @SuppressWarnings("unchecked")
    private void users(StubServer.Req req, Integer me, String[] a, Map<String, Object> d) {
        if (a.length < 2) throw StubServer.ApiError.notFound("Action users");
        Map<String, Object> u = db.user(a[1], me);
        Object uid = u.get("userId");
        boolean self = me != null && String.valueOf(me).equals(String.valueOf(uid));
        String sub = a.length > 2 ? a[2] : "";
        switch (sub) {
            case "":
                d.put("user", db.view(u));
                if (self) d.put("ssouser", SsoApi.ssoUser(u));
                break;
            case "criteria": {
                List<String> wanted = Arrays.asList(req.param("criteria", "").split(";"));
                List<Object> out = new ArrayList<>();
                for (Object o : (List<Object>) u.getOrDefault("_criteria", new ArrayList<>())) {
                    Map<String, Object> c = (Map<String, Object>) o;
                    if (wanted.contains(String.valueOf(refId(c, "criteria", "alias")))) out.add(c);
                }
                d.put("criteriavalues", out);
                break;
            }
            case "communities":
                d.putAll(db.query(db.table("memberships"), req, "communities", r -> String.valueOf(uid).equals(String.valueOf(refId(r, "users", "userId")))));
                break;
            case "trails":
            case "pois":
                d.putAll(rated(db.query(db.table(sub), req, sub, r -> String.valueOf(uid).equals(String.valueOf(refId(r, "idUserOwner", "userId"))) && visible(r, me)), sub, sub));
                break;
            case "folders": {
                d.putAll(db.query(db.table("folders"), req, "folders", r -> String.valueOf(uid).equals(String.valueOf(refId(r, "userId", "userId"))) && visible(r, me)));
                List<Object> views = new ArrayList<>();
                for (Object o : (List<?>) d.get("folders")) views.add(folderView(db.get("folders", castMap(o).get("id"), "Folder")));
                d.put("folders", views);
                break;
            }
            case "reviews":
                d.putAll(db.query(db.table("reviews"), req, "reviews", r -> String.valueOf(uid).equals(String.valueOf(refId(r, "idUser", "userId")))));
                break;
            default:
                if (!self) throw StubServer.ApiError.denied("Only for the signed-in user");
                me(req, u, sub, a, d);
        }
    }

    /** users/me/... calls. */
    @SuppressWarnings("unchecked")
    private void me(StubServer.Req req, Map<String, Object> u, String sub, String[] a, Map<String, Object> d) {
        Object uid = u.get("userId");
        switch (sub) {
            case "preferences":
                d.put("userpreferences", u.getOrDefault("_preferences", new ArrayList<>()));
                break;
            case "notifications":
                if (a.length > 3 && a[3].equals("changestatus")) {
                    List<String> ids = Arrays.asList(req.param("notifications_ids", "").split(";"));
                    for (Map<String, Object> n : list0("notifications")) {
                        if (ids.contains(String.valueOf(n.get("id"))) && String.valueOf(uid).equals(String.valueOf(n.get("_user")))) n.put("status", req.param("status"));
                    }
                } else {
                    d.putAll(db.query(db.table("notifications"), req, "notifications", r -> String.valueOf(uid).equals(String.valueOf(r.get("_user")))));
                }
                break;
            case "beaconcode":
                if (u.get("beaconCode") == null || "1".equals(req.param("refresh"))) {
                    u.put("beaconCode", Long.toString(Math.abs(new java.util.Random().nextLong()) % 2176782336L, 36).toUpperCase());
                }
                d.put("beaconcode", u.get("beaconCode"));
                break;
            case "location":
                u.put("lastBeaconLocation_wkt", "POINT(" + req.param("lng") + " " + req.param("lat") + ")");
                u.put("lastBeaconDate", Store.num(req.param("time")) == null ? System.currentTimeMillis() : Store.num(req.param("time")).longValue());
                u.put("lastBeaconAccuracy", Store.num(req.param("accuracy")) == null ? null : Store.num(req.param("accuracy")).intValue());
                break;
            case "legaldocuments":
                u.put("legalDocumentsAgreementStatus", 1);
                u.put("legalDocumentsAgreementDate", System.currentTimeMillis());
                break;
            default:
                throw StubServer.ApiError.notFound("Action users/me/" + sub);
        }
    }

    // ---------------------------------------------------------------- folders

    @SuppressWarnings("unchecked")
    private void folders(StubServer.Req req, Integer me, String[] a, Map<String, Object> d) {
        if (a.length == 1) {
            if (!req.isPost()) throw StubServer.ApiError.notFound("Action folders");
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", req.param("folder_name"));
            f.put("status", req.param("folder_status", "private"));
            f.put("userId", Store.ref("userId", need(me)));
            f.put("_trails", new ArrayList<>());
            f.put("_pois", new ArrayList<>());
            d.put("folder", folderView(db.insert("folders", f)));
            return;
        }
        if (a[1].equals("changestatus")) {
            for (String id : req.param("folders_ids", "").split(";")) {
                if (!id.isEmpty()) owned("folders", id, me).put("status", req.param("status"));
            }
            return;
        }
        Map<String, Object> f = db.get("folders", a[1], "Folder");
        if (!visible(f, me)) throw StubServer.ApiError.denied("This folder is private");
        String sub = a.length > 2 ? a[2] : "";
        if (sub.isEmpty()) {
            if (req.isPost()) {
                owned("folders", a[1], me);
                Map<String, Object> edit = clean((Map<String, Object>) req.jsonParam("data"));
                edit.keySet().retainAll(Arrays.asList("name", "status", "alias"));
                f.putAll(edit);
            }
            d.put("folder", folderView(f));
        } else if (sub.equals("status")) {
            d.put("status", f.get("status"));
        } else if (sub.equals("trails") || sub.equals("pois")) {
            List<Object> ids = (List<Object>) f.computeIfAbsent("_" + sub, k -> new ArrayList<>());
            String idParam = sub.equals("trails") ? "trail_id" : "poi_id";
            if (req.isPost() || req.isDelete()) {
                owned("folders", a[1], me);
                Integer id = req.intParam(idParam);
                db.get(sub, id, sub);
                ids.remove(id);
                if (req.isPost()) ids.add(id);
            } else {
                d.putAll(rated(db.query(db.table(sub), req, sub, r -> ids.contains(r.get("id")) && visible(r, me)), sub, sub));
            }
        } else {
            throw StubServer.ApiError.notFound("Action folders/" + sub);
        }
    }

    private Map<String, Object> folderView(Map<String, Object> f) {
        Map<String, Object> v = db.view(f);
        v.put("trailsCount", ((List<?>) f.getOrDefault("_trails", new ArrayList<>())).size());
        v.put("poisCount", ((List<?>) f.getOrDefault("_pois", new ArrayList<>())).size());
        return v;
    }

    // ---------------------------------------------------------------- reviews and medias

    @SuppressWarnings("unchecked")
    private void reviews(StubServer.Req req, Integer me, String[] a, Map<String, Object> d) {
        if (a.length == 1) {
            if (req.isPost()) {
                Map<String, Object> r = clean((Map<String, Object>) req.jsonParam("data"));
                r.remove("id");
                r.put("idUser", Store.ref("userId", need(me)));
                r.put("dateVote", System.currentTimeMillis());
                d.put("reviews", db.view(db.insert("reviews", r)));
                Object trail = refId(r, "idTrail", "id"), poi = refId(r, "idPoi", "id");
                Map<String, Object> target = trail != null ? db.find("trails", trail) : db.find("pois", poi);
                if (target != null) notifyOwner(target, me, (trail != null ? "trail " : "poi ") + target.get("id"));
            } else {
                d.putAll(db.query(db.table("reviews"), req, "reviews", null));
            }
            return;
        }
        Map<String, Object> r = db.get("reviews", a[1], "Review");
        if (req.isPost() || req.isDelete()) {
            if (!String.valueOf(need(me)).equals(String.valueOf(refId(r, "idUser", "userId")))) throw StubServer.ApiError.denied("Not your review");
            if (req.isDelete()) {
                db.delete("reviews", a[1]);
                return;
            }
            Map<String, Object> edit = clean((Map<String, Object>) req.jsonParam("data"));
            edit.keySet().retainAll(Arrays.asList("note", "comment", "lang", "completion"));
            r.putAll(edit);
            r.put("modifDate", System.currentTimeMillis());
        }
        d.put("reviews", db.view(r));
    }

    @SuppressWarnings("unchecked")
    private void medias(StubServer.Req req, Integer me, String[] a, Map<String, Object> d) throws IOException {
        int uid = need(me);
        Map<String, Object> m = req.param("media") != null ? clean((Map<String, Object>) req.jsonParam("media"))
                : req.param("data") != null ? clean((Map<String, Object>) req.jsonParam("data")) : new LinkedHashMap<>();
        m.remove("id");
        m.put("userId", Store.ref("userId", uid));
        m.putIfAbsent("type", "photo");
        db.insert("medias", m);
        if (a.length > 1 && a[1].equals("upload")) {
            if (req.fileContent == null) throw StubServer.ApiError.bad("No file uploaded");
            m.put("_content", req.fileContent);
            String url = "http://127.0.0.1:" + srv.getPort() + "/" + req.appKey + "/belveria/medias/" + m.get("id") + "/file";
            m.put("url", url);
            m.put("fullUrl", url);
            for (String[] link : new String[][]{{"trail_id", "trails", "trailsMediasCollection", "trails"}, {"poi_id", "pois", "poisMediasCollection", "pois"}}) {
                String id = req.param(link[0]);
                if (id == null) continue;
                Map<String, Object> row = owned(link[1], id, uid);
                List<Object> col = (List<Object>) row.computeIfAbsent(link[2], k -> new ArrayList<>());
                Map<String, Object> tm = new LinkedHashMap<>();
                tm.put("medias", Store.ref("id", m.get("id")));
                tm.put("orderMedia", col.size());
                col.add(tm);
            }
        }
        d.put("media", db.view(m));
    }

    // ---------------------------------------------------------------- helpers

    /** A new review: a notification for the owner of the reviewed object, and a live signal. */
    private void notifyOwner(Map<String, Object> row, int from, String what) {
        Object owner = refId(row, "idUserOwner", "userId");
        if (owner == null || String.valueOf(owner).equals(String.valueOf(from))) return;
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("_user", owner);
        n.put("title", "New review");
        n.put("content", db.get("users", from, "User").get("publishName") + " reviewed " + what);
        n.put("type", "review");
        n.put("category", "social");
        n.put("level", 1);
        n.put("status", "UNREAD");
        n.put("notifDate", System.currentTimeMillis());
        db.insert("notifications", n);
        srv.signals.push(((Number) owner).intValue(), "notification", String.valueOf(n.get("id")), null);
    }

    private boolean newsVisible(Map<String, Object> r, Integer me) {
        Object target = refId(r, "idUser", "userId");
        return target == null || (me != null && String.valueOf(me).equals(String.valueOf(target)));
    }

    private List<Object> list(String table, java.util.function.Predicate<Map<String, Object>> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : list0(table)) if (p.test(r)) out.add(db.view(r));
        return out;
    }

    private List<Map<String, Object>> list0(String table) {
        synchronized (db.table(table)) {
            return new ArrayList<>(db.table(table));
        }
    }

    private int count(String table, java.util.function.Predicate<Map<String, Object>> p) {
        int n = 0;
        for (Map<String, Object> r : list0(table)) if (p.test(r)) n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    static Object refId(Map<String, Object> row, String key, String idKey) {
        Object v = row.get(key);
        return v instanceof Map ? ((Map<String, Object>) v).get(idKey) : v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Posted entity JSON without its null fields. */
    static Map<String, Object> clean(Map<String, Object> m) {
        if (m == null) throw StubServer.ApiError.bad("Missing data");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) if (e.getValue() != null) out.put(e.getKey(), e.getValue());
        return out;
    }

    private static String text(Map<String, Object> r) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (e.getKey().startsWith("name") || e.getKey().startsWith("desc") || e.getKey().equals("publishName") || e.getKey().equals("title")) sb.append(e.getValue()).append(' ');
        }
        return sb.toString().toLowerCase();
    }
}
