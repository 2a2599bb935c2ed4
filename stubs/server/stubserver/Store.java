// Stands in for the maker's server-side databases: tables of JSON objects kept in memory, seeded
// from seed.json, with the site API's query rules (f_* filters, sort=field_order[_lat_lon],
// page/pagesize/lastresult/nocount pagination) and the sign-in state (SSO tokens).
package stubserver;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    /** Seed shipped beside the sources; also looked up on the class path as /stubserver/seed.json. */
    public static final String DEFAULT_SEED = "stubs/server/stubserver/seed.json";

    static final String[] LANGS = {"Fr", "En", "Nl", "De", "Es", "It"};

    /** Reference keys expanded on output: key -> table of the referenced object. */
    private static final Map<String, String> REFS = new LinkedHashMap<>();

    static {
        for (String k : new String[]{"mainCategory", "categories", "parentCategory"}) REFS.put(k, "categories");
        for (String k : new String[]{"idUserOwner", "idUserCreator", "idUser", "idUserPublisher", "userId", "users", "validatedBy", "hiddenBy"}) REFS.put(k, "users");
        for (String k : new String[]{"idCommunityOwner", "idCommunity", "communities"}) REFS.put(k, "communities");
        REFS.put("medias", "medias");
        REFS.put("pois", "pois");
    }

    final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();
    final Map<String, Integer> tokens = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    static Store load(String seedPath) throws IOException {
        Map<String, Object> seed;
        File f = new File(seedPath != null ? seedPath : DEFAULT_SEED);
        InputStream res = Store.class.getResourceAsStream("/stubserver/seed.json");
        if (seedPath == null && !f.exists() && res != null) {
            seed = StubServer.JSON.readValue(res, new TypeReference<Map<String, Object>>() {});
        } else {
            seed = StubServer.JSON.readValue(f, new TypeReference<Map<String, Object>>() {});
        }
        Store s = new Store();
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (e.getValue() instanceof List) {
                List<Map<String, Object>> rows = Collections.synchronizedList(new ArrayList<>());
                for (Object o : (List<Object>) e.getValue()) rows.add((Map<String, Object>) o);
                s.tables.put(e.getKey(), rows);
            }
        }
        return s;
    }

    // ---------------------------------------------------------------- rows

    List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    static String idKey(String table) {
        return table.equals("users") ? "userId" : "id";
    }

    Map<String, Object> find(String table, Object id) {
        if (id == null) return null;
        String key = idKey(table);
        synchronized (table(table)) {
            for (Map<String, Object> row : table(table)) {
                if (String.valueOf(row.get(key)).equals(String.valueOf(id))) return row;
            }
        }
        return null;
    }

    Map<String, Object> get(String table, Object id, String what) {
        Map<String, Object> row = find(table, id);
        if (row == null) throw StubServer.ApiError.notFound(what + " " + id);
        return row;
    }

    /** Adds a row with the next free id of its table. */
    Map<String, Object> insert(String table, Map<String, Object> row) {
        String key = idKey(table);
        synchronized (table(table)) {
            long max = 0;
            for (Map<String, Object> r : table(table)) {
                Object v = r.get(key);
                if (v instanceof Number) max = Math.max(max, ((Number) v).longValue());
            }
            row.put(key, (int) (max + 1));
            table(table).add(row);
        }
        return row;
    }

    boolean delete(String table, Object id) {
        Map<String, Object> row = find(table, id);
        return row != null && table(table).remove(row);
    }

    // ---------------------------------------------------------------- users and tokens

    Map<String, Object> userByApiKey(String apikey) {
        synchronized (table("users")) {
            for (Map<String, Object> u : table("users")) {
                if (apikey != null && apikey.equals(sso(u).get("apikey"))) return u;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sso(Map<String, Object> user) {
        return (Map<String, Object>) user.computeIfAbsent("_sso", k -> new LinkedHashMap<>());
    }

    String newToken(Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, ((Number) user.get("userId")).intValue());
        return token;
    }

    /** Resolves "me" to the caller's id; other values are user ids or publish names. */
    Map<String, Object> user(String idOrName, Integer me) {
        if (idOrName.equals("me")) {
            if (me == null) throw StubServer.ApiError.denied("Authentication needed");
            return get("users", me, "User");
        }
        Map<String, Object> u = find("users", idOrName);
        if (u != null) return u;
        synchronized (table("users")) {
            for (Map<String, Object> row : table("users")) {
                if (idOrName.equalsIgnoreCase(String.valueOf(row.get("publishName")))) return row;
            }
        }
        throw StubServer.ApiError.notFound("User " + idOrName);
    }

    // ---------------------------------------------------------------- output

    /** A copy for the wire: internal "_" keys dropped, {id} references replaced by the objects. */
    Map<String, Object> view(Map<String, Object> row) {
        return view(row, 0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> view(Map<String, Object> row, int depth) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            Object v = e.getValue();
            String refTable = REFS.get(e.getKey());
            // Categories come whole at any depth (with their parents), also inside a trail's place.
            if (refTable != null && v instanceof Map && (depth < 3 || refTable.equals("categories"))) {
                Map<String, Object> ref = find(refTable, ((Map<String, Object>) v).get(idKey(refTable)));
                v = ref != null ? view(ref, depth + 1) : v;
            } else if (v instanceof Map) {
                v = view((Map<String, Object>) v, depth + 1);
            } else if (v instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object o : (List<Object>) v) {
                    Map<String, Object> cat = e.getKey().equals("categoriesCollection") && o instanceof Map ? find("categories", ((Map<String, Object>) o).get("id")) : null;
                    list.add(o instanceof Map ? view(cat != null ? cat : (Map<String, Object>) o, depth + 1) : o);
                }
                v = list;
            }
            out.put(e.getKey(), v);
        }
        return out;
    }

    static Map<String, Object> ref(String key, Object id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, id);
        return m;
    }

    // ---------------------------------------------------------------- queries

    /** Filters, sorts and pages rows, then puts the page under listKey with the paging fields. */
    Map<String, Object> query(List<Map<String, Object>> rows, StubServer.Req req, String listKey, java.util.function.Predicate<Map<String, Object>> extra) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (rows) {
            for (Map<String, Object> r : rows) {
                if ((extra == null || extra.test(r)) && matchesFilters(r, req)) list.add(r);
            }
        }
        String sort = req.param("sort");
        if (sort != null && !sort.isEmpty()) list.sort(comparator(sort));

        Map<String, Object> data = new LinkedHashMap<>();
        Integer page = req.intParam("page");
        Integer size = req.intParam("pagesize");
        boolean count = !"1".equals(req.param("nocount"));
        List<Map<String, Object>> slice;
        if (page == null) {
            slice = list;
            data.put("pageNumber", null);
            data.put("pageSize", null);
            data.put("totalResults", list.size());
            data.put("maxPages", null);
        } else {
            if (size == null) size = 10;
            if (page < 1 || size < 1) throw StubServer.ApiError.bad("Pagination page and page size must be positive");
            int from = (page - 1) * size;
            String last = req.param("lastresult");
            if (page > 1 && last != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (String.valueOf(list.get(i).get("id")).equals(last)) {
                        from = i + 1;
                        break;
                    }
                }
            }
            slice = from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
            data.put("pageNumber", page);
            data.put("pageSize", size);
            data.put("totalResults", count ? list.size() : null);
            data.put("maxPages", count ? list.size() / size + 1 : null);
        }
        boolean min = "1".equals(req.param("min_details"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : slice) {
            Map<String, Object> v = view(r);
            if (min) v.keySet().removeIf(k -> k.startsWith("desc") || k.equals("trace_wkt") || k.endsWith("Collection"));
            out.add(v);
        }
        data.put(listKey, out);
        return data;
    }

    private boolean matchesFilters(Map<String, Object> row, StubServer.Req req) {
        for (Map.Entry<String, List<String>> p : req.params.entrySet()) {
            if (!p.getKey().startsWith("f_")) continue;
            String name = p.getKey().substring(2);
            String type = "base";
            if (name.startsWith("rel_") || name.startsWith("crit_")) {
                type = name.substring(0, name.indexOf('_'));
                name = name.substring(type.length() + 1);
            }
            for (String value : p.getValue()) {
                if (!value.isEmpty() && !matches(row, type, name, value)) return false;
            }
        }
        return true;
    }

    /** One f_ filter as FilterCriteria writes it: [op_]value, 'strings', a,b lists, date_<op><ms>. */
    boolean matches(Map<String, Object> row, String type, String field, String raw) {
        String op = "eq";
        String value = raw;
        if (raw.equals("null") || raw.equals("notnull")) {
            op = raw;
        } else if (raw.startsWith("date_")) {
            String rest = raw.substring(5);
            int i = 0;
            while (i < rest.length() && Character.isLetter(rest.charAt(i))) i++;
            op = rest.substring(0, i);
            value = rest.substring(i);
        } else if (!raw.startsWith("'") && raw.contains("_")) {
            op = raw.substring(0, raw.indexOf('_'));
            value = raw.substring(raw.indexOf('_') + 1);
        }
        List<Object> actual = fieldValues(row, type, field);
        switch (op) {
            case "null": return actual.isEmpty();
            case "notnull": return !actual.isEmpty();
            case "within": {
                String[] b = value.split(",");
                Double lat = num(row.get("latitude")), lng = num(row.get("longitude"));
                return lat != null && lng != null && lng >= Double.parseDouble(b[0]) && lat >= Double.parseDouble(b[1])
                        && lng <= Double.parseDouble(b[2]) && lat <= Double.parseDouble(b[3]);
            }
            case "in":
            case "notin": {
                boolean any = false;
                for (String item : value.split(",")) any |= anyEquals(actual, unquote(item));
                return op.equals("in") == any;
            }
            case "neq": return !anyEquals(actual, unquote(value));
            case "eq":
            case "lk": {
                if (value.startsWith("'")) {
                    String needle = unquote(value).toLowerCase(Locale.ROOT);
                    for (Object a : actual) if (String.valueOf(a).toLowerCase(Locale.ROOT).contains(needle)) return true;
                    return false;
                }
                return anyEquals(actual, value);
            }
            default: {
                Double v = num(value);
                for (Object a : actual) {
                    Double x = num(a);
                    if (x == null || v == null) continue;
                    if ((op.equals("l") && x < v) || (op.equals("leq") && x <= v) || (op.equals("m") && x > v) || (op.equals("meq") && x >= v)) return true;
                }
                return false;
            }
        }
    }

    /** Values a filter looks at: owner, community, folder and category relations, or the field. */
    @SuppressWarnings("unchecked")
    List<Object> fieldValues(Map<String, Object> row, String type, String field) {
        List<Object> out = new ArrayList<>();
        switch (field) {
            case "user":
            case "idUser":
            case "owner":
                for (String k : new String[]{"idUserOwner", "idUser", "userId", "users"}) {
                    Object v = row.get(k);
                    if (v instanceof Map) out.add(((Map<String, Object>) v).get("userId"));
                }
                return out;
            case "community":
                for (String k : new String[]{"idCommunityOwner", "idCommunity", "communities"}) {
                    Object v = row.get(k);
                    if (v instanceof Map) out.add(((Map<String, Object>) v).get("id"));
                }
                return out;
            case "folder":
                synchronized (table("folders")) {
                    for (Map<String, Object> f : table("folders")) {
                        for (String k : new String[]{"_trails", "_pois"}) {
                            List<Object> ids = (List<Object>) f.get(k);
                            if (ids != null && k.equals(isTrail(row) ? "_trails" : "_pois") && ids.contains(row.get("id"))) out.add(f.get("id"));
                        }
                    }
                }
                return out;
            case "category":
            case "activity":
            case "categories":
                for (Object c : categoriesOf(row)) {
                    out.add(c);
                    Map<String, Object> cat = find("categories", c);
                    if (cat != null && cat.get("parentCategory") instanceof Map) out.add(((Map<String, Object>) cat.get("parentCategory")).get("id"));
                }
                return out;
            case "name":
                for (String l : LANGS) if (row.get("name" + l) != null) out.add(row.get("name" + l));
                if (row.get("name") != null) out.add(row.get("name"));
                return out;
            default:
                Object v = field.equals("rating") ? rating(row) : row.get(field);
                if (v instanceof Map) v = ((Map<String, Object>) v).get("id");
                if (v instanceof List) out.addAll((List<Object>) v);
                else if (v != null) out.add(v);
                return out;
        }
    }

    /** Review count and rating (the average note of the object's reviews, null without one) of the trail or poi its reviews name under key. */
    Map<String, Object> rating(Object id, String key) {
        int n = 0;
        double sum = 0;
        synchronized (table("reviews")) {
            for (Map<String, Object> r : table("reviews")) {
                if (String.valueOf(id).equals(String.valueOf(CatalogApi.refId(r, key, "id"))) && r.get("note") instanceof Number) {
                    n++;
                    sum += ((Number) r.get("note")).doubleValue();
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("reviewsCount", n);
        out.put("rating", n == 0 ? null : sum / n);
        return out;
    }

    /** The rating that a trail's or poi's views carry, for the rating filter and sort. */
    private Object rating(Map<String, Object> row) {
        return rating(row.get("id"), isTrail(row) ? "idTrail" : "idPoi").get("rating");
    }

    /** Whether the row is a trail's (it has a trace or a length) rather than a poi's. */
    static boolean isTrail(Map<String, Object> row) {
        return row.containsKey("trace_wkt") || row.containsKey("length");
    }

    @SuppressWarnings("unchecked")
    static List<Object> categoriesOf(Map<String, Object> row) {
        List<Object> out = new ArrayList<>();
        if (row.get("mainCategory") instanceof Map) out.add(((Map<String, Object>) row.get("mainCategory")).get("id"));
        for (String k : new String[]{"trailsCategoriesCollection", "categoriesCollection"}) {
            if (!(row.get(k) instanceof List)) continue;
            for (Object o : (List<Object>) row.get(k)) {
                Map<String, Object> m = (Map<String, Object>) o;
                Object c = m.get("categories") instanceof Map ? ((Map<String, Object>) m.get("categories")).get("id") : m.get("id");
                if (c != null && !out.contains(c)) out.add(c);
            }
        }
        return out;
    }

    /** sort=field[_asc|_desc][_lat_lon] as SortParams writes it. */
    @SuppressWarnings("unchecked")
    Comparator<Map<String, Object>> comparator(String sort) {
        String[] p = sort.split("_");
        String field = p[0];
        boolean desc = p.length > 1 && p[1].equals("desc");
        Double lat = p.length >= 4 ? Double.valueOf(p[2]) : null;
        Double lon = p.length >= 4 ? Double.valueOf(p[3]) : null;
        return Comparator.comparing((Map<String, Object> row) -> {
            Object v;
            if ((field.equals("depart") || field.equals("location") || field.equals("distance")) && lat != null) {
                Double la = num(row.get("latitude")), lo = num(row.get("longitude"));
                v = la == null || lo == null ? null : Math.hypot(la - lat, (lo - lon) * Math.cos(Math.toRadians(lat)));
            } else if (field.equals("duration") || field.equals("difficulty")) {
                List<Object> tc = (List<Object>) row.get("trailsCategoriesCollection");
                v = tc == null || tc.isEmpty() ? null : ((Map<String, Object>) tc.get(0)).get(field);
            } else if (field.equals("name")) {
                v = row.get("nameEn") != null ? row.get("nameEn") : row.get("nameFr") != null ? row.get("nameFr") : row.get("name");
            } else {
                v = field.equals("rating") ? rating(row) : row.get(field);
            }
            return (Comparable) (v instanceof Number ? (Comparable) ((Number) v).doubleValue() : v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : null);
        }, Comparator.nullsLast(desc ? Comparator.<Comparable>reverseOrder() : Comparator.<Comparable>naturalOrder()));
    }

    static boolean anyEquals(List<Object> actual, String value) {
        for (Object a : actual) {
            Double x = num(a), y = num(value);
            if (x != null && y != null ? x.doubleValue() == y.doubleValue() : String.valueOf(a).equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    static Double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null) return null;
        try {
            return Double.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
