/*
 * Merges several map style documents into one new style. Sources, layers, sprite, glyphs and
 * metadata are each combined by their own rule, and the first style acts as the base. The version
 * constant given at construction switches between two sprite schemes. Below 8.1 a single sprite is
 * kept. From 8.1 on, each usable sprite is kept under its own id, and symbol layers of later
 * styles get a matching image prefix. merge is the only public entry point.
 */
package com.fenvelin.libs.stylejson;

import com.fenvelin.libs.util.CryptoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class StyleMerger {
    public static final int VERSION_8_0 = 80;
    public static final int VERSION_8_1 = 81;


    private int version;
    private List<Style> styles;
    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, so style order is the
     * argument order. That order decides the first-wins and last-wins rules below.
     */
    public StyleMerger(int version, Style... styles){
        this.version = version;
        this.styles = Arrays.asList(styles);
    }

    /**
     * Throws when there are no styles. The result's version field is set to 8 whatever the version
     * constant is; the constant only steers sprite and symbol-prefix handling.
     */
    public Style merge() throws StyleNotMergeableException {

        if (styles.isEmpty()) {
            throw new StyleNotMergeableException("No styles to merge");
        }

        Style style = new Style();
        style.setId(CryptoUtils.generateUUID());
        style.setVersion(8);
        style.setName("Merge of " + encapsulateNamesOfStyles());
        HashMap<String, Object> metadata = new HashMap<>();
        // Only the first style's metadata is copied as the base; metadata of the other styles is
        // not carried over.
        if (styles.get(0).getMetadata() != null)
            metadata.putAll(styles.get(0).getMetadata());
        // Example: if the second style has layers roads and labels and the third has pois, this
        // stores "roads;labels;pois;", which StyleMergerUtils.layersAsOverlay splits back into
        // ids.
        metadata.put("fenvelin:as-overlay", extractLayersAsOverlay());
        style.setMetadata(metadata);
        style.setSources(mergeSources());
        style.setLayers(mergeLayers());
        style.setSprite(findBestSprite());
        style.setGlyphs(findBestGlyphs());


        return style;
    }

    private String extractLayersAsOverlay() {
        StringBuilder layerStrings = new StringBuilder();



        // Starts at index 1, so the first style's layers count as the base map and are never
        // listed. Every id is followed by ";", the last one included.
        for (int i = 1; i < this.styles.size(); i++) {
            for (Layer layer : this.styles.get(i).getLayers()) {
                layerStrings.append(layer.getId());
                layerStrings.append(";");
            }
        }

        return layerStrings.toString();
    }

    /**
     * Below 8.1 only one sprite can survive, which is why disagreement is checked only there. The
     * first sprite is cast to String for the comparison.
     */
    private boolean gotSpritesDiscrepancies() {
        if (this.version >= VERSION_8_1) return false;

        List<Style> stylesWithSprite = this.styles.stream().filter(style -> style.getSprite() != null).collect(Collectors.toList());

        if (stylesWithSprite.size() >= 2) {
            String firstThing = (String) stylesWithSprite.get(0).getSprite();
            for (Style style : stylesWithSprite) {
                if (!style.getSprite().equals(firstThing)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean gotGlyphsDiscrepancies() {
        // Styles without glyphs are ignored, so one style with glyphs and others without counts as
        // no discrepancy.
        List<Style> stylesWithGlyphs = this.styles.stream().filter(style -> style.getGlyphs() != null).collect(Collectors.toList());

        if (stylesWithGlyphs.size() >= 2) {
            String firstThing =  stylesWithGlyphs.get(0).getGlyphs();
            for (Style style : stylesWithGlyphs) {
                if (!style.getGlyphs().equals(firstThing)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String encapsulateNamesOfStyles() {
        StringBuilder names = new StringBuilder();

        for (Style style : this.styles) {
            // Each name is followed by a space, so names A and B give "A B " and the merged name
            // "Merge of A B ".
            names.append(style.getName() + " ");
        }

        return names.toString();
    }

    private HashMap<String, Source> mergeSources() {
        HashMap<String, Source> sources = new HashMap<>();


        // The first declaration wins. A source name already taken by an earlier style is not
        // replaced, so a later style's layers using that name read the earlier source.
        this.styles.forEach((style) -> {
            style.getSources().keySet().forEach((sourceName) -> {
                if (!sources.containsKey(sourceName))
                sources.put(sourceName, style.getSources().get(sourceName));
            });
        });

        return sources;
    }

    /**
     * From 8.1 the result is a List of Sprite. Below it, the result is whatever object the winning
     * style held. Counter i only advances for sprites that converted, so ids stay consecutive:
     * three styles with sprites give default, sprite1 and sprite2.
     */
    private Object findBestSprite() {
        if (this.version >= VERSION_8_1) {
            List<Sprite> themSprites = new ArrayList<>();
            int i = 0;
            for (Style style : this.styles) {
                if (style.getSprite() != null) {
                    Sprite sprite = spriteFromSpriteable(style.getSprite(), i);
                    if (sprite == null) continue;
                    themSprites.add(sprite);
                    i++;
                }
            }

            return themSprites;

        }
        else {


            //The sprite of the last style that has one wins.
            List<Style> reversed = new ArrayList<>(this.styles);
            Collections.reverse(reversed);

            for (Style style : reversed) {
                if (style.getSprite() != null) {
                    return style.getSprite();
                }
            }
            return null;
        }

    }

    /**
     * A String becomes a sprite with that URL. A non-empty List contributes only the URL of its
     * first entry. Anything else, or an empty list, yields null and the caller skips it.
     */
    private Sprite spriteFromSpriteable(Object spriteable, int indexSprite) {
        String id = indexSprite == 0 ? "default" : "sprite" + indexSprite;
        if (spriteable instanceof String) {
            return new Sprite(id, (String) spriteable);
        }
        else if (spriteable instanceof List) {
            List<Sprite> sprites = (List<Sprite>) spriteable;
            if (!sprites.isEmpty()) {
                return new Sprite(id, sprites.get(0).getUrl());
            }

        }
        return null;
    }

    private String findBestGlyphs() {
        // When styles disagree on glyphs, one fixed font endpoint is used for all. Otherwise the
        // first non-null glyphs value wins, or null if no style has one.
        if (gotGlyphsDiscrepancies()) {
            return "https://carto.tiles.example/fonts/{fontstack}/{range}.pbf";
        }
        else {
            for (Style style : this.styles) {
                if (style.getGlyphs() != null) {
                    return style.getGlyphs();
                }
            }
            return null;
        }
    }

    private List<Layer> mergeLayers() {
        // Layers are grouped by type in this order and kept in style order within a type, so all
        // fill layers of every style come before any line layer. A layer whose type is not listed
        // is left out of the result.
        String[] order = new String[]{
                "sky",
                "background",
                "hillshade",
                "raster",
                "heatmap",
                "fill",
                "line",
                "circle",
                "symbol",
                "fill-extrusion",
        };

        List<Layer> layers = new ArrayList<>();

        for (String layerType : order) {
            // Restarts for each type and counts the styles with a sprite seen so far. With three
            // styles that all have sprites, symbol layers of the first stay unprefixed (sprite
            // "default"), the second get "sprite1:" and the third "sprite2:".
            int indexSprite = 0;

            for (Style style : this.styles) {
                List<Layer> layersStyle = style.getLayers().stream().filter(layer -> layer.getType().equals(layerType)).collect(Collectors.toList());

                if (layerType.equals("symbol") && this.version >= VERSION_8_1) {
                    applyImagePrefixToLayers(indexSprite, layersStyle);
                }


                layers.addAll(layersStyle);

                //On n'up pas l'index s'il n'y a pas de sprite.
                if (style.getSprite() != null) {
                    indexSprite++;
                }
            }
        }

        return layers;
    }

    /**
     * Index 0 is the default sprite, which needs no prefix. A string icon-image such as "park"
     * becomes "sprite1:park". An expression value is wrapped as ["concat", "sprite1:", expr], so
     * it still yields a prefixed name when evaluated.
     */
    private void applyImagePrefixToLayers(int indexSprite, List<Layer> layersStyle) {
        if (indexSprite == 0) return;
        String prefix = "sprite" + indexSprite + ":";
        for (Layer layer : layersStyle) {
            HashMap<String, Object> layout = layer.getLayout();
            Object rawImage = layout.get("icon-image");
            if (rawImage != null && !(rawImage instanceof String)) {
                layout.put("icon-image", Arrays.asList("concat", prefix, rawImage));
                layer.setLayout(layout);
                continue;
            }
            String imageName = (String) rawImage;

            layout.put("icon-image", prefix + imageName);
            layer.setLayout(layout);
        }
    }

    /**
     * Checked exception raised by merge when it has nothing to merge.
     */
    public static final class StyleNotMergeableException extends Exception {
        public StyleNotMergeableException(String message) {
            super(message);
        }
    }
}
