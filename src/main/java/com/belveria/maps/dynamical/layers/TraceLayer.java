/*
 * Draws a recorded trace on a map as a styled polyline with start and end flag markers. It can
 * also show a dashed line for a trace being drawn, a pin at the trace's last location, and
 * direction arrows spaced along the line. The setters store a trace and call build, which removes
 * the old line and flags, creates new ones from the trace's path and segments, and then applies
 * the current TrailStyle through updateRendering. While attached, the layer listens to its map,
 * and a camera change recomputes the arrows only when the camera has moved past set thresholds.
 * Arrow positions are worked out on a Timer thread, and each arrow marker is created by a runnable
 * posted to the main looper; synchronized methods guard the shared arrow list.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.DriverManager;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.MapEngineTrace;
import com.belveria.data.Trace;
import com.belveria.maps.dynamical.layers.drawing.ImagePin;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;
import com.belveria.maps.utils.PicassoMarker;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Uses the inherited addMarker, removeMarker, getMarkers and clearMarkers for marker bookkeeping,
 * and registers itself as a listener of whatever map it is attached to.
 */
public class TraceLayer extends ObjectLayer implements GMapListener {

    /**
     * The trace drawn as the main line; while null, build stops after clearing.
     */
    private MapEngineTrace mTrace = null;

    /**
     * Set the polyline currently drawn by the user shown on the map.
     * @param trace the drawn trace, or null to remove the drawing line
     */
    public void setDrawingTrace(Trace trace) {
        // The mDrawingLine object is kept when the trace is cleared, so a later call can set a new
        // path on it and add it back.
        if(trace==null) {
            mDrawingTrace = null;

            if(getMarkers().contains(mDrawingLine)) {
                removeMarker(mDrawingLine);
            }
        } else {
            mDrawingTrace = new MapEngineTrace(trace.toLocationPath());
            refreshDrawingLine();
        }
    }

    public void setDrawingTrace(MapEngineTrace trace) {
        if(trace==null) {
            mDrawingTrace = null;
            if(getMarkers().contains(mDrawingLine)) {
                removeMarker(mDrawingLine);
                // With mDrawingTrace now null, this call can at most create the styled line
                // object; it never adds it back to the layer.
                refreshDrawingLine();
            }
        } else {
            mDrawingTrace = trace;
            refreshDrawingLine();
        }
    }

    /**
     * A null trace here also runs clearMarkers, so every marker in the layer goes, not just the
     * line and flags.
     */
    public void setTrace(MapEngineTrace trace) {
        if(trace == null) {
            mTrace = null;
            this.clear();
            this.clearMarkers();
        } else {
            mTrace = trace;
            build();
        }
    }

    public void setTrace(Trace trace) {
        if(trace == null) {
            mTrace = null;
            // This overload only runs clear, so the drawing line, last-location pin and arrows
            // stay in the layer.
            this.clear();
        } else {
            mTrace = new MapEngineTrace(trace.toLocationPath());
            build();
        }
    }

    /**
     * Returns the MapEngineTrace as a Trace, which the compiler accepts only because
     * MapEngineTrace is a Trace subtype.
     */
    public Trace getTrace() {
        return mTrace;
    }

    public Trace getDrawingTrace() { return mDrawingTrace; }

    private TrailStyle mTrailStyle;
    private MapEngineTrace mDrawingTrace = null;


    /**
     * Reapplies colours and widths to any existing lines and recomputes arrows if they are shown.
     * The last-location pin keeps the colour it got when it was created.
     */
    public void setStyle(TrailStyle trailStyle) {
        mTrailStyle = trailStyle;
        updateRendering();
    }

    /**
     * The drawing line is shown by default through its field initializer, while the last-location
     * pin and arrows start hidden.
     */
    public TraceLayer() {
        super();
        setName(getClass().getName());

        mTrailStyle = new TrailStyle();
        mShowLastLocationPin = false;
    }

    public void setDisplayDrawingLine(boolean displayDrawingLine) {
        mDisplayDrawingLine = displayDrawingLine;
        if(displayDrawingLine) {
            refreshDrawingLine();
        } else {
            if(getMarkers().contains(mDrawingLine)) {
                removeMarker(mDrawingLine);
            }
        }
    }

    private boolean mDisplayDrawingLine = true;


    private GMapFragment mMapFragment;

    @Override
    public void setMap(GMap map) {
        // The listener is added or removed only when the layer moves between having no map and
        // having one, so repeated calls with a map never register it twice. The bounding box is
        // captured here so that isOutside has a box before the first arrow pass.
        if(map!=null && getMap()==null) {
            mCurBBOX = map.getBBOX();
            map.addListener(this);
        }
        else if(map==null && getMap()!=null) {
            getMap().removeListener(this);
        }
        // Runs after the checks above, so getMap() there still returns the previous map.
        super.setMap(map);
    }



    /**
     * Enabling computes arrows at once. Disabling leaves the current arrows in place until the
     * next onCameraChange calls clearArrows.
     */
    public void setShowArrows(boolean displayArrows) {
        mDisplayArrows = displayArrows;
        if(displayArrows) {
            computeTraceFeatures();
        }
    }

    public boolean isArrowsShown() {
        return mDisplayArrows;
    }

    public TrailStyle getStyle() {
        return mTrailStyle;
    }

    private GLine mLine;
    private GMarker mStartMarker;
    private GMarker mEndMarker;
    private GLine mDrawingLine;

    /**
     * Nulls each field after removal, so repeated calls from build and refreshLayer never remove
     * the same marker twice.
     */
    private void clear() {
        if(mLine!=null) {
            removeMarker(mLine);
            mLine = null;
        }

        if(mStartMarker!=null) {
            removeMarker(mStartMarker);
            mStartMarker = null;
        }

        if(mEndMarker!=null) {
            removeMarker(mEndMarker);
            mEndMarker = null;
        }
    }

    public void refreshLayer() {
        clear();
        build();
    }

    public void refreshDrawingLine() {
        if(mDisplayDrawingLine) {
            if (mDrawingLine == null) {
                // Created once with default styling that updateRendering then overrides from
                // mTrailStyle. It uses the DriverManager factory rather than the map's, so this
                // works before setMap.
                mDrawingLine = DriverManager.getMarkerFactory(App.getApplication()).newLine();
                mDrawingLine.setStrokeColor(Color.BLUE);
                mDrawingLine.setZIndex(270);
                mDrawingLine.setStrokeWidth(15);
                mDrawingLine.setOutlineWidth(0);
                mDrawingLine.setOutlineColor(Color.WHITE);
                mDrawingLine.setDashed(true);
            }
            if (mDrawingTrace != null) {
                GLatLngPath path = mDrawingTrace.getPath();
                mDrawingLine.setPath(path);

                // The contains check keeps repeated refreshes from adding the same line twice.
                if (!getMarkers().contains(mDrawingLine))
                    addMarker(mDrawingLine);
                updateRendering();
            }
        }
    }

    private void build() {
        // Returns before clear when no map is attached, so the old markers stay until a map is set
        // and build runs again.
        if(getMap()==null) return;

        clear();
        if(mTrace==null) return;

        mLine = getMap().getMarkerFactory().newLine();
        mLine.setStrokeColor(Color.BLUE);
        mLine.setZIndex(270);
        mLine.setStrokeWidth(15);
        mLine.setOutlineWidth(10);
        mLine.setOutlineColor(Color.WHITE);

        GLatLngPath path = mTrace.getPath();
        mLine.setPath(path);

        // clearMarkers wipes every marker in the layer, including a drawing line already added.
        // That is why the pin and drawing line are restored next and mLine is added only
        // afterwards.
        if(mShowLastLocationPin) {
            this.clearMarkers();
            showLastLocationPin();
        }

        if(mDisplayDrawingLine)
            refreshDrawingLine();

        addMarker(mLine);

        //Add start flag and stop flag.
        if(!mTrace.getSegments().isEmpty()) {
            // The first and last entries of getSegments place the start and end flags.
            GLatLng startLatLng = new GLatLng(mTrace.getSegments().get(0));

            mStartMarker = getMap().getMarkerFactory().newMarker();
            mStartMarker.setAlpha(0.8F);
            mStartMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_startflag));
            // The icon's bottom edge sits on the point, 15% of its width from the left; the end
            // flag below uses 85%.
            mStartMarker.setAnchor(0.15F, 1);
            mStartMarker.setPosition(startLatLng);
            mStartMarker.setAutoPan(false);
            // Puts the flags above the trail line (270) and the arrows (271).
            mStartMarker.setZIndex(500);
            mStartMarker.setClickable(false);
            addMarker(mStartMarker);

            GLatLng endLatLng = new GLatLng(mTrace.getSegments().get(mTrace.getSegments().size()-1));

            mEndMarker = getMap().getMarkerFactory().newMarker();
            mEndMarker.setAlpha(0.8F);
            mEndMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_endflag));
            mEndMarker.setAnchor(0.85F, 1);
            mEndMarker.setPosition(endLatLng);
            mEndMarker.setAutoPan(false);
            mEndMarker.setZIndex(500);
            mEndMarker.setClickable(false);

            addMarker(mEndMarker);
        }

        // Overrides the hard-coded colours and widths set above with the current TrailStyle.
        updateRendering();
    }

    public void updateRendering() {
        if(mLine!=null) {
            mLine.setStrokeColor(mTrailStyle.trailCenterColor);
            mLine.setOutlineColor(mTrailStyle.trailOutlineColor);
            mLine.setStrokeWidth(DPI.toPixels(mTrailStyle.trailWidth));
            // The outline width equals the trail width; both are converted by DPI.toPixels. The
            // drawing line below always keeps a zero outline.
            mLine.setOutlineWidth(DPI.toPixels(1 * mTrailStyle.trailWidth));
        }
        if(mDrawingLine!=null) {
            mDrawingLine.setStrokeColor(mTrailStyle.trailCenterColor);
            mDrawingLine.setOutlineColor(mTrailStyle.trailOutlineColor);
            mDrawingLine.setStrokeWidth(DPI.toPixels(mTrailStyle.trailWidth));
            mDrawingLine.setOutlineWidth(0);
        }

        if(mDisplayArrows) {
            computeTraceFeatures();
        }
    }

    private boolean mShowLastLocationPin;
    private GMarker mLastLocationPin = null;
    public void setLastLocationPinShown(boolean showPin) {
        mShowLastLocationPin = showPin;
        if(showPin) {
            showLastLocationPin();
        } else {
            removeLastLocationPin();
        }
    }
    /**
     * The pin may already be gone after a clearMarkers, hence the contains check; the field is
     * nulled either way.
     */
    private void removeLastLocationPin() {
        if(mLastLocationPin != null && getMarkers().contains(mLastLocationPin)) {
            removeMarker(mLastLocationPin);
        }
        mLastLocationPin = null;
    }
    /**
     * Rebuilds the pin on every call and does nothing when there is no trace or the trace has no
     * segments.
     */
    private void showLastLocationPin() {
        removeLastLocationPin();
        if(mTrace !=null && mTrace.getSegments().size()>0) {
            Location lastLocation = mTrace.getSegments().get(mTrace.getSegments().size()-1);
            GMarker pin = DriverManager.getMarkerFactory(App.getApplication()).newMarker();
            pin.setAttribute("node", new ImagePin());
            PicassoMarker marker = new PicassoMarker(pin);
            marker.setBaseColor(mTrailStyle.pinColor);
            // Picasso loads the image asynchronously and delivers it to the PicassoMarker, which
            // applies it to the pin with the base colour set above.
            Picasso.with(App.getApplication()).load(R.drawable.ic_fiber_manual_record_orange_24dp).into(marker);
            // Kept on the pin: the image library holds its targets only weakly.
            pin.setAttribute("picasso", marker);
            pin.setPosition(new GLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            // Centres the dot on the last location.
            pin.setAnchor(0.5, 0.5);
            addMarker(pin);
            mLastLocationPin = pin;
        }
    }

    //Handle arrows
    private float mMetersPerPixel = 0;
    /**
     * mCurZoom and mCurBBOX are snapshots taken by computeTraceFeatures and read later by the
     * timer thread. mOff is the arrow spacing in the units distanceFrom returns. mOldCamera is the
     * camera that last triggered a recomputation. mArrows is null when no arrow pass is active.
     */
    private float mCurZoom;
    private BBOX mCurBBOX;
    private float mOff;
    private Timer mTraceFeaturesTimer=null;
    private boolean mDisplayArrows = false;
    private GCameraPosition mOldCamera = null;
    private Vector<GMarker> mArrows = null;



    /**
     * Nulling mArrows also tells posted arrow runnables not to add their markers. This method
     * shares the layer's lock with the compute methods, so it cannot run in the middle of a pass.
     */
    private synchronized void clearArrows() {
        GLog.v("Map Refresh", "Clearing arrows");
        if(mArrows !=null) {
            for (int i = 0; i< mArrows.size(); i++) {

                removeMarker(mArrows.get(i));
            }
            mArrows.clear();
        }
        mArrows = null;
    }

    /**
     * Zoom levels below 10 get no arrows. Each call cancels the previous Timer, which drops its
     * pending task; a task already running holds this lock until it finishes.
     */
    public synchronized void computeTraceFeatures() {
        if(getMap()==null) return;

        clearArrows();
        mCurZoom = (float) getMap().getZoom();
        mCurBBOX = getMap().getBBOX();

        if(mCurZoom<10) return;


        // Scheduled with zero delay, so the arrow pass runs on the timer's background thread
        // instead of the caller's.
        final TimerTask computeFeaturesTask = new TimerTask() {
            @Override
            public void run() {
                computeTraceFeaturesAsync();
            }
        };

        if(mTraceFeaturesTimer==null) {
            mTraceFeaturesTimer = new Timer("traceFeaturesTimer");
            mTraceFeaturesTimer.schedule(computeFeaturesTask, 0);
        }
        else {
            mTraceFeaturesTimer.cancel();
            mTraceFeaturesTimer = new Timer("traceFeaturesTimer");
            mTraceFeaturesTimer.schedule(computeFeaturesTask, 0);
        }
    }

    /**
     * Walks the polyline vertices in order. totPath holds the distance from the start, and reste
     * holds the distance since the last arrow, which carries over from one segment to the next.
     */
    private synchronized void computeTraceFeaturesAsync() {
        GLog.v("Map Refresh", "computeTraceFeatures");
        if(mLine==null) return;

        Vector<GLatLng> pts = mLine.getPath().getCoordinates();

        mArrows = new Vector<>();

        float totPath = 0;
        float factor = 17-mCurZoom;
        // The spacing doubles for each zoom level below 17: zoom 15 gives 2^2*100 = 400, doubled
        // to 800; zoom 17 gives 200.
        float offTmp = (int)(StrictMath.pow(2,factor)*100);
        offTmp*=2;
        mOff = offTmp;
        float reste = 0;

        for(int i=0;i<pts.size();i++)   {
            if(i!=0)
            {
                int j = i-1;
                float distance = distanceFrom(pts.get(j), pts.get(i));

                totPath += distance;

                // A segment with both ends outside the snapshot box still adds its length, so
                // arrow spacing stays consistent when the line re-enters the view.
                if(isOutside(pts.get(j))==true && isOutside(pts.get(i))==true) {
                    // Si le segment est à l'extérieur du cadre, on continue sans rien calculer
                    reste = reste + distance;
                }
                else {
                    reste = reste + distance;
                    // An exact match puts the arrow on the segment's end vertex.
                    if (reste == mOff) {
                        if(mArrows==null) return;

                        float angle = findAngle(pts.get(j), pts.get(i));
                        createArrow(pts.get(i), angle, totPath);
                    }
                    else
                    {
                        if (reste > mOff) {
                            float positionPx = reste;
                            int n = 1;
                            // Each pass places arrow n at n*mOff past the last arrow. Example:
                            // with 300 carried over, a 1000 segment and mOff 800, reste is 1300,
                            // n=1 lands 500 into the segment, and 500 carries over.
                            while (positionPx>mOff) {
                                // Gives the arrow's distance from the start of the trace. In the
                                // example, it is totPath minus the 500 that remains beyond the
                                // arrow.
                                float totPath2 = totPath - (positionPx - mOff);
                                GLatLng truePoint = calculateTruePoint(reste, distance, pts.get(j), pts.get(i), n);

                                // Points outside the view are skipped, but n still advances so the
                                // later arrows keep their spacing.
                                if(isOutside(truePoint)) {
                                    positionPx = positionPx-mOff;
                                    n++;
                                }
                                else {
                                    if(mArrows == null) return;
                                    // All arrows on one segment share the bearing of that segment.
                                    float angle = findAngle(pts.get(j), pts.get(i));

                                    createArrow(truePoint, angle, totPath2);


                                    positionPx = positionPx-mOff;
                                    n++;
                                }
                            }
                            // The remainder is the distance from the last arrow position to this
                            // segment's end vertex.
                            reste = positionPx;
                        }
                    }
                }
            }
        }
    }

    private float findAngle(GLatLng point1, GLatLng point2) {
        Location startPoint=new Location("Fenvelin");
        startPoint.setLatitude(point1.getLatitude());
        startPoint.setLongitude(point1.getLongitude());

        Location endPoint=new Location("Fenvelin");
        endPoint.setLatitude(point2.getLatitude());
        endPoint.setLongitude(point2.getLongitude());

        // Location.bearingTo gives the initial bearing in degrees east of true north, which is
        // then used directly as the marker rotation.
        float angle = startPoint.bearingTo(endPoint);

        return angle;
    }

    /**
     * Called from the timer thread; the marker is built and added on the main thread by a posted
     * runnable.
     */
    private synchronized void createArrow(GLatLng truePosition, float angle, float totPath) {
        final GLatLng pos = truePosition;
        final float angl = angle;
        final float totP = totPath;
        Handler handlerForUIThread = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {

                // mArrows is checked again because clearArrows may have run between the post and
                // this run, in which case the arrow is dropped.
                if(mArrows !=null) {
                    synchronized(mArrows) {
                        if(getMap() == null) return;
                        float arrwidth = mMetersPerPixel;
                        DPI.toPixels(24 * 1.25);
                        GMarker marker = getMap().getMarkerFactory().newMarker();
                        marker.setPosition(pos);
                        marker.setZIndex(271);
                        marker.setAnchor(0.5, 0.5);
                        marker.setMarkerType(GMarkerType.FLAT);
                        // The arrow icon is drawn at size 24, filled with the trail's centre
                        // colour and paired with white.
                        marker.setIcon(DisplayableBitmapStore.drawArrow(24, mTrailStyle.trailCenterColor, Color.WHITE));

                        marker.setRotation(angl);
                        // Stores the arrow's distance along the trace on the marker.
                        marker.setAttribute("mileage", totP);
                        marker.setAutoPan(false);
                        marker.setClickable(false);
                        addMarker(marker);
                        if (mArrows != null)
                            mArrows.add(marker);
                    }
                }
            }
        };
        handlerForUIThread.post(r);
    }

    private float distanceFrom(GLatLng PointA, GLatLng PointB) {
        return GeoUtils.distanceBetween(PointA.getLatitude(), PointA.getLongitude(), PointB.getLatitude(), PointB.getLongitude());
    }

    // Fonction creer un nouveau point se situant à "off" metres de "depart"

    private GLatLng calculateTruePoint(float reste, float distance, GLatLng PointA, GLatLng PointB, int n) {

            // Fraction of the way from PointA to PointB where arrow n falls. With the numbers
            // above, (1000 - (1300 - 800)) / 1000 = 0.5.
            float pos = (distance - (reste - mOff*(n)))/ distance;

            // Interpolates linearly in latitude and longitude degrees, with the differences cast
            // to float.
            float dLat = (float) (PointB.getLatitude() - PointA.getLatitude());
            float dLong = (float) (PointB.getLongitude() - PointA.getLongitude());
            double dLatX = PointA.getLatitude() + dLat * pos;
            double dLongY = PointA.getLongitude() + dLong * pos;
        return new GLatLng(dLatX,dLongY);
    }

    private boolean isOutside(GLatLng p) {
        com.fenvelin.libs.maps.Location loc = new com.fenvelin.libs.maps.Location(p.getLatitude(),p.getLongitude());
        // Uses the snapshot from the last computeTraceFeatures or setMap, not the live map bounds.
        BBOX bbox = mCurBBOX;
        boolean contains = bbox.contains(loc);
        return !contains;
    }

    @Override
    public void remove() {
        // Unregisters the listener before the superclass detaches the layer, while getMap() still
        // returns the map.
        if(getMap()!=null) {
            getMap().removeListener(this);
        }
        super.remove();
    }

    /**
     * The empty callbacks exist only to satisfy GMapListener; this layer reacts only to
     * onCameraChange.
     */
    @Override
    public void onUserStartInteractionOnMap() {

    }

    @Override
    public void onUserEndInteractionOnMap() {

    }

    @Override
    public void onUserInteractionOnMap(boolean b) {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onGPSLocationChange(Location location) {

    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraChange(GCameraPosition gCameraPosition) {
        if(getMap()==null) return;

        // mMetersPerPixel is refreshed on every camera change, whether or not arrows are
        // recomputed.
        mMetersPerPixel = getMap().getProjection().metersPerPixel();
        if (mDisplayArrows) {
            // Arrows are recomputed only when mustUpdateArrows reports a large enough camera move;
            // when arrows are off, any leftovers are cleared.
            if(!mustUpdateArrows())
                return;

            computeTraceFeatures();
        }
        else {
            clearArrows();
        }
    }

    private boolean mustUpdateArrows() {
        if(getMap()==null) return false;

        if(mTrace==null) return false;

        // The first call stores the camera and forces a computation.
        if(mOldCamera==null) {
            mOldCamera = getMap().getCameraPosition();
            return true;
        }
        GCameraPosition newCamera = getMap().getCameraPosition();

        double deltaZoom = StrictMath.abs(mOldCamera.zoom - newCamera.zoom);
        double deltaTilt = StrictMath.abs(mOldCamera.tilt - newCamera.tilt);

        double rotationAngle = newCamera.orientation  - mOldCamera.orientation;
        // Treats the difference as radians and wraps it into [-π, π] through atan2 before taking
        // its absolute value.
        double deltaRotation = StrictMath.abs(StrictMath.atan2(StrictMath.sin(rotationAngle), StrictMath.cos(rotationAngle)));

        double deltaLat = StrictMath.abs(mOldCamera.target.getLatitude()- newCamera.target.getLatitude());
        double deltaLng = StrictMath.abs(mOldCamera.target.getLongitude()- newCamera.target.getLongitude());

        // mOldCamera advances only when a threshold is passed, so small moves add up until one of
        // the deltas exceeds its limit.
        if(deltaZoom >0.5 || deltaTilt > 10 || deltaRotation > 10 || deltaLat > 0.0001 || deltaLng > 0.0001) {
            mOldCamera = newCamera;
            return true;
        }
        else
            return false;
    }
    @Override
    public void onMapClick(GLatLng gLatLng) {

    }

    @Override
    public void onMapLongClick(GLatLng gLatLng) {

    }

    @Override
    public void onMarkerClick(GVectorObject gVectorObject) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject gVectorObject) {

    }

    @Override
    public void onMarkerDrag(GVectorObject gVectorObject) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject gVectorObject) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject gVectorObject) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject gVectorObject) {

    }

    @Override
    public void onNativeInfoWindowClick(Object o) {

    }

    @Override
    public void onNativeMarkerClick(Object o) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject gVectorObject) {

    }

    @Override
    public void onMapTouched(MotionEvent motionEvent) {

    }

    @Override
    public void onMapError(int i) {

    }
}
