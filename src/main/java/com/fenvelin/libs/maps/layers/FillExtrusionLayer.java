/*
 * A styled vector layer whose style is built in code from layer metadata, not read from JSON. When
 * the metadata carries a "fenvelin:building-3d" entry, the style gets one fill-extrusion layer.
 * That layer draws features of the named source and source layer as grey, translucent 3D blocks
 * from zoom 16 up. Their height and base each come from a feature property or from a fixed number.
 * With no such entry the style has no layers at all.
 */
package com.fenvelin.libs.maps.layers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenvelin.libs.stylejson.Layer;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.android.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.maplibre.android.maps.MapLibreMap;

public class FillExtrusionLayer extends StyledVectorLayer implements IdentifiableOverlay {
    public FillExtrusionLayer(String mName, Map<String, Object> metadata) {
        super(mName, buildStyleDynamicallyFromMetadata(mName, metadata).toJson());
    }

    /**
     * The style is version 8, with empty layer, source and metadata containers. The style declares
     * no sources itself; sourceId only names one.
     */
    private static Style buildStyleDynamicallyFromMetadata(String fillExtrusionLayerId, Map<String, Object> metadata) {
        Style style = new Style();

        style.setVersion(8);
        style.setName(fillExtrusionLayerId);
        style.setLayers(new ArrayList<>());
        style.setSources(new HashMap<>());
        style.setMetadata(new HashMap<>());

        // Analizar metadata
        // Comprobamos que tiene "fenvelin:building-3d" con valor "{source id},{source-layer id},{height property},{base property}"
        if(metadata != null && metadata.get("fenvelin:building-3d") != null) {
            // The value must have at least four comma-separated parts, or the indexing below
            // throws ArrayIndexOutOfBoundsException. Parts are not trimmed, and any parts after
            // the fourth are ignored. Example: "composite,building,height,0" gives the height
            // expression ["get", "height"] and the base 0.0.
            String rawConf = (String) metadata.get("fenvelin:building-3d");
            String[] spl = rawConf.split(",");
            String sourceId = spl[0];
            String sourceLayer = spl[1];
            String heightProperty = spl[2];
            String baseProperty = spl[3];

            Layer fillExtrusionLayer = new Layer();
            // The layer id is derived from the layer name, so two layers with the same name
            // produce the same id.
            fillExtrusionLayer.setId("fill-extrusion-"+fillExtrusionLayerId);
            fillExtrusionLayer.setType("fill-extrusion");
            fillExtrusionLayer.setSourceLayer(sourceLayer);
            fillExtrusionLayer.setSource(sourceId);
            fillExtrusionLayer.setMinZoom(16);
            fillExtrusionLayer.setPaint(new HashMap<>());
            fillExtrusionLayer.setLayout(new HashMap<>());
            fillExtrusionLayer.getPaint().put("fill-extrusion-color", "#aaa");
            fillExtrusionLayer.getPaint().put("fill-extrusion-height", buildPropertyBasedValueIfApplicable(heightProperty));
            fillExtrusionLayer.getPaint().put("fill-extrusion-base", buildPropertyBasedValueIfApplicable(baseProperty));// ["get", baseProperty]
            fillExtrusionLayer.getPaint().put("fill-extrusion-opacity", 0.8);

            style.addLayer(fillExtrusionLayer);
        }
        return style;
    }

    /**
     * A numeric string becomes a constant double. Anything else becomes a ["get", property]
     * expression, built by parsing JSON text, which reads that property from each feature. A
     * property containing a double quote or a backslash makes that text invalid, and the parse
     * error is rethrown unchecked.
     */
    private static Object buildPropertyBasedValueIfApplicable(String property) {
        try {
            return NumberUtils.isNumeric(property) ? Double.parseDouble(property) : JsonUtils.getObjectMapper().readValue("[\"get\", \"" + property + "\"]", ArrayList.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The add and remove hooks do nothing for this layer.
     */
    public void doWhenAdded(MapLibreMap map) {

    }

    public void doWhenRemoved(MapLibreMap map) {

    }
}
