/*
 * Draws a recorded trail on a map as a styled line, with direction arrows spaced along it and pin
 * markers for the media attached to the record. setRecord builds the line from the record's stored
 * location path. Live location updates are cached and appended to that path until a recorder
 * service event reports the record changed; the cache is then flushed and the path re-read. Camera
 * moves that pass the change thresholds run computeArrows, which hands the spacing work to a timer
 * thread and posts each arrow marker back to the main looper. Media marker visibility follows a
 * hide flag backed by a preference, and the whole trail can be hidden while the user drags the
 * map.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVLocationManagerListener;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.recorder.SmallMovementDetector;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.MapEngineTrace;
import com.belveria.data.Record;
import com.belveria.location.LocationManagerFactory;
import com.belveria.maps.dynamical.layers.drawing.PinDrawer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;
import com.belveria.service.GPSRecorderService;
import com.belveria.utils.ComplexDrawableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One object is the map, recorder-service and location listener at once; the registrations made in
 * setMap and listenForChanges are undone in remove.
 */
public class RecordLayer extends ObjectLayer implements GMapListener, ServiceEventListener, GLVLocationManagerListener {
    private Record mRecord = null;
    private Vector<GMarker> mPOIS = null;
    /**
     * One marker per media, keyed by the media itself so duplicates are skipped; refreshMedias
     * empties and refills this map on every call.
     */
    private HashMap<RecorderMedia,GMarker> mMedias = new HashMap<>();
    private TrailStyle mTrailStyle;
    /**
     * Null before any arrow pass and after clearArrows; each posted arrow runnable re-checks it
     * when it runs and drops its marker if it is null.
     */
    private Vector<GMarker> mArrows = null;
    private Thread mComputeThread;
    private float mCurZoom;
    private BBOX mCurBBOX;
    /**
     * Only one arrow pass is scheduled at a time: computeArrows cancels this timer and replaces it
     * before scheduling again.
     */
    private Timer mArrowsTimer = null;
    private GCameraPosition mOldCamera = null;
    private GMapFragment mMapFragment;
    /**
     * Arrow spacing along the trail for the zoom of the current pass, in the units returned by
     * distanceFrom.
     */
    private float mOff;
    private float mMetersPerPixel = 0;

    private boolean mIsGrayed = false;
    private GLine mLine;
    private SmallMovementDetector mSMD;
    private boolean mHideMarkers;


    public RecordLayer(){
        setName(this.getClass().getName());
        mTrailStyle = new TrailStyle();
        mSMD = new SmallMovementDetector(10);
        // The preference stores whether markers are shown, so it is inverted here; when it is
        // missing, markers are shown.
        mHideMarkers = !App.getPreferences().getBoolean("app.display.map.markers",true);
    }

    @Override
    public void setMap(GMap map) {
        // Zoom and viewport are captured on first attach so isOutside has a box before the first
        // camera change; re-attaching to a second map without a detach keeps the first listener.
        if(map!=null && getMap()==null) {
            mCurZoom = (float) map.getZoom();
            mCurBBOX = map.getBBOX();
            map.addListener(this);
        }else if(map==null && getMap()!=null){
            getMap().removeListener(this);
        }
        super.setMap(map);
    }

    /**
     * Cached live points are flushed before build so they are never appended to another record's
     * path; listeners stay attached only while a record is set.
     */
    public void setRecord(Record record){
        mRecord = record;
        mSMD.flushLocations();
        build();
        mRecord = record;
        if(mRecord!=null) listenForChanges();
        else unlistenForChanges();
    }
    public Record getRecord(){
        return mRecord;
    }

    public void setStyle(TrailStyle trailStyle){
        mTrailStyle = trailStyle;
        updateRendering();
    }

    public TrailStyle getStyle(){return mTrailStyle;}

    public void setGrayed(boolean gray){
        mIsGrayed =gray;
    }
    public boolean isGrayed(){return mIsGrayed;}

    public void setMarkersHidden(boolean hidden){
        mHideMarkers = hidden;
        updateMarkersVisibility();
    }

    public boolean isMarkersHidden(){
        return mHideMarkers;
    }

    private void listenForChanges(){
        mSMD.flushLocations();
        LocationManagerFactory.getLocationManager().addListener(this);
        ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(this);
    }

    private void unlistenForChanges(){
        LocationManagerFactory.getLocationManager().removeListener(this);
        ServiceRunner.getRunner(GPSRecorderService.class).removeServiceListener(this);
        mSMD.flushLocations();
    }

    private void clear(){
        clearMarkers();
        clearArrows();
        if(mLine!=null) {
            removeMarker(mLine);
            mLine = null;
        }
    }

    /**
     * Rebuilds the line from scratch and does nothing without a map; with no record or an empty
     * trace, the layer is left empty after clear.
     */
    private void build(){
        if(getMap()==null) return;
        clear();
        if(mRecord==null) return;
        MapEngineTrace trace = new MapEngineTrace(mRecord.getDatabase().getLocationPath());
        if(trace.getSegments().size()<=0) return;
        mLine = getMap().getMarkerFactory().newLine();
        mLine.setStrokeColor(Color.BLUE);
        // The line sits at z-index 272, arrows at 271 and media pins at 450.
        mLine.setZIndex(272);
        mLine.setStrokeWidth(15f);
        mLine.setOutlineWidth(10f);
        mLine.setOutlineColor(Color.WHITE);
        GLatLngPath latLngPath = trace.getPath();
        mLine.setPath(latLngPath);
        addMarker(mLine);
        GLatLng startPoint = latLngPath.getCoordinates().firstElement();
        GLatLng endPoint = latLngPath.getCoordinates().lastElement();
        // Replaces the default blue and white set above with the current TrailStyle and redraws
        // the media pins.
        updateRendering();
    }
    /**
     * Removes every earlier media marker before reading the database again, so a call always
     * reflects the current media list.
     */
    public synchronized void refreshMedias(){
        if(getMap()==null) return;

        // First, remove all the previous medias.
        for(Map.Entry<RecorderMedia,GMarker> entry : mMedias.entrySet()){
            removeMarker(entry.getValue());
        }
        mMedias.clear();
        if(mRecord==null) return;
        ArrayList<RecorderMedia> medias = new ArrayList<>();
        try {
            medias = mRecord.getDatabase().getMedias();
        } catch (Exception e) {
            GLog.w(this, "Cannot get medias", e);
        }
        mMedias = new HashMap<RecorderMedia,GMarker>();
        for(RecorderMedia media:medias){
            if(media.getLocation()==null) continue;
            GMarker existingMedia = mMedias.get(media);
            // Equal medias in the list produce a single pin, since the map lookup finds the first
            // one.
            if(existingMedia!=null) continue;

            GMarker mediaMarker = getMap().getMarkerFactory().newMarker();
            mediaMarker.setAttribute("node", media);
            Bitmap contentIcon = BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_insert_photo_white_24dp);
            Bitmap pinIcon = ComplexDrawableUtils.drawableToBitmap(App.getGlobalResources().getDrawable(R.drawable.ic_map_pin_black_24dp));
            PinDrawer pinDrawer = new PinDrawer(pinIcon,contentIcon);
            pinDrawer.setSize(DPI.toPixels(38f),DPI.toPixels(38f));
            pinDrawer.setPinContentSize(DPI.toPixels(30f),DPI.toPixels(30f));
            pinDrawer.setPinContentOffset(DPI.toPixels(2f),DPI.toPixels(1f));
            pinDrawer.setPinContentTint(Color.WHITE);
            // The pin takes the trail's pinColor, which is why updateRendering calls this method
            // after a style change.
            pinDrawer.setPinDecorationTint(mTrailStyle.pinColor);
            mediaMarker.setIcon(pinDrawer.drawBitmap());


            mediaMarker.setPosition(new GLatLng(media.getLocation().getLatitude(),media.getLocation().getLongitude()));
            mediaMarker.setZIndex(450);
            // Bottom-centre anchor puts the pin tip on the media location.
            mediaMarker.setAnchor(0.5, 1);
            mediaMarker.setTitle(media.getFilename());
            mediaMarker.setDescription("Voir la photo...");
            mediaMarker.setCalloutEnabled(true);
            mediaMarker.setAutoPan(false);
            mediaMarker.setClickable(true);
            mediaMarker.setVisible(!mHideMarkers);
            addMarker(mediaMarker);
            mMedias.put(media, mediaMarker);
        }
    }
    /**
     * Only touches existing media markers; it does not rebuild them.
     */
    private synchronized void updateMarkersVisibility(){
        if(mMedias==null) return;
        for(Map.Entry<RecorderMedia,GMarker> entry : mMedias.entrySet()){
            entry.getValue().setVisible(!mHideMarkers);
        }
    }

    public void updateRendering(){
        if(mLine!=null){
            mLine.setStrokeColor(mTrailStyle.trailCenterColor);
            mLine.setOutlineColor(mTrailStyle.trailOutlineColor);
            mLine.setStrokeWidth(DPI.toPixels(mTrailStyle.trailWidth));
            // The outline is half the stroke width, both converted from dp; a trailWidth of 10
            // gives a stroke of 10 dp and an outline of 5 dp in pixels.
            mLine.setOutlineWidth(DPI.toPixels(mTrailStyle.trailWidth)/2);
        }
        if(mArrows!=null){
            for(int ai = 0;ai<mArrows.size();++ai){
                // Every arrow icon is redrawn with the new trail centre color.
                Bitmap bmp = DisplayableBitmapStore.drawArrow(24, mTrailStyle.trailCenterColor, Color.WHITE);
                mArrows.get(ai).setIcon(bmp);
            }
        }
        refreshMedias();
    }


    /**
     * Arrows are removed from the map, not hidden, so they come back only when computeArrows runs
     * again.
     */
    private synchronized void clearArrows(){
        GLog.v("Map Refresh", "Clearing arrows");
        if(mArrows!=null) {
            for (int ai = 0; ai < mArrows.size(); ++ai) {
                this.removeMarker(mArrows.get(ai));
            }
            mArrows.clear();
        }
        mArrows =null;
    }

    /**
     * Reads zoom and viewport on the calling thread so the timer pass uses values that match this
     * camera; below zoom 10 no arrows are placed.
     */
    public synchronized void computeArrows(){
        if(getMap()==null) return;
        clearArrows();
        mCurZoom = (float)getMap().getZoom();
        mCurBBOX = getMap().getBBOX();
        if(mCurZoom<10) return;

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                computeArrowsAsync();
            }
        };

        // Cancelling the old timer drops a pass that has not started yet; the new one runs at once
        // on its own thread.
        if(mArrowsTimer==null){
            mArrowsTimer = new Timer("arrowsTimer");
            mArrowsTimer.schedule(timerTask,0);
        }else{
            mArrowsTimer.cancel();
            mArrowsTimer = new Timer("arrowsTimer");
            mArrowsTimer.schedule(timerTask,0);
        }
    }

    /**
     * Walks the line's vertices and accumulates distance, placing an arrow each time the running
     * distance since the last arrow reaches mOff, but only for points inside the current viewport.
     */
    private synchronized void computeArrowsAsync(){
        GLog.v("Map Refresh", "computeTrailFeatures");
        if(mLine==null) return;
        Vector<GLatLng> coords = mLine.getPath().getCoordinates();
        mArrows = new Vector<>();
        // Spacing doubles for each zoom level out: zoom 17 gives (int)(100·1)·2 = 200, zoom 16
        // gives 400, zoom 15.5 gives (int)282.8·2 = 564.
        mOff = (int)(100*StrictMath.pow(2,17-mCurZoom))*2;
        float distSinceLastArrow = 0;
        float distFromStart = 0;
        for(int ci=0;ci<coords.size();++ci){
            if(ci==0) continue;
            float dist = distanceFrom(coords.get(ci - 1), coords.get(ci));
            distFromStart += dist;
            boolean iAmOut = isOutside(coords.get(ci - 1));
            boolean takeMeOut = isOutside(coords.get(ci));
            // Segments fully outside the view still add their length, so arrow positions stay
            // fixed along the trail rather than restarting at the viewport edge.
            if(iAmOut && takeMeOut){
                distSinceLastArrow += dist;
            }else{
                distSinceLastArrow += dist;
                if(distSinceLastArrow==mOff){
                    if(mArrows ==null) return;
                    float ang = findAngle(coords.get(ci-1), coords.get(ci));
                    createArrow(coords.get(ci), ang, distFromStart);
                }else if(distSinceLastArrow>mOff){
                    int offMul=1;
                    float remaining = distSinceLastArrow;
                    // Example with mOff 200, a carry of 150 and a 100-long segment: the total is
                    // 250, one arrow goes 50 into the segment at distFromStart − 50, and 50
                    // carries over to the next segment.
                    while(remaining>mOff){
                        float overshoot = remaining - mOff;
                        GLatLng trueArrowPoint = calculateTruePoint(distSinceLastArrow, dist, coords.get(ci - 1), coords.get(ci), offMul);
                        // A point past the viewport is skipped but still counts toward spacing,
                        // because remaining is reduced either way.
                        if(isOutside(trueArrowPoint)){
                            // Nothing to create
                        }else {
                            if(mArrows ==null) return;
                            float ang = findAngle(coords.get(ci-1), coords.get(ci));
                            float tfs = distFromStart-overshoot;
                            createArrow(trueArrowPoint, ang, tfs);
                        }
                        remaining-=mOff;
                        ++offMul;
                    }
                    distSinceLastArrow = remaining;
                }
            }
        }
    }

    /**
     * Android's bearingTo gives degrees east of true north, which are used directly as the arrow
     * marker rotation.
     */
    private float findAngle(GLatLng from, GLatLng to){
        Location l1 = new Location("Fenvelin");
        l1.setLatitude(from.getLatitude());
        l1.setLongitude(from.getLongitude());
        Location l2 = new Location("Fenvelin");
        l2.setLatitude(to.getLatitude());
        l2.setLongitude(to.getLongitude());
        return l1.bearingTo(l2);
    }

    /**
     * Marker creation is posted to the main looper, so arrows appear some time after this call
     * returns and in posting order.
     */
    private synchronized void createArrow(final GLatLng p, final float angle, final float distFromStart){
        GMap map = getMap();
        if(map==null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(mArrows ==null) return;
                synchronized (mArrows) {
                    float metersPerPixel = mMetersPerPixel;
                    DPI.toPixels(30.0);

                    GMarker arrow = getMap().getMarkerFactory().newMarker();
                    arrow.setPosition(p);
                    arrow.setZIndex(271);
                    arrow.setAnchor(0.5, 0.5);
                    arrow.setMarkerType(GMarkerType.FLAT);
                    Bitmap bmp = DisplayableBitmapStore.drawArrow(24, mTrailStyle.trailCenterColor, Color.WHITE);
                    arrow.setIcon(bmp);
                    arrow.setRotation(angle);
                    // The distance along the trail is stored on the marker as "mileage".
                    arrow.setAttribute("mileage", distFromStart);
                    arrow.setAutoPan(false);
                    addMarker(arrow);
                    if (mArrows != null) mArrows.add(arrow);
                }
            }
        };
        handler.post(r);

    }

    private float distanceFrom(GLatLng gLatLng1, GLatLng gLatLng2){
        return GeoUtils.distanceBetween(gLatLng1.getLatitude(), gLatLng1.getLongitude(), gLatLng2.getLatitude(), gLatLng2.getLongitude());
    }

    /**
     * Finds the point where the off-th arrow falls inside the segment: a is the overshoot past
     * that arrow, so r = (dist − a)/dist. For example, 250 total, mOff 200, off 1 and dist 100
     * give a = 50 and r = 0.5, the segment midpoint.
     */
    private GLatLng calculateTruePoint(float distSinceLastArrow, float dist, GLatLng gLatLng1, GLatLng gLatLng2, int off){
        float a = distSinceLastArrow-mOff*off;
        float b = dist-a;
        float r= b/dist;
        // Interpolation is linear in raw latitude and longitude degrees, not along a great circle.
        float latDif = (float)(gLatLng2.getLatitude()-gLatLng1.getLatitude());
        float lngDif = (float)(gLatLng2.getLongitude()-gLatLng1.getLongitude());
        double newLat = gLatLng1.getLatitude()+latDif*r;
        double newLng = gLatLng1.getLongitude()+lngDif*r;
        return new GLatLng(newLat,newLng);
    }

    private boolean isOutside(GLatLng point){
        // Without a viewport every point counts as outside, so no arrow is placed.
        if(mCurBBOX==null) return true;
        return !mCurBBOX.contains(new com.fenvelin.libs.maps.Location(point.getLatitude(),point.getLongitude()));
    }

    /**
     * Stops any pending arrow pass and detaches every listener before the base layer removes
     * itself.
     */
    @Override
    public void remove() {
        if(mArrowsTimer!=null) mArrowsTimer.cancel();
        if(mRecord!=null) unlistenForChanges();
        if(getMap()!=null)getMap().removeListener(this);
        super.remove();
    }

    /**
     * Falls back from the requested language to "all", then to the first value in the map's
     * iteration order; it returns null for an empty map.
     */
    private String getLocalizedText(HashMap<String,String> titles, String lang){
        String title = titles.get(lang);

        if(title==null){
            title = titles.get("all");
            if(title==null){
                if(titles.values().toArray().length>0){
                    title = (String)titles.values().toArray()[0];
                }
            }
        }
        return title;
    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onMarkerTrigger(GVectorObject markerObj) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject markerObj) {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraChange(GCameraPosition position) {
        if(getMap()==null) return;
        // Kept current for arrow creation, which reads it on the main thread.
        mMetersPerPixel = getMap().getProjection().metersPerPixel();
        GLog.v("Map Refresh", "onCameraChange");
        // With the trail-arrows preference off, existing arrows are removed on each camera change
        // instead of being recomputed.
        if(App.getPreferences().getBoolean("app.display.map.trailArrows.enabled",true)) {
            if (mustUpdateArrows()) {
                computeArrows();
            }
        }else{
            clearArrows();
        }
    }

    /**
     * When the hide-on-move preference is on, the line and media are hidden and arrows are cleared
     * while the user handles the map.
     */
    @Override
    public void onUserStartInteractionOnMap() {
        if(mRecord==null) return;
        if(!App.getPreferences().getBoolean("app.display.map.recordHideOnMove", true)) return;
        if(mLine!=null) mLine.setVisible(false);
        clearArrows();
        if(mPOIS!=null){
            for(GMarker poiMarker:mPOIS){
                poiMarker.setVisible(false);
            }
        }
        if(mMedias!=null){
            for(Map.Entry<RecorderMedia,GMarker> entry : mMedias.entrySet()){
                entry.getValue().setVisible(false);
            }
        }
    }

    /**
     * Restores the line and media pins, with media still obeying mHideMarkers; arrows are not
     * restored here and return only through computeArrows.
     */
    @Override
    public void onUserEndInteractionOnMap() {
        if(mRecord==null) return;
        if(!App.getPreferences().getBoolean("app.display.map.recordHideOnMove", true)) return;
        if(mLine!=null){
            mLine.setVisible(true);
        }
        if(mPOIS!=null){
            for(GMarker poiMarker:mPOIS){
                poiMarker.setVisible(!mHideMarkers);
            }
        }
        if(mMedias!=null){
            for(Map.Entry<RecorderMedia,GMarker> entry : mMedias.entrySet()){
                entry.getValue().setVisible(!mHideMarkers);
            }
        }
    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onUserInteractionOnMap(boolean start) {

    }

    @Override
    public void onMapTouched(MotionEvent event) {

    }

    @Override
    public void onMapLongClick(GLatLng latLng) {

    }

    @Override
    public void onMapClick(GLatLng latLng) {

    }

    @Override
    public void onMarkerClick(GVectorObject markerObj) {

    }

    @Override
    public void onNativeMarkerClick(Object nativeMarkerObj) {

    }

    @Override
    public void onNativeInfoWindowClick(Object nativeMarkerObj) {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapError(int errorNumber) {

    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {

    }

    /**
     * Does nothing when there is no line or it is already visible, so repeated calls are cheap.
     */
    public void showRecord(){
        if(mLine==null || mLine.isVisible()) return;
        mLine.setVisible(true);
        showArrows();
        showPOIS();
    }
    public void hideRecord(){
        if(mLine==null || !mLine.isVisible()) return;
        mLine.setVisible(false);
        hideArrows();
        hidePOIS();
    }

    private synchronized void showArrows(){
        if(mArrows==null) return;
        for(int ai=0;ai<mArrows.size();++ai){
            GMarker gMarker = mArrows.get(ai);
            gMarker.setVisible(true);
        }
    }
    private synchronized void hideArrows(){
        if(mArrows==null) return;
        for(int ai=0;ai<mArrows.size();++ai){
            GMarker gMarker = mArrows.get(ai);
            gMarker.setVisible(false);
        }
    }

    private synchronized void showPOIS(){
    }
    private synchronized void hidePOIS(){
    }

    /**
     * Builds a fresh path of the saved points followed by the cached unsaved ones; the database
     * path is only read.
     */
    private MapEngineTrace completeTraceWithLastLocations(){
        LocationPath locationPath = mRecord.getDatabase().getLocationPath();
        LocationPath newPath = new LocationPath();
        for (int li = 0; li < locationPath.getCountOfPoints(); ++li) {
            newPath.addLocation(locationPath.getLocationAtIndex(li));
        }
        ArrayList<GPSLocation> cached = mSMD.getCachedLocations();
        for(int ci=0;ci<cached.size();++ci){
            newPath.addLocation(cached.get(ci));
        }
        MapEngineTrace trace = new MapEngineTrace(newPath);
        return trace;
    }


    /**
     * Returns true the first time; after that it returns true only when zoom, tilt, orientation or
     * target moved past its threshold. mOldCamera advances only then, so small moves add up until
     * one crosses a limit.
     */
    private boolean mustUpdateArrows() {
        if(getMap()==null) return false;
        if(mRecord==null) return false;
        if(mOldCamera ==null) {
            mOldCamera = getMap().getCameraPosition();
            return true;
        }else{
            GCameraPosition newCamera = getMap().getCameraPosition();
            double deltaZoom = StrictMath.abs(mOldCamera.zoom-newCamera.zoom);
            double deltaTilt = StrictMath.abs(mOldCamera.tilt - newCamera.tilt);
            double deltaOrientation = newCamera.orientation - mOldCamera.orientation;
            // atan2 of sine and cosine wraps the difference into −π..π before taking its absolute
            // value.
            deltaOrientation = StrictMath.abs(StrictMath.atan2(StrictMath.sin(deltaOrientation), StrictMath.cos(deltaOrientation)));
            double deltaLat = StrictMath.abs(mOldCamera.target.getLatitude()-newCamera.target.getLatitude());
            double deltaLng = StrictMath.abs(mOldCamera.target.getLongitude()-newCamera.target.getLongitude());
            if(deltaZoom>0.5||deltaTilt>10||deltaOrientation>10||deltaLat>0.0001||deltaLng>0.0001){
                mOldCamera = newCamera;
                return true;
            }else{
                return false;
            }
        }

    }

    @Override
    public void onServiceConnected(BaseService service) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onEvent(int type, Object data) {
        // Events are ignored while the app is in the background or no record is set.
        if(App.getLifecycle().isAppInBackground()) return;
        if(mRecord==null) return;
        switch(type){
            case 5400:{
                Record record =(Record)data;
                // Only events carrying this layer's own record object, compared by identity, are
                // handled.
                if(record!=mRecord) return;
                // The cache is flushed first because the re-read database path is taken to hold
                // those points already; otherwise they would appear twice.
                mSMD.flushLocations();
                if(mLine!=null){
                    MapEngineTrace trace = completeTraceWithLastLocations();
                    mLine.setPath(trace.getPath());
                    computeArrows();
                    refreshMedias();
                }else{
                    build();
                }
                break;
            }
        }
    }


    @Override
    public void onProviderDisabled(String provider, Object data) {

    }

    @Override
    public void onGPSLocationChange(Location location) {

    }

    /**
     * Updates are skipped while the record is paused, so paused movement never reaches the drawn
     * line.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if(App.getLifecycle().isAppInBackground()) return;
        if(mRecord==null) return;
        if(mRecord.isPaused()) return;
        GPSLocation gpsLocation = new GPSLocation.Builder(location.getLatitude(), location.getLongitude()).build();
        // The point stays only in the cache until the next recorder event flushes it.
        mSMD.cacheLocation(gpsLocation);
        if(mLine!=null){
            // Set the line with the small non-saved path...
            MapEngineTrace trace = completeTraceWithLastLocations();
            mLine.setPath(trace.getPath());
        }

    }
}
