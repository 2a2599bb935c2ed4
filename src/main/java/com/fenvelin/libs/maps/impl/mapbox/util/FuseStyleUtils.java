/*
 * Builds one style JSON string for a vector map type plus its overlay layers. The map type's style
 * comes first, each layer's style is added after it, and the list is merged when there is more
 * than one. A country mask, if the map type has one, is applied to the result. It returns null
 * when the styles cannot be merged.
 */
package com.fenvelin.libs.maps.impl.mapbox.util;

import com.fenvelin.libs.maps.layers.StyledVectorLayer;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.stylejson.StyleMerger;
import com.fenvelin.libs.stylejson.StyleOverrider;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.List;

public class FuseStyleUtils {

    public static String fuseToJson(StyledVectorMapType styledVectorMapType, List<StyledVectorLayer> layers) {
        List<Style> styles = new ArrayList<>();
        // The base style goes first and the layer styles follow in list order, so the merger
        // receives them in that order. A null layers list throws here.
        styles.add(styledVectorMapType.getStyle());
        for(StyledVectorLayer layer : layers) {
            styles.add(layer.getStyle());
        }

        Style mergedStyle;
        // With an empty layer list there is nothing to merge, and the base style is used as is.
        if(styles.size() > 1) {
            Style[] styleArray = new Style[styles.size()];
            styles.toArray(styleArray);
            try {
                mergedStyle = new StyleMerger(80, styleArray).merge();
            } catch (StyleMerger.StyleNotMergeableException e) {
                GLog.w(FuseStyleUtils.class, "Cannot fuse json styling");
                // Callers must handle null. No partial style is produced when merging fails.
                return null;
            }
        } else {
            mergedStyle = styles.get(0);
        }

        // The mask is applied after merging, so it acts on the combined style rather than on the
        // base style alone.
        if(styledVectorMapType.getCountryMask() != null) {
            StyleOverrider styleOverrider = new StyleOverrider(mergedStyle);
            mergedStyle = styleOverrider.applyMaskCountry(styledVectorMapType.getCountryMask());
        }
        return mergedStyle.toJson();
    }

}
