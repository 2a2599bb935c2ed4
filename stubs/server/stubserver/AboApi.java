// Stands in for the subscriptions API service "abo" (GLVAboApiClient): the signed-in user's
// subscription and subscription-group activations and trials. It answers unpaid: Google Play purchases
// are refused and the seed's subscriptions offer no trial; a test's own call (StubServer.subscribe) gives one.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AboApi {

    private static final long DAY = 24L * 3600 * 1000;

    private final StubServer srv;
    private final Store db;

    AboApi(StubServer srv) {
        this.srv = srv;
        this.db = srv.store;
    }

    @SuppressWarnings("unchecked")
    void handle(StubServer.Req req, String action) throws IOException {
        int me = CatalogApi.need(srv.catalog.auth(req));
        String[] a = action.split("/");
        if (a.length < 2 || !a[0].equals("subscriptions") || !a[1].equals("activations")) throw StubServer.ApiError.notFound("Abo action " + action);
        Map<String, Object> d = new LinkedHashMap<>();
        if (a.length == 2) {
            String platform = req.param("platform", "mobile");
            Map<String, Object> list = new LinkedHashMap<>();
            List<Object> subs = new ArrayList<>(), groups = new ArrayList<>();
            for (Map<String, Object> act : activations(me)) {
                Map<String, Object> sub = subscription(String.valueOf(act.get("subscriptionRef")));
                List<Object> platforms = sub == null ? null : (List<Object>) sub.get("platforms");
                if (platforms != null && !platforms.contains(platform)) continue;
                subs.add(activationView(act));
                for (Object g : sub == null ? new ArrayList<>() : (List<Object>) sub.getOrDefault("groups", new ArrayList<>())) {
                    groups.add(groupView(act, String.valueOf(g)));
                }
            }
            list.put("subscriptionsactivations", subs);
            list.put("subscriptionsgroupsActivations", groups);
            list.put("priceChangeScheduled", false);
            d.put("subscriptionsactivations", list);
        } else if (a[2].equals("google") && req.isPost()) {
            // No store can confirm a payment here: a purchase is refused, nothing is activated.
            throw StubServer.ApiError.denied("Payment not verified");
        } else if (a[2].equals("groups")) {
            String group = a.length > 3 ? a[3] : "";
            Map<String, Object> best = null;
            for (Map<String, Object> act : activations(me)) {
                Map<String, Object> sub = subscription(String.valueOf(act.get("subscriptionRef")));
                if (sub != null && ((List<Object>) sub.getOrDefault("groups", new ArrayList<>())).contains(group)
                        && (best == null || end(act) > end(best))) best = act;
            }
            d.put("subscriptiongroupactivation", best == null ? null : groupView(best, group));
            String trialRef = req.param("trial_subscription_ref");
            d.put("trialAvailable", trialRef != null && trialAvailable(me, trialRef));
        } else {
            String ref = a[2];
            Map<String, Object> sub = subscription(ref);
            if (sub == null) throw StubServer.ApiError.notFound("Subscription " + ref);
            String sub2 = a.length > 3 ? a[3] : "";
            if (sub2.equals("trial")) {
                d.put("trialAvailable", trialAvailable(me, ref));
            } else if (sub2.equals("activatetrial")) {
                boolean ok = trialAvailable(me, ref);
                if (ok) activate(me, sub, "trial", ((Number) sub.getOrDefault("trialDays", 7)).doubleValue()).put("_trial", true);
                d.put("activated", ok);
            } else {
                Map<String, Object> current = null;
                for (Map<String, Object> act : activations(me)) if (ref.equals(act.get("subscriptionRef"))) current = act;
                d.put("subscriptionactivation", current == null ? null : activationView(current));
                d.put("trialAvailable", trialAvailable(me, ref));
            }
        }
        req.sendData(d);
    }

    /** Latest end date (ms) of the user's activations that give the map type group, or null. */
    @SuppressWarnings("unchecked")
    Long groupExpiration(int me, String group) {
        Long best = null;
        for (Map<String, Object> act : activations(me)) {
            Map<String, Object> sub = subscription(String.valueOf(act.get("subscriptionRef")));
            if (sub != null && ((List<Object>) sub.getOrDefault("groups", new ArrayList<>())).contains(group)) {
                best = best == null ? end(act) : Math.max(best, end(act));
            }
        }
        return best;
    }

    private List<Map<String, Object>> activations(int me) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (db.table("activations")) {
            for (Map<String, Object> act : db.table("activations")) {
                if (String.valueOf(me).equals(String.valueOf(act.get("_user")))) out.add(act);
            }
        }
        return out;
    }

    private Map<String, Object> subscription(String ref) {
        synchronized (db.table("subscriptions")) {
            for (Map<String, Object> s : db.table("subscriptions")) if (ref.equals(s.get("subscriptionRef"))) return s;
        }
        return null;
    }

    private boolean trialAvailable(int me, String ref) {
        Map<String, Object> sub = subscription(ref);
        if (sub == null || !Boolean.TRUE.equals(sub.get("trial"))) return false;
        for (Map<String, Object> act : activations(me)) if (ref.equals(act.get("subscriptionRef"))) return false;
        return true;
    }

    @SuppressWarnings("unchecked")
    void subscribe(int me, String ref, double days) {
        Map<String, Object> sub = subscription(ref);
        activate(me, sub, String.valueOf(((List<Object>) sub.get("products")).get(0)), days);
    }

    private Map<String, Object> activate(int me, Map<String, Object> sub, String product, double days) {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("_user", me);
        act.put("subscriptionId", sub.get("subscriptionId"));
        act.put("subscriptionRef", sub.get("subscriptionRef"));
        act.put("startDate", System.currentTimeMillis());
        act.put("duration", days);
        act.put("autoRenew", false);
        act.put("currentProductRef", product);
        act.put("initialProductRef", product);
        db.insert("activations", act);
        act.put("activationId", act.get("id"));
        return act;
    }

    private static long end(Map<String, Object> act) {
        return ((Number) act.get("startDate")).longValue() + (long) (((Number) act.get("duration")).doubleValue() * DAY);
    }

    private Map<String, Object> activationView(Map<String, Object> act) {
        Map<String, Object> v = db.view(act);
        v.remove("id");
        return v;
    }

    private Map<String, Object> groupView(Map<String, Object> act, String group) {
        Map<String, Object> v = activationView(act);
        v.remove("subscriptionId");
        v.remove("subscriptionRef");
        v.put("groupRef", group);
        return v;
    }
}
