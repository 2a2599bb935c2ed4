/*
 * Maps http(s) links on known hosts to the app's own Uris. Shop-host links keep their path and
 * query under the shop screen, and website or short links shaped /kind/id become screen/id Uris.
 * Shop links are checked first. Any Uri that matches no rule, including one with an unknown kind
 * or fewer than two path segments, is returned as given.
 */
package com.belveria.utils;

import android.net.Uri;

import java.util.List;

/**
 * Translates the links that the app shares (website pages, short links, shop pages) into the app's
 * own "sitytrail://" Uris, so that AppUriResolver opens the matching screen.
 */
public class WebsiteUriTranslator {

    private static final String WEBSITE_HOST = "hikebook.example";
    private static final String LINKS_HOST = "links.example";
    private static final String SHOP_HOST = "shop.vendor.example";

    public static boolean isWebsiteUri(Uri uri) {
        String host = uri.getHost();
        if (host == null || !isHttp(uri)) return false;
        // The website host matches with or without a www prefix; the short-link host matches only
        // exactly.
        return host.equals(WEBSITE_HOST) || host.equals("www." + WEBSITE_HOST) || host.equals(LINKS_HOST);
    }

    public static boolean isShopUri(Uri uri) {
        String host = uri.getHost();
        return host != null && isHttp(uri) && host.equals(SHOP_HOST);
    }

    /**
     * Website and short links: t = trail, p = place, u = user, c = community, l = list (folder),
     * b = beacon. Shop pages keep their path and query. Anything else is returned unchanged.
     */
    public static Uri translate(Uri uri) {
        if (isShopUri(uri)) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            // The question mark is added only when a query exists, so a link without a query ends
            // at its path.
            String query = uri.getQuery() == null ? "" : "?" + uri.getQuery();
            return Uri.parse("sitytrail://shop" + path + query);
        }
        if (isWebsiteUri(uri)) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() >= 2) {
                String kind = segments.get(0);
                String id = segments.get(1);
                String screen = null;
                if (kind.equals("t")) screen = "trails";
                else if (kind.equals("p")) screen = "pois";
                else if (kind.equals("u")) screen = "users";
                else if (kind.equals("c")) screen = "communities";
                else if (kind.equals("l")) screen = "folders";
                else if (kind.equals("b")) screen = "beacon";
                if (screen != null) {
                    return Uri.parse("sitytrail://" + screen + "/" + id);
                }
            }
        }
        return uri;
    }

    private static boolean isHttp(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }
}
