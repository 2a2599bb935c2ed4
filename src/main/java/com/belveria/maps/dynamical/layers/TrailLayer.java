/*
 * Draws one Trail on a map: a line from the trail's trace (or from a stored route when the
 * optimized-trail preference is on), start and end flags, place pins whose images load through
 * Picasso, photo pins for media that have a location, and direction arrows spaced along the
 * visible part of the line. setMap registers the layer as a map listener, and build only draws
 * once a map is attached. On camera changes that pass a threshold, computeTrailFeatures snapshots
 * zoom and viewport, then walks the line on a Timer thread, and each arrow marker is created on
 * the main looper. While the user touches the map, the trail can be hidden and then restored,
 * depending on a preference.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.layers.util.LayerFactory;
import com.fenvelin.libs.maps.layers.util.LineDecoratorFactory;
import com.fenvelin.libs.maps.markers.GAnchor;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.maps.entities.RoutingResult;
import com.belveria.data.MapEngineTrace;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.maps.dynamical.layers.drawing.PinDrawer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;
import com.belveria.maps.utils.PicassoMarker;
import com.belveria.utils.ComplexDrawableUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import static java.lang.StrictMath.abs;
import static java.lang.StrictMath.atan2;
import static java.lang.StrictMath.cos;
import static java.lang.StrictMath.pow;
import static java.lang.StrictMath.sin;

public class TrailLayer extends ObjectLayer implements GMapListener {
    private static final String TRAIL_FEATURES_TIMER = "trailFeaturesTimer";
    private static final String REFRESH_LOG_TAG = "Map Refresh";
    /**
     * Exponent base for arrow spacing: each zoom level below this doubles the spacing. At zoom 17
     * the spacing is 100 * 2 = 200, in the units distanceFrom returns.
     */
    private static final float MILEAGE_POWER_LEVEL = 17f;

    private GMapFragment mMapFragment;
    private GLine mLine;
    private GMarker mStartMarker;
    private GMarker mEndMarker;
    /**
     * Compared by identity in setTrail, so passing the same instance again does not rebuild.
     */
    private Trail mTrail = null;
    private Vector<GMarker> mPOIS = null;
    private Vector<GMarker> mMedias = null;
    private Vector<GMarker> mArrows = null;
    private Vector<GMarker> mMileages = null;
    /**
     * Replaced on every computeTrailFeatures call; cancelling the previous one discards its
     * pending task.
     */
    private Timer mTrailFeaturesTimer = null;
    /**
     * Zoom and viewport captured by computeTrailFeatures before scheduling, so the background walk
     * and isOutside work on one consistent snapshot.
     */
    private float mCurZoom;
    private BBOX mCurBBOX;
    private Thread mComputeThread;
    /**
     * Camera at the last arrow recompute; mustUpdateArrows measures movement against it, not
     * against the previous frame.
     */
    private GCameraPosition mOldCamera = null;
    private float mMetersPerPixel = 0f;
    private boolean mIsGrayed = false;
    /**
     * When set, the flags are swapped to the path's opposite ends and every arrow is turned 180
     * degrees.
     */
    private boolean mIsInvertedWay = false;
    /**
     * Applied to the flags when build creates them, so a rebuild keeps the last opacity.
     */
    private float mOpacity;
    private TrailStyle mTrailStyle;
    // The style's colors as given, which setOpacity scales.
    private int mTrailCenterColor, mTrailOutlineColor;
    /**
     * Starts as the inverse of the "app.display.map.markers" preference, which defaults to true,
     * so markers are shown by default.
     */
    private boolean mHideMarkers = true;
    /**
     * Arrow spacing along the line, recomputed from mCurZoom on each background walk.
     */
    private float mOff;


    public TrailLayer(){
        super();
        this.setName(this.getClass().getName());

        mOpacity = 1f;
        mTrailStyle = new TrailStyle();
        mTrailCenterColor = mTrailStyle.trailCenterColor;
        mTrailOutlineColor = mTrailStyle.trailOutlineColor;
        // A missing preference counts as true, which makes mHideMarkers false.
        mHideMarkers = !App.getPreferences().getBoolean("app.display.map.markers", true);
    }

    @Override
    public void setMap(GMap map) {
        // The listener is registered only when going from no map to a map, and removed only when
        // going from a map to none. Passing a second map while one is attached changes neither
        // registration.
        if(map != null && getMap() == null){
            mCurZoom = (float)map.getZoom();
            mCurBBOX = map.getBBOX();
            map.addListener(this);
        }else if(map == null && getMap() != null){
            getMap().removeListener(this);
        }

        super.setMap(map);
    }


    /**
     * Rebuilds line, flags and pins from the current trail; it draws nothing while no map is
     * attached.
     */
    public void refreshLayer(){
        clear();
        build();
    }

    public void setTrail(Trail trail){
        if(trail == null){
            mTrail = null;
            clear();
        }else if(mTrail != trail){
            clear();
            mTrail = trail;
            build();
        }
    }

    public void setOpacity(float opacity){
        mOpacity = opacity;
        for(GMarker marker : getMarkersArray()){
            marker.setAlpha(opacity);
        }
        if(mStartMarker != null){
            mStartMarker.setAlpha(opacity);
        }
        if(mEndMarker != null){
            mEndMarker.setAlpha(opacity);
        }

        // Rewrites the alpha of the stored style colors, from the colors as given. The line itself
        // picks up the change only on the next updateRendering.
        ColorDrawable trailColorDrawable = new ColorDrawable(mTrailCenterColor);
        trailColorDrawable.setAlpha((int)(opacity * 255));
        mTrailStyle.trailCenterColor = trailColorDrawable.getColor();

        ColorDrawable trailOutlineDrawable = new ColorDrawable(mTrailOutlineColor);
        trailOutlineDrawable.setAlpha((int)(opacity * 255));
        mTrailStyle.trailOutlineColor = trailOutlineDrawable.getColor();
    }

    /**
     * build places the swapped flags and computeTrailFeatures then redraws the arrows with the 180
     * degree turn.
     */
    public void setInvertedWay(boolean invert){
        mIsInvertedWay = invert;
        build();
        computeTrailFeatures();
    }

    public Trail getTrail(){
        return mTrail;
    }

    /**
     * The new colors become the base that setOpacity scales. They are drawn at full style alpha
     * until setOpacity is called again.
     */
    public void setStyle(TrailStyle trailStyle){
        mTrailStyle = trailStyle;
        mTrailCenterColor = trailStyle.trailCenterColor;
        mTrailOutlineColor = trailStyle.trailOutlineColor;
        updateRendering();
    }

    public TrailStyle getStyle(){
        return mTrailStyle;
    }

    public void setGrayed(boolean grayed){
        mIsGrayed = grayed;
    }

    public boolean isGrayed(){
        return mIsGrayed;
    }

    public void setMarkersHidden(boolean hidden){
        mHideMarkers = hidden;
        updateMarkersVisibility();
    }

    public boolean isMarkersHidden(){
        return mHideMarkers;
    }

    /**
     * Removes every object this layer tracks for the trail, so build can start from an empty
     * layer.
     */
    private void clear(){
        clearMarkers();
        clearArrows();

        if(mLine != null){
            removeMarker(mLine); // We remove the object from the map.
            mLine = null;
        }
        if(mStartMarker != null){
            removeMarker(mStartMarker); // We remove the object from the map.
            mStartMarker = null;
        }
        if(mEndMarker != null){
            removeMarker(mEndMarker); // We remove the object from the map.
            mEndMarker = null;
        }
        if(mPOIS != null){
            for(GMarker poi : mPOIS){
                poi.remove(); // We remove the object from the map.
            }
            mPOIS = null;
        }
    }

    /**
     * Needs an attached map. It leaves the layer empty when the trail, its details or its trace is
     * missing, or when the trace has no segments.
     */
    private void build(){
        if(getMap() == null) return;

        clear();
        if(     mTrail == null
                ||mTrail.getDetails() == null
                || mTrail.getDetails().getTrace() == null
                || mTrail.getDetails().getTrace().getSegments().size() <= 0) return;

        mLine = getMap().getMarkerFactory().newLine();
        // These blue and white defaults last only until updateRendering, at the end of build,
        // applies the style.
        mLine.setStrokeColor(Color.BLUE);
        mLine.setZIndex(270);
        mLine.setStrokeWidth(15f);
        mLine.setOutlineWidth(10f);
        mLine.setOutlineColor(Color.WHITE);

        MapEngineTrace trace;
        // With the "app.logic.trail.isOptimized" preference on, a route stored for this trail's ID
        // is drawn instead of the raw trace. Without a stored route, or with the preference off,
        // the trace's location path is used.
        if(App.getPreferences().getBoolean("app.logic.trail.isOptimized", false)){
            // We use optimized trace if available
            RoutingResult route = DatabaseHelper.getDataDatabase().getRouteForTrail(mTrail.getID());
            if(route != null){
                trace = new MapEngineTrace(route.getPath());
            }else{
                trace = new MapEngineTrace(mTrail.getDetails().getTrace().toLocationPath());
            }

        }else{
            trace = new MapEngineTrace(mTrail.getDetails().getTrace().toLocationPath());
        }
        GLatLngPath path = trace.getPath();

        mLine.setPath(path);
        addMarker(mLine);

        GLatLng startPoint = path.getCoordinates().firstElement();
        GLatLng endPoint = path.getCoordinates().lastElement();
        // Swapping only the flag positions is enough here; arrows get their reversal from the
        // angle in computeTrailFeaturesAsync.
        if(mIsInvertedWay){
            startPoint = path.getCoordinates().lastElement();
            endPoint = path.getCoordinates().firstElement();
        }

        mStartMarker = getMap().getMarkerFactory().newMarker();
        mStartMarker.setAlpha(mOpacity);
        mStartMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_startflag));
        // Anchor fractions of the icon: 15% across and the bottom edge land on the start point,
        // and 85% across for the end flag.
        mStartMarker.setAnchor(0.15f, 1.0f);
        mStartMarker.setPosition(startPoint);
        mStartMarker.setAutoPan(false);
        mStartMarker.setZIndex(500);
        mStartMarker.setClickable(false);
        addMarker(mStartMarker);

        mEndMarker = getMap().getMarkerFactory().newMarker();
        mEndMarker.setAlpha(mOpacity);
        mEndMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_endflag));
        mEndMarker.setAnchor(0.85f, 1.0f);
        mEndMarker.setPosition(endPoint);
        mEndMarker.setAutoPan(false);
        mEndMarker.setZIndex(500);
        mEndMarker.setClickable(false);
        addMarker(mEndMarker);

        updateRendering();
    }

    /**
     * Pushes the current style onto the line and existing arrows. It then rebuilds all place and
     * photo markers instead of recoloring them, so each call reloads the place images through
     * Picasso.
     */
    public void updateRendering(){
        if(mLine != null){
            mLine.setStrokeColor(mTrailStyle.trailCenterColor);
            mLine.setOutlineColor(mTrailStyle.trailOutlineColor);
            mLine.setStrokeWidth(DPI.toPixels(mTrailStyle.trailWidth));
            // The outline width is the same converted trail width as the stroke.
            mLine.setOutlineWidth(DPI.toPixels(mTrailStyle.trailWidth*1f));
        }

        if(mArrows != null){
            for(int i = 0; i < mArrows.size(); i++){
                Bitmap markerBitmap = DisplayableBitmapStore.drawArrow(24, mTrailStyle.trailCenterColor, Color.WHITE);
                mArrows.get(i).setIcon(markerBitmap);
            }
        }

        refreshPois();
        refreshMedias();
    }



    /**
     * Replaces all place markers: the old ones are removed from the map before a fresh vector is
     * filled from the trail's places.
     */
    private void refreshPois(){
        if(getMap() == null) return;
        if(mTrail == null) return;
        if(mTrail.getDetails() == null) return;

        if(mPOIS != null){
            for(GMarker poi : mPOIS){
                poi.remove(); // We remove the object from the map.
            }
            mPOIS.clear();
        }
        mPOIS = new Vector<>();

        for(Place place : mTrail.getDetails().getPlaces()){
            GMarker marker = getMap().getMarkerFactory().newMarker();
            marker.setTitle(place.getTitle());
            // The "node" attribute holds the Place; getExcludedIDs reads its ID back from here.
            marker.setAttribute("node", place);
            PicassoMarker picassoMarker = new PicassoMarker(marker);
            picassoMarker.setBaseColor(mTrailStyle.pinColor);
            Picasso.with(App.getApplication())
                    .load(Uri.parse(place.getSymbolUrl()))
                    .error(R.drawable.ic_place_black_48dp)
                    .into(picassoMarker);
            marker.setPosition(new GLatLng(place.getLocation().getLatitude(), place.getLocation().getLongitude()));
            marker.setZIndex(499);
            marker.setAnchor(0.0, 1.0);
            marker.setTitle(place.getTitle());
            marker.setDescription("Voir les détails...");
            // Picasso keeps only a weak reference to a Target, so storing the PicassoMarker on the
            // marker keeps it alive until the image arrives.
            marker.setAttribute("picasso", picassoMarker);
            marker.setCalloutEnabled(true);
            marker.setAutoPan(false);
            // Place pins use a fixed 0.8 alpha rather than mOpacity.
            marker.setAlpha(0.8f);
            marker.setVisible(!mHideMarkers);

            mPOIS.add(marker);
            addMarker(marker);
        }
    }

    /**
     * Replaces all photo markers. Media without a location get no marker.
     */
    private void refreshMedias(){
        if(getMap() == null) return;
        if(mTrail == null) return;
        if(mTrail.getDetails() == null) return;

        if(mMedias != null){
            for(GMarker media : mMedias){
                media.remove(); // We remove the object from the map.
            }
            mMedias.clear();
        }
        mMedias = new Vector<>();

        for(Media media : mTrail.getDetails().getMedia()){
            if(media.getLocation() != null) {
                GMarker marker = getMap().getMarkerFactory().newMarker();
                marker.setTitle("" + media.getID());

                marker.setAttribute("node", media);
                Bitmap mapPinBitmap = BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_insert_photo_white_24dp);
                Bitmap markerBitmap = ComplexDrawableUtils.drawableToBitmap(App.getGlobalResources().getDrawable(R.drawable.ic_map_pin_black_24dp));
                // Composes the photo icon: a 30dp white photo glyph inside a 38dp pin tinted with
                // the style's pin color, shifted by 2dp and 1dp.
                PinDrawer drawer = new PinDrawer(
                        markerBitmap,
                        mapPinBitmap
                );
                drawer.setSize(DPI.toPixels(38f), DPI.toPixels(38f));
                drawer.setPinContentSize(DPI.toPixels(30f), DPI.toPixels(30f));
                drawer.setPinContentOffset(DPI.toPixels(2f), DPI.toPixels(1f));
                drawer.setPinContentTint(Color.WHITE);
                drawer.setPinDecorationTint(mTrailStyle.pinColor);
                marker.setIcon(drawer.drawBitmap());

                marker.setPosition(new GLatLng(media.getLocation().getLatitude(), media.getLocation().getLongitude()));
                marker.setZIndex(450);
                // Bottom-center anchor puts the tip of the pin on the media's location.
                marker.setAnchor(0.5, 1.0);
                marker.setTitle("Photo");
                marker.setDescription("Voir la photo...");
                marker.setCalloutEnabled(true);
                marker.setAutoPan(false);

                marker.setVisible(!mHideMarkers);
                addMarker(marker);

                mMedias.add(marker);
            }
        }
    }


    /**
     * Media markers are updated only when the place vector exists, because of the early return on
     * mPOIS.
     */
    private void updateMarkersVisibility(){
        if(mPOIS == null) return;
        for(GMarker poi : mPOIS){
            poi.setVisible(!mHideMarkers);
        }
        if(mMedias == null) return;
        for(GMarker poi : mMedias){
            poi.setVisible(!mHideMarkers);
        }
    }


    /**
     * Setting mArrows to null also makes arrow runnables that are already posted by createArrow
     * drop their marker. Synchronized with the background walk, so the two never interleave.
     */
    private synchronized void clearArrows() {
        GLog.v(REFRESH_LOG_TAG, "Clearing arrows");
        if (mArrows != null) {
            for (int i = 0; i < mArrows.size(); i++) {
                removeMarker(mArrows.get(i));
            }
            mArrows.clear();
        }
        mArrows = null;
    }

    /**
     * Arrows are always cleared first. Below zoom 10 none are redrawn, so at low zoom the line
     * shows no arrows.
     */
    public synchronized void computeTrailFeatures(){
        if(getMap() == null) return;
        clearArrows();
        mCurZoom = (float)getMap().getZoom();
        mCurBBOX = getMap().getBBOX();
        if(mCurZoom < 10) return;

        TimerTask task = new TimerTask () {
            @Override
            public void run () {
                computeTrailFeaturesAsync();
            }
        };

        // Each call cancels any previous timer, which drops a walk not yet started, and starts a
        // new timer thread that runs the walk at once. The walk is synchronized on this layer, so
        // it waits until this method returns.
        if ( mTrailFeaturesTimer == null) {
            mTrailFeaturesTimer = new Timer(TRAIL_FEATURES_TIMER);
            mTrailFeaturesTimer.schedule(task, 0);
        } else {
            mTrailFeaturesTimer.cancel();
            mTrailFeaturesTimer = new Timer(TRAIL_FEATURES_TIMER);
            mTrailFeaturesTimer.schedule(task, 0);
        }
    }

    /**
     * IDs of the places currently shown as place markers; an empty list when there are none.
     */
    public List<Long> getExcludedIDs(){
        var ids = new ArrayList<Long>();
        if(mPOIS != null){
            for(var poi : mPOIS){
                Place placeAtt = (Place) poi.getAttribute("node");
                if(placeAtt != null)
                    ids.add(placeAtt.getID());
            }
        }
        return ids;
    }

    /**
     * Walks the line vertex by vertex. lastDist carries the distance since the last arrow slot
     * across edges, and cumulDist is the distance from the start. Edges with both ends outside the
     * viewport only add distance, so spacing stays steady as the view pans.
     */
    private synchronized void computeTrailFeaturesAsync() {
        GLog.v(REFRESH_LOG_TAG, "computeTrailFeatures");
        if(mLine == null) return;
        Vector<GLatLng> tab = mLine.getPath().getCoordinates();
        mArrows = new Vector<>();
        // Distance between two arrows, depending on the zoom level
        mOff = (int) (pow(2.0, MILEAGE_POWER_LEVEL - mCurZoom) * 100.0);
        mOff *=2;

        float cumulDist = 0;
        float lastDist = 0;

        for (int i = 0; i < tab.size(); i++) {
            if (i != 0) {
                float newDist = distanceFrom(tab.get(i - 1), tab.get(i));
                float totalDist = cumulDist + newDist;

                if (isOutside(tab.get(i - 1)) && isOutside(tab.get(i))) {
                    lastDist = lastDist + newDist;
                    cumulDist = totalDist;
                }else {
                    float segmentDist = lastDist + newDist;
                    // A carried total landing exactly on the spacing puts one arrow on the edge's
                    // end vertex.
                    if (segmentDist == mOff) {
                        if (mArrows == null) return;
                        float angle = findAngle(tab.get(i - 1), tab.get(i));
                        if(mIsInvertedWay) {
                            angle +=180;
                        }
                        createArrow(tab.get(i), angle, totalDist);
                    }else if (segmentDist > mOff) {
                        int k = 1;
                        float remainingDist = segmentDist;
                        while (remainingDist > mOff) {
                            float excessDist = remainingDist - mOff;
                            GLatLng pos = calculateTruePoint(segmentDist, newDist, tab.get(i - 1), tab.get(i), k);
                            // Slots outside the viewport are skipped, but they still count toward
                            // the spacing.
                            if (!isOutside(pos)){
                                if (mArrows == null) return;
                                float angle = findAngle(tab.get(i - 1), tab.get(i));
                                if(mIsInvertedWay) {
                                    angle +=180;
                                }
                                // The value passed is the distance from the line's start to this
                                // slot: the total so far minus what remains past the slot.
                                createArrow(pos, angle, totalDist - excessDist);
                            }
                            remainingDist -= mOff;
                            k += 1;
                        }
                        cumulDist = totalDist;
                        lastDist = remainingDist;
                        continue;
                    }
                    cumulDist = totalDist;
                    lastDist = segmentDist;
                }
            }
        }
    }

    /**
     * Location.bearingTo gives the initial bearing from p1 to p2 in degrees east of true north,
     * from -180 to 180. That bearing becomes the arrow's rotation.
     */
    private float findAngle(GLatLng p1, GLatLng p2) {
        Location loc1 = new Location("Fenvelin");
        loc1.setLatitude(p1.getLatitude());
        loc1.setLongitude(p1.getLongitude());
        Location loc2 = new Location("Fenvelin");
        loc2.setLatitude(p2.getLatitude());
        loc2.setLongitude(p2.getLongitude());

        return loc1.bearingTo(loc2);
    }

    /**
     * Called from the timer thread; markers may only be built on the main thread, so the work is
     * posted to the main looper. The runnable rechecks mArrows, so arrows cleared in the meantime
     * are not added.
     */
    private synchronized void createArrow(final GLatLng gLatLng, final float angle, final float distance){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run () {
                if (mArrows != null) {
                    synchronized (mArrows) {
                        if (getMap() == null) return;
                        GMarker marker;
                        float cameraZoom = mMetersPerPixel;
                        DPI.toPixels(30.0);
                        marker = getMap().getMarkerFactory().newMarker();
                        marker.setPosition(gLatLng);
                        marker.setZIndex(271);
                        marker.setAnchor(0.5, 0.5);
                        marker.setMarkerType(GMarkerType.FLAT);
                        Bitmap markerBitmap = DisplayableBitmapStore.drawArrow(24, mTrailStyle.trailCenterColor, Color.WHITE);
                        marker.setIcon(markerBitmap);
                        marker.setRotation(angle);
                        // Stores the distance from the line's start at this arrow's position.
                        marker.setAttribute("mileage", distance);
                        marker.setAutoPan(false);
                        marker.setClickable(false);
                        addMarker(marker);
                        if (mArrows != null) {
                            mArrows.add(marker);
                        }
                    }
                }
            }
        });
    }

    private float distanceFrom(GLatLng startPoint, GLatLng endPoint) {
        return GeoUtils.distanceBetween(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude());
    }

    /**
     * Gives the k-th slot on the edge from p1 to p2, interpolated linearly in latitude and
     * longitude degrees. The ratio is the edge fraction of the distance, which is k times the
     * spacing minus the carried distance (lastDist - newDist). Example: spacing 200, lastDist 550,
     * newDist 500, k=1 gives (500 - 350) / 500 = 0.3.
     */
    private GLatLng calculateTruePoint(float lastDist, float newDist, GLatLng p1, GLatLng p2, int k){
        float ratio = ((newDist - (lastDist - mOff*k)) / newDist);
        float offY = (float)(p2.getLatitude() - p1.getLatitude());
        float offX = (float)(p2.getLongitude() - p1.getLongitude());
        double adjustedLatitude = p1.getLatitude()+(offY*ratio);
        double adjustedLongitude = p1.getLongitude()+(offX*ratio);

        return new GLatLng(adjustedLatitude, adjustedLongitude);
    }

    /**
     * With no viewport box, every point counts as outside, so the walk places no arrow.
     */
    private boolean isOutside(GLatLng point){
        if(mCurBBOX == null) return true;
        return !mCurBBOX.contains(new com.fenvelin.libs.maps.Location(point.getLatitude(), point.getLongitude()));
    }

    /**
     * Listener callbacks with empty bodies or a bare return ignore those events.
     */
    @Override
    public void onMapReady() {

    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onMarkerClick(GVectorObject marker) {

    }

    @Override
    public void onNativeInfoWindowClick(Object nativeObject) {

    }

    @Override
    public void onNativeMarkerClick(Object nativeObject) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject marker) {

    }

    /**
     * Cancelling the timer drops a pending arrow walk, and unregistering keeps camera events from
     * reaching a removed layer.
     */
    @Override
    public void remove() {
        if(mTrailFeaturesTimer != null) {
            mTrailFeaturesTimer.cancel();
        }
        if(getMap() != null){
            getMap().removeListener(this);
        }
        super.remove();
    }

    @Override
    public void onMarkerLongClick(GVectorObject marker) {

    }

    @Override
    public void onMarkerDrag(GVectorObject gMarker) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {
        return;
    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {

    }

    @Override
    public void onMapClick(GLatLng location) {

    }

    @Override
    public void onMapLongClick(GLatLng location) {

    }

    /**
     * Looks up the given key, then the "all" entry, then the first value in the HashMap's
     * unspecified iteration order. It returns null only for an empty map.
     */
    private String getLocalizedText(HashMap<String, String> map, String defaultValue){
        String result = map.get(defaultValue);
        if(result == null){
            result = map.get("all");
            if(result == null && map.values().toArray().length > 0){
                result = (String)map.values().toArray()[0];
            }
        }
        return result;
    }

    /**
     * Arrows are recomputed only when the preference allows them (default on) and the camera has
     * moved enough since the last recompute. With the preference off, existing arrows are cleared.
     */
    @Override
    public void onCameraChange(GCameraPosition position) {
        if (getMap() == null) return;
        mMetersPerPixel = getMap().getProjection().metersPerPixel();
        GLog.v(REFRESH_LOG_TAG, "onCameraChange");
        if(App.getPreferences().getBoolean("app.display.map.trailArrows.enabled", true)) {
            if(mustUpdateArrows()){
                computeTrailFeatures();
            }
        }else {
            clearArrows();
        }
    }

    @Override
    public void onMarkerTrigger(GVectorObject marker) {
        return;
    }

    @Override
    public void onGPSLocationChange(Location location) {
        return;
    }

    @Override
    public void onMapDezoomed() {
        return;
    }

    @Override
    public void onMapZoomed() {
        return;
    }

    @Override
    public void onMapLoaded() {
        return;
    }

    @Override
    public void onMapError(int errorCode) {
        return;
    }

    /**
     * With "app.display.map.trailHideOnMove" on (the default), everything is hidden during a
     * touch. Arrows are cleared rather than hidden, because they depend on the viewport.
     */
    @Override
    public void onUserStartInteractionOnMap() {
        if(mTrail == null)return;
        if(App.getPreferences().getBoolean("app.display.map.trailHideOnMove", true)){
            if(mLine != null)mLine.setVisible(false);
            if(mStartMarker != null)mStartMarker.setVisible(false);
            if(mEndMarker != null)mEndMarker.setVisible(false);
            clearArrows();
            if(mPOIS != null){
                for(GMarker poi : mPOIS){
                    poi.setVisible(false);
                }
            }
            if(mMedias != null){
                for(GMarker media : mMedias){
                    media.setVisible(false);
                }
            }
        }
    }

    /**
     * Arrows are not restored here; they return when a later camera change passes
     * mustUpdateArrows. Place and photo pins go back to the mHideMarkers setting.
     */
    @Override
    public void onUserEndInteractionOnMap() {
        if(mTrail == null)return;
        if(App.getPreferences().getBoolean("app.display.map.trailHideOnMove", true)) {
            if(mLine != null)mLine.setVisible(true);
            if(mStartMarker != null)mStartMarker.setVisible(true);
            if(mEndMarker != null)mEndMarker.setVisible(true);
            if(mPOIS != null){
                for(GMarker poi : mPOIS){
                    poi.setVisible(!mHideMarkers);
                }
            }
            if(mMedias != null){
                for(GMarker media : mMedias){
                    media.setVisible(!mHideMarkers);
                }
            }
        }
    }

    @Override
    public void onUserInteractionOnMap(boolean touched) {
        return;
    }


    @Override
    public void onMapTouched(MotionEvent ev) {
        return;
    }


    /**
     * Arrows and place pins are shown only when the line itself was hidden. Photo markers are left
     * as they are.
     */
    public void showTrail(){
        if(mLine != null && !mLine.isVisible()){
            mLine.setVisible(true);
            showArrows();
            showPOIS();
        }

        if(mStartMarker != null && !mStartMarker.isVisible()){
            mStartMarker.setVisible(true);
        }

        if(mEndMarker != null && !mEndMarker.isVisible()){
            mEndMarker.setVisible(true);
        }
    }

    public void hideTrail(){
        if(mLine != null && mLine.isVisible()){
            mLine.setVisible(false);
            hideArrows();
            hidePOIS();
        }

        if(mStartMarker != null && mStartMarker.isVisible()){
            mStartMarker.setVisible(false);
        }

        if(mEndMarker != null && mEndMarker.isVisible()){
            mEndMarker.setVisible(false);
        }
    }

    private synchronized void showArrows(){
        if(mArrows == null) return;
        for(int i = 0; i < mArrows.size(); i++){
            mArrows.get(i).setVisible(true);
        }
    }

    private synchronized void hideArrows(){
        if(mArrows == null ) return;
        for(int i = 0; i < mArrows.size(); i++){
            mArrows.get(i).setVisible(false);
        }
    }

    /**
     * Sets place pins visible without consulting mHideMarkers.
     */
    private synchronized void showPOIS(){
        if(mPOIS == null ) return;
        for(int i = 0; i < mPOIS.size(); i++){
            mPOIS.get(i).setVisible(true);
        }
    }

    private synchronized void hidePOIS(){
        if(mPOIS == null ) return;
        for(int i = 0; i < mPOIS.size(); i++){
            mPOIS.get(i).setVisible(false);
        }
    }


    /**
     * The first call with a trail stores the camera and asks for a recompute. After that it asks
     * only when zoom moves more than 0.5, tilt more than 10, or the target more than 0.0001
     * degrees in latitude or longitude since the stored camera. Small moves therefore add up until
     * one passes a threshold.
     */
    private boolean mustUpdateArrows(){
        if(getMap() == null) return false;
        if(mTrail == null) return false;

        if(mOldCamera == null){
            mOldCamera = getMap().getCameraPosition();
            return true;
        }else{
            GCameraPosition cameraPosition = getMap().getCameraPosition();

            double deltaZoom = abs(mOldCamera.zoom - cameraPosition.zoom);
            double deltaTilt = abs(mOldCamera.tilt - cameraPosition.tilt);

            // atan2 of the sine and cosine folds the orientation difference into -π to π, so an
            // angle just below a full turn counts as a small change; abs then gives 0 to π.
            double deltaOrientation = abs(atan2(sin(cameraPosition.orientation - mOldCamera.orientation), cos(cameraPosition.orientation - mOldCamera.orientation)));
            double deltaLatitude = abs(mOldCamera.target.getLatitude() - cameraPosition.target.getLatitude());
            double deltaLongitude = abs(mOldCamera.target.getLongitude() - cameraPosition.target.getLongitude());

            if(deltaZoom > 0.5 || deltaTilt > 10.0 || deltaOrientation > 10.0 || deltaLatitude > 0.0001 || deltaLongitude > 0.0001){
                mOldCamera = cameraPosition;
                return true;
            }

        }

        return false;
    }

    /**
     * Inner LayerFactory that labels a position on a line with its formatted distance from the
     * line's start.
     */
    public class MileageFactory implements LayerFactory {
        private final int mFillColor;
        private final DistanceFormatter mDistanceFormatter;

        public MileageFactory(Color markerColor, int mFillColor, Locale locale, String usingUnits){
            this.mFillColor = mFillColor;
            this.mDistanceFormatter = new DistanceFormatter(2, locale);
            if(usingUnits.equals("imperial")) this.mDistanceFormatter.setUnit(11);
        }

        @Override
        public GMarker createMarker(GMap map, LineDecoratorFactory layer, com.fenvelin.libs.maps.Location location, float direction, float distance) {
            // The distance is truncated to a whole number before formatting, and the label is
            // drawn in black text on the given fill color.
            Bitmap markerBitmap = DisplayableBitmapStore.drawMileage(this.mDistanceFormatter.format((long) distance), Color.BLACK, mFillColor, 10);

            GMarker marker = map.getMarkerFactory().newMarker();
            marker.setPosition(new GLatLng(location.getLatitude(), location.getLongitude()));
            // Pixel anchor: horizontally centered and 6 pixels down from the top of the label.
            marker.setAnchor(new GAnchor(markerBitmap.getWidth() / 2, 6));
            marker.setIcon(markerBitmap);
            return marker;
        }
    }

    /**
     * Inner LayerFactory building flat, non-clickable arrow markers rotated to the given
     * direction.
     */
    public class ArrowFactory implements LayerFactory {
        private final int mOutlineColor;
        private final int mFillColor;

        public ArrowFactory( int outlineColor, int fillColor){
            this.mOutlineColor = outlineColor;
            this.mFillColor = fillColor;
        }

        @Override
        public GMarker createMarker(GMap map, LineDecoratorFactory layer, com.fenvelin.libs.maps.Location location, float direction, float distance) {
            // The icon uses the enclosing layer's current center color when the marker is created,
            // so a later style change does not recolor it.
            Bitmap markerBitmap = DisplayableBitmapStore.drawArrow(24, mTrailStyle.trailCenterColor, Color.WHITE);
            GMarker marker = map.getMarkerFactory().newMarker();
            marker.setPosition(new GLatLng(location.getLatitude(), location.getLongitude()));
            marker.setAnchor(new GAnchor(15, 15));
            marker.setIcon(markerBitmap);
            marker.setRotation(direction);
            marker.setAutoPan(false);
            marker.setCalloutEnabled(false);
            marker.setClickable(false);
            marker.setMarkerType(GMarkerType.FLAT);
            return marker;
        }
    }
}
