/*
 * Adapts the library's engine-neutral MapController contract to a MapLibre map, translating camera
 * moves, zoom limits, base map types, overlays and annotation clicks into MapLibre calls. setup()
 * must run first: until its asynchronous callback stores mapboxMap, most methods do nothing or
 * return defaults. Changing the base map goes through setMapType, which loads a style;
 * styleLoadingCompleted then rebuilds the annotation managers, re-registers marker images in the
 * new style and has each marker wrapper recreate its native annotation. Raster tiles come from a
 * local HTTP server taken from the container and are keyed by name plus a suffix. Camera, click,
 * load-failure and touch events are passed on to GMapListeners held in a WeakList.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import android.os.Handler;
import android.view.MotionEvent;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraAnimation;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLocationSource;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.GOrientationSource;
import com.fenvelin.libs.maps.GProjection;
import com.fenvelin.libs.maps.MapController;
import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.maps.anim.CameraAnimationFactory;
import com.fenvelin.libs.maps.components.GInfoWindowAdapter;
import com.fenvelin.libs.maps.impl.mapbox.components.InfoWindowManager;
import com.fenvelin.libs.maps.impl.mapbox.components.MapboxInfoWindowAdapter;
import com.fenvelin.libs.maps.impl.mapbox.image.ImageEntry;
import com.fenvelin.libs.maps.impl.mapbox.layers.MapboxOverlayFactory;
import com.fenvelin.libs.maps.impl.mapbox.layers.MapboxRasterOverlay;
import com.fenvelin.libs.maps.impl.mapbox.maptypes.MapboxMapType;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxCircle;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxLine;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxMarker;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxMarkerFactory;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxPolygon;
import com.fenvelin.libs.maps.impl.mapbox.ui.TouchWrapperListener;
import com.fenvelin.libs.maps.impl.mapbox.ui.TouchableWrapper;
import com.fenvelin.libs.maps.impl.mapbox.util.FuseStyleUtils;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxConverter;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxHTTPD;
import com.fenvelin.libs.maps.layers.BaseOverlay;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.layers.OverlayFactory;
import com.fenvelin.libs.maps.layers.StyledVectorLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.CleanMapType;
import com.fenvelin.libs.maps.maptypes.RasterMapType;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.libs.maps.maptypes.VectorMapType;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerFactory;
import com.fenvelin.libs.maps.markers.GPolygon;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.GeoUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;
import org.maplibre.android.maps.SupportMapFragment;
import org.maplibre.android.plugins.annotation.Annotation;
import org.maplibre.android.plugins.annotation.AnnotationManager;
import org.maplibre.android.plugins.annotation.CircleManager;
import org.maplibre.android.plugins.annotation.Fill;
import org.maplibre.android.plugins.annotation.FillManager;
import org.maplibre.android.plugins.annotation.Line;
import org.maplibre.android.plugins.annotation.LineManager;
import org.maplibre.android.plugins.annotation.OnFillClickListener;
import org.maplibre.android.plugins.annotation.OnLineClickListener;
import org.maplibre.android.plugins.annotation.OnSymbolClickListener;
import org.maplibre.android.plugins.annotation.Symbol;
import org.maplibre.android.plugins.annotation.SymbolManager;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

/**
 * Registers itself for camera move and idle, map click and long click, style load failure and
 * touch wrapper callbacks, so every incoming event reaches the handler methods near the end of
 * this class.
 */
public class MapboxControllerImpl extends MapController implements MapLibreMap.OnCameraMoveListener, MapLibreMap.OnMapClickListener, MapLibreMap.OnMapLongClickListener, TouchWrapperListener, MapLibreMap.OnCameraIdleListener, MapView.OnDidFailLoadingMapListener {
    /**
     * Blank style with no sources or layers, loaded before a raster base map so that the raster
     * layer added after loading is the style's only content.
     */
    private static final String EMPTY_STYLE_JSON = "{\n" +
            "    \"version\": 8,\n" +
            "    \"name\": \"Blank\",\n" +
            "    \"center\": [0, 0],\n" +
            "    \"zoom\": 0,\n" +
            "    \"sources\": {},\n" +
            "    \"layers\": [],\n" +
            "    \"created\": \"2020-07-15T09:58:12.119Z\",\n" +
            "    \"id\": \"ckcn6yruv05fo1inbeoa9ss6f\",\n" +
            "    \"modified\": \"2020-07-15T10:00:49.339Z\",\n" +
            "    \"draft\": false\n" +
            "}";
    /**
     * Tile edge length in pixels given to each RasterSource; it must match the size of the tiles
     * served by the local server.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Appended to a map type's name to form the key used with httpd and the prefix of the source
     * and layer ids, e.g. a type named "roads" gives "roads_bmt", "roads_bmt_source" and
     * "roads_bmt_layer".
     */
    private static final String SUFFIX_MAPTYPE = "_bmt";
    /**
     * Also appended to raster overlay names when they are registered with or removed from httpd in
     * insertOverlay and removeOverlay.
     */
    public static final String SUFFIX_LAYER = "_layer";
    public static final String SUFFIX_SOURCE = "_source";
    private final MapboxMapInterface mContainer;
    /**
     * Every dispatch in this class iterates over the list returned by toArrayList rather than over
     * mListeners itself.
     */
    private final WeakList<GMapListener> mListeners = new WeakList<>();
    MapView mapView;
    MapboxMarkerFactory markerFactory = null;
    private SupportMapFragment mapFragment = null;
    private MapLibreMap mapboxMap = null;
    /**
     * Caller-imposed zoom bounds: getMinZoomLevel takes the larger of mMinZoomLevelOverride and
     * the map type's minimum, and getMaxZoomLevel takes the smaller of mMaxZoomLevelOverride and
     * the type's maximum, so the defaults 0 and 30 only narrow a type range that reaches beyond
     * them.
     */
    private float mMinZoomLevelOverride = (float) 0, mMaxZoomLevelOverride = (float) 30;
    /**
     * Lookup table for click handling: findMarker matches symbol ids against these unique IDs, and
     * styleLoadingCompleted walks it to restore images and native annotations after each style
     * load.
     */
    private Vector<GVectorObject> mMarkers = new Vector<>();
    /**
     * Overlay stack in insertion order; styleLoadingCompleted replays it in this order, and
     * fuseMaptypeAndAcceptableOverlays collects styled vector layers from it in this order.
     */
    private Vector<BaseOverlay> mOverlays = new Vector<BaseOverlay>();
    /**
     * Stays false until 1.5 seconds after the map is ready; while false, onCameraIdle neither
     * clamps the zoom nor sends onCameraChange.
     */
    private boolean mOnCameraChangeReadiness = false;
    /**
     * Key of the current raster base map in httpd; setMapType sets it, and sets baseMapType, when
     * a raster type is chosen.
     */
    private String baseMapTypeName = null;
    /**
     * rasterSource and rasterLayer are created together in styleLoadingCompleted for a raster base
     * map; setMapType tears the raster base down only when both are non-null.
     */
    private RasterSource rasterSource = null;
    private RasterLayer rasterLayer = null;
    private BaseMapType baseMapType = null;
    /**
     * Two symbol managers: findMarker expects flat markers to carry the unique ID "MF" plus the
     * symbol id and the others "M" plus the symbol id, and handleAnnotationClick tells them apart
     * by which manager reported the click.
     */
    private SymbolManager mSymbolManager, mFlatSymbolManager;
    private LineManager mLineManager;
    private FillManager mFillManager;
    private CircleManager mCircleManager;
    private InfoWindowManager mInfoWindowManager;
    private GLocationSource locationSource;
    private GOrientationSource orientationSource;
    private MapboxInfoWindowAdapter mInfoWindowAdapter;

    /**
     * Kept so goTo(BBOX) fits bounds inside the same insets that setPadding passed to the map.
     */
    private int paddingLeft, paddingRight, paddingBottom, paddingTop;
    /**
     * lastPosition is written by the goTo methods; mLastPosition is written on camera idle and
     * after user interaction.
     */
    private GLatLng lastPosition, mLastPosition;
    /**
     * continousPosition accumulates the target of animateContinuous until an animation finishes;
     * mContinousPosition holds the camera snapshot taken on the last idle.
     */
    private GCameraPosition continousPosition, mContinousPosition;
    private Style mStyle;

    private MapboxHTTPD httpd;
    /**
     * True from the moment a new style is requested until styleLoadingCompleted runs; getStyle
     * returns null in between so callers do not work on a style that is being replaced.
     */
    private boolean mStyleMigrating = false;

    TouchableWrapper mTouchView;

    /**
     * ImageEntry needs a Context, taken from the map view when there is one and from the
     * application otherwise; registering as the touch listener routes the wrapper's touch
     * callbacks to the handlers further down.
     */
    public MapboxControllerImpl(MapboxMapInterface container, MapView mapView, TouchableWrapper touchView) {
        if(mapView!=null) ImageEntry.init(mapView.getContext());
        else ImageEntry.init(App.getApplication());
        mContainer = container;
        this.mapView = mapView;
        mTouchView = touchView;
        if(mTouchView!=null) mTouchView.setListener(this);
    }



    /**
     * Must be called before any map operation: getMapAsync delivers the map later, and only then
     * are the listeners told the map is ready, the camera, long-click and load-failure listeners
     * registered and attribution, logo and compass hidden.
     */
    public void setup(MapView mapView){
        this.mapView = mapView;

        // getPort, setMapType, insertOverlay and removeOverlay all use httpd, so they depend on
        // this call having run.
        httpd = mContainer.getHTTPD();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapLibreMap mapboxMap) {
                MapboxControllerImpl.this.mapboxMap = mapboxMap;
                // Listeners receive onMapReady before this controller registers its own camera and
                // click listeners.
                List<GMapListener> list = mListeners.toArrayList();
                for(GMapListener listener : list){
                    listener.onMapReady();
                }

                // The map click listener is not added here; styleLoadingCompleted adds it once the
                // annotation managers exist.
                mapboxMap.addOnCameraMoveListener(MapboxControllerImpl.this);
                mapboxMap.addOnCameraIdleListener(MapboxControllerImpl.this);
                mapboxMap.addOnMapLongClickListener(MapboxControllerImpl.this);
                mapView.addOnDidFailLoadingMapListener(MapboxControllerImpl.this);

                mapboxMap.getUiSettings().setAttributionEnabled(false);
                mapboxMap.getUiSettings().setLogoEnabled(false);
                mapboxMap.getUiSettings().setCompassEnabled(false);

                // After 1.5 seconds the readiness flag is set and onCameraIdle is invoked once, so
                // the current zoom is clamped to the limits and listeners get a first
                // onCameraChange without waiting for a camera move.
                new Handler().postDelayed(() -> {
                    mOnCameraChangeReadiness = true;
                    onCameraIdle();
                }, 1500);


            }
        });

    }

    /**
     * Port of the local tile server, used to build the raster tile URL; requires setup to have set
     * httpd.
     */
    public int getPort() {
        return httpd.getPort();
    }

    public MapView getMapView() {
        return mapView;
    }



    /**
     * Moves the camera at once, without animation, keeps the current zoom and records the target
     * in lastPosition; before the map is ready the call is ignored.
     */
    @Override
    public void goTo(GLatLng latlng) {
        if (mapboxMap != null) {
            LatLng nl = new LatLng(latlng.getLatitude(), latlng.getLongitude());
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(nl));
            lastPosition = latlng;

        }
    }

    @Override
    public void goTo(GLatLng latlng, double zoom) {
        if (mapboxMap != null) {
            LatLng nl = new LatLng(latlng.getLatitude(), latlng.getLongitude());
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nl, (float) zoom));
            lastPosition = latlng;
        }
    }

    @Override
    public void goTo(BBOX bbox) {
        goTo(bbox, true, 0);
    }

    /**
     * LatLngBounds.from takes north, east, south and west, so ymax, xmax, ymin and xmin map to
     * those sides; the bounds are fitted inside the stored padding.
     */
    @Override
    public void goTo(BBOX bbox, boolean zoomToClosestLevel, int extraZoomLevel) {
        if (mapboxMap != null) {
            LatLngBounds def = LatLngBounds.from(bbox.ymax, bbox.xmax, bbox.ymin, bbox.xmin);
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(def, paddingLeft, paddingTop, paddingRight, paddingBottom));
            // lastPosition is read back from the camera after the fit, so it is the center the map
            // actually chose.
            lastPosition = getCameraPosition().target;
            // Truncating the fitted zoom zooms out to the whole level below, e.g. 12.7 becomes 12,
            // which keeps the whole box in view.
            if (zoomToClosestLevel) {
                setZoom((int) getZoom());
            }
        }
    }


    /**
     * Copies the current camera and replaces only the tilt, leaving target, zoom and bearing as
     * they are.
     */
    @Override
    public void setTilt(double tilt) {
        if (mapboxMap != null) {
            CameraPosition c = mapboxMap.getCameraPosition();
            c = new CameraPosition.Builder(c).tilt((float) tilt).build();
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(c));
        }
    }

    @Override
    public double getTilt() {
        if (mapboxMap != null) return mapboxMap.getCameraPosition().tilt;
        return 0;
    }

    /**
     * Builds a camera with the new bearing and the current target set again, so only the rotation
     * changes.
     */
    @Override
    public void setOrientation(double orientation) {
        if (mapboxMap != null) {
            CameraPosition mp = mapboxMap.getCameraPosition();
            LatLng ll = mp.target;
            CameraPosition c = new CameraPosition.Builder(mp).bearing((float) orientation).target(ll).build();
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(c));
        }
    }

    @Override
    public double getOrientation() {
        if (mapboxMap != null) return mapboxMap.getCameraPosition().bearing;
        return 0;
    }

    @Override
    public void zoomTo(double zoom) {
        setZoom(zoom);
    }

    /**
     * Returns 0 before the map is ready, which getMaximumTilt and zoomStep would read as the
     * lowest zoom.
     */
    @Override
    public double getZoom() {
        if(mapboxMap!=null) return mapboxMap.getCameraPosition().zoom;
        return 0;
    }

    @Override
    public void setZoom(double zoom) {
        if (mapboxMap != null) {
            mapboxMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    @Override
    public void zoomIn() {
        zoomStep(1);
    }

    @Override
    public void zoomOut() {
        zoomStep(-1);
    }

    /**
     * Rounds the current zoom to the nearest whole level and then adds the delta truncated to an
     * int: from 12.6, zoomIn gives 13 + 1 = 14 and from 12.4 it gives 13; a delta of 0.5 truncates
     * to 0 and only snaps the zoom to the nearest level.
     */
    @Override
    public void zoomStep(double deltaZoom) {
        if (mapboxMap != null) {
            double zoom0 = getZoom();
            int z = ((int) StrictMath.round(zoom0)) + (int) deltaZoom;
            mapboxMap.moveCamera(CameraUpdateFactory.zoomTo(z));
        }
    }

    /**
     * A NullPointerException during the projection lookup is caught and turned into null, so
     * getBBOX can return null even when the map is set.
     */
    private BBOX getBBOX0() {
        BBOX rs = null;
        try{
            LatLngBounds bounds = mapboxMap.getProjection().getVisibleRegion(false).latLngBounds;
            rs = MapboxConverter.BBOXFromLatLngBounds(bounds);
            return rs;
        }catch (NullPointerException e){
            return null;
        }
    }

    /**
     * Before the map is ready this returns a zero-sized box at 0,0 rather than null.
     */
    @Override
    public BBOX getBBOX() {
        if (mapboxMap != null) return getBBOX0();
        return new BBOX(0, 0, 0, 0);
    }

    /**
     * Assumes mapboxMap is set; every caller checks that first.
     */
    private GLatLng getCenter0() {
        LatLng ci = mapboxMap.getCameraPosition().target;
        return MapboxConverter.GLatLngFromLatLng(ci);
    }

    @Override
    public GLatLng getCenter() {
        if (mapboxMap != null) return getCenter0();
        return new GLatLng(0, 0);
    }

    @Override
    public void setCenter(GLatLng pos) {
        goTo(pos);
    }

    /**
     * When getMapType returns null the map's own minimum is used; the override then wins only if
     * it is higher, e.g. type minimum 3 and override 5 give 5, while override 0 gives 3.
     */
    @Override
    public double getMinZoomLevel() {
        double forced;
        if(getMapType()==null) forced = mapboxMap.getMinZoomLevel();
        else forced = getMapType().getMinZoomLevel();
        if(mMinZoomLevelOverride > forced) forced = mMinZoomLevelOverride;
        return forced;
    }

    /**
     * The override is stored only once the map is ready; if the camera is below the new effective
     * minimum it is moved up to it right away.
     */
    @Override
    public void setMinZoomLevel(double level) {
        if(mapboxMap!=null){
            mMinZoomLevelOverride = (float) level;
            if(getZoom() < getMinZoomLevel()) setZoom(getMinZoomLevel());
        }
    }

    /**
     * The override wins only if it is lower, e.g. type maximum 20 and override 18 give 18, while
     * the default 30 gives 20.
     */
    @Override
    public double getMaxZoomLevel() {
        double forced;
        if(getMapType()==null) forced = mapboxMap.getMaxZoomLevel();
        else forced = getMapType().getMaxZoomLevel();
        if(mMaxZoomLevelOverride < forced) forced = mMaxZoomLevelOverride;
        return forced;
    }

    /**
     * Stores the override only once the map is ready and pulls the camera down at once when it is
     * above the new effective maximum.
     */
    @Override
    public void setMaxZoomLevel(double level) {
        if(mapboxMap!=null){
            mMaxZoomLevelOverride = (float) level;
            if(getZoom() > getMaxZoomLevel()) setZoom(getMaxZoomLevel());
        }
    }

    /**
     * Copies bearing, tilt and zoom and converts the target; the bbox field of the result is left
     * unset.
     */
    private GCameraPosition getCameraPosition0() {
        CameraPosition cp = mapboxMap.getCameraPosition();
        GCameraPosition gc = new GCameraPosition();
        gc.orientation = cp.bearing;
        gc.tilt = cp.tilt;
        gc.zoom = cp.zoom;
        gc.target = getCenter0();
        return gc;
    }

    @Override
    public GCameraPosition getCameraPosition() {
        if (mapboxMap != null) return getCameraPosition0();
        return null;
    }

    /**
     * Switches the base map: a previous raster base is torn down first, then the new type is
     * installed by its class, and the style callback finishes the work in styleLoadingCompleted.
     */
    @Override
    public void setMapType(BaseMapType mapType) {
        if (mapboxMap == null) return;

        if (rasterSource != null && rasterLayer != null) {
            // The layer is removed before the source it reads from, and the raster is then taken
            // off httpd, so no tiles are served under the old key.
            mapboxMap.getStyle().removeLayer(rasterLayer);
            rasterLayer = null;
            mapboxMap.getStyle().removeSource(rasterSource);
            rasterSource = null;
            httpd.removeRaster(baseMapTypeName);
            baseMapTypeName = null;
            baseMapType = null;
        }

        // Raster base: a blank style is loaded and the raster is registered with httpd; the source
        // and layer pointing at the local server are added in styleLoadingCompleted, which
        // computes the same name itself instead of reading baseMapTypeName.
        if (mapType instanceof RasterMapType) {
            RasterMapType rtype = (RasterMapType) mapType;
            mStyleMigrating = true;
            Style.Builder builder = new Style.Builder().fromJson(EMPTY_STYLE_JSON);
            mapboxMap.setStyle(builder, new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(Style style) {
                    styleLoadingCompleted(style, rtype);
                }
            });
            baseMapTypeName = mapType.name() + SUFFIX_MAPTYPE;
            baseMapType = mapType;
            httpd.addRaster(baseMapTypeName, rtype);
        } else if (mapType instanceof MapboxMapType) {
            MapboxMapType mtype = (MapboxMapType) mapType;
            baseMapType = mapType;
            mapboxMap.setStyle(mtype.getStyleUrl(), style -> styleLoadingCompleted(style, mtype));
        } else if (mapType instanceof VectorMapType) {
            VectorMapType vtype = (VectorMapType) mapType;
            if (vtype instanceof StyledVectorMapType) mStyleMigrating = true;
            baseMapType = mapType;
            fuseMaptypeAndAcceptableOverlays();

        } else throw new RuntimeException("Only RasterMapType and VectorMapType are supported by this engine. Was: "+mapType.getClass().getName());

    }

    @Override
    public BaseMapType getMapType() {
        if (mapboxMap != null) return baseMapType;
        return null;
    }

    /**
     * Returns null while a new style is loading, even though the map still has the old style
     * object.
     */
    public Style getStyle() {
        if (mapboxMap != null && mStyleMigrating == false) return mapboxMap.getStyle();
        else return null;
    }

    /**
     * Runs after every style load, whatever its source, and rebuilds all style-bound state in
     * order: images, the raster base, overlays, annotation managers and finally native
     * annotations.
     */
    public void styleLoadingCompleted(Style style, BaseMapType mapType) {

        // Removed here and added again at the end; because this runs on every style load, removing
        // first keeps this controller from being registered more than once as a click listener.
        mapboxMap.removeOnMapClickListener(this);

        // Images belong to a style, so the default pin has to be added again to each new style.
        style.addImage(ImageEntry.DEFAULT_PIN.getUniqueID(), ImageEntry.DEFAULT_PIN.getBitmap());
        mStyleMigrating = false;

        if (mapType instanceof RasterMapType) {
            String name = mapType.name() + SUFFIX_MAPTYPE;
            String url = "http://localhost:" + getPort() + "/" + name + "/{z}/{x}/{y}.png";
            TileSet tileSet = new TileSet("tileset", url);
            String sourceId = name + SUFFIX_SOURCE;
            rasterSource = new RasterSource(sourceId, tileSet, TILE_SIZE);
            mapboxMap.getStyle().addSource(rasterSource);
            String layerId = name + SUFFIX_LAYER;
            rasterLayer = new RasterLayer(layerId, sourceId);
            // Index 0 puts the raster base under every other layer in the style.
            mapboxMap.getStyle().addLayerAt(rasterLayer, 0);
        } else if (mapType instanceof MapboxMapType) {

        } else if (mapType instanceof VectorMapType) {

        }

        // Raster overlays are bound again to the new style; ObjectLayer and StyledVectorLayer need
        // no work here, and any other overlay type throws NotYetSupportedException.
        for (BaseOverlay item : mOverlays) {
            if (item instanceof com.fenvelin.libs.maps.layers.RasterLayer) {
                com.fenvelin.libs.maps.layers.RasterLayer lr = (com.fenvelin.libs.maps.layers.RasterLayer) item;
                addRasterOverlayInternal(lr);
            }
            else if(item instanceof ObjectLayer){

            }
            else if(item instanceof StyledVectorLayer){

            }
            else throw new NotYetSupportedException();
        }

        // Works on a copy of the marker list, so changes to mMarkers while native annotations are
        // recreated do not affect these loops; each marker's own icon is added again to the new
        // style.
        Vector<GVectorObject> markers = new Vector<>(getMarkers());
        for(GVectorObject object : markers){
            if(object instanceof MapboxMarker){
                MapboxMarker marker = (MapboxMarker) object;
                ImageEntry icon = marker.getImageEntry();
                if(icon!=null){
                    style.addImage(icon.getUniqueID(), icon.getBitmap());
                }
            }
        }


        // Annotations of the old managers are deleted before the managers are replaced by new ones
        // bound to the new style.
        if(mSymbolManager!=null) mSymbolManager.deleteAll();
        if(mFlatSymbolManager!=null) mFlatSymbolManager.deleteAll();
        if(mLineManager!=null) mLineManager.deleteAll();
        if(mFillManager!=null) mFillManager.deleteAll();
        if(mCircleManager!=null) mCircleManager.deleteAll();
        if(mInfoWindowManager!=null) mInfoWindowManager.deleteAll();

        mFillManager = new FillManager(getMapView(), mapboxMap, style);
        // The fill and line click listeners always return true, so the click is reported as
        // consumed whatever handleAnnotationClick decides.
        mFillManager.addClickListener(new OnFillClickListener() {
            @Override
            public boolean onAnnotationClick(Fill annotation) {
                handleAnnotationClick(mFillManager, annotation);
                return true;
            }
        });

        mLineManager = new LineManager(getMapView(), mapboxMap, style);
        mLineManager.addClickListener(new OnLineClickListener() {
            @Override
            public boolean onAnnotationClick(Line annotation) {
                handleAnnotationClick(mLineManager, annotation);
                return true;
            }
        });

        // The circle manager gets no click listener, so tapping a circle produces no marker click.
        mCircleManager = new CircleManager(getMapView(), mapboxMap, style);

        // Flat symbols are aligned to the map plane for both pitch and rotation, so they lie flat
        // when tilted and turn with the bearing; overlap and placement checks are switched off so
        // every icon and text is drawn even when they collide.
        mFlatSymbolManager = new SymbolManager(getMapView(), mapboxMap, style);
        mFlatSymbolManager.setIconAllowOverlap(true);
        mFlatSymbolManager.setIconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP);
        mFlatSymbolManager.setIconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP);
        mFlatSymbolManager.setIconIgnorePlacement(true);
        mFlatSymbolManager.setTextIgnorePlacement(true);
        mFlatSymbolManager.addClickListener((OnSymbolClickListener) symbol -> {
            handleAnnotationClick(mFlatSymbolManager, symbol);
            return true;
        });

        // Same collision settings as the flat manager but default alignment, so these icons are
        // not tied to the map plane.
        mSymbolManager = new SymbolManager(getMapView(), mapboxMap, style);
        mSymbolManager.setIconAllowOverlap(true);
        mSymbolManager.setIconIgnorePlacement(true);
        mSymbolManager.setTextIgnorePlacement(true);
        mSymbolManager.addClickListener((OnSymbolClickListener) symbol -> {
            handleAnnotationClick(mSymbolManager, symbol);
            return true;
        });

        mInfoWindowManager = new InfoWindowManager(this, getMapView(), mapboxMap, style);
        // A tap on an info window reports, through onInfoWindowClick, the marker that
        // triggerInfoWindow returns, cast to GMarker.
        mInfoWindowManager.addClickListener((OnSymbolClickListener) symbol -> {
            GMarker mrk = (GMarker) mInfoWindowManager.triggerInfoWindow();
            List<GMapListener> list = mListeners.toArrayList();
            for(GMapListener listener : list){
                listener.onInfoWindowClick(mrk);
            }
            return true;
        });

        // Each wrapper recreates its native annotation in the new managers, so this must follow
        // their creation; GVectorObjects of other kinds are skipped.
        for(GVectorObject object : markers){
            if (object instanceof MapboxMarker) {
                ((MapboxMarker) object).renewNative();
            } else if (object instanceof MapboxLine) {
                ((MapboxLine) object).renewNative();
            } else if(object instanceof MapboxCircle) {
                ((MapboxCircle) object).renewNative();
            }else if (object instanceof MapboxPolygon) {
                ((MapboxPolygon) object).renewNative();
            }
        }

        // Added back only after the managers exist, so onMapClick can call clearInfoWindowIfNeeded
        // on the new info window manager.
        mapboxMap.addOnMapClickListener(this);


    }

    /**
     * Both symbol managers produce Symbol, so the reporting manager decides between the normal and
     * the flat lookup; lines and fills go by type, and anything else returns false.
     */
    private boolean handleAnnotationClick(AnnotationManager aManager, Annotation pAnnotation){
        if(pAnnotation instanceof Symbol && aManager==mSymbolManager){
            return handleSymbolAnnotationClick((Symbol) pAnnotation);
        }else if(pAnnotation instanceof Symbol && aManager==mFlatSymbolManager){
            return handleFlatSymbolAnnotationClick((Symbol) pAnnotation);
        }
        else if(pAnnotation instanceof Line){
            return handleLineAnnotationClick((Line) pAnnotation);
        }else if(pAnnotation instanceof Fill){
            return handleFillAnnotationClick((Fill) pAnnotation);
        }
        return false;
    }

    /**
     * Looks the symbol up among non-flat markers; when none is found, listeners get
     * onNativeMarkerClick with a null marker and false is returned.
     */
    private boolean handleSymbolAnnotationClick(Symbol pAnnotation){
        GMarker mrk = (GMarker) findClickableMarker(pAnnotation, false);
        if(mrk==null){
            List<GMapListener> list = mListeners.toArrayList();
            for(GMapListener listener : list){
                listener.onNativeMarkerClick(mrk);
            }
            return false;
        }
        else return onMarkerClick(mrk, null);
    }

    /**
     * Same as the non-flat path but looks the symbol up with the "MF" prefix.
     */
    private boolean handleFlatSymbolAnnotationClick(Symbol pAnnotation){
        GMarker mrk = (GMarker) findClickableMarker(pAnnotation, true);
        if(mrk==null){
            List<GMapListener> list = mListeners.toArrayList();
            for(GMapListener listener : list){
                listener.onNativeMarkerClick(mrk);
            }
            return false;
        }
        else return onMarkerClick(mrk, null);
    }

    /**
     * Resolves the line's wrapper through findPolyline; when none is found the click is left
     * unhandled.
     */
    private boolean handleLineAnnotationClick(Line pAnnotation){
        GLine ln = (GLine) findPolyline(pAnnotation);
        if(ln==null) return false;
        else return onMarkerClick(ln, null);
    }

    /**
     * Resolves the fill's wrapper through findPolygon; when none is found the click is left
     * unhandled.
     */
    private boolean handleFillAnnotationClick(Fill pAnnotation){
        GPolygon plg = (GPolygon) findPolygon(pAnnotation);
        if(plg==null) return false;
        else return onMarkerClick(plg, null);
    }



    /**
     * A NaN numeric field or a null target means "keep the current value", so a position that
     * carries only zoom 14 changes only the zoom.
     */
    private CameraPosition mergeCameraPosition0(GCameraPosition cPosition) {
        CameraPosition ci = mapboxMap.getCameraPosition();
        CameraPosition.Builder b = new CameraPosition.Builder(ci);
        if (!Double.isNaN(cPosition.orientation)) b.bearing((float) cPosition.orientation);
        if (!Double.isNaN(cPosition.tilt)) b.tilt((float) cPosition.tilt);
        if (!Double.isNaN(cPosition.zoom)) b.zoom((float) cPosition.zoom);
        if (cPosition.target != null) b.target(MapboxConverter.LatLngFromGLatLng(cPosition.target));
        return b.build();
    }

    /**
     * These manager getters return null until the first style has loaded, and each style load
     * replaces the instance they return.
     */
    public SymbolManager getSymbolManager(){
        return mSymbolManager;
    }

    public SymbolManager getFlatSymbolManager(){
        return mFlatSymbolManager;
    }

    public LineManager getLineManager(){
        return mLineManager;
    }

    public FillManager getFillManager(){
        return mFillManager;
    }

    public CircleManager getCircleManager(){
        return mCircleManager;
    }

    public InfoWindowManager getInfoWindowManager(){
        return mInfoWindowManager;
    }

    /**
     * Applies the merged partial position at once, without animation; ignored before the map is
     * ready.
     */
    @Override
    public void setCameraPosition(GCameraPosition cPosition) {
        if (mapboxMap != null) {
            CameraPosition ci = mergeCameraPosition0(cPosition);
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(ci));
        }
    }

    /**
     * When a bbox is given it takes precedence over every other field and is fitted with a fixed
     * 10 pixel padding instead of the stored padding; the duration in milliseconds is cast to int.
     */
    @Override
    public void animate(GCameraPosition cPosition, long duration) {
        if (mapboxMap != null) {
            if(cPosition.bbox!=null){
                LatLngBounds bounds = MapboxConverter.LatLngBoundsFromBBOX(cPosition.bbox);
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,10), (int) duration, null);
            }else{
                CameraPosition ci = mergeCameraPosition0(cPosition);
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(ci), (int) duration, null);
            }
        }
    }

    @Override
    public void animate(GCameraAnimation gCameraAnimation){
    }

    /**
     * Stops any running camera animation or transition on the map.
     */
    @Override
    public void clearAnimation() {
        if (mapboxMap != null) {
            mapboxMap.cancelTransitions();
        }
    }

    @Override
    public void startAnimationMode() {
        throw new UnsupportedOperationException("Not Yet Implemented");
    }

    @Override
    public void stopAnimationMode() {
        throw new UnsupportedOperationException("Not Yet Implemented");
    }

    @Override
    public boolean isInAnimationMode() {
        throw new UnsupportedOperationException("Not Yet Implemented");
    }

    /**
     * Each call merges its non-NaN fields and non-null target into continousPosition and starts a
     * 500 ms animation to the merged result; e.g. a call with target A and then, before it
     * finishes, a call with only orientation 90 animates to A with bearing 90.
     */
    @Override
    public void animateContinuous(GCameraPosition newPosition) {
        if (mapboxMap != null) {
            if (continousPosition == null) {
                // The first call after a finished animation starts the accumulator from the
                // current camera, so omitted fields keep their present values.
                continousPosition = getCameraPosition();
            }
            if (!Double.isNaN(newPosition.orientation)) {
                continousPosition.orientation = newPosition.orientation;
            }
            if (newPosition.target != null) {
                continousPosition.target = newPosition.target;
            }
            if (!Double.isNaN(newPosition.tilt)) {
                continousPosition.tilt = newPosition.tilt;
            }
            if (!Double.isNaN(newPosition.zoom)) {
                continousPosition.zoom = newPosition.zoom;
            }
            // With no target the values stay accumulated but no animation starts.
            if (continousPosition.target == null) {
                return;
            }

            final int duration = 500;

            CameraPosition ci = new CameraPosition.Builder()
                    .target(MapboxConverter.LatLngFromGLatLng(continousPosition.target))
                    .bearing((float) continousPosition.orientation)
                    .tilt((float) continousPosition.tilt)
                    .zoom((float) continousPosition.zoom).build();
            CameraUpdate c = CameraUpdateFactory.newCameraPosition(ci);

            // onFinish clears the accumulator so the next call starts from the camera again;
            // onCancel keeps it, so a later call continues from the accumulated values.
            mapboxMap.animateCamera(c, duration, new MapLibreMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            synchronized (continousPosition) {
                                continousPosition = null;
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

        }
    }

    /**
     * Appends at the top of the stack by inserting at the current size.
     */
    @Override
    public void addOverlay(BaseOverlay overlay) {
        insertOverlay(overlay, mOverlays.size());
    }

    /**
     * Ignored before the map is ready; atPosition follows Vector.add, so it must be between 0 and
     * the current size.
     */
    @Override
    public void insertOverlay(BaseOverlay overlay, int atPosition) {
        if (mapboxMap != null) {
            if (overlay instanceof com.fenvelin.libs.maps.layers.RasterLayer) {
                com.fenvelin.libs.maps.layers.RasterLayer lr = (com.fenvelin.libs.maps.layers.RasterLayer) overlay;
                mOverlays.add(atPosition, overlay);
                // Raster overlays are registered with httpd under their name plus SUFFIX_LAYER
                // before the overlay is given this map.
                httpd.addRaster(lr.getName() + SUFFIX_LAYER, lr);
                lr.setMap(this);

            }
            else if(overlay instanceof StyledVectorLayer){
                StyledVectorLayer layer = (StyledVectorLayer) overlay;
                mOverlays.add(atPosition, overlay);
                layer.setMap(this);
                // Adding a styled vector layer rebuilds the whole style, which runs
                // styleLoadingCompleted again.
                fuseMaptypeAndAcceptableOverlays();


            }
            else if(overlay instanceof ObjectLayer){
                ObjectLayer layer = (ObjectLayer) overlay;
                Vector<GVectorObject> list = layer.getMarkers();
                // Each marker of the layer is given this map before the layer itself is added.
                for(int i=0; i<list.size(); i++){
                    list.get(i).setMap(this);
                }
                mOverlays.add(atPosition, overlay);
                layer.setMap(this);
            }
            else throw new NotYetSupportedException();


        }
    }

    /**
     * Only a StyledVectorMapType base is handled; styled vector layers are collected in stack
     * order and either the base style is loaded as is (no layers, or no metadata) or a fused JSON
     * is loaded, and a null fused result leaves the style unchanged.
     */
    private void fuseMaptypeAndAcceptableOverlays() {
        if(!(baseMapType instanceof StyledVectorMapType)) return;
        List<StyledVectorLayer> l = new ArrayList<>();
        for(BaseOverlay item : mOverlays){
            if(item instanceof StyledVectorLayer) l.add((StyledVectorLayer) item);
        }
        StyledVectorMapType st = (StyledVectorMapType) baseMapType;
        if(l.isEmpty() || st.getStyle().getMetadata()==null){
            //Simply add style
            mapboxMap.setStyle(new Style.Builder().fromJson(st.getStyle().toJson()), style -> styleLoadingCompleted(style, st));
        }else{
            String json = FuseStyleUtils.fuseToJson(st, l);
            if(json!=null) mapboxMap.setStyle(new Style.Builder().fromJson(json), style -> styleLoadingCompleted(style, st));
        }
    }

    /**
     * The layer may not have an overlay yet, in which case there is nothing to bind.
     */
    private void addRasterOverlayInternal(com.fenvelin.libs.maps.layers.RasterLayer lr) {
        MapboxRasterOverlay overlay = (MapboxRasterOverlay) lr.getOverlay();
        if (overlay != null) overlay.bindToStyle();
    }

    /**
     * Mirrors insertOverlay for each overlay kind and throws NotYetSupportedException for any
     * other type; ignored before the map is ready.
     */
    @Override
    public void removeOverlay(BaseOverlay overlay) {
        if (mapboxMap != null) {
            if (overlay instanceof com.fenvelin.libs.maps.layers.RasterLayer) {
                com.fenvelin.libs.maps.layers.RasterLayer lr = (com.fenvelin.libs.maps.layers.RasterLayer) overlay;
                httpd.removeRaster(lr.getName() + SUFFIX_LAYER);
                mOverlays.remove(overlay);
                lr.setMap(null);
            }
            else if(overlay instanceof StyledVectorLayer){
                StyledVectorLayer layer = (StyledVectorLayer) overlay;
                mOverlays.remove(overlay);
                layer.setMap(null);
                // Removing a styled vector layer rebuilds the style from the layers that remain.
                fuseMaptypeAndAcceptableOverlays();

            }
            else if(overlay instanceof ObjectLayer){
                ObjectLayer layer = (ObjectLayer) overlay;
                // Markers are detached from the map before the layer is removed from the stack.
                for(int i=0; i<layer.getMarkers().size(); i++){
                    layer.getMarkers().get(i).setMap(null);
                }
                mOverlays.remove(overlay);
                layer.setMap(null);
            }
            else throw new NotYetSupportedException();


        }
    }

    @Override
    public void removeOverlayAt(int atPosition) {
        // Throws through Vector.get when atPosition is outside the stack.
        removeOverlay(mOverlays.get(atPosition));
    }

    /**
     * Returns a new array, so changes to it do not affect the stack.
     */
    @Override
    public BaseOverlay[] getOverlays() {
        BaseOverlay[] rs = new BaseOverlay[mOverlays.size()];
        return mOverlays.toArray(rs);
    }

    /**
     * Returns the live stack; changes made through it do not reach httpd or the style.
     */
    @Deprecated
    public Vector<BaseOverlay> getOverlaysVector() {
        return mOverlays;
    }

    /**
     * Created lazily the first time it is asked for after the map is ready; before that it returns
     * null unless it already exists.
     */
    @Override
    public GMarkerFactory getMarkerFactory() {
        if (mapboxMap != null) {
            if(markerFactory ==null) markerFactory = new MapboxMarkerFactory();
        }
        return markerFactory;
    }

    /**
     * Returns a new factory on every call, bound to the current map, which is null before the map
     * is ready.
     */
    @Override
    public OverlayFactory getOverlayFactory() {
        return new MapboxOverlayFactory(mapboxMap);
    }

    /**
     * Ignores a listener that is already registered, so each one gets a given event once.
     */
    @Override
    public void addListener(GMapListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    @Override
    public void removeListener(GMapListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Clears the listeners first so nothing is notified during teardown, then removes each
     * ObjectLayer and detaches every overlay while iterating over an array copy of the stack.
     */
    @Override
    public void clean() {
        mListeners.clear();
        for(BaseOverlay overlay : this.getOverlays()){
            if(overlay instanceof ObjectLayer) ((ObjectLayer) overlay).remove();
            overlay.setMap(null);
        }
    }

    @Override
    public GLocationSource getLocationSource() {
        return locationSource;
    }

    @Override
    public void setLocationSource(GLocationSource locationSource) {
    }

    @Override
    public GOrientationSource getOrientationSource() {
        return orientationSource;
    }

    @Override
    public void setOrientationSource(GOrientationSource orientationSource) {
    }

    /**
     * Wraps the adapter in a MapboxInfoWindowAdapter bound to this controller; null removes it,
     * and the getter then returns null.
     */
    @Override
    public void setInfoWindowAdapter(GInfoWindowAdapter infoWindowAdapter) {
        if(infoWindowAdapter==null) mInfoWindowAdapter = null;
        else mInfoWindowAdapter = new MapboxInfoWindowAdapter(this, infoWindowAdapter);
    }

    @Override
    public GInfoWindowAdapter getInfoWindowAdapter() {
        if(mInfoWindowAdapter==null) return null;
        return mInfoWindowAdapter.getAdapter();
    }

    @Override
    public Object getNative() {
        return mapboxMap;
    }

    @Override
    public Class getBaseClass() {
        return MapboxControllerImpl.class;
    }

    @Override
    public void refresh() {
        mapView.invalidate();
    }

    @Override
    public boolean isReady() {
        return mapboxMap != null;
    }

    @Override
    public boolean isUsable() {
        return isReady();
    }

    @Override
    public GProjection getProjection() {
        if (mapboxMap != null) return new MapboxProjection(mapboxMap, mapView);
        return null;
    }

    @Override
    public void setRotateGesturesEnabled(boolean enabled) {
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setRotateGesturesEnabled(enabled);
        }
    }

    @Override
    public void setPanGesturesEnabled(boolean enabled) {
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setScrollGesturesEnabled(enabled);
        }
    }

    @Override
    public void setTiltGesturesEnabled(boolean enabled) {
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setTiltGesturesEnabled(enabled);
        }
    }

    @Override
    public void setZoomGesturesEnabled(boolean enabled) {
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setZoomGesturesEnabled(enabled);
        }
    }

    /**
     * getMethod needs the exact declared parameter types, taken here from the runtime class of
     * each argument, so an Integer argument matches only an Integer parameter, not int; arguments
     * must be non-null, and lookup or invoke errors are printed and swallowed.
     */
    @Override
    public void execNative(String methodName, Object... parameters) {
        if (mapboxMap != null) {
            Class[] paramTypes = new Class[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                paramTypes[i] = parameters[i].getClass();
            }
            try {
                Method method = mapboxMap.getClass().getMethod(methodName, paramTypes);
                method.invoke(mapboxMap, parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values are stored only once the map is ready, for later use by goTo(BBOX); the Integer
     * arguments are unboxed and must be non-null.
     */
    @Override
    public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
        if (mapboxMap != null) {
            paddingLeft = left;
            paddingRight = right;
            paddingTop = top;
            paddingBottom = bottom;
            mapboxMap.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Tilt ceiling by zoom: 30 below 10, rising linearly to 45 at 14 and to 67.5 at 15.5, then
     * flat; zoom 12 gives 30 + (2 / 4) * 15 = 37.5 and zoom 14.75 gives 45 + (0.75 / 1.5) * 22.5 =
     * 56.25; before the map is ready it is 30.
     */
    @Override
    public float getMaximumTilt() {
        float tilt = (float) 30;
        if (mapboxMap != null) {
            float zoom = (float) this.getZoom();

            if (zoom > 15.5F) tilt = 67.5F;
            else if (zoom >= 14.0F) tilt = (float) 45 + ((zoom - 14.0F) / 1.5F) * 22.5F;
            else if (zoom >= 10.0F) tilt = (float) 30 + ((zoom - 10.0F) / 4.0F) * 15.0F;

        }
        return tilt;
    }

    @Override
    public void setTiltToMaximum() {
        setTilt(getMaximumTilt());
    }

    /**
     * Returns the live marker list that the lookups and styleLoadingCompleted work on.
     */
    public Vector<GVectorObject> getMarkers() {
        return mMarkers;
    }

    /**
     * Each listener first gets onUserInteractionOnMap(false) and then onCameraMove, before the
     * next listener is called.
     */
    @Override
    public void onCameraMove() {
        List<GMapListener> list = mListeners.toArrayList();
        for(GMapListener listener : list){
            listener.onUserInteractionOnMap(false);
            listener.onCameraMove();
        }
    }

    /**
     * Called by the map on idle and once from setup's delayed task; when ready it clamps the zoom
     * and returns early, and the setZoom call leads to another move and idle that reports the
     * corrected position, e.g. with a maximum of 18 a camera at 19 is set to 18 and only the idle
     * at 18 notifies.
     */
    @Override
    public void onCameraIdle() {
        CameraPosition c = mapboxMap.getCameraPosition();
        if(mOnCameraChangeReadiness){
            //If zoom level is too low or too high, set it back
            if(c.zoom > getMaxZoomLevel()) {
                setZoom(getMaxZoomLevel());
                return;
            }else if(c.zoom < getMinZoomLevel()){
                setZoom(getMinZoomLevel());
                return;
            }
        }


        // The position snapshot is taken even before readiness, while notifications wait for the
        // flag.
        mLastPosition = MapboxConverter.GLatLngFromLatLng(mapboxMap.getCameraPosition().target);

        GCameraPosition gc = new GCameraPosition();
        gc.orientation = c.bearing;
        gc.tilt = c.tilt;
        gc.target = MapboxConverter.GLatLngFromLatLng(c.target);
        gc.zoom = c.zoom;
        mContinousPosition = gc;

        GLog.d("MapFragment", "Lib:: "+c.zoom + " =?= "+getMinZoomLevel());


        // Listeners get onCameraChange only after the delayed readiness step in setup.
        if(mOnCameraChangeReadiness){
            List<GMapListener> list = mListeners.toArrayList();
            for(GMapListener listener : list){
                listener.onCameraChange(gc);
            }
        }
    }

    /**
     * Rebuilds the unique ID from the symbol id, "MF" for flat and "M" otherwise, and returns the
     * first marker in mMarkers with that ID, or null.
     */
    public GVectorObject findMarker(Symbol spm, boolean flat) {
        String uid = ((flat) ?"MF":"M")+ java.lang.Long.valueOf(spm.getId()).toString();
        for(int i=0; i<mMarkers.size(); i++){
            if(mMarkers.get(i).getUniqueID().equals(uid)){
                return mMarkers.get(i);
            }
        }
        return null;
    }

    /**
     * A marker that exists but is hidden or not clickable is replaced by a clickable, visible
     * marker near the symbol's position, if there is one; GVectorObjects that are not GMarkers are
     * returned as found.
     */
    private GVectorObject findClickableMarker(Symbol spm, boolean flat){
        GVectorObject m = findMarker(spm, flat);
        if(m==null) return null;
        else if(m instanceof GMarker){
            GMarker gm = (GMarker) m;
            if(gm.isClickable() && gm.isVisible()) return m;
            else return findMarker(spm.getLatLng()); //If not clickable, try to find position close from symbol's LatLng
        }
        else return m;
    }

    /**
     * The search radius is 30 density-independent pixels converted to meters: density 2 and 5
     * meters per pixel give 2 * 30 * 5 = 300 m; the first clickable, visible marker within that
     * distance in list order is returned, not the nearest.
     */
    private GVectorObject findMarker(LatLng pctr){
        float radiusPixels = 30;
        float scale = mapView.getContext().getResources().getDisplayMetrics().density;

        for(int i=0; i<mMarkers.size(); i++){
            if(mMarkers.get(i) instanceof GMarker){
                GMarker m = (GMarker) mMarkers.get(i);
                if(m.isClickable() && m.isVisible()){
                    String id = m.getUniqueID();
                    LatLng mll = MapboxConverter.LatLngFromGLatLng(m.getPosition());
                    double dist = GeoUtils.distanceBetween(mll.getLatitude(), mll.getLongitude(), pctr.getLatitude(), pctr.getLongitude());
                    double vicinityRadius = getProjection().metersPerPixel() * (scale * radiusPixels);

                    if(dist < vicinityRadius) return m;
                }
            }
        }

        return null;
    }

    public GVectorObject findPolygon(Fill fill){
        return null;
    }

    public GVectorObject findPolyline(Line line){
        return null;
    }

    /**
     * Shared click logic for markers, lines and polygons; a hidden or non-clickable object is
     * redirected to a nearby clickable marker, the second argument carrying the object that was
     * tapped.
     */
    private boolean onMarkerClick(GVectorObject overlay, GVectorObject original) {
        // No target found: when the tapped object is a GMarker, the tap is handled as a map click
        // at its position; true is returned either way.
        if (overlay == null) {
            if (original != null && original instanceof GMarker) {
                GLatLng glatlng = ((GMarker) original).getPosition();
                LatLng latlng = MapboxConverter.LatLngFromGLatLng(glatlng);

                onMapClick(latlng);
            }
            return true;
        } else if (overlay instanceof GMarker) {
            GMarker spm = (GMarker) overlay;
            // The recursive call gets the nearby marker, or null, which falls back to a map click
            // at this marker's position.
            if (spm.isClickable() == false) {
                GVectorObject m = findMarker(MapboxConverter.LatLngFromGLatLng(spm.getPosition()));
                return onMarkerClick(m, spm);
            }

                // Every listener gets onMarkerClick; onMarkerTrigger follows only when the marker
                // has no callout, and in that case the method ends by returning false.
                List<GMapListener> list = mListeners.toArrayList();
                for(GMapListener listener : list){
                    listener.onMarkerClick(overlay);
                }
                if(spm.isCalloutEnabled()==false) {
                    for(GMapListener listener : mListeners.toArrayList()){
                        listener.onMarkerTrigger(overlay);
                    }
                }
                if(spm.isCalloutEnabled()) {
                    // The info window is flagged as triggered before the callout is shown and true
                    // is returned.
                    mInfoWindowManager.flagAsInfoWindowTriggered();
                    spm.showCallout();
                    return true;
                }

        } else if (overlay instanceof GLine) {
            GLine l = (GLine) overlay;
            // A line needs an attached marker, whose position is used for redirection and whose
            // settings decide callout and return value.
            if (l.getMarker() == null) return false;
            if (l.isClickable() == false) {
                return onMarkerClick(findMarker(MapboxConverter.LatLngFromGLatLng(l.getMarker().getPosition())), l);
            }

                List<GMapListener> list = mListeners.toArrayList();
                for(GMapListener listener : list){
                    listener.onMarkerClick(overlay);
                }
                if(l.getMarker().isCalloutEnabled()==false) {
                    for(GMapListener listener : mListeners.toArrayList()){
                        listener.onMarkerTrigger(overlay);
                    }
                }
                // With auto-pan the callout is still shown but false is returned; without it true
                // is returned.
                if(l.getMarker().isAutoPan()){
                    if(l.getMarker().isCalloutEnabled()) {
                        l.getMarker().showCallout();
                    }
                    return false;
                }else{
                    if(l.getMarker().isCalloutEnabled()) {
                        l.getMarker().showCallout();
                    }
                    return true;
                }

        } else if (overlay instanceof GPolygon) {
            GPolygon l = (GPolygon) overlay;
            // A polygon without its own marker is handled through its parent polygon when there is
            // one; listeners are still told about the polygon that was tapped.
            if (l.getMarker() == null) {
                if(l.getParent()!=null && l.getParent() instanceof GPolygon) l = (GPolygon) l.getParent();
                else return false;
            }
            if (l.isClickable() == false) {
                return onMarkerClick(findMarker(MapboxConverter.LatLngFromGLatLng(l.getMarker().getPosition())), l);
            }

                List<GMapListener> list = mListeners.toArrayList();
                for(GMapListener listener : list){
                    listener.onMarkerClick(overlay);
                }
                if(l.getMarker().isCalloutEnabled()==false) {
                    for(GMapListener listener : mListeners.toArrayList()){
                        listener.onMarkerTrigger(overlay);
                    }
                }


                if(l.getMarker().isAutoPan()){
                    if(l.getMarker().isCalloutEnabled()) {
                        l.getMarker().showCallout();
                    }
                    return false;
                }else{

                    if(l.getMarker().isCalloutEnabled()) {
                        l.getMarker().showCallout();
                    }
                    return true;
                }

        }
        return false;
    }



    /**
     * Tells every listener about the tap, then lets the info window manager close an open window
     * if needed; returning false leaves the click unconsumed.
     */
    @Override
    public boolean onMapClick(LatLng point) {
        List<GMapListener> list = mListeners.toArrayList();
        for (GMapListener listener : list) {
            listener.onMapClick(MapboxConverter.GLatLngFromLatLng(point));
        }
        if(mInfoWindowManager!=null) mInfoWindowManager.clearInfoWindowIfNeeded();
        return false;
    }

    /**
     * A clickable, visible marker near the press point turns it into onMarkerLongClick, otherwise
     * listeners get onMapLongClick; the press is always consumed.
     */
    @Override
    public boolean onMapLongClick(LatLng point) {
        GVectorObject marker = findMarker(point);
        if (marker == null) {
            List<GMapListener> list = mListeners.toArrayList();
            for (GMapListener listener : list) {
                listener.onMapLongClick(MapboxConverter.GLatLngFromLatLng(point));
            }
        } else {
            List<GMapListener> list = mListeners.toArrayList();
            for (GMapListener listener : list) {
                listener.onMarkerLongClick(marker);
            }
        }
        return true;
    }

    @Override
    public void onStartUserInteraction() {
        List<GMapListener> list = mListeners.toArrayList();
        for(GMapListener listener : list){
            listener.onUserStartInteractionOnMap();
        }
    }

    @Override
    public void onEndUserInteraction() {
        List<GMapListener> list = mListeners.toArrayList();
        for(GMapListener listener : list){
            listener.onUserEndInteractionOnMap();
        }
    }

    /**
     * Listeners learn whether the view is still being touched, and the camera center is then
     * stored in mLastPosition.
     */
    @Override
    public void onUpdateMapAfterUserInteraction() {
        List<GMapListener> list = mListeners.toArrayList();
        for(GMapListener listener : list){
            listener.onUserInteractionOnMap(mTouchView.isMapTouched());
        }
        if (mapboxMap != null) {
            mLastPosition = MapboxConverter.GLatLngFromLatLng(mapboxMap.getCameraPosition().target);
            GLog.v("onUpdateMapAfterUserInteraction: "+mLastPosition.getLatitude()+","+mLastPosition.getLongitude());
        }
    }

    @Override
    public void onMapTouched(MotionEvent motion) {
        List<GMapListener> list = mListeners.toArrayList();
        for(GMapListener listener : list){
            listener.onMapTouched(motion);
        }
    }



    @Override
    public void cleanBaseMapTileCache() {
    }

    /**
     * After a load failure the current map type, or a new CleanMapType when getMapType returns
     * null, is applied again after two seconds, provided the map is ready by then.
     */
    @Override
    public void onDidFailLoadingMap(String errorMessage) {
        GLog.w(this, "Map cannot load style: "+errorMessage);
        // Reload the current map type, or a clean one if none is set
        new Handler().postDelayed(() -> {
            BaseMapType mapType = getMapType();
            if(mapType==null) mapType = new CleanMapType();
            if(mapboxMap!=null && isReady()) {
                setMapType(mapType);
            }
        }, 2000);
    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public CameraAnimationFactory getCameraAnimationFactory() {
        return null;
    }

    @Override
    public void onMapReady() {

    }
}
