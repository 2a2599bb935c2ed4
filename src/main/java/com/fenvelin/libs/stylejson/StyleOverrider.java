/*
 * Produces modified copies of a style. Each apply method deep-copies the current style through a
 * JSON round trip, changes the copy and then makes it the current style, so successive calls build
 * on one another. applyMaskCountry first adds the countries vector source, then appends a white
 * fill layer that covers the chosen country.
 */
package com.fenvelin.libs.stylejson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenvelin.libs.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class StyleOverrider {
    private Style style;

    public StyleOverrider (Style style) {
        this.style = style;
    }

    public Style applyGlyphOverride() {
        Style override = Style.fromJson(this.style.toJson());

        override.setGlyphs("https://carto.tiles.example/fonts/{fontstack}/{range}.pbf");
        this.style = override;
        return override;
    }

    public Style applyMaskCountry(String countryCode) {
        Style override = applyMaskCountryForSource();

        Layer layer = new Layer();
        layer.setId("mask_country");
        layer.setType("fill");
        layer.setSource("mask_countries");
        layer.setSourceLayer("masked_countries");
        HashMap<String, Object> paint = new HashMap<>();
        paint.put("fill-color", "rgba(255,255,255,1)");
        layer.setPaint(paint);
        layer.setFilter(buildFilter(countryCode));

        // Appended last, so the mask is drawn above every existing layer.
        override.getLayers().add(layer);
        this.style = override;
        return override;
    }
    public Style applyMaskCountryForSource() {
        Style override = Style.fromJson(this.style.toJson());

        Source source = new Source();
        source.setType("vector");
        source.setUrl("https://acc-carto.tiles.example/data/countries.json");
        override.getSources().put("mask_countries", source);
        this.style = override;
        return this.style;
    }

    private Object buildFilter(String countryCode) {
        try {
            // The country code is written as an escaped JSON string literal
            String countryLiteral = JsonUtils.getObjectMapper().writeValueAsString(countryCode);
            // Writing the code through the mapper escapes any quotes in it. FR becomes the literal
            // "FR" inside ['all', ['==', 'cntr_id', "FR"]], which is read back as nested lists. A
            // parse failure surfaces as an unchecked RuntimeException.
            return JsonUtils.getObjectMapper().readValue("[\'all\', [\'==\', \'cntr_id\', "+countryLiteral+"]]", ArrayList.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
