// Stands in for the maps API service "maps" (GLVMapsApiClient: map types and groups with their
// layers, imaging, elevation, geocoding, routing, snapping), for the tile, style and DTM file
// hosts that the map code downloads from, and for the media service's resized photos. Tiles,
// images and elevation files are placeholder data generated on each request from a fixed terrain
// function; an uploaded photo is answered as it was uploaded.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class MapsApi {

    private final StubServer srv;
    private final Store db;

    MapsApi(StubServer srv) {
        this.srv = srv;
        this.db = srv.store;
    }

    /** Terrain of the placeholder world, in metres. */
    static double elevation(double lat, double lng) {
        return 400 + 250 * Math.sin(lat * 7) * Math.cos(lng * 5) + 40 * Math.sin(lat * 40 + lng * 30);
    }

    /** Geocoding in Nominatim's XML, as GeocoderProviderOSM reads it: the toponyms whose name holds the query. */
    void handleSearch(StubServer.Req req) throws IOException {
        // Only q is read; Nominatim's limit parameter (10 results by default) and its other
        // filters are not honoured here, so every toponym whose name contains the term is
        // returned.
        String term = req.param("q", "").toLowerCase();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><searchresults>");
        for (Map<String, Object> t : rows("toponyms")) {
            if (!String.valueOf(t.get("name")).toLowerCase().contains(term)) continue;
            String[] b = String.valueOf(t.get("bboxstring")).split(",");
            String name = t.get("name") + ", " + t.get("admin_area2") + ", " + t.get("country");
            // Each place carries only display_name, lat, lon and boundingbox, where Nominatim's
            // places also have attributes such as place_id, osm_type, osm_id, class and type;
            // Nominatim orders boundingbox as south latitude, north latitude, west longitude, east
            // longitude, and the bboxstring fields are taken in the order 1, 3, 0, 2 to fill it.
            xml.append("<place display_name=\"").append(name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                    .append("\" lat=\"").append(t.get("latitude")).append("\" lon=\"").append(t.get("longitude"))
                    .append("\" boundingbox=\"").append(b[1]).append(',').append(b[3]).append(',').append(b[0]).append(',').append(b[2]).append("\"/>");
        }
        req.sendText(200, "text/xml; charset=UTF-8", xml.append("</searchresults>").toString());
    }

    /** Ascent, descent, lowest and highest elevation on the terrain of a path of [lat, lng] points. */
    static double[] climbs(List<double[]> path) {
        double pos = 0, neg = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, prev = Double.NaN;
        for (double[] p : path) {
            double e = elevation(p[0], p[1]);
            if (!Double.isNaN(prev)) {
                if (e > prev) pos += e - prev;
                else neg += prev - e;
            }
            prev = e;
            min = Math.min(min, e);
            max = Math.max(max, e);
        }
        return new double[]{pos, neg, min, max};
    }

    /** The WKT with the terrain's elevation as z of each point that has none (seeded traces are 2D). */
    static String withElevations(String wkt) {
        return java.util.regex.Pattern.compile("(?<=[(,] ?)(-?[0-9.]+) (-?[0-9.]+)(?=[,)])").matcher(wkt)
                .replaceAll(p -> p.group() + " " + Math.round(elevation(Double.parseDouble(p.group(2)), Double.parseDouble(p.group(1)))));
    }

    @SuppressWarnings("unchecked")
    void handle(StubServer.Req req, String action) throws IOException {
        Map<String, Object> d = new LinkedHashMap<>();
        switch (action) {
            case "maptypes": {
                boolean layers = "1".equals(req.param("include_layers"));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> m : rows("maptypes")) {
                    if ((layers || !Boolean.TRUE.equals(m.get("isLayer"))) && onPlatform(m, req.param("platform"))) list.add(db.view(m));
                }
                d.put("maptypes", wrap("maptypes", list));
                break;
            }
            case "maptypes/groups": {
                Integer me = srv.catalog.auth(req);
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> g : rows("maptypesgroups")) {
                    if (!onPlatform(g, req.param("platform"))) continue;
                    Map<String, Object> v = db.view(g);
                    Long expiration = me == null ? null : srv.abo.groupExpiration(me, String.valueOf(g.get("maptypegroupId")));
                    // A group that no subscription sells is free: open to everyone.
                    boolean free = true;
                    for (Map<String, Object> s : rows("subscriptions")) {
                        if (((List<Object>) s.getOrDefault("groups", new ArrayList<>())).contains(g.get("maptypegroupId"))) free = false;
                    }
                    boolean subscribed = free || (expiration != null && expiration > System.currentTimeMillis());
                    List<Object> types = new ArrayList<>();
                    for (Object id : (List<Object>) g.getOrDefault("_maptypes", new ArrayList<>())) {
                        Map<String, Object> m = db.find("maptypes", id);
                        if (m == null) m = findBy("maptypes", "maptypeId", id);
                        if (m != null && ("1".equals(req.param("include_layers")) || !Boolean.TRUE.equals(m.get("isLayer")))) {
                            Map<String, Object> t = db.view(m);
                            t.put("subscribed", subscribed); // the app reads access per map type (Maptypes.subscribed)
                            t.put("subscriptionExpiration", expiration);
                            types.add(t);
                        }
                    }
                    v.put("mapsMaptypesCollection", types); // MaptypesGroups reads its map types from this key
                    v.put("subscribed", subscribed);
                    v.put("subscriptionExpiration", expiration);
                    list.add(v);
                }
                d.put("maptypesgroups", wrap("maptypesgroups", list));
                break;
            }
            case "maptypes/imaging": {
                String[] size = req.param("size", "256x256").split("x");
                String layers = req.param("layers", "");
                sendPng(req, png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), layers.hashCode(), -1, -1));
                return;
            }
            case "elevation/heights":
                if (req.param("locations") == null) {
                    double[] p = point(req.param("location"));
                    d.put("location", location(p[0], p[1]));
                } else {
                    d.put("elevation", profile(req));
                }
                break;
            case "elevation/denivinfo": {
                List<double[]> path = path(req.param("path"));
                double[] climbs = climbs(path);
                Map<String, Object> di = new LinkedHashMap<>();
                di.put("posden", climbs[0]);
                di.put("negden", climbs[1]);
                di.put("totalden", climbs[0] + climbs[1]);
                di.put("npointsused", path.size());
                di.put("maxalt", path.isEmpty() ? null : climbs[3]);
                di.put("minalt", path.isEmpty() ? null : climbs[2]);
                d.put("denivinfo", di);
                break;
            }
            case "geocoding/geocode": {
                String term = req.param("term", "").toLowerCase();
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> t : rows("toponyms")) {
                    if (String.valueOf(t.get("name")).toLowerCase().contains(term)) out.add(db.view(t));
                }
                d.put("toponyms", out);
                break;
            }
            case "geocoding/reverse": {
                double[] p = point(req.param("location"));
                Map<String, Object> best = null;
                double bestDist = Double.MAX_VALUE;
                for (Map<String, Object> t : rows("toponyms")) {
                    double dist = Math.hypot(Store.num(t.get("latitude")) - p[0], Store.num(t.get("longitude")) - p[1]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = t;
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>();
                if (best != null) out.put(String.valueOf(best.getOrDefault("_level", "commune")), db.view(best));
                d.put("toponyms", out);
                break;
            }
            case "routing/route": {
                List<double[]> pts = new ArrayList<>();
                pts.add(point(req.param("from")));
                if (req.param("waypoints") != null) pts.addAll(path(req.param("waypoints")));
                pts.add(point(req.param("to")));
                List<Object> route = new ArrayList<>();
                for (double[] p : densify(pts)) route.add(location(p[0], p[1]));
                d.put("route", route);
                break;
            }
            case "operations/snap": {
                List<double[]> pts = densify(path(req.param("path")));
                double dist = length(pts);
                StringBuilder wkt = new StringBuilder("LINESTRING(");
                for (int i = 0; i < pts.size(); i++) wkt.append(i > 0 ? ", " : "").append(pts.get(i)[1]).append(' ').append(pts.get(i)[0]);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("distance", dist);
                r.put("duration", dist / 1.25);
                r.put("path_wkt", wkt.append(')').toString());
                d.put("routing", r);
                break;
            }
            default:
                throw StubServer.ApiError.notFound("Maps action " + action);
        }
        req.sendData(d);
    }

    private Map<String, Object> profile(StubServer.Req req) {
        List<double[]> pts = densify(path(req.param("locations")));
        Integer max = req.intParam("max");
        if (max != null && max > 1 && pts.size() > max) {
            List<double[]> sub = new ArrayList<>();
            for (int i = 0; i < max; i++) sub.add(pts.get((int) Math.round(i * (pts.size() - 1) / (double) (max - 1))));
            pts = sub;
        }
        List<Object> locs = new ArrayList<>();
        for (double[] p : pts) locs.add(location(p[0], p[1]));
        Map<String, Object> prof = new LinkedHashMap<>();
        prof.put("locations", locs);
        if ("true".equals(req.param("slopes"))) {
            // Ranges of consecutive samples going up, or going down.
            List<Object> slopes = new ArrayList<>();
            int from = 0;
            for (int i = 1; i < pts.size(); i++) {
                boolean up = elev(pts.get(i)) >= elev(pts.get(i - 1));
                boolean last = i == pts.size() - 1;
                if (last || (elev(pts.get(i + 1)) >= elev(pts.get(i))) != up) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("from", from);
                    r.put("to", i);
                    slopes.add(r);
                    from = i;
                }
            }
            prof.put("slopes", slopes);
        }
        return prof;
    }

    private static double elev(double[] p) {
        return elevation(p[0], p[1]);
    }

    static Map<String, Object> location(double lat, double lng) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("latitude", lat);
        l.put("longitude", lng);
        l.put("elevation", (float) elevation(lat, lng));
        return l;
    }

    /** "[lat,lng]" */
    static double[] point(String s) {
        if (s == null) throw StubServer.ApiError.bad("Missing location");
        String[] p = s.replace("[", "").replace("]", "").split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    /** "[[lat,lng],[lat,lng]]" */
    static List<double[]> path(String s) {
        List<double[]> out = new ArrayList<>();
        if (s == null) throw StubServer.ApiError.bad("Missing path");
        for (String part : s.replace(" ", "").split("\\],\\[")) {
            if (part.replace("[", "").replace("]", "").isEmpty()) continue;
            out.add(point(part));
        }
        return out;
    }

    /** Points every ~100 m along the straight segments. */
    static List<double[]> densify(List<double[]> pts) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            if (i > 0) {
                double[] a = pts.get(i - 1), b = pts.get(i);
                int n = (int) Math.min(200, Math.ceil(meters(a, b) / 100));
                for (int k = 1; k < n; k++) out.add(new double[]{a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n});
            }
            out.add(pts.get(i));
        }
        return out;
    }

    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        return 6371000 * Math.hypot(dLat, dLng);
    }

    static double length(List<double[]> pts) {
        double sum = 0;
        for (int i = 1; i < pts.size(); i++) sum += meters(pts.get(i - 1), pts.get(i));
        return sum;
    }

    @SuppressWarnings("unchecked")
    private static boolean onPlatform(Map<String, Object> row, String platform) {
        List<Object> platforms = (List<Object>) row.get("_platforms");
        return platform == null || platforms == null || platforms.contains(platform);
    }

    private static Map<String, Object> wrap(String key, List<Object> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, list);
        return m;
    }

    private List<Map<String, Object>> rows(String table) {
        synchronized (db.table(table)) {
            return new ArrayList<>(db.table(table));
        }
    }

    private Map<String, Object> findBy(String table, String key, Object value) {
        for (Map<String, Object> r : rows(table)) if (String.valueOf(value).equals(String.valueOf(r.get(key)))) return r;
        return null;
    }

    // ---------------------------------------------------------------- files

    /** /tiles/<maptype>/<z>/<x>/<y>.png, /styles/<maptype>.json, /dtm/SRTM1|SRTM3/<name>[.zip] */
    void handleFiles(StubServer.Req req, String[] seg) throws IOException {
        switch (seg[0]) {
            case "tiles": {
                if (seg.length < 5) throw StubServer.ApiError.notFound("Tile");
                if (findBy("maptypes", "maptypeId", seg[1]) == null) throw StubServer.ApiError.notFound("Map type " + seg[1]);
                int z = Integer.parseInt(seg[2]), x = Integer.parseInt(seg[3]), y = Integer.parseInt(seg[4].replaceAll("\\..*$", ""));
                // The extension is stripped from y and a PNG is always sent, so a ".pbf" request
                // from the style's buildings source also gets a raster image rather than a vector
                // tile.
                sendPng(req, png(256, 256, seg[1].hashCode(), z, x * 31 + y));
                return;
            }
            case "styles": {
                String id = seg[seg.length - 1].replace(".json", "");
                if (findBy("maptypes", "maptypeId", id) == null) throw StubServer.ApiError.notFound("Map type " + id);
                Map<String, Object> source = new LinkedHashMap<>();
                source.put("type", "raster");
                source.put("tiles", List.of("{base}tiles/" + id + "/{z}/{x}/{y}.png"));
                source.put("tileSize", 256);
                Map<String, Object> layer = new LinkedHashMap<>();
                layer.put("id", id);
                layer.put("type", "raster");
                layer.put("source", id);
                // The buildings: a vector source with a "building" layer, whose tiles the renderer
                // here never fetches; the metadata names them for the map's 3D buildings.
                Map<String, Object> buildings = new LinkedHashMap<>();
                buildings.put("type", "vector");
                buildings.put("tiles", List.of("{base}tiles/" + id + "/{z}/{x}/{y}.pbf"));
                buildings.put("minzoom", 13);
                buildings.put("maxzoom", 14);
                Map<String, Object> footprints = new LinkedHashMap<>();
                footprints.put("id", "building");
                footprints.put("type", "fill");
                footprints.put("source", "buildings");
                footprints.put("source-layer", "building");
                footprints.put("paint", Map.of("fill-color", "#d9d0c9"));
                Map<String, Object> style = new LinkedHashMap<>();
                style.put("version", 8);
                style.put("name", id);
                style.put("metadata", Map.of("fenvelin:building-3d", "buildings,building,render_height,render_min_height"));
                style.put("sources", Map.of(id, source, "buildings", buildings));
                style.put("layers", List.of(layer, footprints));
                req.sendJson(200, style);
                return;
            }
            case "dtm":
                sendHgt(req, seg);
                return;
            case "banners":
                sendPng(req, png(640, 240, seg[seg.length - 1].hashCode(), -1, -1));
                return;
            case "t": {
                // The media named by its file or by its full URL: what was uploaded, else a placeholder of the asked size.
                String key = req.param("url", StubServer.tail(seg, 3).split("&")[0]);
                for (Map<String, Object> m : rows("medias")) {
                    String url = String.valueOf(m.get("url")).replace("{base}", srv.getBaseUrl());
                    if (!url.equals(key) && !url.endsWith("/" + key)) continue;
                    if (m.get("_content") != null) req.send(200, "application/octet-stream", (byte[]) m.get("_content"));
                    else sendPng(req, png(Integer.parseInt(seg[1].equals("auto") ? seg[2] : seg[1]), Integer.parseInt(seg[2].equals("auto") ? seg[1] : seg[2]), key.hashCode(), -1, -1));
                    return;
                }
                throw StubServer.ApiError.notFound("Media " + key);
            }
            default:
                throw StubServer.ApiError.notFound("File " + req.path);
        }
    }

    void sendMinimap(StubServer.Req req, String key) throws IOException {
        sendPng(req, png(400, 300, key.hashCode(), -1, -1));
    }

    private static void sendPng(StubServer.Req req, byte[] png) throws IOException {
        req.send(200, "image/png", png);
    }

    /**
     * HGT tiles: N50E005.hgt holds samples x samples big-endian shorts, north row first. A ".zip"
     * name gets the file zipped; a Range header gets a 206 with the asked bytes.
     */
    private void sendHgt(StubServer.Req req, String[] seg) throws IOException {
        String name = seg[seg.length - 1];
        int samples = String.join("/", seg).contains("SRTM3") ? 1201 : 3601;
        boolean zip = name.endsWith(".zip");
        String hgt = zip ? name.substring(0, name.length() - 4) : name;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([NS])(\\d{2})([EW])(\\d{3})").matcher(hgt);
        if (!m.find()) throw StubServer.ApiError.notFound("DTM file " + name);
        int lat0 = Integer.parseInt(m.group(2)) * (m.group(1).equals("S") ? -1 : 1);
        int lng0 = Integer.parseInt(m.group(4)) * (m.group(3).equals("W") ? -1 : 1);
        long size = (long) samples * samples * 2;
        if (zip) {
            req.ex.getResponseHeaders().set("Content-Type", "application/zip");
            req.ex.sendResponseHeaders(200, 0);
            try (ZipOutputStream out = new ZipOutputStream(req.ex.getResponseBody())) {
                out.putNextEntry(new ZipEntry(hgt));
                writeHgt(out, lat0, lng0, samples, 0, size);
                out.closeEntry();
            }
            return;
        }
        long from = 0, to = size - 1;
        String range = req.ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-");
            from = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            req.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        req.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        req.ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = req.ex.getResponseBody()) {
            writeHgt(out, lat0, lng0, samples, from, to + 1);
        }
    }

    private static void writeHgt(OutputStream out, int lat0, int lng0, int samples, long from, long end) throws IOException {
        byte[] buf = new byte[8192];
        int n = 0;
        for (long pos = from & ~1L; pos < end; pos += 2) {
            long i = pos / 2;
            int row = (int) (i / samples), col = (int) (i % samples);
            double lat = lat0 + 1 - row / (double) (samples - 1), lng = lng0 + col / (double) (samples - 1);
            // Every sample is a rounded value of the terrain function, so no void value (-32768,
            // as real SRTM files use for missing data) ever appears.
            short e = (short) Math.round(elevation(lat, lng));
            if (pos >= from) buf[n++] = (byte) (e >> 8);
            if (pos + 1 < end) buf[n++] = (byte) e;
            if (n >= buf.length - 2) {
                out.write(buf, 0, n);
                n = 0;
            }
        }
        out.write(buf, 0, n);
    }

    /** An RGB PNG: a colour from seed, a grid, and the tile's zoom drawn as a bar when z >= 0. */
    static byte[] png(int w, int h, int seed, int z, int tile) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int r0 = 120 + (seed & 0x3f), g0 = 150 + ((seed >> 6) & 0x3f), b0 = 110 + ((seed >> 12) & 0x3f);
            int shade = tile < 0 ? 0 : (tile & 1) * 12;
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean line = x % 64 == 0 || y % 64 == 0 || x == w - 1 || y == h - 1;
                    boolean bar = z >= 0 && y >= 8 && y < 16 && x >= 8 && x < 8 + z * 10;
                    int k = line ? -60 : bar ? -100 : shade;
                    raw.write(clamp(r0 + k));
                    raw.write(clamp(g0 + k));
                    raw.write(clamp(b0 + k));
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream dos = new DeflaterOutputStream(idat)) {
                raw.writeTo(dos);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(png, "IHDR", ihdr.array());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
