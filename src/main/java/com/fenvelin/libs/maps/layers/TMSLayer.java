/*
 * Serves raster tiles from a URL template. The constructor turns each <<DYN_…>> token into its
 * bare DYN_… form once, and getMapTileURL then substitutes the zoom and tile coordinates for each
 * request. tileLoad downloads that URL and returns null instead of throwing on any error.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.HttpUtils;

public class TMSLayer extends RasterLayer {
    protected String mUrlScheme;
    
    public static final String STRING_REPLACEMENT_Z = "<<DYN_Z>>";
    public static final String STRING_REPLACEMENT_Y = "<<DYN_Y>>";
    public static final String STRING_REPLACEMENT_X = "<<DYN_X>>";
    public static final String STRING_REPLACEMENT_YTMS = "<<DYN_YTMS>>";
    public static final String STRING_REPLACEMENT_XTMS = "<<DYN_XTMS>>";

    public TMSLayer(String urlScheme, String name) {
        mName = name;
        mUrlScheme = buildUrlScheme(urlScheme);
    }

    /**
     * Only the angle brackets are removed, so a template may use either form of each token.
     */
    private String buildUrlScheme(String urlScheme) {
        String out = urlScheme;
        out = out.replace(STRING_REPLACEMENT_Z, "DYN_Z");
        out = out.replace(STRING_REPLACEMENT_Y, "DYN_Y");
        out = out.replace(STRING_REPLACEMENT_X, "DYN_X");

        out = out.replace(STRING_REPLACEMENT_YTMS, "DYN_YTMS");
        out = out.replace(STRING_REPLACEMENT_XTMS, "DYN_XTMS");
        return out;
    }

    public String getMapTileURL(int x, int y, int zoom) {
        String url = mUrlScheme.replace("DYN_Z", "" + zoom);

        // Whether the XTMS token is present selects the scheme for both axes. For example, at zoom
        // 3 maxx is 8, so x = 10 becomes 2 and y = 1 becomes 8 - 1 - 1 = 6.
        if(mUrlScheme.contains("DYN_XTMS")) {
            // TMS numbering: x wraps around, y counts rows from the bottom
            int maxx = (1 << zoom);
            url = url.replace("DYN_XTMS", "" + (x % maxx));
            url = url.replace("DYN_YTMS", "" + ( maxx - y - 1));
        } else {
            url = url.replace("DYN_X", "" + x);
            url = url.replace("DYN_Y", "" + y);
        }
        return url;
    }

    @Override
    public byte[] tileLoad(int x, int y, int zoom) {
        try {
            String src = getMapTileURL(x, y, zoom);
            GLog.v("lib-fenvelin-carto", "Loading overlay tile: preparing download of " + src);

            byte[] data = HttpUtils.download(src);
            return data;

        } catch (Exception e) {
            GLog.e("lib-fenvelin-carto", "Loading overlay tile failed!", e);
            return null;
        }
    }

    public int getSourceMaxZoomLevel() {
        // maxzoom comes from the superclass.
        return maxzoom;
    }
}
