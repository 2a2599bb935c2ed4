/*
 * Tests the style-JSON classes. StyleMerger fuses a base map style with overlay styles, and
 * FuseStyleUtils does the same from a map type and overlay layers and writes JSON. StyleOverrider
 * rewrites the glyphs URL on a copy, and Style reads and writes the JSON. In a merge, layers are
 * ordered by type (fill, then line, then symbol here), and a source name already in the base keeps
 * the base definition. The overlay's layer ids go into the "fenvelin:as-overlay" metadata entry,
 * each ended by a semicolon. Unreadable JSON or null gives a null Style instead of an exception.
 */
package com.fenvelin.libs.stylejson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.maps.layers.StyledVectorLayer;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.libs.maps.impl.mapbox.util.FuseStyleUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Map styles fused with the styles of overlay layers, as the map does when an overlay is added.
 */
public class StyleMergerTest {

    /**
     * Base style: an osm vector source, a glyphs template, a centre property that the style
     * classes do not name, a building-3d metadata entry, and two layers given symbol first, fill
     * second.
     */
    private static final String BASE = "{\"version\":8,\"name\":\"base\",\"metadata\":{\"fenvelin:building-3d\":\"osm,building,h,b\"},"
            + "\"sources\":{\"osm\":{\"type\":\"vector\",\"url\":\"https://tiles/osm.json\"}},"
            + "\"glyphs\":\"https://fonts/{fontstack}/{range}.pbf\",\"center\":[4,50],"
            + "\"layers\":[{\"id\":\"labels\",\"type\":\"symbol\",\"source\":\"osm\",\"source-layer\":\"place\",\"layout\":{\"text-field\":\"{name}\"}},"
            + "{\"id\":\"water\",\"type\":\"fill\",\"source\":\"osm\",\"source-layer\":\"water\",\"minzoom\":4.5,\"paint\":{\"fill-color\":\"#00f\"}}]}";
    /**
     * The overlay redefines "osm" with another URL, adds a "trails" source given by tile
     * templates, and has one filtered line layer.
     */
    private static final String OVERLAY = "{\"version\":8,\"name\":\"trails\","
            + "\"sources\":{\"osm\":{\"type\":\"vector\",\"url\":\"https://other/osm.json\"},\"trails\":{\"type\":\"vector\",\"tiles\":[\"https://t/{z}/{x}/{y}.pbf\"]}},"
            + "\"layers\":[{\"id\":\"paths\",\"type\":\"line\",\"source\":\"trails\",\"source-layer\":\"paths\",\"filter\":[\"==\",\"kind\",\"hiking\"]}]}";

    @Test
    public void mergedStyleDrawsLayersByTypeAndKeepsTheFirstSourceOfAName() throws Exception {
        // The base is passed first, so its definitions are the first of each name.
        Style merged = new StyleMerger(StyleMerger.VERSION_8_0, Style.fromJson(BASE), Style.fromJson(OVERLAY)).merge();

        // The input order was labels, water, paths; the output water (fill), paths (line), labels
        // (symbol) shows sorting by layer type rather than by source style.
        assertEquals(Arrays.asList("water", "paths", "labels"), Arrays.asList(
                merged.getLayers().get(0).getId(), merged.getLayers().get(1).getId(), merged.getLayers().get(2).getId()));
        // The base's osm URL wins over the overlay's different one.
        assertEquals("https://tiles/osm.json", merged.getSources().get("osm").getUrl());
        // A source with only a tiles array keeps that array through the merge.
        assertEquals("https://t/{z}/{x}/{y}.pbf", merged.getSources().get("trails").getTiles()[0]);
        // Only the overlay's layers are listed as overlay; the base metadata is kept.
        assertEquals("paths;", merged.getMetadata().get("fenvelin:as-overlay"));
        assertEquals("osm,building,h,b", merged.getMetadata().get("fenvelin:building-3d"));
        // layersAsOverlay reads the entry back as an array, with no empty element for the trailing
        // semicolon.
        assertArrayEqualsList(new String[]{"paths"}, StyleMergerUtils.layersAsOverlay(merged));
    }

    @Test
    public void mergingNoStyleIsRefused() {
        try {
            // A merger given only a version and no style must throw StyleNotMergeableException
            // from merge.
            new StyleMerger(StyleMerger.VERSION_8_0).merge();
        } catch (StyleMerger.StyleNotMergeableException expected) {
            return;
        }
        // Only reached when merge returns normally.
        throw new AssertionError("merge of no style accepted");
    }

    @Test
    public void fusedJsonReadsBackWithTheLayerPropertiesItWasGiven() {
        StyledVectorMapType mapType = new StyledVectorMapType("base", BASE, "https://styles/base.json");
        String json = FuseStyleUtils.fuseToJson(mapType, Collections.singletonList(new StyledVectorLayer("trails", OVERLAY)));

        Style fused = Style.fromJson(json);
        // Index 0 is water, since fusing puts the fill layer first as the merge does.
        Layer water = fused.getLayers().get(0);
        assertEquals("water", water.getSourceLayer());
        // minzoom 4.5 reads back as a number; the absent maxzoom reads back null rather than 0.
        assertEquals(4.5, water.getMinZoom(), 0);
        assertNull(water.getMaxZoom());
        Layer paths = fused.getLayers().get(1);
        // The filter array reads back as a list of its three elements.
        assertEquals(Arrays.asList("==", "kind", "hiking"), paths.getFilter());
        // Checked on the raw text: the key is written hyphenated, as style JSON spells it.
        assertTrue(json.contains("\"source-layer\":\"paths\""));
    }

    @Test
    public void glyphOverrideChangesACopyAndKeepsTheOtherProperties() {
        Style base = Style.fromJson(BASE);
        // applyGlyphOverride returns a new Style, so the base must keep its glyphs.
        Style override = new StyleOverrider(base).applyGlyphOverride();

        assertEquals("https://fonts/{fontstack}/{range}.pbf", base.getGlyphs());
        // Only the path tail is fixed; the host comes from the overrider.
        assertTrue(override.getGlyphs().endsWith("/fonts/{fontstack}/{range}.pbf"));
        assertTrue(!override.getGlyphs().equals(base.getGlyphs()));
        // Properties the style classes do not name (here the map centre) are written back too.
        assertTrue(override.toJson().contains("\"center\":[4,50]"));
        // Reading back the base's own JSON must give the same hash, so nothing toHash covers is
        // lost by toJson.
        assertEquals(base.toHash(), Style.fromJson(base.toJson()).toHash());
    }

    @Test
    public void unreadableStyleJsonGivesNoStyle() {
        assertNull(Style.fromJson("{\"layers\": 12"));
        assertNull(Style.fromJson(null));
    }

    /**
     * Comparing as lists makes a failure print both contents.
     */
    private static void assertArrayEqualsList(String[] expected, String[] actual) {
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }
}
