/*
 * Two helpers around StyleMerger. One downloads styles from URLs, merges them and returns JSON.
 * The other reads back which layer ids a merged style marks as overlay.
 */
package com.fenvelin.libs.stylejson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.util.HttpUtils;

import java.io.IOException;

public class StyleMergerUtils {
    /**
     * URLs are fetched one after another in argument order, which becomes the merge order. Merging
     * always uses the 8.0 sprite rules.
     */
    public static String mergeStyleUrls(String... styleUrls) throws IOException, StyleMerger.StyleNotMergeableException {
        Style[] styles = new Style[styleUrls.length];

        for (int i = 0; i < styleUrls.length; i++) {
            styles[i] = Style.fromJson(HttpUtils.get(styleUrls[i]).asString());
        }

        StyleMerger merger = new StyleMerger(StyleMerger.VERSION_8_0, styles);
        Style resultStyle = merger.merge();

        ObjectMapper om = new ObjectMapper();
        return om.writeValueAsString(resultStyle);
    }

    public static String[] layersAsOverlay(Style style) {
        String asOverlay = (String) style.getMetadata().get("fenvelin:as-overlay");

        // A style without the marker, such as one never merged, counts all its layers as overlay,
        // in their stored order.
        if (asOverlay == null) {
            String[] layersIds = new String[style.getLayers().size()];

            for (int i = 0; i < style.getLayers().size(); i++) {
                layersIds[i] = style.getLayers().get(i).getId();
            }
            return layersIds;
        }
        return asOverlay.split(";");
    }
}
