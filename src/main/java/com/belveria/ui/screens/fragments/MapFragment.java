/*
 * Drives the main map screen of an Android app: it owns the map view, creates its layers once the
 * map reports ready, and moves the camera in one of three modes (free, following the location, or
 * following location and heading), which the GPS button cycles through. Location, compass,
 * connectivity and background-service events arrive through the listener interfaces it implements.
 * They become camera animations, layer updates and bottom-sheet refreshes. The floating buttons
 * handed in by the host start or stop trail following, recording and the live beacon through
 * service controllers. Camera position, tilt and mode live in shared preferences: onCameraChange
 * and onStop write them, and onStart and onMapReady read them back. Layers only exist after
 * onMapReady, so most methods first check for a ready map and non-null layers, and the host
 * activity must be a MainActivity that implements OnFragmentInteractionListener.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.battery.helper.AndroidBatteryBackgroundHelper;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.geo.AndroidLocationConverter;
import com.fenvelin.libs.geo.GLVCompassManager;
import com.fenvelin.libs.geo.GLVCompassManagerListener;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.geo.GLVLocationManagerListener;
import com.fenvelin.libs.geo.GLVLocationProviderStatus;
import com.fenvelin.libs.geo.LocationFilter;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.components.ScaleBarView;
import com.fenvelin.libs.maps.layers.IdentifiableOverlay;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.layers.RasterLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;
import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.ProjectionAlgorithm;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.ui.FloatingActionButtonWrapper;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AudioUtils;
import com.fenvelin.libs.util.android.CompileInfo;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.android.PowerUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.universal.fitness.FitnessProvider;
import com.fenvelin.universal.fitness.GLVWorkout;
import com.fenvelin.universal.fitness.PermissionDeniedException;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qwerjk.MagicTextView;
import com.belveria.battery.helper.SityTrailBatteryBackgroundHelper;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.connectivity.OfflineManager;
import com.belveria.data.Beacon;
import com.belveria.data.Category;
import com.belveria.data.Filter;
import com.belveria.data.MapType;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.Record;
import com.belveria.data.Toponym;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.adapters.PopupMenuAdapter;
import com.belveria.data.adapters.SmartInfoWindowAdapter;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.converters.PlaceConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.db.RecordDatabase;
import com.belveria.data.managers.RecordManager;
import com.belveria.location.CheckpointsState;
import com.belveria.location.LocationManagerFactory;
import com.belveria.location.LocationReference;
import com.belveria.maps.dynamical.layers.DtmLayer;
import com.belveria.maps.dynamical.layers.LocationLayer;
import com.belveria.maps.dynamical.layers.PlacesLayer;
import com.belveria.maps.dynamical.layers.RecordLayer;
import com.belveria.maps.dynamical.layers.SlopeLayer;
import com.belveria.maps.dynamical.layers.TileDebugLayer;
import com.belveria.maps.dynamical.layers.TrailLayer;
import com.belveria.maps.dynamical.layers.VectorDebugLayer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.BeaconService;
import com.belveria.service.BeaconServiceController;
import com.belveria.service.DataDownloadService;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSRecorderServiceController;
import com.belveria.service.GPSTrackerService;
import com.belveria.service.GPSTrackerServiceController;
import com.belveria.service.MapDownloadService;
import com.belveria.storage.StoragePaths;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.ChooseFitnessActivity;
import com.belveria.ui.screens.DiapositiveActivity;
import com.belveria.ui.screens.FilterActivity;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.MapChoiceActivity;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.ui.screens.TrailDoneActivity;
import com.belveria.ui.screens.dialogs.BeaconSettingsDialogFragment;
import com.belveria.ui.screens.dialogs.CalibrateCompassDialogFragment;
import com.belveria.ui.screens.dialogs.CreatePlaceMethodChooserDialogFragment;
import com.belveria.ui.screens.dialogs.LocationDialogFragment;
import com.belveria.ui.utils.MapFragmentPanelSlideListener;
import com.belveria.ui.views.NavigationView;
import com.belveria.utils.AppUriBuilder;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.MapComponentHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

public class MapFragment extends Fragment implements GMapListener, ServiceEventListener, GLVLocationManagerListener, GLVCompassManagerListener, AppConnectivity.OnConnectivityStateChangeListener {
    /**
     * Identifier passed to DialogBuilder for purely informational dialogs; every dialog built with
     * it in this class offers a single OK button and needs no result handling.
     */
    private static final int DIALOG_DUMMY = -500;
    // Event names for having TrailOpen, TrailClose and FullScreen
    // events public
    public static final String EVENT_TRAIL_OPENED = "trailOpen";
    public static final String EVENT_TRAIL_CLOSED = "trailClose";
    public static final String EVENT_FULLSCREEN_UPDATE_OPENED = "fullScreenUpdateOpened";
    public static final String EVENT_FULLSCREEN_OPENED = "fullScreenOpen";
    public static final String EVENT_FULLSCREEN_CLOSED = "fullScreenClose";
    public static final String EVENT_NAVIGATION_OPENED = "navigationOpen";
    public static final String EVENT_NAVIGATION_CLOSED = "navigationClose";
    public static final String EVENT_ORIENTATION_MODE = "orientationMode";
    /**
     * Camera modes: NONE leaves the camera free, FOLLOWING recentres it on each accepted location
     * fix, and COMPASS also rotates it with the heading; switchGPSState cycles NONE to FOLLOWING
     * to COMPASS and back to NONE.
     */
    public static final int MAP_MODE_NONE = 0;
    public static final int MAP_MODE_FOLLOWING = 1;
    public static final int MAP_MODE_COMPASS = 2;
    public static final int MAP_ORIENTATION_NONE = 1000;
    public static final int MAP_ORIENTATION_NAVIGATION = 1001;
    public static final int MAP_ORIENTATION_COMPASS = 1002;
    /**
     * Screen layout recorded in mScreenMode; updateUI sets FULLSCREEN or NONE from the host's
     * full-screen flag, and its navigation branch leaves the value unchanged.
     */
    private static final int SCREEN_MODE_NONE = 0;
    private static final int SCREEN_MODE_NAVIGATION = 1;
    private static final int SCREEN_MODE_FULLSCREEN = 2;
    private int mScreenMode;
    /**
     * Current camera mode, one of the MAP_MODE constants; onStart loads it from preferences and
     * onStop writes it back, and everything else changes it through setMapMode so the GPS button,
     * compass and recenter timer stay consistent.
     */
    private int mMapMode;
    /**
     * Mode that was active before a map drag forced NONE; the auto-recenter timer and the GPS
     * button restore it, while switchToNotFollowingMode resets it to NONE so a deliberate exit is
     * not undone five seconds later.
     */
    private int mSubjacentMapMode;
    /**
     * Gate applied at the start of onLocationUpdate; built in onCreate from a minimum interval
     * (default 2000 ms) and a minimum distance (default 5 m) read from debug preferences, so fixes
     * it rejects never reach the camera.
     */
    private LocationFilter mLocationFilter;
    /**
     * Time in ms when the user last chose compass orientation; onLocationUpdate waits more than 5
     * s after it before switching back to walk orientation automatically.
     */
    private long mLastCompassSwitchTime;
    /**
     * Platform fitness provider, null when the platform offers none; each use in this class checks
     * for null first.
     */
    private FitnessProvider mFitnessProvider;
    // Map-related attributes
    private LocationLayer mLocationLayer = null;
    private TrailLayer mTrailLayer = null;
    private RecordLayer mRecordLayer = null;
    /**
     * Cleared, removed from the map and set back to null as soon as the map is dragged.
     */
    private ObjectLayer mContextLayer = null;
    private PlacesLayer mPlacesLayer = null;
    private TileDebugLayer mTileDebugLayer = null;
    private VectorDebugLayer mVectorDebugLayer = null;
    private IdentifiableOverlay mBuildingsLayer = null;
    private DtmLayer mDtmLayer = null;
    private IdentifiableOverlay mAdditionalLayer = null;
    private Handler mHandler = new Handler();
    private SmartInfoWindowAdapter mSmartInfoWindowAdapter;
    /**
     * True from onStop until the next onStart.
     */
    private boolean mIsInBackground = false;
    /**
     * Set at the end of onMapReady, after every layer has been created and the camera restored.
     */
    private boolean mMapAlreadySetup = false;
    /**
     * Kept only through the saved-instance bundle in this class.
     */
    private int mMapModeOfNavigationMode;
    /**
     * Target camera values reused by each animated update (following, compass rotation, mode
     * switches), so a tilt or zoom the user picked survives the next location or heading update
     * instead of being reset.
     */
    private float mAnimationTilt;
    private float mAnimationZoom;
    private float mAnimationOrientation;
    /**
     * Pending timer that hides the side buttons 5 s after the last map interaction; replaced on
     * each interaction.
     */
    private Timer mButtonsDelayHidingTimer;
    /**
     * Last tilt and orientation reported by onCameraChange; onStop persists them and onMapReady
     * uses them to restore the camera.
     */
    private float mTilt;
    private float mOrientation;
    /**
     * If this variable is different from null, the map view will be moved to
     * this BBOX once the map is ready.
     */
    private String mOverwritePosFromBBOX;
    /**
     * Catalog object behind the last tapped marker; a tap on empty map clears it, and it survives
     * recreation through the saved state.
     */
    private CatalogObject mMapSelection;
    private SlidingUpPanelLayout splMain;
    /**
     * Child bottom sheet added in onCreateView; much of the button logic branches on its selected
     * page: 0 drives trail actions, 1 places, 2 recording, 3 overlays and 4 the live beacon.
     */
    private BottomSheetFragment mBSF;
    private FenvelinMapView mapView;
    private RelativeLayout rlUILayout;
    private LinearLayout llSubTab;
    private LinearLayout llMoversSide;
    private LinearLayout llActionsSide;
    private MagicTextView txtMapLicenseOutline;
    private MagicTextView txtMapLicenseText;
    private NavigationView vwNavigation;
    // Bottom overlays buttons
    private FloatingActionButton fabGPS;
    private FloatingActionButton fabRecord0;
    private FloatingActionButton fabRecord1;
    private FloatingActionButton fabRecord2;
    private ScaleBarView scaleBarView;
    // Side overlay buttons
    private RelativeLayout imb3D;
    private ImageView imb3DInternal;
    private ImageButton imbMaptypes;
    private ImageButton imbZoomPlus;
    private ImageButton imbZoomMinus;
    private ImageButton imbOrientation;
    private ImageButton imbFullScreen;
    private ImageButton imbPhoto;
    private ImageButton imbOnlineOffline;
    private ImageButton imbBuildings;
    private TextView txtDebugText;
    private TextView txtSubTab;
    private OnFragmentInteractionListener mListener;
    /**
     * Whether a buildings layer is drawn over styled vector map types; toggled by imbBuildings and
     * kept across recreation.
     */
    private boolean display3dBuildings;
    private TapTargetView mTapTargetView;
    /**
     * mCompassStarted records whether this fragment currently holds a start on the compass
     * manager, so startCompass and stopCompass stay paired; mCompassEnabled records whether
     * heading from the compass is wanted. Both are persisted in onStop and reloaded in onStart.
     */
    private boolean mCompassStarted;
    private boolean mCompassEnabled;

    /**
     * Set in onSaveInstanceState and cleared only in onCreate; while it is set,
     * onCalibratingRequired does not show its dialog.
     */
    private boolean mIsStateAlreadySaved;
    /**
     * True from handleUiStartTracker until stopGPSTracker; shouldBatteryDialogBeShown reads it
     * before a recording starts.
     */
    private boolean mIsTrailRun;
    private boolean mStillOpeningTrail;
    private boolean mShowPhotoButton;
    /**
     * Pending auto-recenter timer, or null when none is scheduled.
     */
    private Timer mSuspendFollowGPSTimer;
    private Filter mPlacesFilter;

    /**
     * Workout handed to the recorder when present; built from the chosen fitness activity in
     * prepareFitnessForStartRecorder or onActivityResult.
     */
    private GLVWorkout mCurrentWorkout;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance() {
        // The arguments bundle is left empty; onCreate reads nothing from it.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Mode and animation values are restored only on recreation; on a fresh start they keep
        // their Java defaults, and onStart loads the persisted camera mode and compass flags
        // separately.
        if (savedInstanceState != null) {
            this.mScreenMode = savedInstanceState.getInt("mScreenMode",
                    SCREEN_MODE_NONE);

            this.mMapSelection = savedInstanceState.getParcelable("mMapSelection");
            this.mAnimationOrientation = savedInstanceState.getFloat("mAnimationOrientation", 0);
            this.mAnimationTilt = savedInstanceState.getFloat("mAnimationTilt", 0);
            this.mAnimationZoom = savedInstanceState.getFloat("mAnimationZoom", 0);
            this.mMapModeOfNavigationMode = savedInstanceState.getInt("mMapModeOfNavigationMode", 0);
            GLog.i("compassusecount", "mCompassEnabled = " + mCompassEnabled + " in onCreate");
            this.mOverwritePosFromBBOX = savedInstanceState.getString("mOverwritePosFromBBOX");
            this.mLastCompassSwitchTime = savedInstanceState.getLong("mLastCompassSwitchTime");
            this.mShowPhotoButton = savedInstanceState.getBoolean("mShowPhotoButton");
            this.display3dBuildings = savedInstanceState.getBoolean("display3dBuildings");
        }
        // The interval is stored as a string preference and parsed as a long, so a non-numeric
        // value throws NumberFormatException here; compassUpdate reads the same preference to size
        // its animation.
        String compassInterval = App.getPreferences().getString("app.debug.compassUpdateFrequency", "500");
        GLVCompassManager.instance().setMillisBetweenUpdates(Long.parseLong(compassInterval));
        this.mIsStateAlreadySaved = false;

        // Both thresholds are string preferences parsed here; they decide how often
        // onLocationUpdate lets a fix through.
        long minMillis = Long.parseLong(App.getPreferences().getString("app.debug.minMillis.ui.location", "2000"));
        int minMeters = Integer.parseInt(App.getPreferences().getString("app.debug.minMeters.ui.location", "5"));
        mLocationFilter = new LocationFilter(minMillis, minMeters);

        // Looked up once here and refreshed again just before a trail follow starts from the
        // actions button.
        this.mFitnessProvider = PlatformSpecificUtils.getFitnessProvider();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Map mode and compass flags are not in the bundle; they travel through the preferences
        // written in onStop.
        super.onSaveInstanceState(outState);
        outState.putFloat("mTilt", this.mTilt);
        outState.putFloat("mOrientation", this.mOrientation);
        outState.putInt("mScreenMode", mScreenMode);
        outState.putParcelable("mMapSelection", this.mMapSelection);
        outState.putFloat("mAnimationTilt", this.mAnimationTilt);
        outState.putFloat("mAnimationOrientation", this.mAnimationOrientation);
        outState.putFloat("mAnimationZoom", this.mAnimationZoom);
        outState.putInt("mMapModeOfNavigationMode",
                this.mMapModeOfNavigationMode);
        outState.putString("mOverwritePosFromBBOX",
                this.mOverwritePosFromBBOX);
        outState.putLong("mLastCompassSwitchTime",
                this.mLastCompassSwitchTime);
        outState.putBoolean("mShowPhotoButton", this.mShowPhotoButton);
        outState.putParcelable("mPlacesFilter", this.mPlacesFilter);
        outState.putBoolean("display3dBuildings", this.display3dBuildings);
        // From here on onCalibratingRequired stops showing its dialog for this instance.
        mIsStateAlreadySaved = true;
    }

    /**
     * Any pending timer is cancelled first, so at most one recenter is scheduled at a time.
     */
    private void startAutoRecenterGPS() {
        stopAutoRecenterGPS();
        mSuspendFollowGPSTimer = new Timer("suspendFollowGPS");
        // java.util.Timer runs the task on its own background thread, so the mode change is posted
        // back to the UI thread.
        mSuspendFollowGPSTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAutoRecenterGPS();

                        // The pre-drag mode comes back only if the camera is still free; if the
                        // user picked a mode in the meantime nothing changes. The restore passes
                        // animate false, so setMapMode does not force zoom 17.
                        if (getMapMode() == 0) {
                            setMapMode(MapFragment.this.mSubjacentMapMode, false);
                        }
                    }

                });
            }
        }, AUTO_RECENTER_DELAY);
    }

    /**
     * Safe to call when nothing is pending; setMapMode calls it on every real mode change.
     */
    private void stopAutoRecenterGPS() {
        if (mSuspendFollowGPSTimer != null) {
            mSuspendFollowGPSTimer.cancel();
            mSuspendFollowGPSTimer = null;
        }
    }

    /**
     * Delay in ms before the pre-drag mode returns. Each ACTION_MOVE on the map restarts the
     * timer, so the count runs from the last move: a drag ending at t = 2 s brings following back
     * at t = 7 s.
     */
    private static final long AUTO_RECENTER_DELAY = 5000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GLog.d("MapFragment", "onCreateView");
        // Inflate the layout for this fragment
        if (container != null) {
            // Keeps the container from applying system-window insets to this map screen.
            container.setFitsSystemWindows(false);
        }

        View view = inflater.inflate(R.layout.fragment_map, container, false);
        this.rlUILayout = view.findViewById(R.id.rlUILayout);

        llSubTab = view.findViewById(R.id.llSubTab);
        vwNavigation = view.findViewById(R.id.vwNavigation);

        // The bottom sheet receives the sub-tab row; the child transaction is committed
        // asynchronously, so the sheet's own view may not exist yet when onCreateView returns.
        mBSF = BottomSheetFragment.newInstance(llSubTab);
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.add(R.id.containerExpandables, mBSF);
        ft.commit();

        splMain = view.findViewById(R.id.sliding_layout);

        // The slide listener forwards panel movements to the bottom sheet fragment.
        MapFragmentPanelSlideListener listener = new MapFragmentPanelSlideListener(mBSF);

        splMain.addPanelSlideListener(listener);
        splMain.setScrollableViewHelper(new BottomSheetFragment.BottomSheetScrollableViewHelper());

        this.mapView = view.findViewById(R.id.mapView);
        // Registers this fragment for the map callbacks below, including onMapReady, which
        // restores the camera and builds the layers.
        this.mapView.getController().addListener(this);

        this.txtMapLicenseOutline = view.findViewById(R.id.txtMapLicenseOutline);
        this.txtMapLicenseText = view.findViewById(R.id.txtMapLicenseText);

        this.imb3D = view.findViewById(R.id.imb3D);
        // In compass mode the button only toggles between flat and tilted views. In other modes a
        // flat, north-up map is tilted, and any tilted or rotated map is reset to flat north-up.
        this.imb3D.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No camera position yet means the map has not been positioned, so the tap is
                // ignored.
                if (mapView.getController().getCameraPosition() == null) {
                    return;
                }

                if (getMapMode() == MAP_MODE_COMPASS) {
                    if (mapView.getController().getCameraPosition().tilt != 0) {
                        flip2D();
                    } else {
                        flip3D();
                    }
                } else {
                    if (mapView.getController().getCameraPosition().orientation == 0 && mapView.getController().getCameraPosition().tilt == 0) {
                        flip3D();
                    } else {
                        rotateToNorth();
                    }
                }
            }
        });
        this.imb3DInternal = view.findViewById(R.id.imb3DInternal);

        // Runs before the GPS button exists; updateGPSButtonUI skips the button while it is null.
        updateGPS();
        this.imbOnlineOffline = view.findViewById(R.id.imbOnlineOffline);
        if (this.imbOnlineOffline != null) {
            // When offline with no connection, going online is refused with a message. Otherwise
            // switchOfflineMode is called, and if the app then reports online the tile caches are
            // cleared before the buttons are redrawn.
            this.imbOnlineOffline.setOnClickListener(v -> {
                if (OfflineManager.instance().isOffline() && !FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                    new DialogBuilder(getActivity(), DIALOG_DUMMY).setCaption(R.string.no_internet_connection).setButtons(new int[]{android.R.string.ok}).build();
                } else {
                    OfflineManager.instance().switchOfflineMode(true);
                    if (!OfflineManager.instance().isOffline()) {
                        cleanTileCache();
                    }
                    updateUI(false);
                }
            });
        }

        this.imbBuildings = view.findViewById(R.id.imbBuildings);
        if (this.imbBuildings != null) {
            this.imbBuildings.setOnClickListener(v -> {
                // Flips the flag, swaps the icon and rebuilds the map layers so the buildings
                // layer is added or removed at once.
                display3dBuildings = !display3dBuildings;
                imbBuildings.setImageResource(display3dBuildings ? R.drawable.ic_fab_buildings_on : R.drawable.ic_fab_buildings);
                updateMapTypeAndLayer();
            });
        }

        this.imbMaptypes = view.findViewById(R.id.imbMaptypes);
        this.imbMaptypes.setOnClickListener(v -> {
            // Counts how many times the map chooser has been opened, kept in preferences.
            int count = App.getPreferences().getInt("app.logic.mapChoiceCountDisplay", 0) + 1;
            App.getPreferences().putInt("app.logic.mapChoiceCountDisplay", count);

            startActivity(new Intent(getActivity(), MapChoiceActivity.class));
        });
        this.imbPhoto = view.findViewById(R.id.imbPhoto);
        this.imbPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers photo or place; the list order, photo then place, fixes the positions a
                // handler of this dialog receives.
                new DialogBuilder(getActivity(), -149)
                        .setTitle(getResources().getString(R.string.dialog_caption_create_what_to_do))
                        .setList(new int[]{R.string.photo, R.string.place})
                        .setCancelable(true)
                        .build();
            }
        });
        this.imbFullScreen = view.findViewById(R.id.imbFullScreen);
        this.imbFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFullScreenMode();
            }
        });
        this.llMoversSide = view.findViewById(R.id.llMoversSide);
        this.llActionsSide = view.findViewById(R.id.llActionsSide);
        this.llActionsSide.setVisibility(View.VISIBLE);
        this.txtDebugText = view.findViewById(R.id.txtDebugText);

        this.imbZoomPlus = view.findViewById(R.id.imbZoomPlus);
        this.imbZoomPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resulting zoom and tilt are stored because compassUpdate reapplies
                // mAnimationZoom on every heading change and would otherwise undo the button
                // press.
                if (mapView.getController().isReady()) {
                    mapView.getController().zoomIn();
                    mAnimationZoom = (float) mapView.getController().getZoom();
                    mAnimationTilt = (float) mapView.getController().getTilt();
                }
            }
        });

        this.imbZoomMinus = view.findViewById(R.id.imbZoomMinus);
        this.imbZoomMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same bookkeeping as zoom in, so a compass update does not restore the previous
                // zoom.
                if (mapView.getController().isReady()) {
                    mapView.getController().zoomOut();
                    mAnimationZoom = (float) mapView.getController().getZoom();
                    mAnimationTilt = (float) mapView.getController().getTilt();
                }
            }
        });

        scaleBarView = (ScaleBarView) view.findViewById(R.id.scaleBar);
        // Bound here and unbound in onDestroy.
        scaleBarView.bindToMap(this.mapView.getController());

        updateUI(false);
        return view;
    }

    /**
     * Writes the preference before updateUI so anything redrawn there, such as the markers button
     * icon, reads the new value; the layers are updated afterwards.
     */
    private void setMarkersVisibility(boolean displayed) {
        App.getPreferences().putBoolean("app.display.map.markers", displayed);
        updateUI(false);
        if (mTrailLayer != null) {
            mTrailLayer.setMarkersHidden(!displayed);
        }
        if (mRecordLayer != null) {
            mRecordLayer.setMarkersHidden(!displayed);
        }
    }

    public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return splMain;
    }

    /**
     * Navigation state belongs to the host activity; a detached fragment reports false.
     */
    public boolean isInNavigationMode() {
        if (this.getActivity() == null) {
            return false;
        } else {
            return ((MainActivity) this.getActivity()).isInNavigationMode();
        }
    }

    /**
     * Lays out the screen in priority order: full screen first, then navigation mode, then the
     * normal map. transitions chooses between animating the UI-layer margins and setting them at
     * once.
     */
    public void updateUI(boolean transitions) {
        boolean orientationDecorationVisible;
        if (isFullScreen()) {
            this.vwNavigation.setVisibility(View.GONE);
            this.mScreenMode = SCREEN_MODE_FULLSCREEN;
            this.imbFullScreen.setImageResource(R.drawable.ic_fullscreen_exit_black_48dp);
            this.imb3D.setVisibility(View.GONE);
            this.imb3DInternal.setVisibility(View.GONE);
            this.imbFullScreen.setVisibility(View.VISIBLE);
            if (this.imbOnlineOffline != null) {
                this.imbOnlineOffline.setVisibility(View.VISIBLE);
            }
            // The buildings button appears only for the build whose config value CompileInfo
            // matches here.
            if (this.imbBuildings != null && CompileInfo.compareBuildConfigValue("plus", "plus")) {
                this.imbBuildings.setVisibility(View.VISIBLE);
            }
            if (isRecording()) {
                this.imbPhoto.setVisibility(View.VISIBLE);
            }
            // Falls back to portrait when detached so the zoom column rule below still has a
            // value.
            int orientationSetting;
            if (this.getActivity() != null) {
                orientationSetting = this.getActivity().getResources()
                        .getConfiguration().orientation;
            } else {
                orientationSetting = Configuration.ORIENTATION_PORTRAIT;
            }

            // In landscape the zoom column is left as it is; in portrait it is shown unless the
            // zoom-button preference is "hidden". Nothing in updateUI hides it.
            orientationDecorationVisible = orientationSetting == Configuration.ORIENTATION_LANDSCAPE;
            if (!App.getPreferences().getString("app.display.zoomButtons", "right").equals("hidden") && !orientationDecorationVisible) {
                this.llMoversSide.setVisibility(View.VISIBLE);
            }

            // Full screen hides the bottom sheet entirely; the other branches restore it to the
            // sheet's own expanded or collapsed state.
            splMain.setPanelState(PanelState.HIDDEN);
            adaptRelativeLayoutWithAnimation(true, transitions);
        } else if (this.isInNavigationMode()) {
            // The panel follows the bottom sheet's own expansion state so the two never disagree.
            if (mBSF.isExpanded()) {
                splMain.setPanelState(PanelState.EXPANDED);
            } else {
                splMain.setPanelState(PanelState.COLLAPSED);
            }

            // Guide mode 0 gets a 120 dp top margin with the navigation view shown; any other
            // guide mode uses the standard action-bar margin with the navigation view hidden.
            int currentGuideMode = App.getPreferences().getInt("app.logic.currentGuideMode", 0);
            if (currentGuideMode == 0) {
                adaptRelativeLayoutWithAnimation(DPI.toPixels(120), DPI.toPixels(20), transitions);
                this.vwNavigation.setVisibility(View.VISIBLE);
            } else {
                adaptRelativeLayoutWithAnimation(false, transitions);
                this.vwNavigation.setVisibility(View.GONE);
            }

            this.imb3D.setVisibility(View.VISIBLE);
            this.imb3DInternal.setVisibility(View.VISIBLE);
            this.imbFullScreen.setVisibility(View.GONE);
        } else {
            this.vwNavigation.setVisibility(View.GONE);
            this.imb3D.setVisibility(View.VISIBLE);
            this.imb3DInternal.setVisibility(View.VISIBLE);
            this.imbFullScreen.setVisibility(View.VISIBLE);
            if (isRecording()) {
                this.imbPhoto.setVisibility(View.VISIBLE);
            }

            // Unlike the full-screen branch, this branch needs an attached activity.
            int orientation = this.getActivity()
                    .getResources().getConfiguration().orientation;
            orientationDecorationVisible = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (!App.getPreferences().getString("app.display.zoomButtons", "right").equals("hidden") && !orientationDecorationVisible) {
                this.llMoversSide.setVisibility(View.VISIBLE);
            }
            if (mBSF.isExpanded()) {
                splMain.setPanelState(PanelState.EXPANDED);
            } else {
                splMain.setPanelState(PanelState.COLLAPSED);
            }
            // Back to the normal layout: the full-screen button shows the enter icon again.
            this.mScreenMode = SCREEN_MODE_NONE;
            this.imbFullScreen
                    .setImageResource(R.drawable.ic_fullscreen_black_48dp);
            adaptRelativeLayoutWithAnimation(false, transitions);
        }

        // The online/offline button is red with the data-off icon when offline, green with the
        // data-on icon otherwise.
        if (imbOnlineOffline != null) {
            if (OfflineManager.instance().isOffline()) {
                imbOnlineOffline.setImageResource(R.drawable.ic_fab_data_off);
                imbOnlineOffline.setColorFilter(Color.RED);
                imbOnlineOffline
                        .setBackgroundResource(R.drawable.fab_background_border_red);
            } else {
                imbOnlineOffline.setImageResource(R.drawable.ic_fab_data_on);
                imbOnlineOffline.setColorFilter(Color.rgb(41, 105, 5));
                imbOnlineOffline
                        .setBackgroundResource(R.drawable.fab_background_border_green);
            }
        }
        // Padding and the 3D icon depend on the layout just chosen, so they are refreshed after
        // every branch.
        updateGoogleMapPadding();
        apply3DIconRotation();

        // The bottom sheet redraws its own content, which includes the floating buttons' state.
        if (this.mBSF != null) {
            this.mBSF.forceUpdate(this);
        }

        // Check if the projection txt must be shown (only for debug)
        if (App.getPreferences().getBoolean("app.debug.displayProjectionInformation", false) && isInNavigationMode()) {
            this.txtDebugText.setVisibility(View.VISIBLE);
        } else {
            this.txtDebugText.setVisibility(View.GONE);
        }
    }

    /**
     * Both MagicTextViews receive the same text; one draws the outline and the other the fill.
     */
    private void setMapLicenseText(String text, String url) {
        this.txtMapLicenseOutline.setText(text);
        this.txtMapLicenseText.setText(text);
    }

    public boolean isRecording() {
        return RecordManager.isRecording();
    }

    /**
     * Live beacon state is read from preferences, not from the beacon service.
     */
    public boolean isLive() {
        return App.getPreferences().getBoolean("app.logic.isLive", false);
    }

    /**
     * Any missing link (not recording, service not bound, no record) yields false rather than an
     * exception.
     */
    public boolean isRecordPaused() {
        if (!isRecording()) {
            return false;
        }

        // getService returns null while the service is not bound to this process.
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (service == null) {
            return false;
        }

        Record record = service.getRecord();
        if (record == null) {
            return false;
        }

        return record.isPaused();
    }

    /**
     * Does nothing when the controller has no opened trail.
     */
    public void closeOpenedTrail() {
        Trail trail = GPSTrackerServiceController.instance().getSmartOpenedTrail();

        if (trail != null) {
            // Hides the trail graph and clears the trail from the map; the places layer then takes
            // the trail layer's excluded IDs so both layers agree.
            App.getPreferences().putBoolean("app.logic.trailGraph.displayed",
                    false);
            if (mTrailLayer != null) {
                mTrailLayer.setTrail(null);

                if (this.mPlacesLayer != null) {
                    this.mPlacesLayer
                            .setExcludedIDs(this.mTrailLayer.getExcludedIDs());
                }
            }
            mListener.onFragmentInteraction(this, Uri.parse("event://trailClose"), null);
            // stopGPSTracker reads the opened trail's ID for the completion screen, so it must run
            // before the controller closes the trail.
            stopGPSTracker();
            GPSTrackerServiceController.instance().closeTrail();
            updateUI(true);
        }
    }

    /**
     * Returns true if the toponym's location is outside the BBOX of the
     * opened trail.
     *
     * @param toponym
     * @return
     */
    private boolean isToponymOutsideOpenedTrail(Toponym toponym) {
        // No opened trail, or a trace without a bounding box, counts as inside, so no close-trail
        // hint is shown.
        if (this.getOpenedTrail() == null) {
            return false;
        }
        BBOX bbox = this.getOpenedTrail().getDetails().getTrace().getBBOX();
        if (bbox == null) {
            return false;
        }
        // Toponym BBOX is not handled here, only its point
        return !bbox.contains(new com.fenvelin.libs.maps.Location(toponym.getLatitude(), toponym.getLongitude()));
    }

    public boolean isTrailOpened() {
        // Open-trail state comes from the saved trail ID, not from the tracker controller, so it
        // can differ from getOpenedTrail.
        String trailID = App.getPreferences().getString("app.openedTrail.id", "");
        return !(trailID == null || trailID.equals(""));
    }

    public Trail getOpenedTrail() {
        return GPSTrackerServiceController.instance().getSmartOpenedTrail();
    }

    /**
     * Reads the first page, sized 200, of points of interest from the local database with no
     * criteria and no sorting, and converts them to places.
     */
    public ArrayList<Place> getDisplayedPlaces() {
        STPageInfo pageInfo = new STPageInfo(200);
        PaginatedQueryParams pageInfoLocal = pageInfo.buildObjectForLocalDatabase();

        STSortInfo sortInfo = STSortInfo.NONE;
        SortParams sortParamsLocal = sortInfo.buildObjectForLocalDatabase();

        List poisPage = DatabaseHelper.getDataDatabase().getPois(pageInfoLocal, new ArrayList<>(), sortParamsLocal).getResults();
        ArrayList poisList = new ArrayList<>(poisPage);

        return (ArrayList<Place>) new PlaceConverter().convert(poisList);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
            mListener.onFragmentAttached(this);
            if (context != null && getOpenedTrail() != null) {
                // Do the work in the UI thread in order to have the layer
                // created
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both helpers check for a ready map and for created layers themselves, so
                        // they are harmless this early.
                        displayOpenedTrailIfNeeded();
                        displayPlacesIfNeeded();
                    }
                });
            }
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host that lacks the interface.
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            // The host is told before the reference is dropped, so later callbacks guarded by
            // mListener stop sending events.
            mListener.onFragmentDetached(this);
        }
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Releases the info-window adapter and unbinds the scale bar bound in onCreateView.
        super.onDestroy();
        if (mSmartInfoWindowAdapter != null) {
            mSmartInfoWindowAdapter.destroy();
        }
        scaleBarView.unbindToMap();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the values onStop persisted, so mode and camera survive the fragment being
        // stopped.
        this.mTilt = App.getPreferences().getFloat("app.map.tilt", 0);
        this.mOrientation = App.getPreferences().getFloat("app.map.orientation", 0);
        this.mMapMode = App.getPreferences().getInt("app.logic.mapMode",
                MAP_MODE_NONE);
        this.mSubjacentMapMode = App.getPreferences().getInt(
                "app.logic.subjacentMapMode", MAP_MODE_NONE);
        this.mCompassStarted = App.getPreferences().getBoolean("app.logic.compassStartedOnMap", false);
        this.mCompassEnabled = App.getPreferences().getBoolean("app.logic.compassEnabledOnMap", false);
        // Every registration here is undone in onStop; an unmatched add would keep calling a
        // stopped fragment.
        LocationManagerFactory.getLocationManager().addListener(this);
        GLVCompassManager.instance().addListener(this);
        AppConnectivity.instance().addOnConnectivityStateChangeListener(this);

        this.mIsInBackground = false;
        ServiceRunner.getRunner(GPSTrackerService.class).addServiceListener(this);
        ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(this);
        ServiceRunner.getRunner(MapDownloadService.class).addServiceListener(this);
        ServiceRunner.getRunner(DataDownloadService.class).addServiceListener(this);

        // Picks up map type and style preferences that may have changed while stopped; returns at
        // once if the map is not ready yet.
        onMapUpdate();

        updateButtonsPositions();

        // The screen stays on while the map is visible unless the preference disables it; onStop
        // clears the flag.
        if (App.getPreferences().getBoolean("app.display.screen.stillActive",
                true)) {
            this.getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // If the fragment was stopped during a drag that suspended a mode, the 5 s recenter is
        // scheduled again.
        if (App.getPreferences().getBoolean("app.map.magnetism", true)) {
            if (this.getMapMode() == MapFragment.MAP_MODE_NONE
                    && this.mSubjacentMapMode != MapFragment.MAP_MODE_NONE) {
                this.startAutoRecenterGPS();
                if (this.mSubjacentMapMode == MapFragment.MAP_MODE_NONE) {
                    this.mSubjacentMapMode = MapFragment.MAP_MODE_FOLLOWING;
                }
            }
        }

        // Restarts the compass when compass heading was in use before the stop.
        if (mCompassEnabled) {
            startCompass();
        }

        if (this.mBSF != null) {
            this.mBSF.forceUpdate(this);
        }
        // Any trail or place opened from another screen while stopped is shown now.
        this.displayOpenedTrailIfNeeded();
        this.displayOpenedPlaceIfNeeded();
        this.displayPlacesIfNeeded();
        this.updateUI(false);

        // Paired with deactivate in onStop.
        vwNavigation.activate();

        // onStop detaches the record from its layer, so a running recording is reattached here.
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();

        if (mRecordLayer != null && recorderService != null) {
            if (RecordManager.isRecording()) {
                this.mRecordLayer.setRecord(recorderService.getRecord());
            }
        }
    }

    /**
     * With "left" the zoom column goes left and the action column right; any other value,
     * including "hidden", gives the reverse. Opposite rules are removed first because a view
     * aligned to both parent edges would be stretched across the parent.
     */
    private void updateButtonsPositions() {

        int orientationSetting = getActivity().getResources()
                .getConfiguration().orientation;
        String zoomButtonsSetting = App.getPreferences().getString("app.display.zoomButtons", "right");

        RelativeLayout.LayoutParams paramsMovers = (RelativeLayout.LayoutParams) llMoversSide.getLayoutParams();
        RelativeLayout.LayoutParams paramsActions = (RelativeLayout.LayoutParams) llActionsSide.getLayoutParams();

        if (zoomButtonsSetting.equals("left")) {
            // Both LEFT/RIGHT and START/END rules are set so the columns also land correctly in
            // right-to-left layouts.
            paramsActions.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsActions.removeRule(RelativeLayout.ALIGN_PARENT_START);
            paramsActions.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsActions.addRule(RelativeLayout.ALIGN_PARENT_END);

            paramsMovers.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsMovers.removeRule(RelativeLayout.ALIGN_PARENT_END);
            paramsMovers.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsMovers.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            paramsMovers.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsMovers.removeRule(RelativeLayout.ALIGN_PARENT_START);
            paramsMovers.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsMovers.addRule(RelativeLayout.ALIGN_PARENT_END);

            paramsActions.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsActions.removeRule(RelativeLayout.ALIGN_PARENT_END);
            paramsActions.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsActions.addRule(RelativeLayout.ALIGN_PARENT_START);
        }

    }

    /**
     * Clears the base map tiles when the map is ready and the additional layer's tiles when it is
     * a raster layer, so both are fetched again.
     */
    public void cleanTileCache() {
        // Just in order to clean tile cache
        if (this.mapView.getController().isReady()) {
            this.mapView.getController().cleanBaseMapTileCache();
        }
        if (this.mAdditionalLayer != null && this.mAdditionalLayer instanceof RasterLayer) {
            ((RasterLayer) this.mAdditionalLayer)
                    .clearTileCache();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationManagerFactory.getLocationManager().removeListener(this);
        GLVCompassManager.instance().removeListener(this);
        AppConnectivity.instance().removeOnConnectivityStateChangeListener(this);
        this.mIsInBackground = true;

        ServiceRunner.getRunner(GPSTrackerService.class).removeServiceListener(this);
        ServiceRunner.getRunner(GPSRecorderService.class).removeServiceListener(this);
        ServiceRunner.getRunner(MapDownloadService.class).removeServiceListener(this);
        ServiceRunner.getRunner(DataDownloadService.class).removeServiceListener(this);
        stopAutoRecenterGPS();
        this.getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Releases this fragment's hold on the compass so the sensor is not kept running while
        // stopped.
        stopCompass();

        App.getPreferences().putFloat("app.map.tilt", this.mTilt);
        App.getPreferences().putFloat("app.map.orientation", this.mOrientation);
        App.getPreferences().putInt("app.logic.mapMode", this.mMapMode);
        App.getPreferences().putInt("app.logic.subjacentMapMode", this.mSubjacentMapMode);
        App.getPreferences().putBoolean("app.logic.compassStartedOnMap", this.mCompassStarted);
        App.getPreferences().putBoolean("app.logic.compassEnabledOnMap", this.mCompassEnabled);

        vwNavigation.deactivate();

        // The record layer is emptied; onStart and onMapUpdate attach the running record again.
        if (this.mRecordLayer != null) {
            this.mRecordLayer.setRecord(null);
        }
    }

    /**
     * The database read runs on a new background thread; the result is posted back to the UI
     * thread for display.
     */
    private void displayOpenedPlaceIfNeeded() {
        Runnable loader = new Runnable() {
            @Override
            public void run() {
                Place openedPlace = null;

                try {
                    // An ID that does not parse as a long throws here; the exception is caught and
                    // logged and nothing is displayed.
                    String openedPlaceId = App.getPreferences().getString("app.openedPlace.id", "");
                    long openedPlaceIDLong = Long.parseLong(openedPlaceId);

                    Pois poi = DatabaseHelper.getDataDatabase().getPoi(openedPlaceIDLong);

                    openedPlace = new PlaceConverter().setOffline(true).convert(poi);

                } catch (Exception e) {
                    GLog.w("MapFragment", "error on displayOpenedPlaceIfNeeded()", e);
                }

                if (openedPlace != null) {
                    final Place finalPlace = openedPlace;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayPlace(finalPlace);
                        }
                    });
                }
            }
        };
        new Thread(loader).start();
    }

    /**
     * Refreshes the trail page of the bottom sheet, then syncs the trail layer with the
     * controller's opened trail once the map is ready.
     */
    public void displayOpenedTrailIfNeeded() {
        if (this.mBSF != null) {
            this.mBSF.forceUpdate(this, TrailExpandableFragment.class);
        }

        if (this.mapView != null && this.mapView.getController().isReady()) {

            // No opened trail: the layer is emptied and the places layer gets the updated excluded
            // IDs.
            if (this.getOpenedTrail() == null) {
                if (mTrailLayer != null) {
                    this.mTrailLayer.setTrail(null);
                    if (this.mPlacesLayer != null) {
                        this.mPlacesLayer
                                .setExcludedIDs(this.mTrailLayer.getExcludedIDs());
                    }
                }
            } else {
                if (this.mTrailLayer != null) {
                    this.mTrailLayer.setTrail(this.getOpenedTrail());
                    if (this.mPlacesLayer != null) {
                        this.mPlacesLayer
                                .setExcludedIDs(this.mTrailLayer.getExcludedIDs());
                    }
                }

                this.updateGoogleMapPadding();

                // Both flags are one-shot: they are set by whatever opened the trail and cleared
                // here once acted on.
                boolean trailJustOpened = App.getPreferences().getBoolean(
                        "app.logic.trailJustOpened", false);
                boolean trailJustStarted = App.getPreferences().getBoolean("app.logic.trailJustStarted", false);

                if (trailJustOpened) {
                    if (this.mapView != null
                            && this.mapView.getController().isReady()) {
                        // Stops any previous following and clears its checkpoints before the new
                        // trail is shown.
                        this.clearGPSTracker();
                        // Mode NONE keeps location updates from pulling the camera away from the
                        // trail's bounding box.
                        this.setMapMode(MapFragment.MAP_MODE_NONE);
                        App.getPreferences().putBoolean("app.logic.trailJustOpened", false);
                        this.mapView.getController().goTo(this.getOpenedTrail().getDetails().getTrace().getBBOX());
                        setMarkersVisibility(true);
                        // Selects the trail page and stores 1 as the last sub-tab.
                        this.getBottomSheetFragment().setSelectedPage(0);
                        App.getPreferences().putInt("app.logic.map.lastSubTab", 1);

                        // A trail opened with the start request begins tracking immediately.
                        if (trailJustStarted) {
                            App.getPreferences().putBoolean("app.logic.trailJustStarted", false);
                            startTracker();
                        }
                    }
                }
            }
            updateUI(false);
            final MapFragment self = this;
            // Posted 150 ms later on the UI thread whenever the map is ready, whether or not a
            // trail is open; the listener is checked again because the fragment may be detached by
            // then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (self.mListener != null) {
                        self.mListener.onFragmentInteraction(self,
                                Uri.parse("event://" + MapFragment.EVENT_TRAIL_OPENED), null);
                    }
                }
            }, 150);
        }
    }

    /**
     * Lets the places layer reload its filter from file; does nothing before the map and layer
     * exist.
     */
    private void displayPlacesIfNeeded() {
        if (this.mapView != null && this.mapView.getController().isReady()) {
            if (this.mPlacesLayer != null) {
                this.mPlacesLayer.updateFilterFromFile();
            }
        }
    }

    private void displayPlace(Place place) {
        // Showing a place turns user places back on and clears the opened-place ID, so the next
        // onStart does not show it again.
        App.getPreferences().putBoolean("app.logic.displayUserPlaces", true);

        if (this.mPlacesLayer != null) {
            this.mPlacesLayer.setMarkersHidden(false);
        }
        updateUI(false);
        App.getPreferences().putString("app.openedPlace.id", "");

        // placeJustOpened is consumed only when the map is ready; the camera then centres on the
        // place at zoom 16.
        if (App.getPreferences().getBoolean("app.logic.placeJustOpened", false)) {
            if (this.mapView.getController().isReady()) {
                App.getPreferences().putBoolean("app.logic.placeJustOpened", false);
                this.mapView.getController().goTo(new GLatLng(place.getLocation()), 16);
            }
        }
    }

    public void moveMapToToponym(Toponym toponym) {
        // Switching to NONE first stops following from moving the camera back to the user.
        this.setMapMode(MAP_MODE_NONE);
        if (this.mapView.getController().isReady()) {

            GCameraPosition cameraBuilder = new GCameraPosition();

            // A bounding box is preferred; without one the camera centres on the point at zoom 15,
            // animated over 500 ms.
            if (toponym.getBbox() != null) {
                cameraBuilder.bbox = toponym.getBbox();
            } else {
                cameraBuilder.zoom = 15;
                cameraBuilder.target = new GLatLng(toponym.getLatitude(), toponym.getLongitude());
            }
            mapView.getController().animate(cameraBuilder, 500);
        }
        // The saved centre is updated even when the map is not ready, so onMapReady opens on the
        // toponym.
        App.getPreferences().putFloat("app.map.x", (float) toponym.getLongitude());
        App.getPreferences().putFloat("app.map.y", (float) toponym.getLatitude());

        // When a trail is open, the toponym lies outside its box and no navigation runs, a hint
        // pointing at the sheet's close button appears.
        if (this.isTrailOpened()
                && this.isToponymOutsideOpenedTrail(toponym)
                && !isInNavigationMode()) {
            this.mBSF.setSelectedPage(0);

            // The 1500 ms delay lets page 0 of the bottom sheet show before its close button is
            // looked up; tapping the target closes the trail, and the acknowledgement is stored in
            // preferences.
            new Handler().postDelayed(() -> {
                View v = this.mBSF.getView().findViewById(com.fenvelin.universal.R.id.btnClose);
                mTapTargetView = TapTargetView.showFor(getActivity(), TapTarget.forView(v, getString(R.string.hint_title_close_trail),
                        getString(R.string.hint_caption_close_trail)).outerCircleColor(com.fenvelin.libs.ui.R.color.colorAccent) // Specify a color for the
                        // outer circle
                        .outerCircleAlpha(0.96f) // Specify the alpha amount
                        // for the outer circle
                        .targetCircleColor(android.R.color.white) // Specify a
                        // color for the
                        // target circle
                        .titleTextSize(20) // Specify the size (in dp) of the title text
                        .titleTextColor(android.R.color.white) // Specify the color of the title text
                        .descriptionTextSize(13) // Specify the size (in dp) of the description text
                        .cancelable(true)
                        .descriptionTextColor(android.R.color.white) // Specify the color of the description text
                        .textColor(android.R.color.white) // Specify a color for both the title and description text
                        .drawShadow(true) // Whether to draw a drop shadow or not
                        .tintTarget(true) // Whether to tint the target view's color
                        .transparentTarget(true) // Specify whether the target is transparent (displays the content underneath)
                        .targetRadius(80), // Specify the target radius (in dp)
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                MapFragment.this.closeOpenedTrail();
                            }
                        });
                App.getPreferences().putBoolean("app.learning.closeTrail.ack", true);

            }, 1500);
        } else if (!this.isRecording()) {
            // Otherwise page 0 is selected unless a recording is running.
            this.mBSF.setSelectedPage(0);
        }

    }

    private void rotateToNorth() {
        // Both stored values are reset so the next following or compass update does not bring the
        // tilt or rotation back.
        GCameraPosition builder = mapView.getController().getCameraPosition();

        if (builder == null) {
            return;
        }
        this.mAnimationTilt = 0;
        this.mAnimationOrientation = 0;
        builder.tilt = 0;
        builder.orientation = this.mAnimationOrientation;
        builder.target = null;
        mapView.getController().animate(builder, 300);
    }

    /**
     * Only the tilt is reset; in compass mode, or when compass mode is suspended, the 2D choice is
     * remembered for switchToCompassMode.
     */
    private synchronized void flip2D() {
        GCameraPosition builder = mapView.getController().getCameraPosition();

        if (builder == null) {
            return;
        }

        this.mAnimationTilt = 0;
        builder.tilt = 0;
        builder.target = null;
        mapView.getController().animate(builder, 300);
        if (this.getMapMode() == MapFragment.MAP_MODE_COMPASS || this.mSubjacentMapMode == MapFragment.MAP_MODE_COMPASS) {
            App.getPreferences().putBoolean("app.navigation.3dMode", false);
        }

        apply3DIconRotation();
    }

    /**
     * Tilts to the controller's maximum; the 3D choice is remembered under the same conditions as
     * in flip2D.
     */
    private synchronized void flip3D() {
        GCameraPosition builder = mapView.getController().getCameraPosition();

        if (builder == null) {
            return;
        }
        this.mAnimationTilt = mapView.getController().getMaximumTilt();
        builder.tilt = this.mAnimationTilt;
        builder.target = null;
        mapView.getController().animate(builder, 300);
        if (this.getMapMode() == MapFragment.MAP_MODE_COMPASS || this.mSubjacentMapMode == MapFragment.MAP_MODE_COMPASS) {
            App.getPreferences().putBoolean("app.navigation.3dMode", true);
        }
        apply3DIconRotation();
    }

    /**
     * Keeps the 3D button's icon in step with the camera; called after every camera change.
     */
    private void apply3DIconRotation() {
        GCameraPosition cameraBuilder = mapView.getController().getCameraPosition();

        if (cameraBuilder == null) return;

        // In compass mode the icon is a static 2D or 3D label chosen by the current tilt.
        if (getMapMode() == MAP_MODE_COMPASS) {
            this.imb3DInternal.setRotationX(0);
            this.imb3DInternal.setRotation(0);
            this.imb3DInternal.setColorFilter(Color.BLACK);
            if (cameraBuilder.tilt != 0) {
                this.imb3DInternal.setImageResource(R.drawable.ic_fab_3d);
            } else {
                this.imb3DInternal.setImageResource(R.drawable.ic_fab_2d);
            }
        } else {
            // In other modes the icon mirrors the camera: tilted by the camera tilt and rotated by
            // minus the orientation. A map rotated 90 degrees turns the icon by -90.
            imb3DInternal.setRotationX((float) cameraBuilder.tilt);
            imb3DInternal.setRotation(-(float) cameraBuilder.orientation);
            imb3DInternal.setImageResource(R.drawable.ic_fab_compass);
            // The icon is black when the map is flat and north-up and accent-coloured otherwise,
            // which matches when a tap calls rotateToNorth.
            if (mapView.getController().getTilt() == 0 && mapView.getController().getOrientation() == 0) {
                this.imb3DInternal.setColorFilter(Color.BLACK);
            } else {
                this.imb3DInternal.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }
        }
    }

    /**
     * Called by the button FAB GPS.
     */
    synchronized void switchGPSState() {
        // From NONE, a suspended mode is restored if there is one; otherwise following starts.
        if (getMapMode() == MAP_MODE_NONE) {
            checkLocationProviderAvailability();
            if (this.mSubjacentMapMode != MAP_MODE_NONE) {
                this.setMapMode(mSubjacentMapMode, false);
                this.stopAutoRecenterGPS();
            } else {
                // Smart behavior here !
                boolean smartActions = App.getPreferences().getBoolean("app.navigation.smartActions", true);

                // Smart action: with a trail open, no navigation running and the preference on,
                // the current fix is projected on the trail track. Within 500 m the dialog offers
                // to start following; at 320 m the dialog appears and following starts anyway, at
                // 800 m only following starts.
                if (this.getOpenedTrail() != Trail.NONE && this.getOpenedTrail() != null && !isInNavigationMode() && smartActions) {
                    Location currentLocation = LocationManagerFactory.getLocationManager().getLastLocation();
                    if (currentLocation != null) {
                        Track track = new Track(AndroidLocationConverter.toLocations(getOpenedTrail()
                                .getDetails().getTrace().getSegments()));
                        ProjectionAlgorithm pa = new ProjectionAlgorithm(track, 50);
                        ProjectedLocation projectedLoc = pa
                                .project(AndroidLocationConverter.toLocation(currentLocation));
                        if (projectedLoc != null) {
                            double distToTrail = GeoUtils.distanceBetween(currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), projectedLoc.getLatitude(), projectedLoc
                                            .getLongitude());
                            // Consider that if there are less than 500 meter
                            // between the GPS position and the trail, the user
                            // may want to start following
                            if (distToTrail < 500) {
                                new DialogBuilder(getActivity(), -116)
                                        .setTitle(R.string.dialog_title_smart_action)
                                        .setIcon(R.drawable.ic_smart_action)
                                        .setCaption(R.string.message_purpose_start_follow)
                                        .setButtons(new int[]{com.fenvelin.libs.R.string.yes, com.fenvelin.libs.R.string.no})
                                        .build();
                            }
                        }
                    }
                }

                this.setMapMode(MapFragment.MAP_MODE_FOLLOWING);
                // LocationReference is set to 0 when following begins and to 1 in
                // switchToNotFollowingMode.
                LocationReference.instance().setLocationReference(0);
            }
        } else if (getMapMode() == MapFragment.MAP_MODE_FOLLOWING) {
            // From FOLLOWING the camera moves on to compass mode.
            switchToCompassMode();
            LocationReference.instance().setLocationReference(0);
        } else if (getMapMode() == MapFragment.MAP_MODE_COMPASS) {
            // From COMPASS it returns to a free, flat, north-up camera.
            switchToNotFollowingMode();
        }
        // Refreshes the bottom sheet, which includes the floating buttons' state.
        this.mBSF.forceUpdate(this);
    }

    /**
     * A slope layer with no map means slope is off. Turning it on requires an account and then a
     * premium subscription; the preference is stored so onMapReady reattaches the layer next time.
     */
    public void switchSlopeDisplay() {
        if (this.mDtmLayer == null) return;
        if (this.mDtmLayer.getMap() == null) {
            if (!GLVSityAccountDataManager.instance().hasAccount()) {
                new DialogBuilder(getActivity(), DIALOG_DUMMY).setCaption(R.string.please_login_for_feature).setButtons(new int[]{android.R.string.ok}).build();
            } else if (!SubscriptionUtils.isPremium()) {
                new DialogBuilder(getActivity(), DIALOG_DUMMY).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
            } else {
                this.mDtmLayer.setMap(this.mapView.getController());
                App.getPreferences().putBoolean("app.map.displaySlope", true);
            }
        } else {
            this.mDtmLayer.setMap(null);
            App.getPreferences().putBoolean("app.map.displaySlope", false);
        }
    }

    public void setMapMode(int mode) {
        setMapMode(mode, true);
    }

    /**
     * A call with the current mode returns at once without cancelling the recenter timer; a real
     * change ends by cancelling it.
     */
    public void setMapMode(int mode, boolean animate) {
        int oldMode = this.mMapMode;

        if (oldMode == mode) {
            return;
        }
        this.mMapMode = mode;
        updateGPS();

        GLog.i("compassusecount", "mCompassEnabled = " + mCompassEnabled + " in setMapMode");
        if (mode == MapFragment.MAP_MODE_COMPASS) {
            // The current zoom is captured so compass updates, which reapply mAnimationZoom, keep
            // it.
            this.mAnimationZoom = (float) mapView.getController().getZoom();

            // Compass orientation is chosen only when a compass exists; otherwise the orientation
            // preference is left as it is.
            if (GLVCompassManager.instance().isCompassAvailable()) {
                setOrientationMode("compass");
            }

            if (this.mLocationLayer != null)
                this.mLocationLayer.setAlwaysDrawArrow(true);

        } else {
            // Leaving compass mode stops the compass if this fragment enabled it.
            if (this.mCompassEnabled) {
                this.mCompassEnabled = false;
                stopCompass();
            }

            if (this.mLocationLayer != null) {
                this.mLocationLayer.setAlwaysDrawArrow(false);
            }

            this.imb3D.setVisibility(View.VISIBLE);
            this.imb3DInternal.setVisibility(View.VISIBLE);

            if (mode == MapFragment.MAP_MODE_FOLLOWING) {
                // Coming from NONE, the camera's current orientation and tilt are copied, so
                // following keeps the view the user had; coming from COMPASS the last compass
                // values are kept.
                if (oldMode == MapFragment.MAP_MODE_NONE) {
                    this.mAnimationOrientation = (float) mapView.getController().getOrientation();
                    this.mAnimationTilt = (float) mapView.getController().getTilt();
                }

                if (this.mLocationLayer != null) {
                    GLatLng location = this.mLocationLayer.getCurrentLocation();
                    if (location != null) {
                        // A zoom under 15 is raised to 17 when animating: zoom 12 becomes 17, zoom
                        // 16 stays. The timer restore passes animate false and keeps the zoom.
                        if (this.mapView.getController().getZoom() < 15 && animate) {
                            this.mapView.getController().setZoom(17);
                        }

                        GCameraPosition oldBuilder = mapView.getController().getCameraPosition();
                        if (oldBuilder != null && this.mLocationLayer != null) {
                            oldBuilder.tilt = mAnimationTilt;
                            oldBuilder.orientation = mAnimationOrientation;
                            oldBuilder.target = location;
                            mapView.getController().animate(oldBuilder, 300);
                        }
                    }
                }
            }
        }

        // Any real mode change cancels a pending recenter; onMapTouched schedules a new one after
        // calling this.
        stopAutoRecenterGPS();
    }

    private int getMapMode() {
        return mMapMode;
    }

    private void switchToCompassMode() {
        // The mode is switched first, then the tilt for later compass updates is chosen from the
        // 3D preference: maximum tilt by default, flat when the user last chose 2D.
        this.setMapMode(MapFragment.MAP_MODE_COMPASS);


        if (App.getPreferences().getBoolean("app.navigation.3dMode", true)) {
            mAnimationTilt = this.mapView.getController().getMaximumTilt();
        } else {
            mAnimationTilt = 0;
        }
    }

    private void switchToNotFollowingMode() {
        // Does nothing to the camera while the map is not ready, but LocationReference is still
        // updated.
        if (this.mapView != null && this.mapView.getController().isReady()) {
            this.mAnimationTilt = 0;
            this.mAnimationOrientation = 0;
            // Clearing the suspended mode stops the auto-recenter from bringing following back.
            this.mSubjacentMapMode = MapFragment.MAP_MODE_NONE;
            this.setMapMode(MapFragment.MAP_MODE_NONE);
            // Any running view animation is cleared so the flat, north-up animation below is not
            // overridden.
            this.mapView.clearAnimation();

            GCameraPosition oldBuilder = this.mapView.getController().getCameraPosition();
            oldBuilder.tilt = mAnimationTilt;
            oldBuilder.orientation = mAnimationOrientation;
            oldBuilder.target = this.mLocationLayer.getCurrentLocation();
            this.mapView.getController().animate(oldBuilder, 300);
        }
        LocationReference.instance().setLocationReference(1);
    }

    /**
     * These helpers delegate to the host MainActivity and do nothing while detached.
     */
    private void presentWarningAboutLocationMissing() {
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).presentWarningAboutLocationMissing();
        }
    }

    private void presentNoGPSError() {
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).presentNoGPSError();
        }
    }

    private void presentNoGPSPermissionError() {
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).presentNoGPSPermissionError();
        }
    }

    private void checkLocationProviderAvailability() {
    }

    private void restoreMapMode() {
    }

    /**
     * Calibration is offered before the compass manager is started; the flag keeps starts and
     * stops paired.
     */
    private synchronized void startCompass() {
        GLog.i("compassusecount", "--- BEGIN STARTCOMPASS ---");
        if (!mCompassStarted) {
            GLog.i("compassusecount", "NOT YET STARTED - LAUNCHING STARTIFNEEDED");
            onCalibratingRequired();
            GLVCompassManager.instance().startIfNeeded();
            mCompassStarted = true;
        } else {
            GLog.i("compassusecount", "ALREADY STARTED - SHOULD NOT HAPPEN !!!!!!!!!!!!!");
        }
        GLog.i("compassusecount", "--- END STARTCOMPASS ---");
    }

    /**
     * Stops the compass manager only if this fragment started it.
     */
    private synchronized void stopCompass() {
        GLog.i("compassusecount", "--- BEGIN STOPCOMPASS ---");
        if (mCompassStarted) {
            GLVCompassManager.instance().stopIfNeeded();

            mCompassStarted = false;
        }

        GLog.i("compassusecount", "--- END STOPCOMPASS ---");
    }

    /**
     * The top padding is 105 dp in navigation and normal mode and zero in full screen; requires
     * the host to be a MainActivity.
     */
    private void updateGoogleMapPadding() {
        if (this.mapView != null && this.mapView.getController().isReady()) {
            if (((MainActivity) getActivity()).isInNavigationMode()) {
                this.mapView.getController().setPadding(0, DPI.toPixels(105), 0, 0);
            } else if (this.isFullScreen()) {
                this.mapView.getController().setPadding(0, 0, 0, 0);
            } else {
                this.mapView.getController().setPadding(0, DPI.toPixels(105), 0, 0);
            }
        }
    }

    /**
     * Refreshes the location and vector debug layers when they exist, then redraws the GPS button.
     */
    private void updateGPS() {
        if (this.mLocationLayer != null) {
            this.mLocationLayer.forceRefresh();
        }

        if (this.mVectorDebugLayer != null) {
            this.mVectorDebugLayer.forceRefresh();
        }

        updateGPSButtonUI();
    }

    /**
     * Icon and tint of the GPS button encode the camera mode; every branch skips the button while
     * it is null.
     */
    private void updateGPSButtonUI() {
        boolean magnetism = App.getPreferences().getBoolean(
                "app.map.magnetism", true);

        if (getMapMode() == MAP_MODE_COMPASS) {
            if (this.fabGPS != null) {
                this.fabGPS.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }
            // With a valid fix in compass mode the icon shows walk or compass heading; the walk
            // icon gets a border. The icon is changed only while the button is visible.
            if (LocationManagerFactory.getLocationManager().isLocationValid()) {
                if (this.fabGPS != null && this.fabGPS.getVisibility() == View.VISIBLE) {
                    String guideMode = App.getPreferences().getString("app.navigation.orientationMode", "compass");
                    if (guideMode.equals("walk")) {
                        FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_walk);
                        FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.VISIBLE);
                    } else {
                        FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_compass);
                        FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.INVISIBLE);
                    }
                }
            } else {
                if (this.fabGPS != null) {
                    FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_searching);
                    // Without a fix the searching icon's frame animation is stopped and started so
                    // it restarts from its first frame; the drawable must be an AnimationDrawable.
                    AnimationDrawable animationDrawable = (AnimationDrawable) fabGPS.getDrawable();
                    animationDrawable.stop();
                    animationDrawable.start();
                }
            }
        } else if (getMapMode() == MAP_MODE_FOLLOWING) {
            if (this.fabGPS != null) {
                this.fabGPS.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_accurate);
                FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.INVISIBLE);
            }
        } else {
            if (this.fabGPS != null) {
                // In NONE with magnetism on and a suspended mode, the button is accent-coloured
                // and shows the mode that will come back; otherwise it is dark grey.
                if (magnetism && this.mSubjacentMapMode != MAP_MODE_NONE) {
                    this.fabGPS.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                    if (this.mSubjacentMapMode == MAP_MODE_FOLLOWING) {
                        FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_accurate);
                        FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.INVISIBLE);
                    } else if (this.mSubjacentMapMode == MAP_MODE_COMPASS) {
                        String guideMode = App.getPreferences().getString("app.navigation.orientationMode", "compass");
                        if (guideMode.equals("walk")) {
                            FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_walk);
                            FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.VISIBLE);
                        } else {
                            FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_compass);
                            FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.INVISIBLE);
                        }
                    }
                } else {
                    FloatingActionButtonWrapper.wrap(fabGPS).setImageResource(R.drawable.ic_fab_location_accurate);
                    FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.INVISIBLE);
                    this.fabGPS.setColorFilter(Color.DKGRAY);
                }
            }
        }
    }

    /**
     * Shows or hides only the 3D control; the other side buttons are unaffected.
     */
    public void setUIVisibility(int visi) {
        this.imb3D.setVisibility(visi);
        this.imb3DInternal.setVisibility(visi);
    }

    /**
     * Full screen is owned by the host activity; a detached fragment reports false.
     */
    public boolean isFullScreen() {
        if (getActivity() == null) {
            return false;
        } else {
            return ((MainActivity) getActivity()).isFullScreen();
        }
    }

    /**
     * Returns null until the map is ready.
     */
    public BBOX getMapViewBBOX() {
        if (this.mapView != null && this.mapView.getController().isReady()) {
            return this.mapView.getController().getBBOX();
        } else {
            return null;
        }
    }

    /**
     * A hidden panel, as in full screen, is left hidden by both expand and collapse.
     */
    public void expandBottomSheetFragment() {
        if (splMain.getPanelState() != PanelState.HIDDEN) {
            splMain.setPanelState(PanelState.EXPANDED);
        }
    }

    public void collapseBottomSheetFragment() {
        if (splMain.getPanelState() != PanelState.HIDDEN) {
            splMain.setPanelState(PanelState.COLLAPSED);
        }
    }

    public BottomSheetFragment getBottomSheetFragment() {
        return mBSF;
    }

	/* UI tools */

    private void switchFullScreenMode() {
        // Both branches only notify the host; updateUI reads the host's flag right after, so the
        // host must change it while handling the event.
        if (isFullScreen()) {

            mListener.onFragmentInteraction(this, Uri.parse("event://fullScreenClose"), null);

            this.updateUI(true);
            this.showMapButtonsThenDelayHiding(false);
        } else {
            mListener.onFragmentInteraction(this, Uri.parse("event://fullScreenOpen"), null);

            this.updateUI(true);
            this.showMapButtonsThenDelayHiding(false);
        }
    }

    public void dismissFullScreenMode() {
        // Sends the close event only when in full screen, but redraws in every case.
        if (isFullScreen()) {
            mListener.onFragmentInteraction(this, Uri.parse("event://fullScreenClose"), null);
        }
        this.updateUI(false);
    }

    public void switchOrientationMode() {
        // Without a compass, walk orientation is the only choice.
        if (!GLVCompassManager.instance().isCompassAvailable()) {
            // if the compass is unavailable, we go to walk mode directly, no
            // need to do more
            setOrientationMode("walk");
            return;
        }

        String guideMode = App.getPreferences().getString(
                "app.navigation.orientationMode", "compass");

        if (guideMode.equals("walk")) {
            setOrientationMode("compass");
            // Stamping the time starts the 5 s grace period before onLocationUpdate may switch
            // back to walk.
            mLastCompassSwitchTime = System.currentTimeMillis();
        } else {
            setOrientationMode("walk");
        }
    }

    /**
     * Walk stops the compass and applies the location manager's bearing at once; compass starts
     * the compass if it is not already enabled. Both store the choice in preferences and redraw
     * the GPS button.
     */
    private void setOrientationMode(String guideMode) {
        if (guideMode.equals("walk")) {
            App.getPreferences().putString("app.navigation.orientationMode", "walk");
            if (mCompassEnabled) {
                mCompassEnabled = false;
                stopCompass();
            }
            compassUpdate((float) LocationManagerFactory.getLocationManager().getOrientation());
            if (getActivity() != null) {
                ((MainActivity) getActivity()).presentCompassHintForUserIfNeeded();
            }
        } else {
            App.getPreferences().putString("app.navigation.orientationMode", "compass");
            if (!this.mCompassEnabled) {
                mCompassEnabled = true;
                GLog.i("compassusecount", "STARTCOMPASS FROM ONLOCATIONUPDATE");
                startCompass();
            }
        }

        updateGPS();
    }

    /**
     * Shows the side buttons and cancels any pending hide; with perhaps true a new 5 s hide is
     * scheduled, so each map touch restarts the countdown.
     */
    private void showMapButtonsThenDelayHiding(boolean perhaps) {
        int orientationSetting = getActivity().getResources()
                .getConfiguration().orientation;
        boolean orientationDecorationVisible;
        orientationDecorationVisible = orientationSetting == Configuration.ORIENTATION_LANDSCAPE;
        if (!App.getPreferences().getString("app.display.zoomButtons", "right").equals("hidden") && !orientationDecorationVisible) {
            this.llMoversSide.setVisibility(View.VISIBLE);
        }
        this.llActionsSide.setVisibility(View.VISIBLE);
        if (mButtonsDelayHidingTimer != null) {
            mButtonsDelayHidingTimer.cancel();
            mButtonsDelayHidingTimer.purge();
            mButtonsDelayHidingTimer = null;
        }
        if (perhaps) {
            mButtonsDelayHidingTimer = new Timer("buttonsDelayHidingTimer");

            mButtonsDelayHidingTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // The timer thread posts the hide back to the UI thread, and skips it
                            // if the fragment is detached.
                            llActionsSide.setVisibility(View.GONE);
                            llMoversSide.setVisibility(View.GONE);
                        });
                    }
                }
            }, 5000);
        }
    }

    @Deprecated
    public GLatLng offsetCameraForNavigationMode(GLatLng originalPosition, float offsetRadiants, float orientation) {
        GeodeticCalculator cal = new GeodeticCalculator();
        GlobalCoordinates orig = new GlobalCoordinates(originalPosition.getLatitude(), originalPosition.getLongitude());
        GlobalCoordinates dest = cal.calculateEndingGlobalCoordinates(Ellipsoid.WGS84, orig, offsetRadiants, orientation);
        GLatLng result = new GLatLng(dest.getLatitude(), dest.getLongitude());

        return result;
    }

    /***** Map callbacks *********/
    @Override
    public void onCameraChange(GCameraPosition cameraBuilder) {
        // Ignores camera changes before the map is ready or without a target; a target at exactly
        // 0,0 is skipped so it never overwrites the saved centre.
        if (cameraBuilder == null || cameraBuilder.target == null || !this.mapView.getController().isReady())
            return;

        if (cameraBuilder.target.getLatitude() == 0 && cameraBuilder.target.getLongitude() == 0) {
            return;
        }

        SharedPreferences.Editor editor = App.getPreferences().edit();

        // Centre, zoom and bounding box are saved on every change; onMapReady restores the camera
        // from them.
        editor.putFloat("app.map.x", (float) cameraBuilder.target.getLongitude());
        editor.putFloat("app.map.y", (float) cameraBuilder.target.getLatitude());
        editor.putFloat("app.map.z", (float) cameraBuilder.zoom);
        if (this.mapView.getController().getBBOX() != null) {
            editor.putString("app.map.bbox", this.mapView.getController().getBBOX().toString());
        }

        // Stored in fields and persisted only in onStop.
        this.mTilt = (float) cameraBuilder.tilt;
        this.mOrientation = (float) cameraBuilder.orientation;

        // commit writes synchronously on each camera change.
        editor.commit();

        apply3DIconRotation();

        if (this.mLocationLayer != null) {
            this.mLocationLayer.forceRefresh();
        }

        // Lets LocationReference pick up the new map centre.
        LocationReference.forceMapCenterUpdate();
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onUserInteractionOnMap(boolean updateMapButtonsState) {
        // Refreshes the 3D icon and stored zoom after the gesture, then shows the side buttons
        // with the 5 s auto-hide.
        this.apply3DIconRotation();
        this.mAnimationZoom = (float) this.mapView.getController().getZoom();

        this.showMapButtonsThenDelayHiding(true);
    }

    @Override
    public void onUserStartInteractionOnMap() {
        // The additional overlay is made fully transparent during gestures when the preference
        // allows; onUserEndInteractionOnMap restores it.
        if (this.mAdditionalLayer != null && App.getPreferences().getBoolean("app.display.layer.hideOnMove", true)) {
            if (mAdditionalLayer instanceof RasterLayer) {
                ((RasterLayer) this.mAdditionalLayer).setAlpha(0);
            } else if (mAdditionalLayer instanceof VectorLayer) {
                ((VectorLayer) this.mAdditionalLayer).setAlpha(0);
            }
        }
    }

    @Override
    public void onUserEndInteractionOnMap() {
        if (this.mAdditionalLayer != null) {
            // The preference is a transparency percentage read into a float, so the division is
            // fractional: the default 20 gives alpha 0.8, and 35 gives 0.65.
            float cropFactor = App.getPreferences().getInt("app.display.layer.alpha", 20);
            float alpha = 1 - (cropFactor / 100);
            if (mAdditionalLayer instanceof RasterLayer) {
                ((RasterLayer) this.mAdditionalLayer).setAlpha(alpha);
            } else if (mAdditionalLayer instanceof VectorLayer) {
                ((VectorLayer) this.mAdditionalLayer).setAlpha(alpha);
            }
        }
    }

    @Override
    public void onMapTouched(MotionEvent event) {
        // Only ACTION_MOVE suspends the camera mode; taps only show the buttons.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            GLog.i("gpsfollowing", "map touched down or moved");
            if (this.mapView.getController().getCameraPosition() != null) {
                // The current tilt is kept so the restored mode does not flatten the view.
                this.mAnimationTilt = (float) this.mapView.getController().getCameraPosition().tilt;
            }
            if (this.getMapMode() != MapFragment.MAP_MODE_NONE) {
                // The suspended mode is saved before switching to NONE; setMapMode then cancels
                // the timer, and the next step schedules it again.
                this.mSubjacentMapMode = this.getMapMode();
                this.setMapMode(MapFragment.MAP_MODE_NONE);
            }
            if (App.getPreferences().getBoolean("app.map.magnetism", true) && this.mSubjacentMapMode != MapFragment.MAP_MODE_NONE) {
                this.startAutoRecenterGPS();
            }

            // Dragging dismisses the context layer entirely.
            if (this.mContextLayer != null) {
                this.mContextLayer.clearMarkers();
                this.mContextLayer.remove();
                this.mContextLayer = null;
            }
        }
        this.showMapButtonsThenDelayHiding(true);
    }

    @Override
    public void onMapZoomed() {
        // Predicts the zoom after one step and clamps it to the maximum: at 17 with maximum 18 it
        // stores 18, at 18 it stores 18 rather than 19.
        double goUp = this.mapView.getController().getZoom() + 1;
        this.mAnimationZoom = (float) (goUp > this.mapView.getController().getMaxZoomLevel() ? this.mapView.getController().getMaxZoomLevel() : goUp);
    }

    @Override
    public void onMapDezoomed() {
        // Same for zooming out, clamped to the minimum: at 3 with minimum 3 it stores 3.
        double goDown = this.mapView.getController().getZoom() - 1;
        this.mAnimationZoom = (float) (goDown < this.mapView.getController().getMinZoomLevel() ? this.mapView.getController().getMinZoomLevel() : goDown);
    }

    @Override
    public void onNativeInfoWindowClick(Object marker) {
    }

    @Override
    public void onInfoWindowClick(GVectorObject marker) {
        // The marker's "node" attribute decides the screen: a place opens its details, a captured
        // photo or a media item opens the slideshow; other tags are ignored.
        Object tag = marker.getAttribute("node");
        if (tag != null) {
            if (tag instanceof Place) {
                Place place = (Place) tag;
                Intent intent = new Intent(this.getActivity(),
                        CatalogObjectDetailsActivity.class);
                intent.setData(Uri.parse("place://" + place.getID()));
                intent.putExtra("place", place);
                this.getActivity().startActivity(intent);
            } else if (tag instanceof RecorderMedia) {
                RecorderMedia capturedMedia = (RecorderMedia) tag;
                Media m = new Media();
                // Captured photos are addressed as local files under the captured-photos storage
                // path; the URI carries the file name and index 0 of the one-item list.
                m.setUrl(Uri.fromFile(new File(StoragePaths.getCapturedPhotosStoragePath() + File.separator + capturedMedia.getFilename())).toString());
                m.setMimeType("photo");
                ArrayList<Media> medias = new ArrayList<Media>(1);
                medias.add(m);

                Intent intent = new Intent(this.getActivity(), DiapositiveActivity.class);
                intent.setData(Uri.parse("media://" + capturedMedia.getFilename() + "/" + 0));
                intent.putExtra("media", medias);
                this.getActivity().startActivity(intent);
            } else if (tag instanceof Media) {
                Media clickedMedia = (Media) tag;

                ArrayList<Media> medias = new ArrayList<Media>(1);
                medias.add(clickedMedia);

                Intent intent = new Intent(this.getActivity(), DiapositiveActivity.class);
                intent.setData(Uri.parse("media://" + clickedMedia.getID() + "/" + 0));
                intent.putExtra("media", medias);
                // Remote media also carries the opened trail as parent.
                intent.putExtra("parent", this.getOpenedTrail());
                this.getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onMarkerClick(GVectorObject marker) {
        // Only catalog objects are remembered as the selection; other tags leave it unchanged.
        if (marker == null) return;

        Object tag = marker.getAttribute("node");
        if (tag instanceof CatalogObject) {
            this.mMapSelection = (CatalogObject) tag;
        }

    }

    @Override
    public void onMapClick(GLatLng atPoint) {
        if (mMapSelection != null) {
            mMapSelection = null;
        }
    }

    @Override
    public void onMapLongClick(GLatLng atPoint) {
        // A long press builds a Location at the pressed point and asks only whether the opened
        // trail is a loop, without projecting the point on it, before opening the location dialog.
        Location l = new Location("fenvelin");
        l.setLatitude(atPoint.getLatitude());
        l.setLongitude(atPoint.getLongitude());

        boolean locationCandidate = this.isLocationCandidateForLoopStartChange(l, false);

        LocationDialogFragment.newInstance(-119, l, locationCandidate).show(getActivity());
    }

    @Override
    public void onMapLoaded() {
        GLog.d("MapFragment", "onMapLoaded");
    }

    @Override
    public void onNativeMarkerClick(Object googleMapMarker) {
    }

    @Override
    public void onGPSLocationChange(Location l) {
    }

    @Override
    public void onMapError(int errorCode) {
    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {
    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {
    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {
    }

    @Override
    public void onMarkerLongClick(GVectorObject marker) {
    }

    @Override
    public void onMarkerTrigger(GVectorObject marker) {
    }

    @Override
    public void onMapReady() {
        GLog.d("MapFragment", "onMapReady");
        double initialMapX = App.getPreferences().getFloat("app.map.x", 2.519243f);
        double initialMapY = App.getPreferences().getFloat("app.map.y", 47.0021f);
        double initialMapZoom = App.getPreferences().getFloat("app.map.z", 3f);

        GCameraPosition cameraBuilder = new GCameraPosition();
        cameraBuilder.orientation = mOrientation;
        cameraBuilder.zoom = initialMapZoom;
        this.mAnimationZoom = (float) initialMapZoom;
        cameraBuilder.tilt = mTilt;
        mAnimationTilt = mTilt;
        cameraBuilder.target = new GLatLng(initialMapY, initialMapX);

        this.mapView.getController().setCameraPosition(cameraBuilder);

        // A bounding box requested before the map was ready overrides the restored position, and
        // free mode stops following from moving the camera away.
        if (this.mOverwritePosFromBBOX != null) {
            this.setMapMode(MapFragment.MAP_MODE_NONE);
            BBOX b = BBOX.parseBBOX(this.mOverwritePosFromBBOX);
            this.mapView.getController().goTo(b);
            this.mOverwritePosFromBBOX = null;
        }

        // The map type and additional layer are set before the other layers are created.
        this.updateMapTypeAndLayer();

        // Each layer is created only once, so a repeated onMapReady reattaches nothing twice;
        // styles are reapplied every time.
        if (mLocationLayer == null) {
            this.mLocationLayer = new LocationLayer();
            this.mLocationLayer.setMap(this.mapView.getController());
        }

        if (mVectorDebugLayer == null) {
            this.mVectorDebugLayer = new VectorDebugLayer();
            this.mVectorDebugLayer.setMap(this.mapView.getController());
        }

        if (mTrailLayer == null) {
            mTrailLayer = new TrailLayer();
            mTrailLayer.setMap(mapView.getController());
        }

        mTrailLayer.setStyle(TrailStyle.fromTrailPreferences());

        if (mRecordLayer == null) {
            mRecordLayer = new RecordLayer();
            mRecordLayer.setMap(mapView.getController());
        }

        mRecordLayer.setStyle(TrailStyle.fromRecordPreferences());

        // A recording already running when the map becomes ready is shown immediately.
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (recorderService != null) {
            if (RecordManager.isRecording()) {
                this.mRecordLayer.setRecord(recorderService.getRecord());
            }
        }

        // The places layer starts hidden or shown according to the user-places preference.
        if (mPlacesLayer == null) {
            this.mPlacesLayer = new PlacesLayer();
            this.mPlacesLayer.setMap(this.mapView.getController());
            boolean displayed = App.getPreferences().getBoolean("app.logic.displayUserPlaces", true);
            mPlacesLayer.setMarkersHidden(!displayed);
        }

        // The slope layer is created detached unless slope display was left on.
        if (mDtmLayer == null) {
            this.mDtmLayer = new SlopeLayer();
            if (App.getPreferences().getBoolean("app.map.displaySlope", false)) {
                this.mDtmLayer.setMap(this.mapView.getController());
            }
        }

        // Only used if updateMapTypeAndLayer did not already provide an overlay.
        if (mAdditionalLayer == null) {
            MapComponentHelper helper = new MapComponentHelper();
            IdentifiableOverlay overlay = helper.getCurrentCartoMapLayer();
            if (overlay != null) {
                this.mAdditionalLayer = overlay;
                this.mAdditionalLayer.setMap(this.mapView.getController());
            }
        }

        // Opened items are shown now that the layers exist.
        this.displayOpenedPlaceIfNeeded();
        this.displayOpenedTrailIfNeeded();
        this.displayPlacesIfNeeded();

        if (mTileDebugLayer == null) {
            mTileDebugLayer = new TileDebugLayer();
        }

        // The tile debug layer is attached or detached from the debug preference on each ready.
        if (App.getPreferences().getBoolean("app.debug.showTileInfo", false)) {
            mTileDebugLayer.setMap(this.mapView.getController());
        } else {
            mTileDebugLayer.setMap(null);
        }

        // Created once and destroyed in onDestroy.
        if (this.mSmartInfoWindowAdapter == null) {
            this.mSmartInfoWindowAdapter = new SmartInfoWindowAdapter(this.mapView.getController());
            this.mapView.getController().setInfoWindowAdapter(this.mSmartInfoWindowAdapter);
        }

        this.updateGoogleMapPadding();
        this.restoreMapMode();

        this.mMapAlreadySetup = true;
    }

    /**
     * Applies the current map type, swaps the additional overlay to match the preferences, and
     * sets the buildings layer and license text.
     */
    public void updateMapTypeAndLayer() {
        MapComponentHelper helper = new MapComponentHelper();
        BaseMapType mapType = helper.getCurrentCartoMapType();
        if (mapType instanceof RasterDownloadableMapType) {
            RasterDownloadableMapType rasterMapType = (RasterDownloadableMapType) mapType;
            GLVPreferenceManager preferences = App.getPreferences();
            // Upscaled tiles are only used when HD is wanted but the map type is not HD
            boolean falseHD = preferences.getBoolean("app.display.map.isHD", true) && !helper.getCurrentMaptype().isHD();
            // Upscaling is on when HD is wanted and the chosen type is not HD; the base tile cache
            // is cleared whenever upscaling is on.
            rasterMapType.setFalseHDEnabled(falseHD);
            if (falseHD) {
                this.mapView.getController().cleanBaseMapTileCache();
            }
        }
        this.mapView.getController().setMapType(mapType);

        IdentifiableOverlay overlay = helper.getCurrentCartoMapLayer();
        // Four cases: same-named overlay kept; different one replaced; none wanted removes the
        // old; none present adds the new.
        if (this.mAdditionalLayer != null && overlay != null) {
            if (!this.mAdditionalLayer.getName().equals(overlay.getName())) {
                this.mAdditionalLayer.setMap(null);
                this.mAdditionalLayer = overlay;
                overlay.setMap(this.mapView.getController());
            }
        } else if (this.mAdditionalLayer != null) {
            this.mAdditionalLayer.setMap(null);
            this.mAdditionalLayer = null;
        } else if (overlay != null) {
            this.mAdditionalLayer = overlay;
            overlay.setMap(this.mapView.getController());
        }

        if (this.mAdditionalLayer != null) {
            // Transparency is a percentage: the default 20 gives alpha 0.8.
            float alpha = 1 - App.getPreferences().getInt("app.display.layer.alpha", 20) / 100f;
            if (mAdditionalLayer instanceof RasterLayer) {
                ((RasterLayer) this.mAdditionalLayer).setAlpha(alpha);
            } else if (mAdditionalLayer instanceof VectorLayer) {
                ((VectorLayer) this.mAdditionalLayer).setAlpha(alpha);
            }
        }

        // While buildings are on, the layer is rebuilt on every call so it uses the current style;
        // map types that are not styled vector types leave the buildings layer as it is.
        if (mapType instanceof StyledVectorMapType) {
            StyledVectorMapType vectorMapType = (StyledVectorMapType) mapType;
            if (display3dBuildings) {
                if (this.mBuildingsLayer != null) {
                    this.mBuildingsLayer.setMap(null);
                    this.mBuildingsLayer = null;
                }
                this.mBuildingsLayer = PlatformSpecificUtils.createBuildingLayer(vectorMapType.getStyle());
                this.mBuildingsLayer.setMap(this.mapView.getController());
            } else {
                if (this.mBuildingsLayer != null) {
                    this.mBuildingsLayer.setMap(null);
                    this.mBuildingsLayer = null;
                }
            }
        }

        MapType currentMaptype = helper.getCurrentMaptype();
        // The license text is replaced unless a debug preference reserves that zone.
        if (!App.getPreferences().getBoolean("app.debug.showMapOrientationModeInCopyrightZone", false)) {
            setMapLicenseText(currentMaptype.getCopyright(), currentMaptype.getCopyrightUrl());
        }
    }

    public void onMapUpdate() {
        // After this check the trail and record layers exist, since onMapReady created them.
        if (!this.mapView.getController().isReady()) {
            return;
        }

        GLog.d("MapFragment", "onMapUpdate");

        updateMapTypeAndLayer();

        mTrailLayer.setStyle(TrailStyle.fromTrailPreferences());

        mRecordLayer.setStyle(TrailStyle.fromRecordPreferences());

        // Attaches the running record or empties the layer, so a recording stopped elsewhere
        // disappears from the map.
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (recorderService != null && RecordManager.isRecording()) {
            this.mRecordLayer.setRecord(recorderService.getRecord());
        } else {
            mRecordLayer.setRecord(null);
        }

        if (mTileDebugLayer != null) {
            if (App.getPreferences().getBoolean("app.debug.showTileInfo", false)) {
                mTileDebugLayer.setMap(this.mapView.getController());
            } else {
                mTileDebugLayer.setMap(null);
            }
        }

        // An empty saved trail ID means the trail was closed elsewhere, so the map closes it too.
        if (App.getPreferences().getString("app.openedTrail.id", "").equals("")) {
            this.closeOpenedTrail();
        }
    }

    public void moveMapToBBOX(BBOX bbox) {
        // Before the map is ready the box is kept as a string for onMapReady; goTo is still called
        // whenever the view exists.
        if (this.mapView == null || !this.mapView.getController().isReady()) {
            // We cannot zoom to a BBOX since the mapview is not ready,
            // store the BBOX and put it on the mapView when it is ready
            this.mOverwritePosFromBBOX = bbox.toString();
        }
        if (this.mapView != null) {
            this.setMapMode(MapFragment.MAP_MODE_NONE);
            this.mapView.getController().goTo(bbox);
        }
        // Resets stored tilt and orientation so later camera updates stay flat and north-up.
        this.mAnimationTilt = 0;
        this.mAnimationOrientation = 0;
    }

    /**
     * Called by the host for each floating button: remembers it, sets its icon, visibility and
     * position for the current page and screen mode, and installs its click handler.
     */
    public void prepareFloatingActionButton(FloatingActionButton fab, boolean animate) {
        if (fab.getId() == R.id.fabGPS) {
            this.fabGPS = fab;
        }

        if (fab.getId() == R.id.fabRecord0) {
            this.fabRecord0 = fab;
        }

        if (fab.getId() == R.id.fabRecord1) {
            this.fabRecord1 = fab;
        }

        if (fab.getId() == R.id.fabRecord2) {
            this.fabRecord2 = fab;
        }

        // In full screen only the GPS button stays, moved to the bottom edge; the others are
        // hidden.
        if (isFullScreen()) {
            if (fab.getId() == R.id.fabGPS) {
                animateGPSButtonMoveIfNeeded(fab, isFullScreen(), animate);
                FloatingActionButtonWrapper.wrap(fab).show(true);
            } else {
                FloatingActionButtonWrapper.wrap(fab).hide(true);
            }
        } else {
            // The actions button sits 18 dp below the panel's top edge: a 68 dp panel gives a 50
            // dp bottom margin.
            int panelHeight = splMain.getPanelHeight();
            if (fab.getId() == R.id.fabActions) {
                // Set the bottom margin from the panel height
                int bottomMargin = panelHeight - DPI.toPixels(18);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                layoutParams.bottomMargin = bottomMargin;
                fab.setLayoutParams(layoutParams);
            }
            if (fab.getId() == R.id.fabActions) {

                // Page 0 shows stop while navigating, go with a trail open and discover otherwise;
                // pages 2 and 4 show stop while recording or live.
                if (mBSF.getSelectedPage() == 0) {
                    if (isTrailOpened() && isInNavigationMode()) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_navigation_stop_black_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(R.color.colorSucceed)));
                    } else if (isTrailOpened()) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_navigation_go_black_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_discover_black_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                    }
                } else if (mBSF.getSelectedPage() == 1) {
                    FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_place_black_48dp);
                    fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                } else if (mBSF.getSelectedPage() == 2) {
                    if (isRecording()) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_stop_black_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(R.color.colorSucceed)));
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_fiber_manual_record_white_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                    }
                } else if (mBSF.getSelectedPage() == 3) {
                    FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_layers_transparent_black_24dp);
                    fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                } else if (mBSF.getSelectedPage() == 4) {
                    if (isLive()) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_stop_black_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(R.color.colorSucceed)));
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_live_24dp);
                        fab.setBackgroundTintList(ColorStateList.valueOf(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)));
                    }
                }

                // Hidden while the sheet is expanded.
                if (mBSF.isExpanded()) {
                    FloatingActionButtonWrapper.wrap(fab).hide(true);
                } else {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                }
            } else if (fab.getId() == R.id.fabGPS) {
                // Moved back above the panel when leaving full screen, then hidden while the sheet
                // is expanded; a walk orientation gets a border.
                animateGPSButtonMoveIfNeeded(fab, isFullScreen(), animate);

                if (mBSF.isExpanded()) {
                    FloatingActionButtonWrapper.wrap(fab).hide(true);
                } else {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    String guideMode = App.getPreferences().getString("app.navigation.orientationMode", "compass");
                    if (guideMode.equals("walk")) {
                        FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.VISIBLE);
                    } else {
                        FloatingActionButtonWrapper.wrap(this.fabGPS).setBorderVisibilityIfAvailable(View.INVISIBLE);
                    }
                }
            } else if (fab.getId() == R.id.fabRecord0) {
                // Markers toggle: shown on page 0 with a trail open and the sheet collapsed, icon
                // following the markers preference.
                if (mBSF.getSelectedPage() == 0 && !mBSF.isExpanded()
                        && isTrailOpened()) {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    if (App.getPreferences().getBoolean("app.display.map.markers", true)) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_fab_markers_on);
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_fab_markers_off);
                    }
                } else {
                    FloatingActionButtonWrapper.wrap(fab).hide(true);
                }
            } else if (fab.getId() == R.id.fabRecord1) {
                // Second button: back to the start on the trail page, places filter on the places
                // page, back to the record's start while recording.
                if (mBSF.getSelectedPage() == 0 && !mBSF.isExpanded()
                        && isTrailOpened()) {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_back_black_24dp);
                } else if (mBSF.getSelectedPage() == 1 && !mBSF.isExpanded()) {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    FloatingActionButtonWrapper.wrap(fab).setImageResource(com.fenvelin.universal.R.drawable.ic_filter_black_24dp);
                } else if (mBSF.getSelectedPage() == 2 && !mBSF.isExpanded()
                        && isRecording()) {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_back_black_24dp);
                } else {
                    FloatingActionButtonWrapper.wrap(fab).hide(true);
                }

                // The photo button appears only while recording.
                if (!isRecording()) {
                    this.mShowPhotoButton = false;
                    this.imbPhoto.setVisibility(View.GONE);
                } else {
                    this.imbPhoto.setVisibility(View.VISIBLE);
                }

            } else if (fab.getId() == R.id.fabRecord2) {
                // Third button: external directions on page 0 (hidden while navigating), places
                // visibility on page 1, pause or resume while recording, and fitness settings when
                // not recording and a provider exists.
                if (mBSF.getSelectedPage() == 0 && !mBSF.isExpanded()
                        && isTrailOpened()) {
                    if (isInNavigationMode()) {
                        FloatingActionButtonWrapper.wrap(fab).hide(true);
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).show(true);
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_directions_black_24dp);
                    }
                } else if (mBSF.getSelectedPage() == 1 && !mBSF.isExpanded()) {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    if (App.getPreferences().getBoolean("app.logic.displayUserPlaces", true)) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_eye_black_24dp);
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_noteye_black_24dp);
                    }
                } else if (mBSF.getSelectedPage() == 2 && !mBSF.isExpanded()) {
                    if (isRecording()) {
                        FloatingActionButtonWrapper.wrap(fab).show(true);
                        if (isRecordPaused()) {
                            FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_fiber_manual_record_white_24dp);
                        } else {
                            FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_pause_white_24dp);
                        }
                    } else {
                        if (PlatformSpecificUtils.getFitnessProvider() != null) {
                            FloatingActionButtonWrapper.wrap(fab).show(true);
                            FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_fitnessapp);
                        } else {
                            FloatingActionButtonWrapper.wrap(fab).hide(true);
                        }
                    }
                } else if (mBSF.getSelectedPage() == 2 && isRecording() && !mBSF.isExpanded()) {
                    FloatingActionButtonWrapper.wrap(fab).show(true);
                    if (isRecordPaused()) {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_fiber_manual_record_white_24dp);
                    } else {
                        FloatingActionButtonWrapper.wrap(fab).setImageResource(R.drawable.ic_pause_white_24dp);
                    }
                } else {
                    FloatingActionButtonWrapper.wrap(fab).hide(true);
                }
            }
        }

        // The handler reads the selected page at click time, not when the button was prepared.
        fab.setOnClickListener(v -> {
            if (fab.getId() == R.id.fabActions) {
                if (mBSF.getSelectedPage() == 0) {
                    if (isTrailOpened() && isInNavigationMode()) {
                        askForStopGPSTracker();
                    } else if (isTrailOpened()) {
                        // The provider is looked up again before starting, then
                        // prepareStartTracker checks the loop start and fitness options.
                        mFitnessProvider = PlatformSpecificUtils.getFitnessProvider();
                        prepareStartTracker();
                    } else // Go to the list
                    {
                        ((MainActivity) getActivity()).setCurrentTab(1);
                    }
                } else if (mBSF.getSelectedPage() == 1) {
                    // Open the place creation method chooser
                    CreatePlaceMethodChooserDialogFragment.newInstance(-120).show(getActivity());
                } else if (mBSF.getSelectedPage() == 2) {
                    // While recording, the actions button asks whether to save, erase or cancel;
                    // otherwise the fitness setup precedes the recorder start.
                    if (this.isRecording()) {
                        String[] buttonsString = new String[]{getString(R.string.save), getString(R.string.word_erase), getString(android.R.string.cancel)};

                        new DialogBuilder(getActivity(), -108).setCaption(R.string.dialog_caption_recording_what_to_do)
                                .setButtons(buttonsString)
                                .build();
                    } else {
                        prepareFitnessForStartRecorder();
                    }
                } else if (mBSF.getSelectedPage() == 3) {

                    displayOverlaysPopup(fab);

                } else if (mBSF.getSelectedPage() == 4) {
                    if (isLive()) {
                        askForStopBeacon();
                    } else {
                        prepareStartBeacon();
                    }
                }
            } else if (fab.getId() == R.id.fabGPS) {
                // Status 5 shows the permission error and then continues with the checks below;
                // statuses 4, 2 and 3 show their message and stop; any other status goes on to
                // change the mode.
                GLVLocationProviderStatus providerStatus = LocationManagerFactory.getLocationManager()
                        .getGPSProviderStatus();
                if (providerStatus.getStatus() == 5) {
                    presentNoGPSPermissionError();
                }
                if (providerStatus.getStatus() == 4) {
                    presentNoGPSError();
                    return;
                } else if (providerStatus.getStatus() == 2) {
                    presentWarningAboutLocationMissing();
                    return;
                } else if (providerStatus.getStatus() == 3) {
                    // Status 3 with a resolvable exception launches its resolution; without one
                    // the generic warning is shown.
                    if (providerStatus.getData() == null) {
                        presentWarningAboutLocationMissing();
                    } else {
                        presentResolutionForLocation((ResolvableApiException) providerStatus.getData());
                    }
                    return;
                }
                String guideMode = App.getPreferences().getString("app.navigation.orientationMode", "compass");

                // In compass mode with walk orientation and a compass available, a tap first
                // switches to compass heading instead of leaving compass mode.
                if (getMapMode() == MapFragment.MAP_MODE_COMPASS && guideMode.equals("walk") && GLVCompassManager.instance().isCompassAvailable()) {
                    switchOrientationMode();
                } else {
                    switchGPSState();
                }
            } else if (fab.getId() == R.id.fabRecord0) {
                if (mBSF.getSelectedPage() == 0) {
                    // Toggles markers by inverting the stored preference.
                    setMarkersVisibility(!App.getPreferences().getBoolean("app.display.map.markers",
                            true));

                }
            } else if (fab.getId() == R.id.fabRecord1) {
                if (mBSF.getSelectedPage() == 0) {
                    if (this.getActivity() != null) {
                        ((MainActivity) getActivity()).navToPoint(getOpenedTrail().getLocation(), true);
                    }
                } else if (mBSF.getSelectedPage() == 1) {
                    //Filter on the places
                    this.openFilterForUserPlaces();

                } else if (mBSF.getSelectedPage() == 2) {
                    //Navigate to the first point of the record
                    if (this.getActivity() != null) {
                        // Navigates to the first point of the record's location path; any missing
                        // link or an empty path does nothing.
                        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
                        if (recorderService != null) {
                            Record record = recorderService.getRecord();
                            if (record != null) {
                                RecordDatabase recordDatabase = record.getDatabase();
                                if (recordDatabase != null) {
                                    LocationPath recordTrace = recordDatabase.getLocationPath();
                                    if (recordTrace != null && recordTrace.getCountOfPoints() > 0) {
                                        Location firstPoint = AndroidLocationConverter.toAndroidLocation(recordTrace.getLocationAtIndex(0));
                                        ((MainActivity) getActivity()).navToPoint(firstPoint, true);
                                    }
                                }
                            }

                        }
                    }
                }
            } else if (fab.getId() == R.id.fabRecord2) {
                if (mBSF.getSelectedPage() == 0) {
                    if (!isInNavigationMode()) {
                        // Hands the trail's start location to an external navigation app, unless
                        // navigation is already running here.
                        IntentUtils.sendNavigationIntent(getActivity(), getOpenedTrail().getLocation());
                    }
                } else if (mBSF.getSelectedPage() == 1) {
                    this.switchUserPlacesVisibility();
                } else if (mBSF.getSelectedPage() == 2) {
                    if (isRecording()) {
                        askForPauseGPSRecorder();
                    } else {
                        // With no recording, opens the data-health settings screen through the
                        // app's URI scheme.
                        Uri uri = new AppUriBuilder().screen("settings").object(SettingsActivity.DataHealthPreferenceFragment.class.getName()).build();
                        new AppUriResolver(uri).exec(getContext());
                    }
                }
            }
        });

        if (fab.getId() == R.id.fabGPS) {

            // The GPS button's icon is refreshed as soon as it is known; the long-click handler
            // returns false, so the long click is not consumed.
            this.updateGPSButtonUI();
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }

    private void switchUserPlacesVisibility() {
        // The variable holds the current visibility: when places are shown (true), the preference
        // becomes false and the markers are hidden.
        boolean hide = App.getPreferences().getBoolean("app.logic.displayUserPlaces", true);
        App.getPreferences().putBoolean("app.logic.displayUserPlaces", !hide);
        if (this.mPlacesLayer != null) {
            this.mPlacesLayer.setMarkersHidden(hide);
        }

        updateUI(false);
    }

    private void openFilterForUserPlaces() {
        // The current criteria go to the filter screen, started by the host activity with request
        // code 6598.
        if (mPlacesLayer == null) return;
        ArrayList<FilterCriteriaElement> criteriasCalled = mPlacesLayer.getFilter().getCriterias();
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("elementFilterType", 1);
        intent.putExtra("filtersIdentifier", "filters_places_map");
        intent.putExtra("proximityMandatory", 2);
        intent.putParcelableArrayListExtra("criterias", criteriasCalled);
        getActivity().startActivityForResult(intent, 6598);
    }

    /**
     * Moves the GPS button's frame to the bottom edge in full screen and back above the panel
     * otherwise. Each branch animates only when the rule differs, so repeated calls do not restart
     * it.
     */
    private void animateGPSButtonMoveIfNeeded(FloatingActionButton fab, boolean full, boolean animate) {
        if (full) {
            FrameLayout fl = (FrameLayout) fab.getParent();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fl.getLayoutParams();
            if (!hasRule(lp.getRules(), RelativeLayout.ALIGN_PARENT_BOTTOM)) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!hasRule(lp.getRules(), RelativeLayout.ALIGN_PARENT_BOTTOM)) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        // Full screen: bottom margin goes from 80 dp to 5 dp; with duration 0 the
                        // end state applies at once.
                        lp.bottomMargin = DPI.toPixels(80f - 75f * (interpolatedTime));
                        fl.setLayoutParams(lp);
                    }
                };
                if (animate) {
                    a.setDuration(300);
                } else {
                    a.setDuration(0);
                }
                fl.startAnimation(a);
            }
        } else {
            FrameLayout fl = (FrameLayout) fab.getParent();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fl.getLayoutParams();
            if (hasRule(lp.getRules(), RelativeLayout.ALIGN_PARENT_BOTTOM)) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (hasRule(lp.getRules(), RelativeLayout.ALIGN_PARENT_BOTTOM)) {
                            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        // Leaving full screen: the margin runs from -80 dp at the start to 5 dp at
                        // the end.
                        lp.bottomMargin = DPI.toPixels(-(80f - 85f * (interpolatedTime)));
                        fl.setLayoutParams(lp);
                    }
                };
                if (animate) {
                    a.setDuration(300);
                } else {
                    a.setDuration(0);
                }
                fl.startAnimation(a);
            }
        }
    }

    private boolean hasRule(int[] rules, int ruleToCheck) {
        // getRules is indexed by the rule verb, and 0 there means the rule is unset.
        return rules[ruleToCheck] != 0;
    }

    /**
     * Inflates the overlay menu into a MenuBuilder to feed a popup list; the slope item is checked
     * from the preference. A tap maps its list position back to the menu item, and only the slope
     * item triggers an action.
     */
    private void displayOverlaysPopup(FloatingActionButton anchorView) {
        ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());
        listPopupWindow.setAnchorView(anchorView);
        listPopupWindow.setDropDownGravity(Gravity.TOP);

        MenuInflater menuInflater = new MenuInflater(getContext());
        Menu menu = new MenuBuilder(getContext()).getRootMenu();
        menuInflater.inflate(R.menu.popup_overlays, menu);

        menu.findItem(R.id.overlay_slope).setChecked(App.getPreferences().getBoolean("app.map.displaySlope", false));

        listPopupWindow.setAdapter(new PopupMenuAdapter(getContext(), menu));
        listPopupWindow.setContentWidth(DPI.toPixels(175f));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                MenuItem clickedMenuItem = menu.getItem(position);
                if (clickedMenuItem.getItemId() == R.id.overlay_slope) {
                    switchSlopeDisplay();
                }
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

    public void askForStopGPSTracker() {
        // Stop and continue are offered in that order under dialog identifier -110.
        String[] buttonsString = new String[]{getString(R.string.stop), getString(R.string.word_continue)};

        new DialogBuilder(getActivity(), -110).setCaption(R.string.dialog_caption_stop_tracking).setButtons(buttonsString)
                .build();

    }

    public void askForStopBeacon() {
        String[] buttonsString = new String[]{getString(R.string.stop), getString(R.string.word_continue)};
        new DialogBuilder(getActivity(), -144).setCaption(R.string.dialog_caption_stop_beacon).setButtons(buttonsString)
                .build();
    }

    /**
     * Does nothing when the service is not bound.
     */
    private void askForPauseGPSRecorder() {
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (recorderService == null) {
            return;
        }

        Record record = recorderService.getRecord();

        // 20: record running
        if (record.getState() == 20) {
            String[] buttonsString = new String[]{getString(R.string.word_pause), getString(android.R.string.cancel)};

            new DialogBuilder(getActivity(), -113).setCaption(R.string.dialog_caption_pause_record).setButtons(buttonsString)
                    .build();
        } else {
            pauseOrResumeRecorder();
        }

    }

    private enum StartActionType {
        RECORD,
        TRAIL,
    }

    /**
     * The battery help, when needed, runs first and starts tracking through its callback;
     * otherwise tracking starts at once.
     */
    public void startTracker() {
        boolean shouldDisplay = shouldBatteryDialogBeShown(StartActionType.TRAIL);

        if (shouldDisplay) {
            SityTrailBatteryBackgroundHelper batteryHelper = new SityTrailBatteryBackgroundHelper(getActivity(),
                    AndroidBatteryBackgroundHelper.Kind.PreEmptive);
            batteryHelper.displayHelpIfNeeded(() -> {
                handleUiStartTracker();
            });
        } else {
            handleUiStartTracker();
        }
    }

    /**
     * The help is offered for whichever of recording and trail following starts first: a recording
     * only when no trail run is active, a trail only when no recording runs.
     */
    private boolean shouldBatteryDialogBeShown(StartActionType type) {

        if (type == StartActionType.RECORD) {
            return !mIsTrailRun;
        } else {
            return !isRecording();
        }
    }

    private void handleUiStartTracker() {
        this.checkLocationProviderAvailability();
        // Without any GPS provider the start is refused with an error.
        if (LocationManagerFactory.getLocationManager().getGPSProviderStatus() == GLVLocationProviderStatus.NOT_FOUND) {
            presentNoGPSError();
            return;
        }
        GPSTrackerServiceController.instance().start();
        AudioUtils
                .playSound(getActivity(), R.raw.follow_start_bell);
        // Starts following the trail in compass mode with a bell; switchToCompassMode then sets
        // the tilt from the 3D preference.
        mAnimationTilt = mapView.getController().getMaximumTilt();
        this.switchToCompassMode();
        this.updateUI(true);
        checkPowerSaveMode();

        mIsTrailRun = true;
    }

    /**
     * Notifies the host, resets the camera, may open the trail-done screen, then stops the
     * controller.
     */
    public void stopGPSTracker() {
        GPSTrackerService tracker = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        mListener.onFragmentInteraction(this, Uri.parse("event://navigationClose"), null);
        mAnimationTilt = 0;
        mAnimationOrientation = 0;
        // A camera bound to the location stays bound in following mode; a free camera stays free.
        if (this.getMapMode() != MAP_MODE_NONE)
            this.setMapMode(MAP_MODE_FOLLOWING);
        this.updateUI(true);

        if (!App.getPreferences().getBoolean("app.logic.trailReviewed", false)) {
            int currentProgressKey;
            // Progress comes from the live tracker when it has checkpoint state, otherwise from
            // the saved checkpoint state.
            if (tracker != null && tracker.getCheckpointIndicator() != null && tracker.getCheckpointIndicator().getCheckpointsState() != null) {
                currentProgressKey = tracker.getCheckpointIndicator().getCheckpointsState().getProgressState();
            } else {
                currentProgressKey = CheckpointsState.getSavedCheckpointsState(true).getProgressState();
            }
            // Only progress states 3 and 4 lead on, and only with an account and a positive trail
            // ID.
            if (currentProgressKey == 3 || currentProgressKey == 4) {
                // If an account is associated, display the trail done activity
                if (GLVSityAccountDataManager.instance().hasAccount() && getOpenedTrail().getID() > 0) {
                    Intent intent = new Intent(this.getActivity(),
                            TrailDoneActivity.class);
                    intent.putExtra("trailID", getOpenedTrail().getID());
                    this.startActivity(intent);


                }
            }
        }
        // Stopped after the progress was read, since the live tracker's checkpoints are needed
        // above.
        GPSTrackerServiceController.instance().stop();
        // A second redraw 100 ms later lets the UI reflect the stopped service.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MapFragment.this.updateUI(true);
            }
        }, 100);
        mIsTrailRun = false;
    }

    public void startBeacon(Beacon beacon) {
        BeaconServiceController.instance().start(beacon);
        updateUI(true);
    }

    public void stopBeacon() {
        BeaconServiceController.instance().stop();
        updateUI(true);
    }

    /**
     * Stops tracking and clears checkpoints without the UI updates stopGPSTracker performs.
     */
    public void clearGPSTracker() {
        GPSTrackerServiceController.instance().stop();
        GPSTrackerServiceController.instance().clearCheckpoints();
    }

    public void prepareStartTracker() {
        prepareStartTracker(true);
    }

    /**
     * Before following a loop trail, checks whether the user stands mid-loop; if so, and smart
     * actions are on, a dialog offers to move the loop's start, otherwise tracking starts with or
     * without a fitness workout.
     */
    public void prepareStartTracker(boolean checkLoopStart) {
        // Warn the user that the first waypoint position will be changed.
        boolean startChange = false;
        if (checkLoopStart) {
            GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();

            // Requires a valid and accurate fix, and guide mode 1.
            if (locationManager.isLocationValid() && locationManager.isLocationAccurate()) {
                Location location = locationManager.getLocation();

                if (App.getPreferences().getInt("app.logic.currentGuideMode", 0) == 1 && isLocationCandidateForLoopStartChange(location, true)) {
                    startChange = true;
                }
            }
        }

        boolean smartActions = App.getPreferences().getBoolean("app.navigation.smartActions", true);

        if (startChange && smartActions) {
            new DialogBuilder(getActivity(), -146).setTitle(R.string.dialog_title_smart_action)
                    .setIcon(R.drawable.ic_smart_action)
                    .setCaptionHtml(getString(R.string.message_purpose_change_loop_start) + "<br><br>" + getString(R.string.warning_change_loop_start_roadbook))
                    .setButtons(new int[]{com.fenvelin.libs.R.string.yes, com.fenvelin.libs.R.string.no})
                    .build();

        } else {
            if (mFitnessProvider != null) {
                boolean fitnessSettings = App.getPreferences().getBoolean("app.user.health.googlefit.enabled", false);
                if (!fitnessSettings) {
                    startTracker();
                } else {
                    try {
                        Trail trail = getOpenedTrail();
                        Category category = trail.getMainCategory();
                        // A trail without a main category uses category 100 for the workout.
                        if (category == null) {
                            category = new Category();
                            category.setID(100);
                        }
                        GLVWorkout workout = new GLVWorkout(trail.getName(), mFitnessProvider.getActivityFromSityTrailCategory(category), "SityTrail workout");
                        mFitnessProvider.start(workout);
                        startTracker();
                    } catch (PermissionDeniedException e) {
                        GLog.d(this, "Google Fit permission denied");
                        startTracker();
                    }
                }

            } else {
                startTracker();
            }
        }
    }

    /**
     * A trail is a candidate when its trace is a loop by isLoop(200). With projection the point
     * must also lie on track with total, traveled and remaining distances above 200: 5000, 1200
     * and 3800 qualifies, while 150 traveled does not.
     */
    private boolean isLocationCandidateForLoopStartChange(Location location, boolean checkProjection) {
        boolean result = false;
        if (this.isTrailOpened() && getOpenedTrail() != null && getOpenedTrail().getDetails() != null
                && getOpenedTrail().getDetails().getTrace() != null) {
            LocationPath track = getOpenedTrail().getDetails().getTrace().toLocationPath();
            if (track.isLoop(200)) {
                if (checkProjection) {
                    ProjectedLocation prjLocation = Trace.getProjectedLocation(track, location);
                    if (prjLocation.isOnTrack()) {
                        if (prjLocation.getTotalDistance() > 200
                                && prjLocation.getTraveledDistance() > 200
                                && prjLocation.getRemainingDistance() > 200) {
                            result = true;
                        }
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The beacon needs a premium subscription, an account and a connection; any failure shows a
     * message instead of the settings dialog.
     */
    public void prepareStartBeacon() {
        if (SubscriptionUtils.isPremium() && GLVSityAccountDataManager.instance().hasAccount()) {
            if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                new DialogBuilder(getActivity(), DIALOG_DUMMY).setCaption(R.string.error_feature_no_internet_connection).setButtons(new int[]{android.R.string.ok}).build();
            } else {
                BeaconSettingsDialogFragment.newInstance(-145).show(getActivity());
            }

        } else {
            new DialogBuilder(getActivity(), DIALOG_DUMMY).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
        }
    }

    /**
     * With a provider and fitness enabled, builds the workout before recording; an unset activity
     * (key -1) opens the chooser when no tracking runs, and onActivityResult then starts the
     * recorder.
     */
    public void prepareFitnessForStartRecorder() {

        if (mFitnessProvider != null) {
            int activityKey = Integer.parseInt(App.getPreferences().getString("app.user.health.defaultActivity", "-1"));
            boolean isTracking = App.getPreferences().getBoolean("app.logic.isTracking", false);
            boolean fitnessSettings = App.getPreferences().getBoolean("app.user.health.googlefit.enabled", false);

            if (fitnessSettings) {
                if (activityKey == -1 && !isTracking) {
                    Intent intent = new Intent(getActivity(), ChooseFitnessActivity.class);
                    getActivity().startActivityForResult(intent, ChooseFitnessActivity.REQUEST_CHOOSE_ACTIVITY);
                } else {
                    FitnessProvider fitnessProvider = PlatformSpecificUtils.getFitnessProvider();

                    Category category = new Category();
                    category.setID(activityKey);

                    String activity = "";
                    // Key 200 yields the cycling label; any key not listed, such as 900, yields
                    // the other-activity label.
                    switch (activityKey) {
                        case 100:
                            activity = App.getGlobalResources().getString(R.string.word_fitness_activity_hiking);
                            break;
                        case 103:
                            activity = App.getGlobalResources().getString(R.string.word_fitness_activity_running);
                            break;
                        case 200:
                            activity = App.getGlobalResources().getString(R.string.word_fitness_activity_cycling);
                            break;
                        case 300:
                            activity = App.getGlobalResources().getString(R.string.word_fitness_activity_horsing);
                            break;
                        case 500:
                            activity = App.getGlobalResources().getString(R.string.word_fitness_activity_skiing);
                            break;
                        default:
                            activity = App.getGlobalResources().getString(R.string.word_fitness_activity_other);
                            break;

                    }
                    // The workout name is the activity label, the localized word_of string and the
                    // full-format date in the default locale.
                    String date = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date());
                    String whenWorkout = App.getGlobalResources().getString(R.string.word_of) + " " + date;
                    String name = activity + " " + whenWorkout;
                    mCurrentWorkout = new GLVWorkout(name, fitnessProvider.getActivityFromSityTrailCategory(category), "SityTrail workout");

                    startRecorder();
                }
            } else {
                startRecorder();
            }
        } else {
            startRecorder();
        }
    }

    /**
     * Same battery-help gate as startTracker, applied to recording.
     */
    public void startRecorder() {
        boolean shouldDisplay = shouldBatteryDialogBeShown(StartActionType.RECORD);

        if (shouldDisplay) {
            SityTrailBatteryBackgroundHelper batteryHelper = new SityTrailBatteryBackgroundHelper(getActivity(),
                    AndroidBatteryBackgroundHelper.Kind.PreEmptive);
            batteryHelper.displayHelpIfNeeded(() -> {
                handleUiStartRecorder();
            });
        } else {
            handleUiStartRecorder();
        }
    }

    private void handleUiStartRecorder() {
        GLog.d("WearCommunicator", "startRecorder1");
        // Without any GPS provider recording is refused.
        if (LocationManagerFactory.getLocationManager().getGPSProviderStatus() == GLVLocationProviderStatus.NOT_FOUND) {
            presentNoGPSError();
            return;
        }
        // Markers are shown so recorded media are visible.
        this.setMarkersVisibility(true);
        GLog.d("WearCommunicator", "startRecorder2");
        AudioUtils.playSound(getActivity(), com.fenvelin.universal.R.raw.record_start_bell);

        App.getPreferences();

        // A new recording starts only when none runs, with mCurrentWorkout when one was built.
        if (!RecordManager.isRecording()) {
            if (mCurrentWorkout != null) {
                GPSRecorderServiceController.instance().start(mCurrentWorkout);
            } else {
                GPSRecorderServiceController.instance().start();
            }
        }
        this.updateUI(true);

        boolean smartActions = App.getPreferences().getBoolean("app.navigation.smartActions", true);

        //Smart behavior here !
        if (getOpenedTrail() != Trail.NONE && getOpenedTrail() != null && !isInNavigationMode() && smartActions) {

            Location currentLocation = LocationManagerFactory.getLocationManager().getLastLocation();
            if (currentLocation != null) {
                Track track = new Track(AndroidLocationConverter.toLocations(getOpenedTrail().getDetails().getTrace().getSegments()));
                ProjectionAlgorithm pa = new ProjectionAlgorithm(track, 50);
                ProjectedLocation projectedLoc = pa.project(AndroidLocationConverter.toLocation(currentLocation));
                if (projectedLoc != null) {
                    double distToTrail = GeoUtils.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), projectedLoc.getLatitude(), projectedLoc.getLongitude());
                    //Consider that if there are less than 250 meter between the GPS position and the trail, the user may want to start following
                    if (distToTrail < 250) {
                        new DialogBuilder(getActivity(), -116).setTitle(R.string.dialog_title_smart_action)
                                .setIcon(R.drawable.ic_smart_action)
                                .setCaption(R.string.message_purpose_start_follow)
                                .setButtons(new int[]{com.fenvelin.libs.R.string.yes, com.fenvelin.libs.R.string.no})
                                .build();
                    } else {
                        checkPowerSaveMode();
                    }
                } else {
                    checkPowerSaveMode();
                }
            } else {
                checkPowerSaveMode();

            }
        } else {
            checkPowerSaveMode();
        }
    }

    /**
     * Warns when the device is in power-save mode.
     */
    private void checkPowerSaveMode() {
        if (PowerUtils.isInPowerSaveMode()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY).setTitle(R.string.dialog_title_power_save_mode).setCaption(R.string.dialog_caption_power_save_mode)
                    .setButtons(new int[]{android.R.string.ok}).build();
        }
    }

    /**
     * While the service is not yet bound the call retries every 50 ms, with no limit on retries.
     */
    public void stopRecorder() {
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (recorderService == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRecorder();
                }
            }, 50);
        } else {
            recorderService.stopRecord();
            this.updateUI(true);

            // A denied fitness permission is logged and the recording still stops.
            if (mFitnessProvider != null) {
                try {
                    mFitnessProvider.stop();
                } catch (PermissionDeniedException e) {
                    GLog.d("FITNESS_PROVIDER", e.getMessage());
                }
            }
        }
    }

    /**
     * Retries every 50 ms while unbound, like stopRecorder.
     */
    public void pauseOrResumeRecorder() {
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (recorderService == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseOrResumeRecorder();
                }
            }, 50);
        } else {
            // A paused record whose database is too big cannot resume; a running one can still be
            // paused.
            if (recorderService.getRecord().getDatabase().isTooBig() && recorderService.getRecord().isPaused()) {
                new DialogBuilder(getActivity(), DIALOG_DUMMY).setTitle(R.string.notification_title_record_too_big)
                        .setCaption(R.string.notification_caption_record_too_big)
                        .setButtons(new int[]{android.R.string.ok})
                        .build();
                return;
            }
            // 20: running, 21: paused
            if (recorderService.getRecord().getState() == 20) {
                recorderService.pauseRecord();
            } else if (recorderService.getRecord().getState() == 21) {
                recorderService.resumeRecord();

            }
            this.updateUI(true);
        }
    }

    /* Animation of rlUILayout */
    private void adaptRelativeLayoutWithAnimation(boolean enteringImmersif, boolean updateMapButtonsState) {
        if (enteringImmersif) {
            this.adaptRelativeLayoutWithAnimation(DPI.toPixels(0), DPI.toPixels(20), updateMapButtonsState);
        } else {
            TypedArray abSizeTypedArray = this.getContext().getTheme().obtainStyledAttributes(new int[]{com.fenvelin.libs.R.attr.actionBarSize});
            int abSize = (int) abSizeTypedArray.getDimension(0, 0);
            abSizeTypedArray.recycle();

            this.adaptRelativeLayoutWithAnimation(abSize, DPI.toPixels(20), updateMapButtonsState);
        }
    }

    /**
     * Animates or sets the UI layer's margins. Over the short animation time each frame adds the
     * fraction of the change: from a 56 px top margin to 0, the halfway frame sets 28.
     */
    private void adaptRelativeLayoutWithAnimation(int topMargin, int bottomMargin, boolean updateMapButtonsState) {
        int originMarginTop = ((RelativeLayout.LayoutParams) this.rlUILayout.getLayoutParams()).topMargin;
        int originMarginBottom = ((RelativeLayout.LayoutParams) this.rlUILayout.getLayoutParams()).bottomMargin;
        final int deltaMarginTop = topMargin - originMarginTop;
        final int deltaMarginBottom = bottomMargin - originMarginBottom;

        if (updateMapButtonsState) {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rlUILayout
                            .getLayoutParams());
                    params.topMargin = originMarginTop
                            + (int) (deltaMarginTop * interpolatedTime);
                    params.bottomMargin = originMarginBottom
                            + (int) (deltaMarginBottom * interpolatedTime);

                    // Height is kept at MATCH_PARENT so only the margins resize the layer.
                    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    rlUILayout.requestLayout();
                }
            };
            a.setDuration(App.getGlobalResources().getInteger(
                    android.R.integer.config_shortAnimTime));
            this.rlUILayout.startAnimation(a);
        } else {
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) this.rlUILayout
                    .getLayoutParams());
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            this.rlUILayout.setLayoutParams(params);
        }
    }

    /**
     * Refreshes the trail and elevation pages with the latest progress.
     */
    private void updateNavigationProgress() {
        mBSF.forceUpdate(this, TrailExpandableFragment.class);
        mBSF.forceUpdate(this, ElevationExpandableFragment.class);
    }


    @Override
    public void onEvent(int eventCode, Object data) {
        if (eventCode == GPSTrackerService.EVENT_NAVIGATION_STARTED) {
            mListener.onFragmentInteraction(this, Uri.parse("event://" + MapFragment.EVENT_NAVIGATION_OPENED), null);
            updateUI(false);
		} else if (eventCode == GPSTrackerService.EVENT_NAVIGATION_STOPPED) {
            mListener.onFragmentInteraction(this, Uri.parse("event://" + MapFragment.EVENT_NAVIGATION_CLOSED), null);
            updateUI(false);
        } else if (eventCode == GPSTrackerService.EVENT_NAVIGATION_INFO_REFRESH) {

            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    MapFragment.this.updateNavigationProgress();
                });
            }

        } else if (eventCode == GPSRecorderService.EVENT_RECORD_CLEARED) {
            // Record stopped
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mRecordLayer != null) {
                        mRecordLayer.setRecord(null);
                    }
                });
            }
            App.getPreferences().putBoolean("app.logic.recordGraph.displayed", false);

            if (this.mBSF != null) {
                this.mBSF.forceUpdate(this, RecorderExpandableFragment.class);
            }
        } else if (eventCode == GPSRecorderService.EVENT_RECORD_STARTED) {
            // Record started
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecordLayer != null) {
                            mRecordLayer.setRecord((Record) data);
                        }
                    }
                });
            }
            App.getPreferences().putBoolean("app.logic.recordGraph.displayed", true);
        } else if (eventCode == BeaconService.EVENT_BEACON_STARTED || eventCode == BeaconService.EVENT_BEACON_STOPPED) {
            updateUI(true);
        } else if (eventCode == DataDownloadService.EVENT_STORE_PLACE_SUCCEEDED) {
            // A place saved on the device meanwhile: the places layer reads them again.
            updatePlacesOnMap();
        } else if (eventCode == GPSRecorderService.EVENT_RECORD_TOO_BIG) {
            // Redraws the UI and shows an informational dialog.
            this.updateUI(true);
            new DialogBuilder(this.getActivity(), DIALOG_DUMMY).setTitle(R.string.notification_title_record_too_big)
                    .setCaption(R.string.notification_caption_record_too_big)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
        } else if (eventCode == GPSRecorderService.EVENT_RECORD_METADATA_UPDATED) {
            // New media on the record are redrawn.
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (MapFragment.this.mRecordLayer != null) {
                        MapFragment.this.mRecordLayer.refreshMedias();
                    }
                });
            }
        } else if (eventCode == GPSTrackerService.EVENT_NAVIGATION_COMPLETED) {
            // Same camera reset as stopGPSTracker, then the trail-done screen for the completed
            // trail ID when an account exists.
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    mListener.onFragmentInteraction(this, Uri.parse("event://" + MapFragment.EVENT_NAVIGATION_CLOSED), null);

                    mAnimationTilt = 0;
                    mAnimationOrientation = 0;
                    if (getMapMode() != MAP_MODE_NONE)
                        setMapMode(MAP_MODE_FOLLOWING);
                    updateUI(true);

                    String trailMustBeReviewed = App.getPreferences().getString("app.logic.trailCompletedID", "");
                    // Empty IDs and IDs starting with a minus sign are skipped; otherwise the ID
                    // is parsed as a long and cleared afterwards so the screen opens once.
                    if (!trailMustBeReviewed.equals("") && !trailMustBeReviewed.startsWith("-")) {

                        if (GLVSityAccountDataManager.instance().hasAccount()) {
                            Intent intent = new Intent(this.getActivity(),
                                    TrailDoneActivity.class);
                            intent.putExtra("trailID", Long.parseLong(trailMustBeReviewed));
                            getActivity().startActivity(intent);
                        }

                        App.getPreferences().putString("app.logic.trailCompletedID", "");

                    }
                });
            }
        } else if (eventCode == MapDownloadService.EVENT_HGT_DOWNLOADED) {
            // Newly downloaded elevation data clears the slope layer's cache.
            GLog.d(this, "hgtDownloaded EVENT");
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mDtmLayer != null) {
                        mDtmLayer.clearCache();
                    }
                });
            }

        } else if (eventCode == GPSTrackerService.EVENT_NAVIGATION_INSTRUCTION) {
            // The instruction banner is shown for 5000 ms.
            Navigation.Notification notification = (Navigation.Notification) data;
            if (vwNavigation != null) {
                vwNavigation.triggerNotification(notification, 5000L);
            }

        } else if (eventCode == GPSRecorderService.EVENT_RECORD_UPDATED) {
            // The record is replaced only when a different instance arrives.
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mRecordLayer != null) {
                        Record record = (Record) data;
                        if (record != mRecordLayer.getRecord()) {
                            mRecordLayer.setRecord(record);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onServiceConnected(BaseService service) {
        if (service == null) {
            return;
        }
        BaseService existingService = ServiceRunner.getRunner(service.getClass()).getService();
        if (existingService == null) {
            return;
        }
        if (existingService instanceof GPSTrackerService) {

            // Check if a trail is really on track
            if (((GPSTrackerService) existingService).getTrailFollowingChecker() == null) {
                return;
            }
            // A tracker that follows a trail refreshes the trail page and redraws the opened
            // trail.
            this.getBottomSheetFragment().forceUpdate(this, TrailExpandableFragment.class);
            this.displayOpenedTrailIfNeeded();

        } else if (existingService instanceof GPSRecorderService) {
            // A connected recorder's running record is shown and the recorder page refreshed.
            GPSRecorderService recordService = (GPSRecorderService) existingService;
            if (RecordManager.isRecording()) {
                if (mRecordLayer != null) {
                    this.mRecordLayer.setRecord(recordService.getRecord());
                }
            }
            this.getBottomSheetFragment().forceUpdate(this, RecorderExpandableFragment.class);
        } else if (existingService instanceof MapDownloadService) {
            GLog.d(this, "MapDownloadService service connected!");
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Notifies the host only when not in navigation mode.
        if (!this.isInNavigationMode()) {
            mListener.onFragmentInteraction(this, Uri.parse("event://navigationClose"), null);
        }
    }

    @Override
    public void onProviderDisabled(String provider, Object data) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            presentWarningAboutLocationMissing();
            switchToNotFollowingMode();
        } else if (provider.equals("fused")) {
            if (data instanceof ResolvableApiException) {
                presentResolutionForLocation((ResolvableApiException) data);

            }
            switchToNotFollowingMode();
        }
    }

    private void presentResolutionForLocation(ResolvableApiException data) {
        try {
            // Starts the system resolution dialog for the host activity with request code 59844; a
            // send failure is ignored.
            data.startResolutionForResult(getActivity(), 59844);
        } catch (IntentSender.SendIntentException sendEx) {
            // Ignore the error.
        }
    }

    @Override
    public void onLocationUpdate(Location loc) {
        // Fixes rejected by the filter do nothing at all, not even a button redraw.
        if (!mLocationFilter.filter(loc)) return;
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(() -> {
                updateGPS();

                String guideMode = App.getPreferences().getString("app.navigation.orientationMode", "compass");

                // Outside compass mode the location arrow turns with the fix's bearing.
                if (getMapMode() != MAP_MODE_COMPASS) {
                    if (mLocationLayer != null) {
                        mLocationLayer.setCurrentOrientation(loc.getBearing());
                    }
                }

                // In compass mode with walk orientation the fix's bearing drives the rotation.
                if (getMapMode() == MAP_MODE_COMPASS && guideMode.equals("walk")) {
                    compassUpdate(loc.getBearing());
                }

                // Following recentres on the location layer's position, keeping the stored tilt
                // and orientation, over 200 ms.
                if (getMapMode() == MapFragment.MAP_MODE_FOLLOWING) {
                    GCameraPosition cameraBuilder = MapFragment.this.mapView.getController().getCameraPosition();

                    if (mLocationLayer != null) {
                        cameraBuilder.target = mLocationLayer.getCurrentLocation();
                    } else {
                        if (cameraBuilder == null) {
                            cameraBuilder = new GCameraPosition();
                        }

                        // x holds the saved latitude and y the longitude, matching GLatLng's
                        // latitude-first order.
                        double x = App.getPreferences().getFloat("app.map.y", 0);
                        double y = App.getPreferences().getFloat("app.map.x", 0);

                        cameraBuilder.target = new GLatLng(x, y);

                    }

                    cameraBuilder.tilt = MapFragment.this.mAnimationTilt;
                    cameraBuilder.orientation = MapFragment.this.mAnimationOrientation;
                    MapFragment.this.mapView.getController().animate(cameraBuilder, 200);
                } else if (getMapMode() == MapFragment.MAP_MODE_COMPASS) {
                    // Speed threshold in km/h, default 3.
                    float threshold = Float.parseFloat(App.getPreferences().getString("app.debug.maxCompassThreshold", "3"));

                    GLog.i("compassusecount", "mCompassEnabled = " + mCompassEnabled + " in onLocationUpdate");
                    boolean automaticModeSwitch = App.getPreferences().getBoolean("app.navigation.orientationMode.automaticSwitch", true);

                    double currentSpeed = LocationManagerFactory.getLocationManager().getSpeedKmh();
                    long now = System.currentTimeMillis();
                    long interval = now - mLastCompassSwitchTime;

                    // Switches back to walk orientation after the 5 s grace when moving faster
                    // than the threshold or after 180 s: 4 km/h ten seconds after the switch
                    // qualifies.
                    if (automaticModeSwitch && interval > 5000 && (currentSpeed > threshold || interval > 180000)) {
                        this.setOrientationMode("walk");
                        // With the time reset to 0 the interval stays above both limits until
                        // switchOrientationMode stamps a new time.
                        mLastCompassSwitchTime = 0;
                    }
                }
                // Refreshes the trail page with the new position.
                if (mBSF != null) {
                    mBSF.forceUpdate(MapFragment.this, TrailExpandableFragment.class);
                }
            });
        }
    }

    @Override
    public void onOrientationUpdate(float azimuth, int accuracy) {
        // Ignores headings while the compass is neither enabled nor started.
        if (!mCompassEnabled && !mCompassStarted)
            return;

        compassUpdate(azimuth);

        // A non-zero accuracy dismisses an open calibration dialog.
        if (accuracy != 0) {
            boolean calibrationDisplayed = App.getPreferences().getBoolean("app.logic.compassCalibrationDisplayed", true);
            if (calibrationDisplayed) {
                FragmentManager fm = this.getActivity().getSupportFragmentManager();
                CalibrateCompassDialogFragment fragment = (CalibrateCompassDialogFragment) fm.findFragmentByTag("dialog-104");
                if (fragment != null) {
                    fragment.dismiss();
                }
            }
        }
    }

    @Override
    public void onCalibratingRequired() {

        // The calibration dialog is shown at most once, recorded in preferences, and never after
        // the state has been saved.
        if (!App.getPreferences().getBoolean("app.logic.compassCalibrationDisplayed", false) && !this.mIsStateAlreadySaved) {
            App.getPreferences().putBoolean("app.logic.compassCalibrationDisplayed", true);
            CalibrateCompassDialogFragment.newInstance(-104).show(getActivity());
        }

    }

    /**
     * Rotates the camera to the heading in compass mode; outside it only the orientation is chosen
     * and the method returns.
     */
    private void compassUpdate(float azimuth) {
        long compassInterval = Long.parseLong(App.getPreferences().getString("app.debug.compassUpdateFrequency", "500"));
        // The default interval of 500 ms gives a 100 ms animation.
        long animationTime = compassInterval / 5; // The animation must be fast
        // enough, otherwise it will be
        // shown as done step by step
        float orientation = azimuth;

        GLog.i("compassusecount", "mCompassEnabled = " + mCompassEnabled + " in compassUpdate");
        // With the compass enabled the manager's orientation replaces the given azimuth.
        if (mCompassEnabled) {
            orientation = GLVCompassManager.instance().getOrientation();
        }

        if (this.getMapMode() != MAP_MODE_COMPASS)
            return;

        double diff = ((float) this.mapView.getController().getOrientation()) - azimuth;
        float threeSixtyRotation = (float) StrictMath.atan2(StrictMath.sin(diff),
                StrictMath.cos(diff));

        if (Math.abs(threeSixtyRotation) > 20) {
            animationTime = compassInterval;
        }

        if (this.mLocationLayer != null) {
            this.mLocationLayer.setCurrentOrientation(orientation);
        }

        GCameraPosition cameraBuilder = mapView.getController().getCameraPosition();
        if (cameraBuilder == null) return;

        // Stored so later mode switches and following reuse it.
        this.mAnimationOrientation = orientation;
        if (this.mLocationLayer != null) {
            // Clears the running animation so the new one replaces it.
            mapView.clearAnimation();
            cameraBuilder.orientation = this.mAnimationOrientation;
            cameraBuilder.tilt = this.mAnimationTilt;
            cameraBuilder.zoom = this.mAnimationZoom;
            cameraBuilder.target = this.mLocationLayer.getCurrentLocation();
            mapView.getController().animate(cameraBuilder, animationTime);
        }

        this.apply3DIconRotation();
    }

    @Override
    public void onConnectivityAcquired() {
        updateUI(false);
        // Just in order to clean tile cache
        if (!OfflineManager.instance().isOffline()) {
            this.cleanTileCache();
        }
    }

    @Override
    public void onConnectivityLost() {
        updateUI(false);
    }

    @Override
    public void onConnectivityStateChange(String newState, int errorCode) {
    }

    /**
     * Delegates the sub-tab redraw to the bottom sheet.
     */
    public void updateSubTabLayout() {
        mBSF.updateSubTab(this);
    }

    /**
     * Reapplies the places layer's current filter.
     */
    public void updatePlacesOnMap() {
        if (this.mPlacesLayer != null) {
            this.mPlacesLayer.applyFilter();
        }
    }

    /**
     * Wraps the criteria in a custom place filter.
     */
    public void updatePlacesOnMapWithFilter(ArrayList<FilterCriteriaElement> filter) {
        if (this.mPlacesLayer != null) {
            Filter placesFilter = new Filter("custom", "place");
            placesFilter.setCriterias(filter);
            this.mPlacesLayer.setFilter(placesFilter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ChooseFitnessActivity.REQUEST_CHOOSE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            FitnessProvider fitnessProvider = PlatformSpecificUtils.getFitnessProvider();
            if (fitnessProvider != null) {

                // Without the extra the key defaults to 900, which falls into the default case.
                int activityKey = data.getIntExtra("key_choosed_fitness_activity", 900);
                Category category = new Category();
                category.setID(activityKey);

                String activity = "";
                switch (activityKey) {
                    case 100:
                        activity = App.getGlobalResources().getString(R.string.word_fitness_activity_hiking);
                        break;
                    case 103:
                        activity = App.getGlobalResources().getString(R.string.word_fitness_activity_running);
                        break;
                    case 200:
                        activity = App.getGlobalResources().getString(R.string.word_fitness_activity_cycling);
                        break;
                    case 300:
                        activity = App.getGlobalResources().getString(R.string.word_fitness_activity_horsing);
                        break;
                    case 500:
                        activity = App.getGlobalResources().getString(R.string.word_fitness_activity_skiing);
                        break;
                    default:
                        activity = App.getGlobalResources().getString(R.string.word_fitness_activity_other);
                        break;

                }
                String date = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date());
                String whenWorkout = App.getGlobalResources().getString(R.string.word_of) + " " + date;
                String name = activity + " " + whenWorkout;
                mCurrentWorkout = new GLVWorkout(name, fitnessProvider.getActivityFromSityTrailCategory(category), "SityTrail workout");
            }

            // The recorder starts even when no provider is found, with mCurrentWorkout as it was.
            startRecorder();
        }
    }

    /**
     * Ignored until the bottom sheet exists.
     */
    public void setSelectedPage(int page) {
        if (this.mBSF != null) {
            this.mBSF.setSelectedPage(page);
        }
    }
}
