/*
 * Lets the user build the route of a Trail on a map, either by tapping points under the fixed map
 * centre (draw mode) or by asking for a computed route from the last known position to a
 * destination (nav-to-point mode). The trail's Trace segment list is the shared point store:
 * addLocation, onRequestSuccess, undoDrawing, redoDrawing and deleteDrawing change it, and
 * mAddedLocations and mUndoneLocations record each change as a batch. Changes are followed by
 * refreshLayers and updateNextButtonState and, in draw mode, by saveDraft, which keeps a WKT copy
 * in preferences. Routed segments arrive asynchronously from AppDataManager, to which the fragment
 * registers itself before each request. onMapReady creates the layers and restores the draft using
 * views bound in onCreateView, and elevation statistics are computed on background threads that
 * post their results to the main looper.
 */
package com.belveria.ui.screens.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.maps.DenivCalculator;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.layers.IdentifiableOverlay;
import com.fenvelin.libs.maps.layers.RasterLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.MapType;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Toponym;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.managers.AppDataManager;
import com.belveria.location.DtmUtils;
import com.belveria.location.LocationManagerFactory;
import com.belveria.maps.dynamical.layers.TraceLayer;
import com.belveria.maps.dynamical.layers.TrailLayer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.service.GPSTrackerServiceController;
import com.belveria.ui.screens.fragments.layouts.EditTrailMapFragmentProfileWrapper;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.MapComponentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Listens to map events through GMapListener, and to routing replies through DataManagerListener.
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class EditTrailMapFragment extends Fragment implements GMapListener, DataManagerListener {

    /**
     * Delay passed to postDelayed before trail details are recomputed after an undo or redo. Each
     * new undo or redo cancels the pending run and restarts the wait, so a fast series of taps
     * leads to a single recomputation.
     */
    private static final int UNDO_REDO_VALIDATE_DELAY = 500;

    /**
     * Id handed to DialogBuilder for the delete-confirmation dialog. The fragment itself never
     * reads the answer.
     */
    public static final int DIALOG_CONFIRM_DELETE = -900;
    /**
     * Request code for routing calls. onRequestSuccess and onRequestFailed ignore any reply
     * carrying another code.
     */
    public static final int REQUEST_AUTOMATIC_TRACE = -901;

    FenvelinMapView mapView;

    Button btnStartStopDrawing;
    ImageButton imgBtnSearchPos;
    ImageButton imgBtnGpsPos;
    ImageButton imgBtnZoomIn;
    ImageButton imgBtnZoomOut;
    Button btnUndoDrawing;
    Button btnRedoDrawing;
    Button btnPoiEditor;

    // Tool bar draw trail
    LinearLayout llTopToolbarDrawTrail;
    /**
     * Only one of the two top toolbars is visible; onCreateView picks it from mMode.
     */
    LinearLayout llTopToolbarNavToPoint;

    /**
     * Its height is the distance showGraph slides the elevation graph upward, so the graph ends up
     * just above this bar.
     */
    View flMapBottom;

    Button btnManualDrawing;
    Button btnDeleteDrawing;

    // Trail informations
    TextView txtTotalDistance;
    /**
     * Filled from the background elevation thread with the effort value returned by
     * Trails.getMetersEffort.
     */
    TextView txtKmEffort;
    TextView txtPosDen;
    TextView txtNegDen;

    // Automatic trace
    Button btnWalkingAutomaticDrawing;
    Button btnBikingAutomaticDrawing;
    Button btnCarAutomaticDrawing;
    Button btnGraph;
    Button btnOpenedTrailTrace;

    // Nav to point
    Button btnWalkingNavToPoint;
    Button btnBikingNavToPoint;
    Button btnCarNavToPoint;
    Button btnFreeNavToPoint;
    Button btnGraphNavToPoint;

    /**
     * Shown when the trace has at least one point; clickToTraceLayout holds the hint shown instead
     * while drawing an empty trace.
     */
    View trailValuesLayout;
    View clickToTraceLayout;

    TextView txtWalkingActivityDuration;
    TextView txtWalkingActivityDifficulty;
    TextView txtBikingActivityDuration;
    TextView txtBikingActivityDifficulty;

    // Mode
    public static final int MODE_DRAW_TRAIL = 1;
    /**
     * Either constant can be passed as the mode to newInstance. Every other value behaves like
     * MODE_NAV_TO_POINT, because the code only ever tests for MODE_DRAW_TRAIL.
     */
    public static final int MODE_NAV_TO_POINT = 2;
    /**
     * Replaced in onCreate by the "mode" argument, and then by any saved state.
     */
    private int mMode = MODE_DRAW_TRAIL;

    /**
     * True while the graph is on screen; hideGraph and showGraph keep it current.
     */
    private boolean mGraphDisplayed;
    /**
     * Records the user's last explicit choice from the graph button. When new elevation data
     * arrives, the graph is reopened if this is set, even after it was hidden for lack of data.
     */
    private boolean mGraphWasDisplayed;
    LinearLayout graphLayout;
    /**
     * Wraps the inflated elevation profile; forceUpdate is called whenever the graph is shown or
     * new altitudes are computed.
     */
    private EditTrailMapFragmentProfileWrapper profileWrapper;


    /**
     * Created again by every startUndoRedoHandler call; it is only kept so the pending callback
     * can be cancelled.
     */
    private Handler undoRedoHandler;
    /**
     * Always cast to Trail when read, so in practice it must hold a Trail. Its trace is the point
     * list edited here.
     */
    private STCatalogObject mData;
    /**
     * Route target, read only by computeRouteToPoint.
     */
    private Location mDestination;
    /**
     * Whether the opened trail is drawn; flipped only by showOpenedTrailTrace and
     * hideOpenedTrailTrace once the map is ready.
     */
    private boolean mDisplayOpenedTrailTrace = true;
    /**
     * Draws the trace being edited, plus the two-point drawing line from the last point to the map
     * centre, while drawing mode is on.
     */
    private TraceLayer mTraceLayer;
    /**
     * Draws the whole Trail once drawing mode is off, and only when the trace has more than one
     * point.
     */
    private TrailLayer mTrailLayer;
    /**
     * Faint copy of the trail returned by getOpenedTrail, created in onMapReady with z-index 1 and
     * opacity 0.3.
     */
    private TrailLayer mOpenedTrailLayer;

    /**
     * Redo stack: batches taken off by undoDrawing, last entry on top. addLocation clears it, so a
     * redo is only possible before any new tap.
     */
    private List<List<Location>> mUndoneLocations = new ArrayList<>();
    /**
     * Undo stack: one entry per action, holding the Location objects that action appended (a
     * single tap, or all points of one routed segment).
     */
    private List<List<Location>> mAddedLocations = new ArrayList<>();

    ConstraintLayout flMapCenter;
    /**
     * Map centre captured at ACTION_DOWN; onMapTouched compares it with the centre at ACTION_UP to
     * tell a tap from a pan.
     */
    private GLatLng mTouchLocation;
    /**
     * Drawing state. onCameraMove, onMapTouched, refreshLayers and updateContextualMenusVisibility
     * all branch on it.
     */
    private boolean mDrawingModeEnabled;

    private OnFragmentInteractionListener mListener;
    private Categories mCategoryBiking;
    private Categories mCategoryPedestrian;
    /**
     * Decides in addLocation whether a tap is appended directly (MANUAL) or turned into a routing
     * request from the last point.
     */
    private DrawingMode mCurrentDrawingMode = DrawingMode.MANUAL;

    /**
     * Lock held by each elevation thread in updateTrailDetailsText, so calculations run one after
     * another rather than at the same time.
     */
    private Object mDenivMutex = new Object();
    /**
     * Optional overlay of the current map type. Its alpha follows the "app.display.layer.alpha"
     * preference and drops to 0 while the user moves the map.
     */
    private IdentifiableOverlay mAdditionalLayer = null;
    /**
     * Map view that the kept layers are currently bound to. onMapReady compares it with mapView
     * and rebinds every existing layer when a new view has been inflated.
     */
    private FenvelinMapView mLayersMapView = null;


    public EditTrailMapFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are stored only when data is a Trail; for any other object the returned fragment
     * has an empty bundle, so mode and destination are dropped as well.
     */
    public static EditTrailMapFragment newInstance(int mode, CatalogObject data, Location destination) {
        EditTrailMapFragment fragment = new EditTrailMapFragment();
        Bundle args = new Bundle();
        if(data instanceof Trail){
            args.putParcelable("object", (Trail)data);
            args.putInt("mode", mode);
            args.putParcelable("destination", destination);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first and saved state second, so after a recreation the saved trail,
        // which holds the user's edits, replaces the original argument.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mData = getArguments().getParcelable("object");
            mMode = getArguments().getInt("mode");
            mDestination = getArguments().getParcelable("destination");
        }

        if(savedInstanceState != null){
            mData = savedInstanceState.getParcelable("mData");
            mMode = savedInstanceState.getInt("mMode");
            mDestination = savedInstanceState.getParcelable("mDestination");
        }

        // Giving the trail an empty Trace here lets every later getTrace().getSegments() call skip
        // its null check.
        Trail trail = (Trail)mData;
        if(trail.getDetails().getTrace() == null){
            trail.getDetails().setTrace(new Trace());
        }

        // Drawing mode starts off; onMapReady turns it on through handleStartedDrawing.
        mDrawingModeEnabled = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under keys different from the argument keys; onCreate reads both sets.
        outState.putParcelable("mData", mData);
        outState.putInt("mMode", mMode);
        outState.putParcelable("mDestination", mDestination);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_trail_map, container, false);

        mapView = view.findViewById(R.id.mapView);
        // Registers the fragment for camera, touch and map-ready callbacks; onMapReady performs
        // all map setup.
        mapView.getController().addListener(this);

        flMapCenter = view.findViewById(R.id.flMapCenter);
        // Only has an effect in draw mode, because showMapCenterUI tests mMode; the crosshair is
        // never shown in nav mode.
        showMapCenterUI();

        btnStartStopDrawing = view.findViewById(R.id.btnStartStopDrawing);
        btnStartStopDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button toggles drawing, and mDrawingModeEnabled decides which way.
                if(mDrawingModeEnabled){
                    handleStoppedDrawing();
                }else{
                    handleStartedDrawing(true);
                }
            }
        });

        imgBtnGpsPos = view.findViewById(R.id.imgBtnGpsPos);
        imgBtnGpsPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPosAtGPS();
            }
        });

        imgBtnSearchPos = view.findViewById(R.id.imgBtnSearchPos);
        imgBtnSearchPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search is handled by the host activity, reached through an event URI with no
                // payload.
                mListener.onFragmentInteraction(EditTrailMapFragment.this, Uri.parse("event://search"), null);
            }
        });

        imgBtnZoomIn = view.findViewById(R.id.imgBtnZoomIn);
        imgBtnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mapView != null && mapView.getController() != null) {
                    mapView.getController().zoomIn();
                }
            }
        });

        imgBtnZoomOut = view.findViewById(R.id.imgBtnZoomOut);
        imgBtnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mapView != null && mapView.getController() != null){
                    mapView.getController().zoomOut();
                }
            }
        });

        btnUndoDrawing = view.findViewById(R.id.btnUndoDrawing);
        btnUndoDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo is refused while the trace holds 0 or 1 points. With 1 point the tap does
                // nothing, so the first point can only go through delete or by stopping drawing.
                if(mTraceLayer != null && ((Trail)mData).getDetails().getTrace().getSegments().size() > 1){
                    undoDrawing(1);
                }
            }
        });

        btnRedoDrawing = view.findViewById(R.id.btnRedoDrawing);
        btnRedoDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only requires the trace layer to exist; redoDrawing itself does nothing if the
                // redo stack is empty.
                if(mTraceLayer != null){
                    redoDrawing();
                }
            }
        });

        btnPoiEditor = view.findViewById(R.id.btnPoiEditor);
        btnPoiEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The POI editor button only shows a "not yet implemented" message.
                showToast(getResources().getString(R.string.error_not_yet_implemented));
            }
        });

        // Tool bars
        flMapTop = view.findViewById(R.id.flMapTop);

        // flMapTop is declared further down the class; assigning it here is legal because it is a
        // field.
        llTopToolbarDrawTrail = view.findViewById(R.id.llTopToolbarDrawTrail);
        llTopToolbarNavToPoint = view.findViewById(R.id.llTopToolbarNavToPoint);
        flMapBottom = view.findViewById(R.id.flMapBottom);

        // Nav mode hides the bottom bar and the crosshair, because points there come from routing
        // rather than taps.
        if(mMode == MODE_DRAW_TRAIL){
            llTopToolbarDrawTrail.setVisibility(View.VISIBLE);
            llTopToolbarNavToPoint.setVisibility(View.GONE);
            flMapBottom.setVisibility(View.VISIBLE);
        }else{
            llTopToolbarNavToPoint.setVisibility(View.VISIBLE);
            llTopToolbarDrawTrail.setVisibility(View.GONE);
            flMapBottom.setVisibility(View.GONE);
            flMapCenter.setVisibility(View.INVISIBLE);
        }

        btnManualDrawing = view.findViewById(R.id.btnManualDrawing);
        btnManualDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDrawingMode(DrawingMode.MANUAL);
            }
        });

        btnDeleteDrawing = view.findViewById(R.id.btnDeleteDrawing);
        btnDeleteDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askConfirmDeleteDrawing();
            }
        });

        // Trail information
        txtTotalDistance = view.findViewById(R.id.txtTotalDistance);
        // These four views are updated by updateTrailDetailsText: distance at once, the other
        // values from the background thread.
        txtPosDen = view.findViewById(R.id.txtPosDen);
        txtNegDen = view.findViewById(R.id.txtNegDen);
        txtKmEffort = view.findViewById(R.id.txtKmEffort);

        if(mMode == MODE_NAV_TO_POINT) {
            TextView tv = view.findViewById(R.id.tvClickToTrace);
            // In nav mode the hint asks for a route type instead of a tap.
            tv.setText(R.string.message_choose_route_type);
        }

        // Automatic trace
        btnWalkingAutomaticDrawing = view.findViewById(R.id.btnWalkingAutomaticDrawing);
        // Each automatic button only changes mCurrentDrawingMode and the highlight; routing takes
        // place on the next tap, in addLocation.
        btnWalkingAutomaticDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               updateDrawingMode(DrawingMode.PEDESTRIAN);
            }
        });

        btnBikingAutomaticDrawing = view.findViewById(R.id.btnBikingAutomaticDrawing);
        btnBikingAutomaticDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDrawingMode(DrawingMode.BICYCLE);
            }
        });

        btnCarAutomaticDrawing = view.findViewById(R.id.btnCarAutomaticDrawing);
        btnCarAutomaticDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDrawingMode(DrawingMode.CAR);
            }
        });


        btnGraph = view.findViewById(R.id.btnGraph);

        // Shared by both graph buttons, so a tap on either toggles the same graph state.
        View.OnClickListener graphOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mGraphDisplayed){
                    hideGraph();
                    mGraphWasDisplayed = false;
                }else{
                    showGraph();
                    mGraphWasDisplayed = true;
                }
            }
        };

        btnGraph.setOnClickListener(graphOnClickListener);

        btnGraphNavToPoint = view.findViewById(R.id.btnGraphNavToPoint);
        btnGraphNavToPoint.setOnClickListener(graphOnClickListener);

        btnOpenedTrailTrace = view.findViewById(R.id.btnOpenedTrailTrace);
        btnOpenedTrailTrace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The flag is changed inside showOpenedTrailTrace and hideOpenedTrailTrace only
                // when the map is ready, so a tap before that has no effect.
                if(mDisplayOpenedTrailTrace){
                    hideOpenedTrailTrace();
                }else{
                    showOpenedTrailTrace();
                }
            }
        });


        // Nav to point
        btnWalkingNavToPoint = view.findViewById(R.id.btnWalkingNavToPoint);
        // Each nav button clears the current route and requests a new one with the chosen mode;
        // the free button passes MANUAL.
        btnWalkingNavToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeRouteToPoint(DrawingMode.PEDESTRIAN);
            }
        });

        btnBikingNavToPoint = view.findViewById(R.id.btnBikingNavToPoint);
        btnBikingNavToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeRouteToPoint(DrawingMode.BICYCLE);
            }
        });

        btnCarNavToPoint = view.findViewById(R.id.btnCarNavToPoint);
        btnCarNavToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeRouteToPoint(DrawingMode.CAR);
            }
        });

        btnFreeNavToPoint = view.findViewById(R.id.btnFreeNavToPoint);
        btnFreeNavToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeRouteToPoint(DrawingMode.MANUAL);
            }
        });


        // Their visibility is handled only in updateContextualMenusVisibility.
        clickToTraceLayout = view.findViewById(R.id.clickToTraceLayout);
        trailValuesLayout = view.findViewById(R.id.trailValuesLayout);

        txtWalkingActivityDuration = view.findViewById(R.id.txtWalkingActivityDuration);
        txtWalkingActivityDifficulty = view.findViewById(R.id.txtWalkingActivityDifficulty);


        txtBikingActivityDuration = view.findViewById(R.id.txtBikingActivityDuration);
        txtBikingActivityDifficulty = view.findViewById(R.id.txtBikingActivityDifficulty);

        graphLayout = view.findViewById(R.id.graphLayout);
        // With attachToRoot true, inflate returns graphLayout itself, so the wrapper receives the
        // container holding the small elevation view.
        View graphView = inflater.inflate(R.layout.fragment_elevation_expandable_small, graphLayout, true);
        profileWrapper = new EditTrailMapFragmentProfileWrapper(this, (ViewGroup)graphView);


        // Set buttons
        if(mMode == MODE_DRAW_TRAIL){
            // Highlights the manual button at start in draw mode; nav mode gets its highlight from
            // computeRouteToPoint just below.
            updateDrawingMode(DrawingMode.MANUAL);
        }
        // Requires mListener, which onAttach sets before onCreateView runs.
        updateNextButtonState();

        setHasOptionsMenu(true);
        // Must run before any elevation calculation, because the difficulty and duration estimates
        // read mCategoryPedestrian and mCategoryBiking.
        setupCategories();

        // A pedestrian route is requested at once, but only when the connectivity manager reports
        // a connection; otherwise the user has to pick a mode.
        if(mMode == MODE_NAV_TO_POINT){
            if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                computeRouteToPoint(DrawingMode.PEDESTRIAN);
            }
        }


        return view;
    }


    /**
     * Clears the current route, then asks AppDataManager for a route from the last known GPS fix
     * to mDestination. The reply comes through onRequestSuccess or onRequestFailed, and
     * mDestination must be set.
     */
    private void computeRouteToPoint(DrawingMode drawingMode) {
        // Called first so the pressed mode is highlighted even when no GPS fix exists.
        updateDrawingMode(drawingMode);
        ((Trail)mData).getDetails().getTrace().getSegments().clear();
        refreshLayers();
        updateNextButtonState();

        // Checks the last known fix, whereas setPosAtGPS checks the current one.
        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        if (locationManager.isLastLocationValid()) {
            com.fenvelin.libs.maps.Location from = new com.fenvelin.libs.maps.Location(locationManager.getLastLatitude(), locationManager.getLastLongitude());
            com.fenvelin.libs.maps.Location to = new com.fenvelin.libs.maps.Location(mDestination.getLatitude(), mDestination.getLongitude());

            // Registered before the call so the reply reaches this fragment; both reply handlers
            // remove the registration again.
            AppDataManager.instance().addListener(this);

            String engine = getRoutingEngine();
            AppDataManager.instance().asyncAutomaticTrace(REQUEST_AUTOMATIC_TRACE, from, to, drawingMode, engine);
        } else {
            showToast(getResources().getString(R.string.error_no_gps_found));
        }
    }

    FrameLayout flMapTop;

    @Override
    public void onStart() {
        super.onStart();
        // Location updates run only while the fragment is started.
        LocationManagerFactory.getLocationManager().startIfNeeded(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationManagerFactory.getLocationManager().stopIfNeeded();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener produces a ClassCastException naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mListener != null) {
            mListener.onFragmentDetached(this);
        }
        mListener = null;
        // The trace layer is detached from the map when the fragment leaves its activity; the
        // other layers stay bound.
        if(mTraceLayer != null){
            mTraceLayer.setMap(null);
        }
    }

    /**
     * Loads the "trails" categories from the database and keeps the one with id 101 as the
     * pedestrian category and the one with id 201 as the biking category. Difficulty estimation is
     * switched on for both objects in memory; if either id is missing, its field stays null.
     */
    private void setupCategories() {
        List<Categories> categoriesList = DatabaseHelper.getDataDatabase().getCategories("trails");
        for(Categories c : categoriesList) {
            if(c.getId().intValue() == 101) {
                mCategoryPedestrian = c;
                c.setEnableDifficultyEstimation(1);
            } else if(c.getId().intValue() == 201) {
                mCategoryBiking = c;
                c.setEnableDifficultyEstimation(1);
            }
        }
    }

    private void showToast(String message){
        // Uses the application context, so the toast can be shown whatever the fragment's state.
        Toast toast = Toast.makeText(App.getApplication(), message, Toast.LENGTH_LONG);
        // Shifted down from the centre by a sixth of the screen height; for a 1920 px display the
        // offset is 320 px.
        toast.setGravity(Gravity.CENTER,0, App.getApplication().getResources().getDisplayMetrics().heightPixels / 6);
        toast.show();
    }

    private void askConfirmDeleteDrawing() {
        // Only shows the dialog with the DIALOG_CONFIRM_DELETE id; deleteDrawing is public so the
        // code receiving the answer can call it.
        new DialogBuilder(getActivity(), DIALOG_CONFIRM_DELETE)
                .setCaption(R.string.dialog_caption_confirm_delete_trace)
                .setButtons(new int[]{ android.R.string.ok, android.R.string.cancel })
                .build();
    }


    private void startUndoRedoHandler() {
        // Cancelling first keeps at most one recomputation pending.
        stopUndoRedoHandler();

        undoRedoHandler = new Handler(Looper.getMainLooper());
        undoRedoHandler.postDelayed(() -> EditTrailMapFragment.this.updateTrailDetailsText(), UNDO_REDO_VALIDATE_DELAY);
    }

    private void stopUndoRedoHandler(){
        if(undoRedoHandler !=null) {
            // A null token removes every pending callback and message on this handler.
            undoRedoHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Saves the trace as WKT under "app.editedTrail", which onMapReady restores in draw mode. With
     * fewer than 2 points an empty string is stored, and onMapReady treats an empty string as no
     * draft; one point therefore clears the saved draft.
     */
    public void saveDraft() {
        Trace trace = ((Trail) mData).getDetails().getTrace();
        if(trace!=null) {
            String wkt = "";
            if (trace.getSegments().size() >= 2) {
                wkt = trace.toWKT();
            }
            App.getPreferences().putString("app.editedTrail", wkt);
        }
    }

    public void deleteDrawing() {
        ((Trail)mData).getDetails().getTrace().getSegments().clear();
        // Called right after the clear, so the distance shows zero and the background thread takes
        // the no-elevation branch.
        updateTrailDetailsText();
        // Both stacks are emptied, so a delete cannot be undone or redone.
        mUndoneLocations.clear();
        mAddedLocations.clear();
        refreshLayers();
        updateNextButtonState();
        // With an empty trace this hides the drawing line and drops the drawing trace.
        updateFirstDrawingLineLocation();
        if(mTraceLayer != null){
            mTraceLayer.setDisplayDrawingLine(false);
        }

        if(mTrailLayer != null) {
            mTrailLayer.setTrail(null);
        }
        saveDraft();
        updateContextualMenusVisibility();
    }

    /**
     * Removes the last qty batches from the trace and pushes them onto the redo stack. Example:
     * with 3 batches and qty 2, i goes 2 then 1, so batch 3 is pushed first and batch 2 last, and
     * redo then restores batch 2 first. When qty is larger than the number of batches, nothing
     * happens.
     */
    public void undoDrawing(int qty) {

        Trace trace = ((Trail)mData).getDetails().getTrace();

        int initsize = mAddedLocations.size();
        if(qty <= initsize){
            // Each location is removed with List.remove(Object), which takes out the first
            // matching element of the trace.
            for(int i=mAddedLocations.size() -1 ; i>= initsize - qty ;i--){
                for(Location l : mAddedLocations.get(i)){
                    trace.getSegments().remove(l);
                }

                mUndoneLocations.add(mAddedLocations.get(i));
                mAddedLocations.remove(i);
            }

            // The detail text is recomputed after UNDO_REDO_VALIDATE_DELAY rather than at once;
            // layers and buttons update immediately.
            startUndoRedoHandler();

            refreshLayers();
            updateNextButtonState();
            updateFirstDrawingLineLocation();
            saveDraft();
            updateContextualMenusVisibility();
        }
    }
    /**
     * Appends the most recently undone batch to the end of the trace and moves it back onto the
     * undo stack. Appending restores the right order because undone batches always came from the
     * end of the trace and no point can be added in between.
     */
    public void redoDrawing(){
        if(mUndoneLocations.size() > 0) {
            Trace trace = ((Trail)mData).getDetails().getTrace();
            int index = mUndoneLocations.size() -1;
            trace.getSegments().addAll(mUndoneLocations.get(index));
            mAddedLocations.add(mUndoneLocations.get(index));
            mUndoneLocations.remove(index);

            startUndoRedoHandler();

            refreshLayers();
            updateNextButtonState();
            updateFirstDrawingLineLocation();
            saveDraft();
            updateContextualMenusVisibility();
        }
    }

    /**
     * Enabled buttons get the accent colour and disabled ones gray; null buttons are skipped, so
     * it can run before views exist.
     */
    private void setButtonsEnabled(boolean enable, Button... buttons){
        int colorRes = enable ? com.fenvelin.libs.ui.R.color.colorAccent : com.fenvelin.libs.ui.R.color.gray;
        for(Button button : buttons){
            if(button!=null) {
                button.setEnabled(enable);
                button.setBackground(new ColorDrawable(App.getGlobalResources().getColor(colorRes)));
            }
        }
    }

    /**
     * Only repaints: checked uses the success colour, unchecked the accent colour, and the enabled
     * state is left as it is. Called after setButtonsEnabled, it overrides that colour.
     */
    private void setButtonsChecked(boolean checked, Button... buttons){

        for(Button button : buttons) {
            if(button!=null) {
                if (checked) {
                    button.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
                } else {
                    button.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                }
            }
        }
    }

    /**
     * While drawing, the trace layer shows the trace. When not drawing, the trail layer shows the
     * trail if it has at least 2 points; otherwise both the trail and the drawing line are
     * cleared. If the layer for the current state does not exist yet, nothing is drawn.
     */
    public void refreshLayers() {

        if(mDrawingModeEnabled && mTraceLayer != null){
            mTraceLayer.setTrace(((Trail)mData).getDetails().getTrace());
            mTraceLayer.refreshLayer();
        }else if(!mDrawingModeEnabled && mTrailLayer != null){
            if(((Trail)mData).getDetails().getTrace().getSegments().size() > 1){
                mTrailLayer.setTrail((Trail)mData);
                mTrailLayer.refreshLayer();
            } else {
                mTrailLayer.setTrail((Trail)null);
                if(mTraceLayer != null) {
                    mTraceLayer.setDrawingTrace(null);
                }
            }
        }
    }

    /**
     * Does nothing until the map controller is ready, so neither the flag nor the button colour
     * changes before that.
     */
    private void showOpenedTrailTrace(){
        if(mapView!=null && mapView.getController().isReady()){
            if(getOpenedTrail()==null){
                if(mOpenedTrailLayer != null){
                    mOpenedTrailLayer.setTrail(null);
                }
            }else{
                if(mOpenedTrailLayer != null){
                    mOpenedTrailLayer.setTrail(getOpenedTrail());
                }
            }
            setButtonsChecked(true, btnOpenedTrailTrace);
            mDisplayOpenedTrailTrace = true;
        }
    }

    private void hideOpenedTrailTrace(){
        if(mapView!=null && mapView.getController().isReady()){
            if(mOpenedTrailLayer !=null){
                mOpenedTrailLayer.setTrail(null);
            }
            setButtonsChecked(false, btnOpenedTrailTrace);
            mDisplayOpenedTrailTrace = false;
        }
    }

    /**
     * Makes the graph visible before the animation so the slide and fade-in can be seen; the
     * offset is the bottom bar's height, e.g. -150 px for a 150 px bar.
     */
    private void showGraph() {
        if(graphLayout != null) {
            graphLayout.setVisibility(View.VISIBLE);
            profileWrapper.forceUpdate();
            graphLayout.animate().translationY(-flMapBottom.getHeight()).alpha(1.0f).setListener(null);
            mGraphDisplayed = true;
            setButtonsChecked(true, btnGraph);
            setButtonsChecked(true, btnGraphNavToPoint);
        }
    }

    /**
     * Visibility becomes GONE only when the fade-out ends, while the flags and button colours
     * change at once.
     */
    private void hideGraph() {
        if(graphLayout != null) {
            graphLayout.animate().translationY(0).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    graphLayout.setVisibility(View.GONE);
                }
            });
            mGraphDisplayed = false;
            setButtonsChecked(false, btnGraph);
            setButtonsChecked(false, btnGraphNavToPoint);
        }
    }

    /**
     * The host's Next action is enabled only when the trace has at least 2 points, i.e. a path
     * with a length.
     */
    private void updateNextButtonState(){
        Trail trail = (Trail)mData;
        String event = trail.getDetails().getTrace().toLocationPath().getSize() > 1 ? "event://enableNext" : "event://disableNext";
        mListener.onFragmentInteraction(this, Uri.parse(event), null);
    }


    /**
     * Clears every mode highlight, then marks the draw-toolbar and nav-toolbar buttons of the
     * given mode, so both toolbars agree whichever one is visible.
     */
    private void updateDrawingMode(DrawingMode mode) {
        // reset other modes
        resetModesButtons();

        if(mode == DrawingMode.MANUAL){
            btnManualDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
            btnFreeNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
        }else if(mode == DrawingMode.PEDESTRIAN){
            btnWalkingAutomaticDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
            btnWalkingNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
        }else if(mode == DrawingMode.BICYCLE){
            btnBikingAutomaticDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
            btnBikingNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
        }else if(mode == DrawingMode.CAR){
            btnCarAutomaticDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
            btnCarNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
        }

        mCurrentDrawingMode = mode;
        GLog.i("EDIT_TRAIL_FRAGMENT", "Drawing mode : " + mCurrentDrawingMode);
    }

    /**
     * Prefers the toponym's bounding box; without one the camera targets its point at zoom 15.
     * Ignored until the map is ready.
     */
    public void moveMapToToponym(Toponym toponym) {
        if(mapView != null && mapView.getController().isReady()) {
            GCameraPosition cameraPosition = new GCameraPosition();
            if(toponym.getBbox() != null) {
                cameraPosition.bbox = toponym.getBbox();
            }
            else {
                cameraPosition.zoom = 15.0;
                cameraPosition.target = new GLatLng(toponym.getLatitude(), toponym.getLongitude());
            }
            mapView.getController().animate(cameraPosition, 500);
        }
    }

    private void resetModesButtons() {

        if(btnWalkingAutomaticDrawing != null) {
            btnWalkingAutomaticDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }
        if(btnWalkingNavToPoint != null) {
            btnWalkingNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }



        if(btnBikingAutomaticDrawing != null) {
            btnBikingAutomaticDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }
        if(btnBikingNavToPoint != null) {
            btnBikingNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }


        if(btnCarAutomaticDrawing != null) {
            btnCarAutomaticDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }
        if(btnCarNavToPoint != null) {
            btnCarNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }


        if(btnManualDrawing != null) {
            btnManualDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }
        if(btnFreeNavToPoint != null) {
            btnFreeNavToPoint.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
        }
    }


    /**
     * Always zooms to 15 after moving; called when a restored draft or trail location exists.
     */
    public void setMapPosition(Location location){
        if(mapView!=null){
            mapView.getController().goTo(new GLatLng(location.getLatitude(), location.getLongitude()));
            mapView.getController().setZoom(15);
        }
    }

    /**
     * Kept hidden in nav mode, even when drawing is started.
     */
    private void showMapCenterUI(){
        if(flMapCenter != null && mMode == MODE_DRAW_TRAIL){
            flMapCenter.setVisibility(View.VISIBLE);
        }
    }

    private void hideMapCenterUI(){
        if(flMapCenter != null){
            // INVISIBLE rather than GONE keeps the layout space, so the map does not shift.
            flMapCenter.setVisibility(View.INVISIBLE);
        }
    }

    private void setDrawingBtnDrawing(boolean isDrawing){
        if(btnStartStopDrawing != null){
            if(isDrawing){
                btnStartStopDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(R.color.colorSucceed)));
            }else{
                btnStartStopDrawing.setBackground(new ColorDrawable(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
            }
        }
    }

    /**
     * Centres the map on the current GPS fix and, while drawing, moves the end of the drawing line
     * to the new camera target. Without a valid fix it shows an error dialog.
     */
    private void setPosAtGPS(){
        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        if(locationManager.isLocationValid()) {
            mapView.getController().goTo(new GLatLng(locationManager.getLatitude(), locationManager.getLongitude()));
            if(mDrawingModeEnabled){
                GLatLng center = mapView.getController().getCameraPosition().target;
                Location location = new Location("fenvelin");
                location.setLatitude(center.getLatitude());
                location.setLongitude(center.getLongitude());
                setDrawingLineLocation(1, location);
            }


        }else{
            new DialogBuilder(getActivity(), -2)
                    .setCaption(R.string.error_no_gps_found)
                    .setButtons(new int[]{android.R.string.ok })
                    .build();
        }
    }

    /**
     * Creates the trail layer the first time, removes the trace and drawing line from the trace
     * layer, and lets refreshLayers decide whether the trail is drawn.
     */
    private void switchToTrailLayer(){
        if(mTrailLayer==null){
            mTrailLayer = new TrailLayer();
            mTrailLayer.setMap(mapView.getController());
            mTrailLayer.setStyle(TrailStyle.fromTrailPreferences());
        }

        if(mTraceLayer!=null){
            mTraceLayer.setTrace(null);
            mTraceLayer.setDisplayDrawingLine(false);
        }

        mTrailLayer.setTrail((Trail) mData);
        refreshLayers();
    }


    /**
     * Creates the trace layer the first time, clears the trail layer, and rebuilds the drawing
     * line from the last trace point to the map centre.
     */
    private void switchToTraceLayer(){
        if(mTraceLayer==null){
            mTraceLayer = new TraceLayer();
            mTraceLayer.setMap(mapView.getController());
            mTraceLayer.setStyle(TrailStyle.fromTrailPreferences());
            mTraceLayer.setLastLocationPinShown(true);
            if(mMode != MODE_DRAW_TRAIL){
                // Case of MODE_NAV_TO_POINT
                mTraceLayer.setShowArrows(true);

            }
        }

        if(mTrailLayer !=null){
            mTrailLayer.setTrail(null);
        }

        Trace trace = ((Trail)mData).getDetails().getTrace();

        // One point makes no path, so it is dropped when drawing restarts rather than left as a
        // dangling start.
        if(trace.getSegments().size() == 1){
            // Erase trace if length == 1
            trace.getSegments().clear();
        }

        GLatLng pos = mapView.getController().getCameraPosition().target;
        Location location = new Location("fenvelin");
        location.setLatitude(pos.getLatitude());
        location.setLongitude(pos.getLongitude());

        // Create the drawing line at current pos
        updateFirstDrawingLineLocation(); // if trace.count >= 1, enable the line at position 0 and update second point pos
        // Index 1 is the moving end of the drawing line; onCameraMove keeps updating it.
        setDrawingLineLocation(1, location);
        // The line is only visible once there is a point to start from.
        mTraceLayer.setDisplayDrawingLine(trace.getSegments().size() > 0);
        mTraceLayer.setTrace(trace);
        refreshLayers();
    }

    /**
     * With any point the statistics replace the hint. With an empty trace the hint is shown only
     * while drawing, and neither panel is shown otherwise.
     */
    private void updateContextualMenusVisibility(){
        if(trailValuesLayout != null && clickToTraceLayout != null) {
            if (((Trail) mData).getDetails().getTrace().toLocationPath().getSize() > 0) {
                trailValuesLayout.setVisibility(View.VISIBLE);
                clickToTraceLayout.setVisibility(View.GONE);
            } else {
                if (mDrawingModeEnabled) {
                    clickToTraceLayout.setVisibility(View.VISIBLE);
                } else {
                    clickToTraceLayout.setVisibility(View.GONE);
                }
                trailValuesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a tapped point at the map centre. It is ignored until the map is ready and when it
     * equals the last point. In an automatic mode with a previous point, only a routing request is
     * sent, and the points are added later in onRequestSuccess. The first point is always appended
     * directly, whatever the mode.
     */
    private void addLocation(Location location){
        if(mapView.getController().isReady() == false){
            return;
        }

        if(mTraceLayer == null){
            mTraceLayer = new TraceLayer();
            mTraceLayer.setMap(mapView.getController());
            mTraceLayer.setStyle(TrailStyle.fromTrailPreferences());
            if(mMode != MODE_DRAW_TRAIL){
                mTraceLayer.setShowArrows(true);
            }
        }

        Trail trail = (Trail)mData;
        ArrayList<Location> segments = trail.getDetails().getTrace().getSegments();

        Location lastLocation = null;
        if(segments.size() > 0){
            lastLocation = segments.get(segments.size()-1);
        }

        // Compares exact doubles, so only a tap with no map movement since the last point is
        // dropped.
        if(lastLocation!=null && lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude()){
            return; // If same as last location, don't add it.
        }

        // The altitudes are passed along with both ends of the routing request.
        if(mCurrentDrawingMode != DrawingMode.MANUAL && lastLocation!=null){
            com.fenvelin.libs.maps.Location from = new com.fenvelin.libs.maps.Location(lastLocation.getLatitude(), lastLocation.getLongitude(), (float)lastLocation.getAltitude());
            com.fenvelin.libs.maps.Location to = new com.fenvelin.libs.maps.Location(location.getLatitude(), location.getLongitude(), (float)location.getAltitude());

            AppDataManager.instance().addListener(this);

            String engine = getRoutingEngine();
            AppDataManager.instance().asyncAutomaticTrace(REQUEST_AUTOMATIC_TRACE, from, to, mCurrentDrawingMode, engine);
        }else{
            // very basic manual tracing
            ArrayList<Location> added = new ArrayList<>();
            // The first point of an empty trail also becomes its location, which onMapReady
            // centres on next time.
            segments.add(location);
            if(trail.getLocation() == null){
                trail.setLocation(location);
            }

            added.add(location);

            // A manual tap is undone as a batch of one point.
            mAddedLocations.add(added);

            // Moves the line start to the new point and its end to the current centre, so the line
            // stays visible right after the tap.
            updateFirstDrawingLineLocation();
            GLatLng pos = mapView.getController().getCameraPosition().target;
            Location midLoc = new Location("fenvelin");
            midLoc.setLatitude(pos.getLatitude());
            midLoc.setLongitude(pos.getLongitude());

            setDrawingLineLocation(1, midLoc);
            mTraceLayer.setDisplayDrawingLine(true);
            saveDraft();
            updateContextualMenusVisibility();

            updateTrailDetailsText();
        }

        refreshLayers();
        updateNextButtonState();
        // Runs for routed taps too, so the redo stack empties before the route arrives.
        mUndoneLocations.clear();
    }

    /**
     * Falls back to "auto" when the current map type names no routing engine.
     */
    private static String getRoutingEngine() {
        MapComponentHelper helper = new MapComponentHelper();
        MapType mt = helper.getCurrentMaptype();
        String engine = "auto";
        if(mt.getRoutingEngine() != null){
            engine = mt.getRoutingEngine();
        }
        return engine;
    }

    private double getTotalTraceDistance(){
        Trail trail = (Trail)mData;
        LocationPath path = trail.getDetails().getTrace().toLocationPath();
        return path.getLength();
    }

    /**
     * Index 0 of the drawing line is the last trace point. When the trace is empty, the line and
     * its trace are removed instead.
     */
    public void updateFirstDrawingLineLocation(){
        Trace trace = ((Trail)mData).getDetails().getTrace();
        if(trace.getSegments().size() > 0) {
            // Update start line location
            setDrawingLineLocation(0, trace.getSegments().get(trace.getSegments().size() - 1));
        }else{
            // Hide lines
            if(mTraceLayer!=null) {
                mTraceLayer.setDisplayDrawingLine(false);
                mTraceLayer.setDrawingTrace(null);
            }
        }
    }

    /**
     * The drawing line is a two-point Trace: index 0 is the start, index 1 the end. When none
     * exists, both slots are filled with empty Locations before one is set, so setting index 1
     * alone leaves index 0 empty. mTraceLayer must not be null.
     */
    public void setDrawingLineLocation(int index, Location location){
        Trace trace = mTraceLayer.getDrawingTrace();
        if(trace == null){
            trace = new Trace();
            trace.getSegments().addAll(Arrays.asList(new Location("fenvelin"), new Location("fenvelin")));
        }
        trace.getSegments().set(index, location);
        mTraceLayer.setDrawingTrace(trace);
    }

    private void updateTrailDetailsText(){
        if(txtTotalDistance!=null){
            // The distance is written to the label and also stored on the trail, truncated to a
            // long; e.g. 1234.7 becomes 1234.
            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
            txtTotalDistance.setText(formatter.format((long) getTotalTraceDistance()));
            ((Trail)mData).setDistance((long) getTotalTraceDistance());
        }

        if(txtPosDen!=null && txtNegDen!=null){
            LocationPath path = ((Trail)mData).getDetails().getTrace().toLocationPath();
            if(path!=null) {
                // A new thread is started on every call; the mutex makes them run one by one, and
                // each rechecks isAdded because the fragment can detach while it waits.
                new Thread(() -> {
                    synchronized (mDenivMutex) {
                        if(isAdded()) {
                            GLog.i("EDIT_TRAIL_MAP_FRAGMENT", "Running deniv calculator");
                            // Elevation values are only computed for paths shorter than 200 km
                            if ((path.getLength() / 1000.0) < 200.0) {
                                // Reached only when length / 1000 is below 200; e.g. 150000 gives
                                // 150.0 and is computed, while 250000 gives 250.0 and falls to the
                                // dash branch.
                                final DurationFormatter df = new DurationFormatter(2, Locale.getDefault());
                                final DistanceFormatter altitudeFormatter = DistanceFormatterFactory.getDistanceFormatter(4);
                                final DistanceFormatter distanceFormatterKm = DistanceFormatterFactory.getDistanceFormatter(5);
                                Double posDen = 0.0, negDen = 0.0;
                                Double meterEffort = 0.0;
                                Integer walkingDuration = 0;
                                String walkingDifficultyStr = getDifficultyStringFromScale(0);
                                Integer bikingDuration = 0;
                                String bikingDifficultyString = getDifficultyStringFromScale(0);

                                AbstractHgtReader hgtReader = DtmUtils.getHgtReader();
                                // Elevation needs at least 2 points; with fewer, the graph is
                                // hidden and its button disabled.
                                if (path != null && path.getSize() > 1) {
                                    DenivInfo denivInfo = DenivCalculator.calculateDeniv(path, hgtReader);
                                    posDen = denivInfo.getPosden();
                                    negDen = denivInfo.getNegden();
                                    // The altitudes are stored and the graph refreshed only when
                                    // the calculator returned both a minimum and a maximum.
                                    if(denivInfo.getMinalt()!=null && denivInfo.getMaxalt()!=null) {
                                        ((Trail)mData).getDetails().setMinAltitude(denivInfo.getMinalt().intValue());
                                        ((Trail)mData).getDetails().setMaxAltitude(denivInfo.getMaxalt().intValue());
                                        Handler h = new Handler(Looper.getMainLooper());
                                        // Three cases: a visible graph is redrawn; one the user
                                        // opened earlier is reopened; otherwise the button is only
                                        // enabled.
                                        h.post(() -> {
                                            // Update graph wrapper
                                            if (mGraphDisplayed) {
                                                profileWrapper.forceUpdate();
                                            } else if (mGraphWasDisplayed) {
                                                showGraph();
                                                setButtonsEnabled(true, btnGraph);
                                                setButtonsChecked(true, btnGraph);
                                            } else {
                                                setButtonsEnabled(true, btnGraph);
                                            }
                                        });
                                    }

                                } else {
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(() -> {
                                        if (mGraphDisplayed) {
                                            hideGraph();
                                        }
                                        setButtonsEnabled(false, btnGraph);
                                    });
                                }

                                // Checked again because the elevation calculation may take long
                                // enough for the fragment to detach.
                                if(isAdded()) {
                                    // Durations and difficulties are estimated from the effort
                                    // value and the two categories found in setupCategories.
                                    if (path.getSize() > 1 && posDen != null && negDen != null) {
                                        meterEffort = Trails.getMetersEffort(path.getLength(), posDen, negDen);
                                        Double kmEffort = Trails.getKmEffort(path.getLength(), posDen, negDen);
                                        walkingDuration = Trails.getDurationEstimation(kmEffort, mCategoryPedestrian);
                                        walkingDifficultyStr = getDifficultyStringFromScale(Trails.getDifficulty(kmEffort, mCategoryPedestrian));
                                        bikingDuration = Trails.getDurationEstimation(kmEffort, mCategoryBiking);
                                        bikingDifficultyString = getDifficultyStringFromScale(Trails.getDifficulty(kmEffort, mCategoryBiking));
                                    }

                                    // Null climb values show "?" in every field, while the 200 km
                                    // limit shows "-".
                                    if (posDen != null && negDen != null) {
                                        final long posDenFinal = posDen.longValue();
                                        final long negDenFinal = negDen.longValue();
                                        final long meterEffortFinal = meterEffort.longValue();
                                        // A null duration counts as 0.
                                        final long wd = walkingDuration == null ? 0 : walkingDuration.longValue();
                                        final long bd = bikingDuration == null ? 0 : bikingDuration.longValue();
                                        final String walkingDifficultyString = walkingDifficultyStr;
                                        final String bikingDifficultyStr = bikingDifficultyString;
                                        Handler h = new Handler(Looper.getMainLooper());
                                        h.post(() -> {
                                            txtPosDen.setText(altitudeFormatter.format(posDenFinal));
                                            txtNegDen.setText(altitudeFormatter.format(negDenFinal));
                                            txtKmEffort.setText(distanceFormatterKm.format(meterEffortFinal));

                                            // Each duration is multiplied by 60 before formatting;
                                            // e.g. an estimate of 90 is passed to the formatter as
                                            // 5400.
                                            txtWalkingActivityDuration.setText(df.format(wd * 60));
                                            txtWalkingActivityDifficulty.setText(walkingDifficultyString);

                                            txtBikingActivityDuration.setText(df.format(bd * 60));
                                            txtBikingActivityDifficulty.setText(bikingDifficultyStr);


                                        });

                                    } else {
                                        Handler h = new Handler(Looper.getMainLooper());
                                        h.post(() -> {
                                            txtPosDen.setText("?");
                                            txtNegDen.setText("?");
                                            txtKmEffort.setText("?");
                                            txtWalkingActivityDuration.setText("?");
                                            txtWalkingActivityDifficulty.setText(getDifficultyStringFromScale(0));

                                            txtBikingActivityDuration.setText("?");
                                            txtBikingActivityDifficulty.setText(getDifficultyStringFromScale(0));
                                        });
                                    }
                                }
                            } else {
                                if (isAdded()) {
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(() -> {
                                        if (mGraphDisplayed) {
                                            hideGraph();
                                        }
                                        setButtonsEnabled(false, btnGraph);
                                        txtPosDen.setText("-");
                                        txtNegDen.setText("-");
                                        txtKmEffort.setText("-");
                                        txtWalkingActivityDuration.setText("-");
                                        txtWalkingActivityDifficulty.setText(getDifficultyStringFromScale(0));
                                        txtBikingActivityDuration.setText("-");
                                        txtBikingActivityDifficulty.setText(getDifficultyStringFromScale(0));
                                    });
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Maps levels 1 to 4 to easy, average, hard and very hard; null, 0 and anything else give
     * "unknown".
     */
    private String getDifficultyStringFromScale(Integer level){
        if(level == null) { return getResources().getString(R.string.unknown); };

        switch (level){
            case 1:
                return getResources().getString(R.string.easy);

            case 2:
                return getResources().getString(R.string.average);

            case 3:
                return getResources().getString(R.string.hard);

            case 4:
                return getResources().getString(R.string.vhard);

            default:
                return getResources().getString(R.string.unknown);
        }
    }

    private Trail getOpenedTrail(){
        // Returns null when the tracker service reports no opened trail, and callers hide or
        // disable the opened-trail layer in that case.
        return GPSTrackerServiceController.instance().getSmartOpenedTrail();
    }


    @Override
    public void onCameraChange(GCameraPosition position) {

    }

    @Override
    public void onCameraMove() {
        if(mDrawingModeEnabled){
            // While drawing, the end of the drawing line follows the map centre as the camera
            // moves.
            GLatLng pos = mapView.getController().getCameraPosition().target;
            Location location = new Location("fenvelin");
            location.setLatitude(pos.getLatitude());
            location.setLongitude(pos.getLongitude());

            setDrawingLineLocation(1, location);
        }
    }

    @Override
    public void onUserInteractionOnMap(boolean flag) {

    }

    @Override
    public void onUserStartInteractionOnMap() {
        // The overlay is hidden while the map moves unless the "app.display.layer.hideOnMove"
        // preference is false.
        if(mAdditionalLayer!=null  && App.getPreferences().getBoolean("app.display.layer.hideOnMove", true)) {
            if (mAdditionalLayer instanceof RasterLayer){
                ((RasterLayer)mAdditionalLayer).setAlpha(0);
            }else if (mAdditionalLayer instanceof VectorLayer){
                ((VectorLayer)mAdditionalLayer).setAlpha(0);
            }
        }
    }

    @Override
    public void onUserEndInteractionOnMap() {
        if(mAdditionalLayer!=null) {
            // Alpha is 1 minus the preference percent; the default 20 gives 0.8, and 100 gives 0.
            float alpha = 1f - (float) App.getPreferences().getInt("app.display.layer.alpha", 20) / 100f;
            if (mAdditionalLayer instanceof RasterLayer){
                ((RasterLayer)mAdditionalLayer).setAlpha(alpha);
            }else if (mAdditionalLayer instanceof VectorLayer){
                ((VectorLayer)mAdditionalLayer).setAlpha(alpha);
            }
        }
    }

    @Override
    public void onMapClick(GLatLng point) {

    }

    @Override
    public void onMapLongClick(GLatLng point) {

    }

    @Override
    public void onMapTouched(MotionEvent event) {
        // Points are added by touch only in draw mode.
        if(mMode != MODE_DRAW_TRAIL){
            return;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN && mDrawingModeEnabled) {
            mTouchLocation = mapView.getController().getCenter();
        }else if(event.getAction() == MotionEvent.ACTION_UP && mDrawingModeEnabled) {
            GLatLng loc2 = mapView.getController().getCenter();
            // Exact equality means any pan, however small, cancels the tap, so dragging the map
            // never adds a point.
            if(mTouchLocation.getLatitude() == loc2.getLatitude() && mTouchLocation.getLongitude() == loc2.getLongitude()) {
                final Location location = new Location("fenvelin");
                location.setLatitude(mapView.getController().getCenter().getLatitude());
                location.setLongitude(mapView.getController().getCenter().getLongitude());
                // The point is the map centre, which the crosshair marks, not the touched
                // position; its elevation comes from the controller.
                location.setAltitude(mapView.getController().getCenter().getElevation());
                addLocation(location);
            }
        }
    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onMarkerClick(GVectorObject wrapper) {

    }

    @Override
    public void onNativeMarkerClick(Object marker) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject wrapper) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject wrapper) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject wrapper) {

    }

    @Override
    public void onNativeInfoWindowClick(Object marker) {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onGPSLocationChange(Location location) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject wrapper) {

    }

    @Override
    public void onMarkerDrag(GVectorObject wrapper) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject wrapper) {

    }

    @Override
    public void onMapError(int errorCode) {

    }

    /**
     * Sets the map type, binds or creates the overlay and layers, places the camera, restores the
     * draft in draw mode, starts drawing and computes the first statistics; these steps need the
     * views bound in onCreateView.
     */
    @Override
    public void onMapReady() {

        // Map type
        MapComponentHelper maptypeHelper = new MapComponentHelper();
        BaseMapType baseMapType = maptypeHelper.getCurrentCartoMapType();

        if(baseMapType instanceof RasterDownloadableMapType){
            // False HD is turned on only when the HD preference (default true) is set and the
            // current map type is not HD itself.
            boolean isHDEnabled = App.getPreferences().getBoolean("app.display.map.isHD", true);
            ((RasterDownloadableMapType)baseMapType).setFalseHDEnabled(isHDEnabled && !maptypeHelper.getCurrentMaptype().isHD());
        }

        mapView.getController().setMapType(baseMapType);

        // Layers kept from a previous view are moved onto this view's map.
        if(mLayersMapView != mapView) {
            // All four layers are moved together and mLayersMapView is updated, so this runs once
            // per new map view.
            if(mAdditionalLayer != null) {
                mAdditionalLayer.setMap(mapView.getController());
            }
            if(mOpenedTrailLayer != null) {
                mOpenedTrailLayer.setMap(mapView.getController());
                // Moving the layer drops its drawing, and showOpenedTrailTrace below skips the same trail.
                mOpenedTrailLayer.refreshLayer();
            }
            if(mTraceLayer != null) {
                mTraceLayer.setMap(mapView.getController());
            }
            if(mTrailLayer != null) {
                mTrailLayer.setMap(mapView.getController());
            }
            mLayersMapView = mapView;
        }

        if(mAdditionalLayer == null) {
            // The overlay is created once; on later calls the existing one is kept and only
            // rebound above.
            IdentifiableOverlay layer = new MapComponentHelper().getCurrentCartoMapLayer();
            if (layer != null) {
                mAdditionalLayer = layer;
                mAdditionalLayer.setMap(mapView.getController());
            }
        }
        if(mAdditionalLayer!=null) {
            float alpha = 1f - (float) App.getPreferences().getInt("app.display.layer.alpha", 20) / 100f;
            if (mAdditionalLayer instanceof RasterLayer){
                ((RasterLayer)mAdditionalLayer).setAlpha(alpha);
            }else if (mAdditionalLayer instanceof VectorLayer){
                ((VectorLayer)mAdditionalLayer).setAlpha(alpha);
            }
        }

        // Initialize opened trail
        if(mOpenedTrailLayer == null) {
            // Created once and kept, so its zIndex, style and opacity survive new map views.
            mOpenedTrailLayer = new TrailLayer();
            mOpenedTrailLayer.setMap(mapView.getController());
            mOpenedTrailLayer.setZIndex(1);
            mOpenedTrailLayer.setStyle(TrailStyle.fromTrailPreferences());
            mOpenedTrailLayer.setOpacity(0.3f);
        }
        // Without an opened trail, the button is disabled and the layer stays empty.
        if(getOpenedTrail()!=null) {
            showOpenedTrailTrace();
        }else{
            setButtonsEnabled(false, btnOpenedTrailTrace);
        }


        // Set the map at correct location
        if(mData.getLocation() == null) {
            // Without a trail location the camera uses the last saved position; x is read as
            // longitude and y as latitude, hence GLatLng(y, x), and the default zoom is 3.
            double x = App.getPreferences().getFloat("app.map.x", 2.519243f);
            double y = App.getPreferences().getFloat("app.map.y", 47.0021f);
            double z = App.getPreferences().getFloat("app.map.z", 3f);
            mapView.getController().goTo(new GLatLng(y,x), z);
        }else {
            mapView.getController().goTo(new GLatLng(mData.getLocation().getLatitude(), mData.getLocation().getLongitude()), 15);
        }

        mapView.getController().setRotateGesturesEnabled(false);
        mapView.getController().setTiltGesturesEnabled(false);
        mapView.getController().setMinZoomLevel(4);

        // Draw mode pads the map 55 dp top and bottom and nav mode 110 dp at the top only, so the
        // centre and fitted routes avoid the toolbars.
        if(mMode == MODE_DRAW_TRAIL) {
            mapView.getController().setPadding(0, DPI.toPixels(55), 0, DPI.toPixels(55));

            // A draft with at least one point replaces the trail's trace, and its first point
            // becomes the trail location, which the camera then centres on at zoom 15.
            String previousDraft = App.getPreferences().getString("app.editedTrail", "");
            if(!previousDraft.equalsIgnoreCase("")){
                Trace trace = Trace.fromWKT(previousDraft);
                if(trace!=null) {
                    if (trace.getSegments().size() > 0) {
                        ((Trail) mData).getDetails().setTrace(trace);
                        ((Trail) mData).setLocation(trace.getSegments().get(0));
                        refreshLayers();
                        updateNextButtonState();
                    }
                }
            }
            // Center on trail location if it exists
            if (mData.getLocation() != null) {
                setMapPosition(mData.getLocation());
            }
        }else{
            mapView.getController().setPadding(0, DPI.toPixels(110), 0, 0);
        }

        // Drawing mode is switched on in both modes; passing false in nav mode keeps the highlight
        // set by computeRouteToPoint.
        handleStartedDrawing(mMode == MODE_DRAW_TRAIL);
        // Fills the statistics for a restored or initial trace.
        updateTrailDetailsText();
    }

    public STCatalogObject getTrail() {
        return mData;
    }

    /**
     * Enables the drawing mode buttons, shows the trace layer and, when refreshMode is set,
     * repaints the highlight of the current mode.
     */
    private void handleStartedDrawing(boolean refreshMode){
        showMapCenterUI();
        setDrawingBtnDrawing(true);
        mDrawingModeEnabled = true;
        switchToTraceLayer();
        updateNextButtonState();
        setButtonsEnabled(true, btnManualDrawing, btnWalkingAutomaticDrawing, btnBikingAutomaticDrawing, btnCarAutomaticDrawing);

        if(refreshMode){
            updateDrawingMode(mCurrentDrawingMode);
        }
        updateContextualMenusVisibility();
    }

    /**
     * A lone point is undone before leaving drawing, bypassing the more-than-one-point check of
     * the undo button, so the trail layer never receives a single point.
     */
    private void handleStoppedDrawing(){
        hideMapCenterUI();
        setDrawingBtnDrawing(false);
        // Looks at the trace layer's trace; switchToTraceLayer points it at the trail's own trace.
        if(mTraceLayer!=null && mTraceLayer.getTrace() !=null && mTraceLayer.getTrace().getSegments().size() == 1) {
            // Erase trace if length == 1
            undoDrawing(1);
        }
        mDrawingModeEnabled = false;
        switchToTrailLayer();
        updateNextButtonState();

        // While not drawing, the mode buttons are grayed out and cannot be pressed.
        setButtonsEnabled(false, btnManualDrawing, btnWalkingAutomaticDrawing, btnBikingAutomaticDrawing, btnCarAutomaticDrawing);

        updateContextualMenusVisibility();
    }


    @Override
    public void onRequestInfo(DataManager manager, int requestCode, Object data) {

    }

    @Override
    public void onRequestSuccess(DataManager manager, int requestCode, Object data) {
        if(!isAdded()){
            // Fragment no longer attached -> exit;
            return;
        }

        // Only replies tagged with REQUEST_AUTOMATIC_TRACE are handled; data must then be a
        // LocationPath.
        if(manager instanceof DataManager && requestCode == REQUEST_AUTOMATIC_TRACE){

            List<Location> addedSegments = new ArrayList<>();

            LocationPath path = (LocationPath)data;
            // An empty path leaves the trace and the stacks unchanged.
            if(path.getSize()>0){
                Trace trace = ((Trail)mData).getDetails().getTrace();
                // In draw mode the routed points are appended after the last point, so the segment
                // continues the trail.
                if(mMode == MODE_NAV_TO_POINT){
                    // The route to the point replaces any earlier route result.
                    trace.getSegments().clear();
                }
                // Each routed point is copied into a new android Location with its elevation as
                // altitude.
                for(com.fenvelin.libs.maps.Location l : path.getLocationsArray()){
                    Location location = new Location("fenvelin");
                    location.setLatitude(l.getLatitude());
                    location.setLongitude(l.getLongitude());
                    location.setAltitude(l.getElevation());
                    trace.getSegments().add(location);
                    addedSegments.add(location);
                }
                // The whole routed segment becomes one undo batch, so one undo removes it in full.
                mAddedLocations.add(addedSegments);

                // In draw mode the drawing line restarts from the route's last point so the next
                // tap continues from there.
                if(mMode == MODE_DRAW_TRAIL) {
                    // Move first drawing line to new pos
                    com.fenvelin.libs.maps.Location loc = path.getLocationsArray().get(path.getLocationsArray().size() - 1);
                    Location ptLast = new Location("fenvelin");
                    ptLast.setLongitude(loc.getLongitude());
                    ptLast.setLatitude(loc.getLatitude());
                    ptLast.setAltitude(loc.getElevation());
                    setDrawingLineLocation(0, ptLast);
                    mTraceLayer.setDisplayDrawingLine(true);
                }else{

                    // In nav mode the first routed point becomes the trail location and the camera
                    // fits the route's bounding box with 20 dp padding.
                    com.fenvelin.libs.maps.Location loc = path.getLocationAtIndex(0);
                    Location ptLast = new Location("fenvelin");
                    ptLast.setLongitude(loc.getLongitude());
                    ptLast.setLatitude(loc.getLatitude());
                    ptLast.setAltitude(loc.getElevation());

                    ((Trail) mData).setLocation(ptLast);

                    mapView.getController().goTo(path.getBBOX(), false, DPI.toPixels(20));
                }

                refreshLayers();
                updateTrailDetailsText();

                if(mMode == MODE_DRAW_TRAIL) {
                    saveDraft();
                }

                updateContextualMenusVisibility();
                updateNextButtonState();

                // The listener is removed in a posted task, which runs after this callback
                // returns.
                new Handler().post(() -> manager.removeListener(EditTrailMapFragment.this));
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager manager, int requestCode, Exception error) {
        if(!isAdded()){
            // Fragment no longer attached -> exit;
            return;
        }
        if(manager instanceof DataManager && requestCode ==REQUEST_AUTOMATIC_TRACE){

            // The failed request leaves the trace unchanged; the user is only told.
            showToast(getResources().getString(R.string.error_unable_to_retrieve_route));
            GLog.i("f", "Error retrieving route : " + error.getMessage());

            // Points the drawing line back at the last real trace point, because the routed
            // segment never arrived.
            updateFirstDrawingLineLocation();    // This will reset first point location and display it


            updateNextButtonState();

            // Removed after the callback, as in onRequestSuccess.
            new Handler().post(() -> manager.removeListener(EditTrailMapFragment.this));
        }
    }

    /**
     * Drawing or routing mode; toString returns the lower-case mode string, which is what
     * updateDrawingMode logs.
     */
    public enum DrawingMode{

        MANUAL("manual"),
        PEDESTRIAN("pedestrian"),
        BICYCLE("bicycle"),
        CAR("car");

        private String mode;

        DrawingMode(String mode){
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }

        @Override
        public String toString() {
            return mode;
        }
    }
}
