package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.stylejson.Style;

public class StyledVectorLayer extends VectorLayer implements IdentifiableOverlay {

    protected final Style mStyle;

    /**
     * Construit une StyledVectorLayer à partir du Json de style Mapbox
     * @param name Le nom de la layer
     * @param styleJson Le style JSON
     */
    public StyledVectorLayer(String name, String styleJson) {
        // The JSON is parsed once, here, and the Style stays fixed afterwards.
        this(name, Style.fromJson(styleJson));
    }

    public StyledVectorLayer(String name, Style style) {
        mName = name;
        mStyle = style;
    }

    public Style getStyle() {
        return mStyle;
    }
}
