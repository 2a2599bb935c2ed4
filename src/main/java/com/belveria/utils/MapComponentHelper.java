/*
 * Turns the map type and overlay layer chosen in preferences into database entities. It then
 * converts them with MapComponentConverter into MapType or MapLayer wrappers and their cartography
 * objects. The getCurrent methods chain the steps: preference uid, then entity, then converted
 * component, then carto object. A saved map type that is missing or no longer subscribed falls
 * back to the database default. A saved layer in that state is cleared to null.
 */
package com.belveria.utils;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.layers.IdentifiableOverlay;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.fenvelin.maps.entities.Maptypes;
import com.belveria.data.MapComponent;
import com.belveria.data.MapLayer;
import com.belveria.data.MapType;
import com.belveria.data.converters.MapComponentConverter;
import com.belveria.data.db.DatabaseHelper;

public class MapComponentHelper {

    /**
     * Always tries to return an entity. A null, unknown or unsubscribed uid is replaced by the
     * database default map type.
     */
    public Maptypes getCurrentEntityMapType() {
        GLVPreferenceManager preferences = App.getPreferences();
        Maptypes mapType = null;

        String mapTypeUid = preferences.getString("app.map.maptype", null);
        if (mapTypeUid != null) {
            mapType = DatabaseHelper.getMapDatabase().getMaptype(mapTypeUid);
        }

        // It might be possible that the mapType is not subscribed anymore!
        if (mapType == null || !mapType.isSubscribed()) {
            mapType = DatabaseHelper.getMapDatabase().getDefaultMaptype();
            // The fallback id is written under app.debug.mapType. The app.map.maptype key read
            // above is left unchanged, so the database is consulted again on each later call.
            App.getPreferences().putString("app.debug.mapType", mapType.getMaptypeId());
        }
        return mapType;
    }

    /**
     * Returns null for null input, or when the converter yields a component that is not a MapType,
     * for example a layer.
     */
    public MapType getMapType(Maptypes maptype) {
        if (maptype == null) return null;
        MapComponentConverter converter = new MapComponentConverter();
        MapComponent converted = converter.convert(maptype);
        if (converted instanceof MapType) return (MapType) converted;
        else return null;
    }

    public MapType getCurrentMaptype() {
        return this.getMapType(this.getCurrentEntityMapType());
    }

    public BaseMapType getCartoMapType(Maptypes maptype) {
        if (maptype == null) return null;
        // maptype must convert to a MapType, because the result of getMapType is dereferenced
        // without a check.
        return this.getMapType(maptype).getCartoMapType();
    }

    public BaseMapType getCurrentCartoMapType() {
        return this.getCartoMapType(this.getCurrentEntityMapType());
    }

    /**
     * Unlike the map type there is no default layer. An unset, unknown or unsubscribed layer
     * yields null, and the preference is cleared so later calls skip the database lookup.
     */
    public Maptypes getCurrentEntityMapLayer() {
        String layerUid = App.getPreferences().getString("app.map.layer", null);
        Maptypes mapLayer = null;
        if (layerUid != null) {
            mapLayer = DatabaseHelper.getMapDatabase().getMaptype(layerUid);
        }

        // It might be possible that the layer is not subscribed anymore!
        if (mapLayer == null || !mapLayer.isSubscribed()) {
            App.getPreferences().putString("app.map.layer", null);
            mapLayer = null;
        }
        return mapLayer;
    }

    /**
     * Same filtering as getMapType, keeping only MapLayer results.
     */
    public MapLayer getMapLayer(Maptypes maptype) {
        if (maptype == null) return null;
        MapComponentConverter converter = new MapComponentConverter();
        MapComponent converted = converter.convert(maptype);
        if (converted instanceof MapLayer) return (MapLayer) converted;
        else return null;
    }

    public MapLayer getCurrentMapLayer() {
        return this.getMapLayer(this.getCurrentEntityMapLayer());
    }

    public IdentifiableOverlay getCartoMapLayer(Maptypes maptype) {
        if (maptype == null) return null;
        // maptype must convert to a MapLayer, because the result of getMapLayer is dereferenced
        // without a check.
        return this.getMapLayer(maptype).getCartoMapLayer();
    }

    public IdentifiableOverlay getCurrentCartoMapLayer() {
        return this.getCartoMapLayer(this.getCurrentEntityMapLayer());
    }

    public PersistentProvider getProvider(Maptypes entity) {
        MapComponentConverter converter = new MapComponentConverter();
        // Works for either kind of component, since it only uses the common MapComponent type.
        MapComponent converted = converter.convert(entity);
        return converted.getPersistentProvider();
    }

}
