/*
 * Shows catalog objects (trails or places) as clustered pin markers on a map. clusterize stores
 * the items and starts one Picasso download per distinct icon URL. Each finished download is drawn
 * into a pin bitmap and cached. Once every URL has a cached bitmap, internalClusterization builds
 * a ClusterModel from all items and adds the markers for the current zoom. Camera changes later
 * swap in the markers for the new zoom level. A batch counter shared with the loaders makes
 * downloads from an older clusterize call be ignored.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.cluster.ClusterModel;
import com.fenvelin.libs.cluster.LocationCentroid;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.Geolocalizable;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.Trail;
import com.belveria.maps.cluster.AndroidClusterModelAssembler;
import com.belveria.maps.dynamical.layers.drawing.PinDrawer;
import com.belveria.maps.utils.MarkerWrapper;
import com.belveria.utils.ComplexDrawableUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClusterLayer2 extends ObjectLayer implements GMapListener {

    private GMap mMap;
    private float mCurZoom;
    private BBOX mCurBBOX;
    private ClusterModel<MarkerWrapper> mModel;
    private static final int CLUSTERIZE_RANGE_PIXELS = 64;
    /**
     * Markers currently added for the current zoom level, keyed by each marker's "node" attribute,
     * which is a catalog object or a cluster centroid; cleanIfNotOfType and getObjectsNearMarker
     * read it.
     */
    private HashMap<Object, GMarker> mElements = new HashMap<>();
    private GCameraPosition mOldCamera = null;
    private List<STCatalogObject> mItems = new ArrayList<>();
    /**
     * Pin bitmaps keyed by the same strings getIconUrlForCatalogObject builds, including a trail's
     * "#color" suffix, so the assembler can find each object's icon.
     */
    private HashMap<String, Bitmap> mCachedIcons = new HashMap<>();
    private boolean mClusterEnabled = true;
    /**
     * Incremented by every clusterize call; each loader records the value at creation and drops
     * its bitmap if the value has moved on since.
     */
    private int mBatch = 0;
    /**
     * Keeps a strong reference to each loader while Picasso, which holds its targets weakly, is
     * still downloading.
     */
    private List<ClusterLayerBitmapLoader> mLoaders = new ArrayList<>();

    public ClusterLayer2(GMap map){
        setName(this.getClass().getName());
        mMap = map;
        mCurZoom = (float)mMap.getZoom();
        mCurBBOX = mMap.getBBOX();
        // Registration is posted to the constructing thread's looper, so camera callbacks start
        // only after the constructor has returned.
        new Handler().post(()->{
            mMap.addListener(ClusterLayer2.this);
        });
    }

    public void hideMarkers(){
        // Before the first clusterization there is no model, so dimming and restoring are no-ops;
        // dimming sets alpha to 0.2 rather than removing markers.
        if(mModel == null) return;
        for(MarkerWrapper marker: mModel.getAllElements()){
            marker.getMarker().setAlpha(0.2f);
        }
    }

    public void showMarkers(){
        if(mModel == null) return;
        for(MarkerWrapper marker: mModel.getAllElements()){
            marker.getMarker().setAlpha(1f);
        }
    }

    protected void onBitmapLoadCompleted(){
        // Reached from a loader once the cache holds a bitmap for every distinct URL, so the model
        // is built only with all icons present.
        internalClusterization();
    }

    @Override
    public void onMapReady() {


    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onCameraMove() {

    }


    @Override
    public void onCameraChange(GCameraPosition cameraPosition) {
        // Only a change of zoom rebuilds markers; panning at the same zoom keeps the current set.
        if(mCurZoom != cameraPosition.zoom){
            mCurZoom = (float)cameraPosition.zoom;
            setupClusterZoomLevelMarkers();
        }
    }

    private void setupClusterZoomLevelMarkers(){
        if(mModel == null) return;
        // Both the lookup map and the layer's markers are emptied before refilling, so markers
        // from the previous zoom level do not linger.
        mElements.clear();
        clearMarkers();
        // The assembler is built for at most 18 levels, so deeper zooms reuse level 18: 19.7 gives
        // 18, 14.3 gives 14.
        int zoom = Math.min((int)mCurZoom, 18);
        List<MarkerWrapper> markersForLevel = mModel.feedZoomLevel(zoom);
        for(MarkerWrapper marker: markersForLevel){
            GMarker element = marker.getMarker();
            Object attr = element.getAttribute("node");
            mElements.put(attr, element);
            addMarker(element);
        }
    }

    @Override
    public void onMapTouched(MotionEvent me) {

    }

    @Override
    public void onMapClick(GLatLng position) {

    }

    @Override
    public void onMapLongClick(GLatLng position) {

    }

    @Override
    public void onMapError(int error) {

    }

    @Override
    public void onMarkerClick(GVectorObject marker) {

    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject marker) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject marker) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject marker) {

    }

    @Override
    public void onNativeInfoWindowClick(Object nativeObject) {

    }

    @Override
    public void onNativeMarkerClick(Object nativeObject) {

    }

    @Override
    public void onGPSLocationChange(Location loc) {

    }

    @Override
    public void onUserStartInteractionOnMap() {

    }

    @Override
    public void onUserEndInteractionOnMap() {

    }

    @Override
    public void onUserInteractionOnMap(boolean value) {

    }

    public void setClusterEnabled(boolean value){
        // Rebuilds at once from the current items and already cached icons, without downloading
        // again.
        mClusterEnabled = value;
        internalClusterization();
    }

    public void clusterize(List<STCatalogObject> items){
        mItems = items;
        // Bumping the batch first makes any loader still running for the previous list drop its
        // result.
        mBatch++;
        GLog.d(this, "Clusterize "+items.size()+" elements");
        // An empty list needs no icons, so the model is rebuilt straight away, which clears every
        // marker.
        if(mItems.isEmpty()){
            internalClusterization();
        }else{
            downloadIcons(mItems);
        }
    }

    private void internalClusterization(){
        // A fresh map replaces mElements before the model is assembled;
        // setupClusterZoomLevelMarkers then clears and refills it.
        clearMarkers();
        mElements = new HashMap<>();
        AndroidClusterModelAssembler assembler = new AndroidClusterModelAssembler(mMap, 18);
        assembler.setEnabled(mClusterEnabled);
        assembler.setCachedIcons(mCachedIcons);
        ArrayList<Geolocalizable> objects = new ArrayList<>();
        // Every item is cast to Geolocalizable, so each catalog object passed to clusterize must
        // implement it.
        for(CatalogObject item: mItems){
            objects.add((Geolocalizable)item);
        }
        mModel = assembler.assemble(objects);
        setupClusterZoomLevelMarkers();
    }


    /**
     * Builds the cache key for an object's icon. A trail gets its category icon URL, or the
     * built-in trail drawable's resource URI when there is no category or the URL is empty,
     * followed by "#" and a tint chosen from the author's label. A place gets its symbol URL, else
     * its category icon, else the built-in place drawable, with no suffix. Any other type gets
     * null.
     */
    private String getIconUrlForCatalogObject(CatalogObject object){
        String resId;
        if(object instanceof Trail){
            Trail trail = (Trail)object;
            if(trail.getMainCategory() == null){
                int color;
                resId = "android.resource://com.fenvelin"+"/drawable/"
                        +AndroidUtils.getResourceNameFromResourceId(R.drawable.class, R.drawable.ic_trail_sity_black_24dp);
                color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary);
                // Labels 1, 2 and 3 pick a label color; any other label keeps the primary color
                // set just above.
                switch(((STCatalogObjectOwner)(object.getAuthor())).getLabel()){
                    case 2:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuidePlus);
                        break;
                    case 3:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuide);
                        break;
                    case 1:
                        color = App.getGlobalResources().getColor(R.color.colorLabelPro);
                        break;
                }
                // The color int is written in decimal, so an opaque tint comes out negative, as in
                // "#-16777216" for opaque black.
                resId = resId+"#"+color;
            }else{
                resId = trail.getMainCategory().getIconUrl();
                // Only the empty string falls back here; a null category URL would make equals
                // throw.
                if(resId.equals("")){
                    resId = "android.resource://com.fenvelin"+"/drawable/"
                            +AndroidUtils.getResourceNameFromResourceId(R.drawable.class, R.drawable.ic_trail_sity_black_24dp);
                }
                int color;
                color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary);
                switch(((STCatalogObjectOwner)(object.getAuthor())).getLabel()){
                    case 1:
                        color = App.getGlobalResources().getColor(R.color.colorLabelPro);
                        break;
                    case 3:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuidePlus);
                        break;
                    case 2:
                        color = App.getGlobalResources().getColor(R.color.colorLabelGuide);
                        break;
                }
                resId = resId+"#"+color;
            }
        }else if(object instanceof Place){
            Place place = (Place)object;
            resId = place.getSymbolUrl();
            // The category is consulted only when the place has no symbol of its own.
            if((resId == null || resId.equals("")) && place.getMainCategory() != null){
                resId = place.getMainCategory().getIconUrl();
            }
            if(resId == null || resId.equals("")){
                resId = "android.resource://com.fenvelin"+"/drawable/"+AndroidUtils.getResourceNameFromResourceId(R.drawable.class, R.drawable.ic_place_sity_white_24dp);
            }
        }else{
            resId = null;
        }
        return resId;
    }

    private ArrayList<String> getUrlsToDownload(){
        ArrayList<String> resourcesToDownload = new ArrayList<>();
        for (CatalogObject item : mItems) {
            String resId = getIconUrlForCatalogObject(item);
            // Identical URLs share one download and one cache entry, so the completion check
            // compares against this deduplicated count.
            if(!resourcesToDownload.contains(resId)){
                resourcesToDownload.add(resId);
            }
        }
        return resourcesToDownload;
    }

    private void downloadIcons(List<STCatalogObject> items){
        // Clearing the cache makes the completion check wait for every icon of the new list, not
        // count bitmaps left from the last one.
        mCachedIcons.clear();
        mLoaders.clear();
        ArrayList<String> resourcesToDownload = getUrlsToDownload();
        // The URL list is already built from mItems before this check, which only ends the call
        // for an empty list.
        if(items.isEmpty()){
            return;
        }
        CatalogObjectType type;
        // The loader type, and so the pin style, comes from the first item alone and is applied to
        // every URL in the list.
        if(items.get(0) instanceof Trail){
            type = CatalogObjectType.Trail;
        }else{
            type = CatalogObjectType.Place;
        }
        for(String url : resourcesToDownload){
            Integer color = null;
            // a pin color may be appended to the url after '#'
            if(url.indexOf("#") != -1){
                String newUrl = url.substring(0, url.indexOf("#"));
                // The part after "#" goes back to the tint int, for example "#-16777216" parses to
                // -16777216; the URI without the suffix is what gets downloaded.
                color = Integer.parseInt(url.substring(url.indexOf("#")+1));
                ClusterLayerBitmapLoader loader = new ClusterLayerBitmapLoader(type, color, Uri.parse(newUrl));
                mLoaders.add(loader);
                loader.download();
            }else{
                ClusterLayerBitmapLoader loader = new ClusterLayerBitmapLoader(type, color, Uri.parse(url));
                mLoaders.add(loader);
                loader.download();
            }

        }
    }

    /**
     * Clears the layer when the displayed markers are not of the requested type. It looks at one
     * arbitrary key of mElements, as HashMap order is unspecified. A null type, a key of another
     * class, or any cluster centroid triggers an empty clusterize. No markers, or a null key,
     * leaves everything as it is.
     */
    public void cleanIfNotOfType(Class type){
        if(mElements.isEmpty()) return;
        Object item = mElements.keySet().iterator().next();
        if(item == null) return;
        if((type == null || !type.isInstance(item)) || item instanceof LocationCentroid){
            clusterize(new ArrayList<STCatalogObject>());
        }
    }

    public final class ClusterLayerBitmapLoader implements Target {

        private Uri mUri;
        private CatalogObjectType mType;
        private Integer mColor;
        /**
         * Initialized from the outer field when the loader is created, so it records the batch of
         * the clusterize call that started it.
         */
        private final int mBatchId = mBatch;
        public ClusterLayerBitmapLoader(CatalogObjectType type, Integer color, Uri uri){
            mUri = uri;
            mType = type;
            mColor = color;
        }

        private void prepareBitmap(Bitmap bitmap) {
            // A loader from an earlier batch neither caches its bitmap nor triggers completion.
            if(mBatchId != mBatch) return;
            if(mType == CatalogObjectType.Trail) {
                Bitmap background = ComplexDrawableUtils.drawableToBitmap(App.getGlobalResources().getDrawable(R.drawable.ic_map_pin_black_24dp));
                PinDrawer pinDrawer = new PinDrawer(background, bitmap);
                pinDrawer.setSize(DPI.toPixels(50), DPI.toPixels(50));
                pinDrawer.setPinContentSize(DPI.toPixels(26), DPI.toPixels(26));
                pinDrawer.setPinContentOffset(DPI.toPixels(2), DPI.toPixels(0));
                pinDrawer.setPinContentTint(Color.WHITE);
                if(mColor != null){
                    pinDrawer.setPinDecorationTint(mColor);
                }else{
                    pinDrawer.setPinDecorationTint(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
                }
                pinDrawer.setBorderTint(Color.WHITE);
                // The key rebuilds the string that getIconUrlForCatalogObject produced, so the
                // assembler can match it to the trail's icon URL.
                mCachedIcons.put(mUri.toString()+"#"+mColor, pinDrawer.drawBitmap());
            }else if(mType == CatalogObjectType.Place){
                Bitmap background = ComplexDrawableUtils.drawableToBitmap(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_bg_24dp));

                PinDrawer pinDrawer = new PinDrawer(background, bitmap);
                pinDrawer.setSize(DPI.toPixels(27), DPI.toPixels(27));
                pinDrawer.setPinContentSize(DPI.toPixels(20), DPI.toPixels(20));
                pinDrawer.setPinContentOffset(DPI.toPixels(2), DPI.toPixels(2));
                pinDrawer.setPinContentTint(Color.WHITE);
                pinDrawer.setPinDecorationTint(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
                pinDrawer.setBorderTint(Color.WHITE);
                // Places carry no color suffix, so the plain URI string is their key.
                mCachedIcons.put(mUri.toString(), pinDrawer.drawBitmap());
            }
            // The URL list is recomputed from mItems; when each distinct URL has a cache entry,
            // the model is built once.
            if(getUrlsToDownload().size() == mCachedIcons.size()){
                onBitmapLoadCompleted();
            }
        }

        public void download(){
            if(mType == CatalogObjectType.Trail){
                // A failed load hands the error drawable to onBitmapFailed, so a failed URL still
                // fills its cache slot and completion is not held up.
                Picasso.with(App.getApplication()).load(mUri).placeholder(R.drawable.ic_trail_sity_black_24dp).error(R.drawable.ic_trail_sity_black_24dp).into(this);
            }else{
                Picasso.with(App.getApplication()).load(mUri).placeholder(R.drawable.ic_place_sity_white_24dp).error(R.drawable.ic_place_sity_white_24dp).into(this);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            prepareBitmap(bitmap);


        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // The error drawable is rendered into a bitmap and placed in the same kind of pin as a
            // downloaded icon.
            prepareBitmap(ComplexDrawableUtils.drawableToBitmap(errorDrawable));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }



    }

    /**
     * Collects catalog objects whose displayed markers lie closer than 30, as measured by
     * GeoUtils.distanceBetween, to the given marker. Cluster centroids are skipped. The given
     * marker also matches itself at distance zero.
     */
    public List<STCatalogObject> getObjectsNearMarker(GMarker marker){
        ArrayList<STCatalogObject> objects = new ArrayList<>();
        for(GMarker m: mElements.values()){
            if(GeoUtils.distanceBetween(marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), m.getPosition().getLatitude(), m.getPosition().getLongitude()) < 30){
                Object item = m.getAttribute("node");
                if(item instanceof STCatalogObject){
                    objects.add((STCatalogObject)m.getAttribute("node"));
                }
            }
        }
        // The tapped marker's object is moved to the front, so callers always find it first,
        // whether or not it was among the nearby matches.
        Object item = marker.getAttribute("node");
        objects.remove(item);
        objects.add(0, (STCatalogObject)item);
        return objects;
    }
}
