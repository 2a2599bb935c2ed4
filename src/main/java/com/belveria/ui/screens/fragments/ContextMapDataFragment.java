/*
 * Shows the trails or places that belong to one context (a community, a user or a folder) on a
 * map, and lets the user pick a trail to see its trace and a summary card. The arguments stored by
 * newInstance are parsed back in onCreate. Once the map controller is ready, onMapReady restores
 * the saved camera, starts a data request limited to the visible bounding box, and creates or
 * rebinds the location, cluster, trace and tile-debug layers. Results come back through the
 * DataManagerListener callbacks and fill the cluster layer. A trail marker click asks for that
 * trail's details, and the success callback fills the card, zooms on the trace and draws it.
 * Selection state lives in mSelectedItem, mNearSelectedItems and mSelectedMarker, which are set
 * and cleared together.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.cluster.LocationCentroid;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.api.FilterInfo;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.components.ScaleBarView;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.touch.OnSwipeTouchListener;
import com.fenvelin.libs.ui.compat.RatingBarCompat;
import com.fenvelin.libs.ui.screens.fragments.CatalogContextFragment;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.libs.util.android.ResourceUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.qwerjk.MagicTextView;
import com.belveria.connectivity.OfflineManager;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.MapEngineTrace;
import com.belveria.data.MapType;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.Toponym;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.data.adapters.SmartInfoWindowAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.filters.FilterCriteriaElementBBOX;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.support.SmartPicasso;
import com.belveria.location.LocationManagerFactory;
import com.belveria.location.LocationReference;
import com.belveria.maps.dynamical.layers.ClusterLayerV2;
import com.belveria.maps.dynamical.layers.LocationLayer;
import com.belveria.maps.dynamical.layers.TileDebugLayer;
import com.belveria.maps.dynamical.layers.TraceLayer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.views.SmallStatView;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.MapComponentHelper;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Also acts as the map listener, registered in onCreateView and removed in onDestroyView, and as
 * the data listener, registered in onStart and removed in onStop. Responses that arrive outside
 * those windows are not seen.
 */
public class ContextMapDataFragment extends Fragment implements CatalogContextFragment, GMapListener, DataManagerListener {

    // the fragment initialization parameters
    private static final String ARG_CONTEXT = "context";
    private static final String ARG_TYPE = "type";
    private static final String ARG_FILTER = "fi";
    /**
     * Request codes tag each asynchronous request so that onRequestSuccess and onRequestFailed can
     * route the answer. They must stay distinct from one another.
     */
    private static final int REQUEST_TRAILS_FOR_CONTEXT = 3;
    private static final int REQUEST_PLACES_FOR_CONTEXT = 4;
    private static final int REQUEST_TRAIL_TRACE = 25469;
    private static final int REQUEST_TRAIL_DETAILS = 25470;

    /**
     * Chooses which request family runAsyncRequestAndRefresh uses (places or trails) and which
     * responses are accepted.
     */
    private CatalogObjectType mType;
    /**
     * Numeric id taken from the context URI path. The value -1 with the "users" host means the
     * current user's own items.
     */
    private long mDataID;
    private Uri mContext;
    private FilterInfo mFilterInfo;

    /**
     * Passed as the dialog id when the no-connection dialog is built.
     */
    public static final int DIALOG_DUMMY = -100;
    private FenvelinMapView mapView;
    private RelativeLayout rlUILayout;
    private RelativeLayout imb3D;
    private ImageButton imbLocation;
    private ImageButton imbSearch;
    private ImageButton imbOnlineOffline;
    private Button btnCloseOverview;
    private Button btnRefresh;
    private ScaleBarView scaleBarView;
    private MagicTextView txtMapLicenseOutline;
    private MagicTextView txtMapLicenseText;
    private LinearLayout llZooms;
    private LinearLayout llMovers;
    private TextView txtZoomLevel;
    private FrameLayout flTrail;
    private CardView cvTrail;
    /**
     * Built over the fragment's root view in onCreateView, so the result card widgets are looked
     * up from that layout and filled by updateSelectedTrail.
     */
    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder viewHolder;
    private LinearLayout llResult;
    private LinearLayout llMultipleResults;
    private ImageButton btnLeftResult;
    private ImageButton btnRightResult;
    private TextView lblMultipleResults;
    private View sepMultipleResults;

    private OnFragmentInteractionListener mListener;
    /**
     * Set to true at the end of each onMapReady run.
     */
    private boolean mMapAlreadySetup = false;
    /**
     * Stays false until the first onCameraChange, so the camera event caused by restoring the
     * saved position does not show the refresh button.
     */
    private boolean mCameraChanged = false;
    private STCatalogObject mSelectedItem = null;
    /**
     * Objects the cluster layer reports near the clicked marker, in the order used for left and
     * right browsing. Null while nothing is selected.
     */
    private ArrayList<STCatalogObject> mNearSelectedItems = null;
    private GVectorObject mSelectedMarker = null;
    private LocationLayer mLocationLayer;
    private ClusterLayerV2 mClusterLayer;
    private TraceLayer mTraceLayer;
    private TileDebugLayer mTileDebugLayer;
    private SmartInfoWindowAdapter mSmartInfoWindowAdapter;
    /**
     * The map view the layers were last bound to. onMapReady compares it with mapView to detect a
     * recreated view.
     */
    private FenvelinMapView mLayersMapView;
    private FrameLayout flLoading;
    private ImageView imb3DInternal;
    private ImageButton imbFullScreen;
    private ImageButton imbOrientation;
    private ImageButton imbZoomMinus;
    private ImageButton imbZoomPlus;

    public ContextMapDataFragment() {
        // Required empty public constructor
    }

    /**
     * The context URI must have a host and a numeric path such as "/42", because onCreate parses
     * the id from it and runAsyncRequestAndRefresh dispatches on the host.
     */
    public static ContextMapDataFragment newInstance(CatalogObjectType type, Uri context, STFilterInfo filterInfo) {
        ContextMapDataFragment fragment = new ContextMapDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.name());
        args.putString(ARG_CONTEXT, context.toString());
        args.putParcelable(ARG_FILTER, filterInfo);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // valueOf throws if the stored name is not a CatalogObjectType constant; newInstance
            // always stores type.name().
            mType = CatalogObjectType.valueOf(getArguments().getString(ARG_TYPE));
            mContext = Uri.parse(getArguments().getString(ARG_CONTEXT));
            // Drops the leading slash of the path before parsing: a path of "/42" gives 42, and
            // "/-1" gives -1.
            mDataID = Long.parseLong(mContext.getPath().substring(1));
            mFilterInfo = (FilterInfo) getArguments().getParcelable(ARG_FILTER);
        }
    }

    /**
     * Inflates the map layout and wires every button. The map listener added here is removed again
     * in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_catalog_map, container, false);

        rlUILayout = view.findViewById(R.id.rlUILayout);
        mapView = view.findViewById(R.id.mapView);
        mapView.getController().addListener(this);
        txtMapLicenseOutline = view.findViewById(R.id.txtMapLicenseOutline);
        txtMapLicenseText = view.findViewById(R.id.txtMapLicenseText);
        llZooms = view.findViewById(R.id.llZooms);
        llMovers = view.findViewById(R.id.llMovers);
        llMovers.setVisibility(View.VISIBLE);
        flLoading = view.findViewById(R.id.flLoading);
        flLoading.setVisibility(View.GONE);

        imbLocation = view.findViewById(R.id.imbLocation);
        imbLocation.setOnClickListener(view1 -> {
            // Centers only when the map is ready and the location layer already has a fix.
            // Otherwise the tap does nothing.
            if(mLocationLayer != null && mapView.getController().isReady() && mLocationLayer.getCurrentLocation()!=null)
            {
                mapView.getController().goTo(mLocationLayer.getCurrentLocation(), 16.0);
                // Uses reference 0 after centering on the user's position, whereas the other
                // camera moves in this class set 1.
                LocationReference.instance().setLocationReference(0);
            }
        });

        imbSearch = view.findViewById(R.id.imbSearch);
        imbSearch.setOnClickListener(view12 -> {

            // mListener is non-null only between onAttach and onDetach, which covers the time the
            // view exists.
            mListener.onFragmentInteraction(ContextMapDataFragment.this, Uri.parse("event://search"), null);
        });

        btnRefresh = view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(v -> {
            // Passing firstTime as true makes refreshContent show the loading overlay while the
            // request runs.
            refreshContent(true, true);
            btnRefresh.setVisibility(View.GONE);
        });

        btnCloseOverview = view.findViewById(R.id.btnCloseOverview);
        btnCloseOverview.setOnClickListener(v -> unselectItem());

        imb3D = view.findViewById(R.id.imb3D);
        imb3D.setOnClickListener(v -> {
            GCameraPosition cp = mapView.getController().getCameraPosition();
            // Acts as a toggle: a tilted or rotated camera goes back to flat north-up, and a flat
            // north-up camera tilts to the maximum.
            if(cp != null && (cp.orientation != 0.0 || cp.tilt != 0.0))
                rotateToNorth();
            else
                flip3D();
        });

        imb3DInternal = view.findViewById(R.id.imb3DInternal);
        imbOnlineOffline = view.findViewById(R.id.imbOnlineOffline);
        imbOnlineOffline.setOnClickListener(v -> {
            // Si connection existe mais est désactivée on annule
            if(OfflineManager.instance().isOffline() && !FenvelinConnectivityManager.getInstance().isConnectionEnabled())
            {
                // In this case the user is told there is no connection and the mode is not
                // switched.
                new DialogBuilder(getActivity(), DIALOG_DUMMY).setCaption(R.string.no_internet_connection).setButtons(new int[]{android.R.string.ok}).build();
                return;
            }


            // After the switch, the base-map tile cache is cleaned only when the app now reports
            // online. updateUI then repaints the button in the new state.
            OfflineManager.instance().switchOfflineMode(true);
            if(!OfflineManager.instance().isOffline()) {
                cleanTileCache();
            }
            updateUI(false);

        });

        imbFullScreen = view.findViewById(R.id.imbFullScreen);
        imbFullScreen.setOnClickListener(v -> {
        });
        imbFullScreen.setVisibility(View.GONE);

        imbZoomPlus = view.findViewById(R.id.imbZoomPlus);
        imbZoomPlus.setOnClickListener(v -> {
            if(mapView.getController().isReady()) {
                mapView.getController().zoomIn();
            }
        });

        imbZoomMinus = view.findViewById(R.id.imbZoomMinus);
        imbZoomMinus.setOnClickListener(v -> {
            if(mapView.getController().isReady()) {
                mapView.getController().zoomOut();
            }
        });

        txtZoomLevel = view.findViewById(R.id.txtZoomLevel);
        // The same preference decides in onMapReady whether the tile debug layer is attached.
        boolean showInfo = App.getPreferences().getBoolean("app.debug.showTileInfo", false);
        txtZoomLevel.setVisibility(showInfo?View.VISIBLE:View.GONE);
        flTrail = view.findViewById(R.id.flTrail);
        cvTrail = view.findViewById(R.id.cvTrail);
        llMultipleResults = view.findViewById(R.id.llMultipleResults);
        lblMultipleResults = view.findViewById(R.id.lblMultipleResults);
        sepMultipleResults = view.findViewById(R.id.sepMultipleResults);
        llResult = view.findViewById(R.id.llResult);
        llResult.setOnClickListener(view13 -> {
            // Go to the details for this specific item
            STCatalogObject whyNot = mSelectedItem;
            // Reads the selection into a local before using it. The cast to Trail holds because
            // onMarkerClick only selects Trail objects.
            if(whyNot != null)
            {
                Trail selectedTrail = (Trail) whyNot;
                Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                intent.setData(Uri.parse("trail://"+selectedTrail.getID()));
                intent.putExtra("trail", selectedTrail);
                getActivity().startActivity(intent);

                // Unselect the item on map
                new Handler().postDelayed(() -> ContextMapDataFragment.this.unselectItem(), 500);
            }
        });
        // Swipe direction follows the card: swiping left moves to the next item, and swiping right
        // moves to the previous one.
        llResult.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeLeft() {
                selectRightResultItem();
            }

            @Override
            public void onSwipeRight() {
                selectLeftResultItem();
            }
        });
        btnLeftResult = view.findViewById(R.id.btnLeftResult);
        btnLeftResult.setOnClickListener(v -> selectLeftResultItem());
        btnRightResult = view.findViewById(R.id.btnRightResult);
        btnRightResult.setOnClickListener(v -> selectRightResultItem());

        // Init the viewholder
        viewHolder = new STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder(view, null);

        return view;
    }

    /**
     * Moves to the next nearby item. It stops at the last index; for example, with 3 items, index
     * 2 returns while index 0 becomes 1. If the current item is not in the list, indexOf gives -1
     * and the first item is chosen. It then requests the new item's details and slides the card
     * out to the left.
     */
    private void selectRightResultItem() {
       // We need to select the next element from the list
        if(mNearSelectedItems == null || mNearSelectedItems.isEmpty()) return;
        int index = mNearSelectedItems.indexOf(mSelectedItem);
        if(index>=(mNearSelectedItems.size()-1)) return;
        index++;
        mSelectedItem = mNearSelectedItems.get(index);
        if(mSelectedItem != null)
        {
            AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL_DETAILS, mSelectedItem.getID());
            flLoading.setVisibility(View.VISIBLE);
            // The card slides by its own width, then is made transparent and put back in place. It
            // fades in again once the details request succeeds in onRequestSuccess.
            llResult.animate().translationXBy(-llResult.getWidth()).setDuration(200).withEndAction(() -> {
                llResult.setAlpha(0.0f);
                llResult.setTranslationX(0.0f);
            }).start();
        }
    }
    /**
     * Mirror of selectRightResultItem. Any index of 0 or below returns, including the -1 that
     * indexOf gives when the current item is not in the list.
     */
    private void selectLeftResultItem() {
        // We need to select the previous element from the list
        if(mNearSelectedItems == null || mNearSelectedItems.isEmpty()) return;
        int index = mNearSelectedItems.indexOf(mSelectedItem);
        if(index<=0) return;
        index--;
        mSelectedItem = mNearSelectedItems.get(index);
        if(mSelectedItem != null)
        {
            AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL_DETAILS, mSelectedItem.getID());
            // Slides the card to the right, the opposite way from the forward case, with the same
            // transparent reset.
            llResult.animate().translationXBy(llResult.getWidth()).setDuration(200).withEndAction(() -> {
                llResult.setAlpha(0.0f);
                llResult.setTranslationX(0.0f);
            }).start();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.getController().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the controller is already ready, the controller is not relied on to fire onMapReady
        // again. onMapReady is run here so the camera, data and layers are set up once more, which
        // is why onMapReady reuses layers that already exist.
        if (mapView.getController().isReady()) {
            onMapReady();
        }

        // Registers the data listener; onStop removes it.
        AppDataManager.instance().addListener(this);
        LocationReference.instance().setLocationReference(1);
        // Paired with stopIfNeeded in onStop.
        LocationManagerFactory.getLocationManager().startIfNeeded(this);

        updateUI(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppDataManager.instance().removeListener(this);
        LocationManagerFactory.getLocationManager().stopIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is created in onMapReady, so it may still be null if the map never became
        // ready.
        if ( mSmartInfoWindowAdapter != null) {
            mSmartInfoWindowAdapter.destroy();
        }
    }

    /**
     * The item parameter is not read. The camera is fitted to bbox instead.
     */
    public void selectItem(CatalogObject item, BBOX bbox) {
        // Calculate Padding for map camera in order to see all the markers
        if(mNearSelectedItems != null && mNearSelectedItems.size()>1) {
            mapView.getController().setPadding(0, 0, 0, DPI.toPixels(240.0f));
        } else {
            mapView.getController().setPadding(0, 0, 0, DPI.toPixels(205.0f));
        }
        // Animate Camera and refresh the UI mode
        if(bbox!=null) {
            GCameraPosition cameraPosition = new GCameraPosition();
            // Grows the box by 200 m so the trace does not touch the screen edges, animates for
            // 500 ms, and hides the cluster markers so only the trace stays visible.
            cameraPosition.bbox = bbox.expandByMeters(200);
            mapView.getController().animate(cameraPosition, 500);
            mClusterLayer.hideMarkers();
        }
        btnCloseOverview.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.GONE);
    }

    /**
     * Camera reset and state clearing happen only when something is selected. The markers, card,
     * parent notification and trace cleanup always run, so this also works as a plain "close"
     * action.
     */
    public void unselectItem()
    {
        if(mSelectedItem != null) {
            // onCameraChange writes these keys only while nothing is selected, so they still hold
            // the view from before the selection. The defaults match the ones in onMapReady.
            double lng = App.getPreferences().getFloat("app.map.x", 2.519243f);
            double lat = App.getPreferences().getFloat("app.map.y", 47.0021f);
            double zoom = App.getPreferences().getFloat("app.map.z", 3.0f);
            GCameraPosition cameraPosition = new GCameraPosition();
            cameraPosition.zoom = zoom;
            cameraPosition.target = new GLatLng(lat, lng);
            mapView.getController().setPadding(0, 0, 0, 0);
            mapView.getController().animate(cameraPosition, 500);
            mSelectedItem = null;
            mNearSelectedItems = null;
            mSelectedMarker = null;
        }
        mClusterLayer.showMarkers();
        flTrail.setVisibility(View.GONE);
        btnCloseOverview.setVisibility(View.GONE);

        // A null item tells the parent that nothing is selected any more.
        mListener.onFragmentInteraction(ContextMapDataFragment.this, Uri.parse("event://itemSelected"), null);

        // Delete Trace display if any
        if(mTraceLayer!=null) {
            mTraceLayer.setTrace(null);
        }
    }

    /** Update UI based on "OFFLINE MODE" settings
     *
     */
    public void updateUI(boolean animate)
    {
        imb3D.setVisibility(View.VISIBLE);
        imb3DInternal.setVisibility(View.VISIBLE);
        imbFullScreen.setVisibility(View.GONE);
        imbOnlineOffline.setVisibility(View.VISIBLE);

        // Update zoom buttons position
        String displayZoomButtons = App.getPreferences().getString("app.display.zoomButtons", "right");
        RelativeLayout.LayoutParams paramsZoom = (RelativeLayout.LayoutParams) llZooms.getLayoutParams();
        RelativeLayout.LayoutParams paramsMover = (RelativeLayout.LayoutParams) llMovers.getLayoutParams();
        // The value "right" puts zoom buttons right and move buttons left, and "left" swaps them.
        // Any other value hides the zoom buttons and puts the move buttons left. Each side sets
        // both the LEFT/RIGHT and START/END rules, so the placement holds in either layout
        // direction.
        if(displayZoomButtons.equals("right"))
        {
            paramsZoom.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsZoom.removeRule(RelativeLayout.ALIGN_PARENT_START);
            paramsZoom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsZoom.addRule(RelativeLayout.ALIGN_PARENT_END);
            llZooms.setLayoutParams(paramsZoom);
            llZooms.setVisibility(View.VISIBLE);

            paramsMover.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsMover.removeRule(RelativeLayout.ALIGN_PARENT_END);
            paramsMover.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsMover.addRule(RelativeLayout.ALIGN_PARENT_START);
            llMovers.setLayoutParams(paramsMover);
        } else if(displayZoomButtons.equals("left"))
        {
            paramsZoom.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsZoom.removeRule(RelativeLayout.ALIGN_PARENT_END);
            paramsZoom.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsZoom.addRule(RelativeLayout.ALIGN_PARENT_START);
            llZooms.setLayoutParams(paramsZoom);
            llZooms.setVisibility(View.VISIBLE);

            paramsMover.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsMover.removeRule(RelativeLayout.ALIGN_PARENT_START);
            paramsMover.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsMover.addRule(RelativeLayout.ALIGN_PARENT_END);
            llMovers.setLayoutParams(paramsMover);
        } else {
            llZooms.setVisibility(View.GONE);
            paramsMover.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsMover.removeRule(RelativeLayout.ALIGN_PARENT_END);
            paramsMover.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsMover.addRule(RelativeLayout.ALIGN_PARENT_START);
            llMovers.setLayoutParams(paramsMover);
        }

        imbLocation.setVisibility(View.VISIBLE);

        // Red icon and border for offline, green for online.
        if(OfflineManager.instance().isOffline())
        {
            imbOnlineOffline.setImageResource(R.drawable.ic_fab_data_off);
            imbOnlineOffline.setColorFilter(Color.RED);
            imbOnlineOffline.setBackgroundResource(R.drawable.fab_background_border_red);
        } else {
            imbOnlineOffline.setImageResource(R.drawable.ic_fab_data_on);
            imbOnlineOffline.setColorFilter(Color.rgb(41, 105, 5));
            imbOnlineOffline.setBackgroundResource(R.drawable.fab_background_border_green);
        }

        apply3DIconRotation();
    }

    private void cleanTileCache() {
        if(mapView.getController().isReady()) {
            mapView.getController().cleanBaseMapTileCache();
        }
    }

    /**
     * Zeroes tilt and orientation but keeps the zoom from the current camera. Clearing target
     * leaves the center out of the requested camera, as flip3D does too.
     */
    private void rotateToNorth()
    {
        GCameraPosition cp = mapView.getController().getCameraPosition();
        if(cp == null) return;
        cp.tilt = 0.0;
        cp.orientation = 0.0;
        cp.target = null;
        mapView.getController().animate(cp, 300);
    }

    /**
     * Only the tilt changes to the controller's maximum; orientation and zoom are kept. The icon
     * is updated again from onCameraChange as the camera moves.
     */
    private synchronized void flip3D() {
        GCameraPosition cp = mapView.getController().getCameraPosition();
        if(cp == null) return;
        cp.tilt = mapView.getController().getMaximumTilt();
        cp.target = null;
        mapView.getController().animate(cp, 300);
        apply3DIconRotation();
    }

    /**
     * Turns the compass icon with the camera: tilt is applied as rotation about the X axis, and
     * orientation is applied reversed. For example, an orientation of 90 turns the icon by -90 so
     * it keeps pointing north.
     */
    private void apply3DIconRotation() {
        GCameraPosition cp = mapView.getController().getCameraPosition();
        if(cp == null) return;
        imb3DInternal.setRotationX((float)cp.tilt);
        imb3DInternal.setRotation(-(float)cp.orientation);
        imb3DInternal.setImageResource(R.drawable.ic_fab_compass);

        // Black means the map is flat and north-up, which is also the state where imb3D will tilt
        // instead of resetting.
        if(mapView.getController().getTilt()==0.0 && mapView.getController().getOrientation() == 0.0) {
            imb3DInternal.setColorFilter(Color.BLACK);
        } else {
            imb3DInternal.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Drops the current selection and trace before reloading. The loading overlay is shown only on
     * a first-time refresh, and runAsyncRequestAndRefresh hides it when a list request succeeds or
     * fails.
     */
    @Override
    public void refreshContent(boolean manualAction, boolean firstTime) {
        // Clean the map overlay data
        if(mTraceLayer!=null) {
            mTraceLayer.setTrace(null);
        }
        mSelectedItem = null;
        mNearSelectedItems = null;
        mSelectedMarker = null;
        btnRefresh.setVisibility(View.GONE);

        // Refresh map data
        if(firstTime) {
            flLoading.setVisibility(View.VISIBLE);
        }
        runAsyncRequestAndRefresh(true);
    }

    /**
     * False HD is enabled when the preference is on (default true) and the current map type is not
     * HD. Cached tiles are then cleaned so they are redrawn with the new setting.
     */
    public void updateMapType() {
        MapComponentHelper mapComponentHelper = new MapComponentHelper();
        BaseMapType mapType = mapComponentHelper.getCurrentCartoMapType();
        if(mapType instanceof RasterDownloadableMapType)
        {
            // Enable False HD
            RasterDownloadableMapType mtDownloadable = (RasterDownloadableMapType) mapType;
            boolean isFalseHD = App.getPreferences().getBoolean("app.display.map.isHD", true) && !mapComponentHelper.getCurrentMaptype().isHD();
            mtDownloadable.setFalseHDEnabled(isFalseHD);
            if(isFalseHD)
            {
                // Clean cache of map tiles
                mapView.getController().cleanBaseMapTileCache();
            }
        }

        mapView.getController().setMapType(mapType);

        MapType currentMaptype = mapComponentHelper.getCurrentMaptype();
        if(!App.getPreferences().getBoolean("app.debug.showMapOrientationModeInCopyrightZone", false))
            setMapLicenseText(currentMaptype.getCopyright(), currentMaptype.getCopyrightUrl());
    }

    private void setMapLicenseText(String licenseLabel, String licenseUrl) {
        txtMapLicenseOutline.setText(licenseLabel);
        txtMapLicenseText.setText(licenseLabel);
    }

    @Override
    public FilterInfo getFilter() {
        return mFilterInfo;
    }

    /**
     * Also written into the arguments so that a recreated fragment reads the same filter back in
     * onCreate. getArguments() is non-null when the fragment comes from newInstance.
     */
    @Override
    public void setFilter(FilterInfo mFilterInfo) {
        getArguments().putParcelable(ARG_FILTER, mFilterInfo);
        this.mFilterInfo = mFilterInfo;
    }

    public CatalogObjectType getType() {
        return mType;
    }

    /**
     * Stored in the arguments for the same reason as setFilter.
     */
    public void setType(CatalogObjectType type) {
        getArguments().putString(ARG_TYPE, type.name());
        this.mType = type;
    }

    /**
     * Does nothing without a filter. It asks for one page of up to 300 items, using a new
     * STFilterInfo built from mFilterInfo plus a bounding-box criterion for the area the map shows
     * now. The loader is then picked from mType and the URI host. A host other than communities,
     * users or folders sends no request.
     */
    private void runAsyncRequestAndRefresh(boolean resetMapOnFinish) {
        if(mFilterInfo == null) return;
        STPageInfo pageInfo = new STPageInfo(300);

        // Now we can add some filters for search on server side
        STFilterInfo newFilter = new STFilterInfo(mFilterInfo);
        // Because the box is read at call time, the results match the camera as it is when the
        // request starts, not when it ends.
        newFilter.getCriterias().add(new FilterCriteriaElementBBOX(getType(), mapView.getController().getBBOX()));

        if(mType == CatalogObjectType.Place)
        {

            if(mContext.getHost().equals("communities")) {
                // The long id is narrowed to int for the data manager calls.
                AppDataManager.instance().asyncPlacesOfCommunity(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, pageInfo, STSortInfo.NONE, newFilter, true);
            } else if(mContext.getHost().equals("users")) {
                // An id of -1 loads the current user's own items instead of another user's.
                if(mDataID==-1) {
                    AppDataManager.instance().asyncMyPlaces(REQUEST_PLACES_FOR_CONTEXT, pageInfo, STSortInfo.NONE, newFilter, true);
                }
                else
                {
                    AppDataManager.instance().asyncPlacesOfUser(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, pageInfo, STSortInfo.NONE, newFilter, true);
                }
            } else if(mContext.getHost().equals("folders")) {
                AppDataManager.instance().asyncPlacesOfFolder(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, pageInfo, STSortInfo.NONE, newFilter, true);
            }
        } else if(mType == CatalogObjectType.Trail)
        {
            if(mContext.getHost().equals("communities")) {
                AppDataManager.instance().asyncTrailsOfCommunity(REQUEST_TRAILS_FOR_CONTEXT, (int) mDataID, pageInfo, STSortInfo.NONE, newFilter, true);
            } else if(mContext.getHost().equals("users")) {
                if(mDataID==-1) {
                    AppDataManager.instance().asyncMyTrails(REQUEST_TRAILS_FOR_CONTEXT, pageInfo, STSortInfo.NONE, newFilter, true);
                }
                else
                {
                    AppDataManager.instance().asyncTrailsOfUser(REQUEST_TRAILS_FOR_CONTEXT, (int) mDataID, pageInfo, STSortInfo.NONE, newFilter, true);
                }
            } else if(mContext.getHost().equals("folders")) {
                AppDataManager.instance().asyncTrailsOfFolder(REQUEST_TRAILS_FOR_CONTEXT, (int) mDataID, pageInfo, STSortInfo.NONE, newFilter, true);
            }
        }

    }

    @Override
    public void onCameraChange(GCameraPosition position) {
        // Ignores events without a target, events before the map is ready, and a target at exactly
        // 0,0.
        if(position == null || position.target==null) return;
        if(!mapView.getController().isReady()) return;

        if(position.target.getLatitude() == 0.0 && position.target.getLongitude() == 0.0) return;

        // Saves the camera only while nothing is selected. This keeps the pre-selection view for
        // unselectItem and the next onMapReady, because zooming on a trail would otherwise
        // overwrite it. commit writes synchronously.
        if(mSelectedItem == null) {
            SharedPreferences.Editor edit = App.getPreferences().edit();
            edit.putFloat("app.map.x", (float) position.target.getLongitude());
            edit.putFloat("app.map.y", (float) position.target.getLatitude());
            edit.putFloat("app.map.z", (float) position.zoom);
            if (mapView.getController().getBBOX() != null)
                edit.putString("app.map.bbox", mapView.getController().getBBOX().toString());
            edit.commit();
        }

        apply3DIconRotation();

        if(mLocationLayer != null) {
            mLocationLayer.forceRefresh();
        }
        LocationReference.forceMapCenterUpdate();

        // From the second camera event onward, the refresh button offers to reload data for the
        // new area, unless a trail is shown.
        if(mCameraChanged) {
            // Display the refresh button
            // Except if an item is selected
            if(mSelectedItem == null)
                btnRefresh.setVisibility(View.VISIBLE);

        }
        mCameraChanged = true;

        // The zoom is truncated, so 12.7 shows as "12".
        txtZoomLevel.setText(""+(int)mapView.getController().getZoom());
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onGPSLocationChange(Location location) {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onMapError(int errorcode) {

    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onMapLongClick(GLatLng point) {

    }

    @Override
    public void onMapTouched(MotionEvent event) {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMarkerDrag(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject marker) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject marker) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject marker) {

    }

    /**
     * A marker's "node" attribute tells what was clicked: a Trail selects that trail, and a
     * LocationCentroid zooms into the cluster.
     */
    @Override
    public void onMarkerClick(GVectorObject marker) {

        Object data = marker.getAttribute("node");
        if(data instanceof Trail)
        {
            // Click on a node
            mSelectedItem = (STCatalogObject) marker.getAttribute("node");
            mSelectedMarker = marker;
            // Remembers the trail's neighbours from the cluster layer so the card can browse them.
            mNearSelectedItems = new ArrayList<>(mClusterLayer.getObjectsNearMarker((GMarker)mSelectedMarker));

            // Delete Trace display if any
            if(mTraceLayer!=null) {
                mTraceLayer.setTrace(null);
                // The card stays transparent until the details arrive, and the request is only
                // sent when the trace layer exists.
                llResult.setAlpha(0.0f);
                AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL_DETAILS, mSelectedItem.getID());
                flLoading.setVisibility(View.VISIBLE);
            }
        } else if(data instanceof LocationCentroid)
        {
            // Click on a cluster of nodes
            double y = (double)(((LocationCentroid)data).getCoordinates().get("y"));
            double x = (double)(((LocationCentroid)data).getCoordinates().get("x"));
            GCameraPosition cameraPosition = new GCameraPosition();
            cameraPosition.target = new GLatLng(y, x);
            // Unboxing to int requires the "targetZoom" attribute to be an Integer.
            cameraPosition.zoom = (int)marker.getAttribute("targetZoom");
            mapView.getController().animate(cameraPosition, 500);
        }
    }

    @Override
    public void onMarkerTrigger(GVectorObject marker) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject marker) {
        Object data = marker.getAttribute("node");
        if(data != null)
        {
            if(data instanceof Place)
            {
                Place selectedPlace = (Place) data;
                Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                intent.setData(Uri.parse("place://"+selectedPlace.getID()));
                intent.putExtra("place", selectedPlace);
                getActivity().startActivity(intent);

            } else if(data instanceof Trail)
            {
                Trail selectedTrail = (Trail) data;
                Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                intent.setData(Uri.parse("trail://"+selectedTrail.getID()));
                intent.putExtra("trail", selectedTrail);
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onMapClick(GLatLng latLng) {
        // Any tap on empty map clears the selection.
        unselectItem();
    }


    @Override
    public void onNativeInfoWindowClick(Object marker) {

    }

    @Override
    public void onNativeMarkerClick(Object marker) {
    }

    @Override
    public void onUserInteractionOnMap(boolean isInteracting) {
        apply3DIconRotation();
    }

    @Override
    public void onUserStartInteractionOnMap() {

    }



    @Override
    public void onUserEndInteractionOnMap() {

        // Each time the user finishes a gesture, the location reference is set back to 1.
        LocationReference.instance().setLocationReference(1);
    }

    @Override
    public void onMapReady() {
        // Get the preferences for the last camera position and use it
        double lng = App.getPreferences().getFloat("app.map.x", 2.519243f);
        double lat = App.getPreferences().getFloat("app.map.y", 47.0021f);
        double zoom = App.getPreferences().getFloat("app.map.z", 3.0f);
        GCameraPosition cameraPosition = new GCameraPosition();
        cameraPosition.zoom = zoom;
        cameraPosition.target = new GLatLng(lat, lng);
        mapView.getController().setCameraPosition(cameraPosition);

        refreshContent(true, true);
        updateMapType();

        // Layers are created once and reused when the map becomes ready again after a restart;
        // they are rebound when the view, and so the map, has been recreated.
        boolean mapChanged = mLayersMapView != mapView;
        mLayersMapView = mapView;
        if(mLocationLayer == null)
        {
            mLocationLayer = new LocationLayer();
            mLocationLayer.setMap(mapView.getController());
        } else if(mapChanged) {
            mLocationLayer.setMap(mapView.getController());
        }

        if(mClusterLayer == null) {
            mClusterLayer = new ClusterLayerV2();
            mClusterLayer.setMap(mapView.getController());
            // The cluster setting is read from preferences only when the layer is created.
            // setClusterEnabled changes it later.
            mClusterLayer.setClusterEnabled(App.getPreferences().getBoolean("app.display.enableClusterOnSearch", true));
        } else if(mapChanged) {
            mClusterLayer.setMap(mapView.getController());
        }

        if(mTraceLayer == null) {
            mTraceLayer = new TraceLayer();
            mTraceLayer.setMap(mapView.getController());
            mTraceLayer.setStyle(TrailStyle.fromTrailPreferences());
            mTraceLayer.setShowArrows(true);
        } else if(mapChanged) {
            mTraceLayer.setMap(mapView.getController());
        }

        // The debug layer object is always kept, but it is attached to the map only while the
        // tile-info preference is on.
        if(mTileDebugLayer == null) {
            mTileDebugLayer = new TileDebugLayer();
        }
        boolean showTileInfo = App.getPreferences().getBoolean("app.debug.showTileInfo", false);
        if(showTileInfo) {
            mTileDebugLayer.setMap(mapView.getController());
        } else {
            mTileDebugLayer.setMap(null);
        }

        // A new info window adapter is needed for a new map. The old one is destroyed first.
        if(mSmartInfoWindowAdapter == null || mapChanged) {
            if(mSmartInfoWindowAdapter != null) {
                mSmartInfoWindowAdapter.destroy();
            }
            mSmartInfoWindowAdapter = new SmartInfoWindowAdapter(mapView.getController());
            mapView.getController().setInfoWindowAdapter(mSmartInfoWindowAdapter);
        }

        txtZoomLevel.setText("" + (int)mapView.getController().getZoom());

        mMapAlreadySetup = true;
    }

    /**
     * Fills the result card with the details of the given trail.
     * @param trail the selected trail
     */
    private void updateSelectedTrail(Trail trail) {
        // Falls back to the bundled default image when the trail has no icon URL.
        String photoUrl = trail.getIconUrl();

        if(photoUrl==null) photoUrl = ResourceUtils.resourceToUriString(getActivity(), R.drawable.img_default_trail);

        viewHolder.btnDownload.setVisibility(View.GONE);

        SmartPicasso.withContext(getActivity())
                .load(Uri.parse(photoUrl))
                .placeholder(R.drawable.img_default_trail)
                .size(DPI.toPixels(80.0f), DPI.toPixels(80.0f))
                .mode(SmartPicasso.MODE_CROP)
                .into(viewHolder.imgIcon);

        // The short locale date is prefixed only when the preference allows it and the creation
        // date is later than the epoch, which is new Date(0). The title then reads "<short date> •
        // <title>".
        if(App.getPreferences().getBoolean("app.display.prefixDate2", true) && trail.getCreationDate().after(new Date(0)))
        {
            String mFullDate = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT)).format(trail.getCreationDate())+" • "+trail.getTitle();
            viewHolder.txtTitle.setText(mFullDate);

        } else {
            viewHolder.txtTitle.setText(trail.getTitle());
        }
        viewHolder.txtRegion.setText(trail.getRegion());
        // Owner label 1, 2 and 3 show PRO, GUIDE and GUIDE+. Any other label, or an author that is
        // not an STCatalogObjectOwner, hides the badge.
        if(trail.getAuthor() instanceof STCatalogObjectOwner) {
            STCatalogObjectOwner owner = (STCatalogObjectOwner) trail.getAuthor();
            viewHolder.txtLabel.setBackgroundResource(STCatalogObjectRecyclerViewAdapter.getBackgroundLabel( owner.getLabel()));
            if (owner.getLabel() == 1) {
                viewHolder.txtLabel.setVisibility(View.VISIBLE);
                viewHolder.txtLabel.setText("PRO");
            } else if (owner.getLabel() == 2) {
                viewHolder.txtLabel.setVisibility(View.VISIBLE);
                viewHolder.txtLabel.setText("GUIDE");
            } else if (owner.getLabel() == 3) {
                viewHolder.txtLabel.setVisibility(View.VISIBLE);
                viewHolder.txtLabel.setText("GUIDE+");
            } else {
                viewHolder.txtLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.txtLabel.setVisibility(View.INVISIBLE);

        }
        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        // The distance to the trail is shown only when the location manager has a valid last fix.
        // The value is truncated to whole units before formatting.
        if(locationManager.isLastLocationValid()) {
            viewHolder.llDistance.setVisibility(View.VISIBLE);
            Location lastLocation = locationManager.getLastLocation();
            viewHolder.imgLocationIcon.setImageResource(R.drawable.ic_near_me_black_18dp);

            int distance = (int) GeoUtils.distanceBetween(lastLocation, trail.getLocation());

            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(2);
            viewHolder.txtDistance.setText(getActivity().getString(R.string.word_to_distance, formatter.format(distance)));
            viewHolder.txtDistance.setVisibility(View.VISIBLE);
        } else {
            viewHolder.llDistance.setVisibility(View.INVISIBLE);
        }

        // Loads the main category icon when one is given. A missing category or an empty icon URL
        // uses the bundled trail icon.
        if(trail.getMainCategory()!=null && !trail.getMainCategory().getIconUrl().isEmpty())
        {
            Picasso.with(getContext()).load(trail.getMainCategory().getIconUrl()).placeholder(R.drawable.ic_trail_sity_black_24dp).into(viewHolder.imgTypeIcon);
        } else {
            viewHolder.imgTypeIcon.setImageResource(R.drawable.ic_trail_sity_black_24dp);
        }

        if(trail.getCategories().size()>1)
        {
            viewHolder.imgTypeMore.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgTypeMore.setVisibility(View.INVISIBLE);
        }

        viewHolder.txtAvailability.setVisibility(View.GONE);

        // Display stats
        viewHolder.flwStats.removeAllViews();
        // Each stat that is present adds its own small view to the flow layout after it is
        // cleared, so missing values leave no gap. The effort figure is appended to the distance,
        // for example "<distance> / <effort> <effort word>".
        if(trail.getDistance()!=null) {
            SmallStatView statView = new SmallStatView(getContext());
            DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(2);
            String distance = df.format(trail.getDistance());
            if(trail.getMEffort() != null)
            {
                distance+=" / "+df.format(trail.getMEffort().intValue())+" "+App.getGlobalResources().getString(R.string.word_effort);
            }

            statView.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_length_24dp), distance);
            FlowLayout.LayoutParams paramsFlow = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.flwStats.addView(statView, paramsFlow);
        }

        if(trail.getMainDuration()!=null){
            SmallStatView statView = new SmallStatView(getContext());
            DurationFormatter df = new DurationFormatter(3, Locale.getDefault());
            // The duration is multiplied by 60 before formatting, so 90 becomes 5400.
            statView.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_time_24dp), df.format(trail.getMainDuration()*60L));
            FlowLayout.LayoutParams paramsFlow = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.flwStats.addView(statView, paramsFlow);
        }

        if(trail.getMainDifficulty() != null) {
            SmallStatView statView = new SmallStatView(getContext());
            String str;
            // Difficulties 0 to 4 map to very easy through very hard. Any other value shows as
            // unknown.
            switch (trail.getMainDifficulty()){
                case 0:
                    str = App.getGlobalResources().getString(R.string.veasy);
                    break;
                case 1:
                    str = App.getGlobalResources().getString(R.string.easy);
                    break;
                case 2:
                    str = App.getGlobalResources().getString(R.string.average);
                    break;
                case 3:
                    str = App.getGlobalResources().getString(R.string.hard);
                    break;
                case 4:
                    str = App.getGlobalResources().getString(R.string.vhard);
                    break;
                default:
                    str = App.getGlobalResources().getString(R.string.unknown);
            }
            statView.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_difficulty_24dp), str);
            FlowLayout.LayoutParams paramsFlow = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.flwStats.addView(statView, paramsFlow);
        }

        if(trail.getAscent()!=null){
            SmallStatView statView = new SmallStatView(getContext());
            DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(4);
            statView.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_pos_24dp), df.format(trail.getAscent().intValue()));
            FlowLayout.LayoutParams paramsFlow = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.flwStats.addView(statView, paramsFlow);
        }

        if(trail.getDescent()!=null){
            SmallStatView statView = new SmallStatView(getContext());
            DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(4);
            statView.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_neg_24dp), df.format(trail.getDescent().intValue()));
            FlowLayout.LayoutParams paramsFlow = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.flwStats.addView(statView, paramsFlow);
        }

        viewHolder.txtAuthorName.setVisibility(View.VISIBLE);
        viewHolder.txtAuthorName.setText(App.getGlobalResources().getString(R.string.word_by_author)+" "+trail.getAuthor().getName());

        // A negative rating hides the rating bar.
        if(trail.getRating()<0.0f)
        {
            viewHolder.rtbRating.setVisibility(View.GONE);
        } else
        {
            viewHolder.rtbRating.setVisibility(View.VISIBLE);
            viewHolder.rtbRating.setRating(trail.getRating());
        }

        RatingBarCompat.setProgressDrawableTintColor( viewHolder.rtbRating, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object argument) {

    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, Object result) {

        // List responses are used only when they match the type this fragment shows. A Bundle
        // result must carry the same dataID, so a late answer for another context is dropped.
        // getInt is widened to long for the comparison.
        if(requestCode == REQUEST_TRAILS_FOR_CONTEXT && mType == CatalogObjectType.Trail)
        {
            ArrayList results;
            if(result instanceof Bundle) {
                Bundle resultsBundle = (Bundle) result;
                if (mDataID != resultsBundle.getInt("dataID")) return;
                results = (ArrayList) resultsBundle.get("data");
            } else {
                results = (ArrayList) result;
            }
            if(mContext.getHost().equals("user")) {

            } else if(mContext.getHost().equals("community")) {

            }

            flLoading.setVisibility(View.GONE);
            if(mClusterLayer!=null) {
                mClusterLayer.clusterize(results);
            }
        }

        if(requestCode == REQUEST_PLACES_FOR_CONTEXT && mType == CatalogObjectType.Place)
        {
            ArrayList results;
            if(result instanceof Bundle) {
                Bundle resultsBundle = (Bundle) result;
                if (mDataID != resultsBundle.getInt("dataID")) return;
                results = (ArrayList) resultsBundle.get("data");
            } else {
                results = (ArrayList) result;
            }
            if(mContext.getHost().equals("user")) {

            } else if(mContext.getHost().equals("community")) {

            }

            flLoading.setVisibility(View.GONE);
            if(mClusterLayer!=null) {
                mClusterLayer.clusterize(results);
            }
        }

        if(requestCode == REQUEST_TRAIL_DETAILS && mType == CatalogObjectType.Trail) {
            // Hide loader
            flLoading.setVisibility(View.GONE);
            // Fades the card back in, reversing the transparency set when the request was made.
            llResult.animate().alpha(1.0f).setDuration(200).start();

            Trail trail= (Trail) result;
            // Applies the details only if the trail is still the selected one. A swipe or a map
            // tap may have changed or cleared the selection while the request was running.
            if(mSelectedItem!=null && mSelectedItem.getID() == trail.getID()) {
                Trace trace = trail.getDetails().getTrace();
                if(trace!=null) {
                    // Update informations displayed
                    updateSelectedTrail(trail);

                    // show trail items
                    flTrail.setVisibility(View.VISIBLE);
                    // The strip shows a 1-based position. For example, with 3 items and the first
                    // selected, it reads "1/3 …" with left disabled in grey and right enabled in
                    // the accent color.
                    if(mNearSelectedItems != null && mNearSelectedItems.size()>1) {
                        llMultipleResults.setVisibility(View.VISIBLE);
                        int index = mNearSelectedItems.indexOf(mSelectedItem);
                        lblMultipleResults.setText((index+1)+"/"+mNearSelectedItems.size()+" randonnées proches");
                        if (index >= (mNearSelectedItems.size() - 1)) {
                            btnRightResult.setColorFilter(Color.GRAY);
                            btnRightResult.setEnabled(false);
                        } else {
                            btnRightResult.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                            btnRightResult.setEnabled(true);
                        }
                        if (index <= 0) {
                            btnLeftResult.setColorFilter(Color.GRAY);
                            btnLeftResult.setEnabled(false);
                        } else {
                            btnLeftResult.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                            btnLeftResult.setEnabled(true);
                        }
                    } else {
                        llMultipleResults.setVisibility(View.GONE);
                    }
                    // Update parent activity
                    mListener.onFragmentInteraction(ContextMapDataFragment.this, Uri.parse("event://itemSelected"), trail);

                    // Zoom on trail
                    selectItem(mSelectedItem, trace.getBBOX());

                    // Display trace on map
                    MapEngineTrace mapTrace = new MapEngineTrace(trace.toLocationPath());
                    // The trace layer clears this trace again in unselectItem and refreshContent.
                    mTraceLayer.setTrace(mapTrace);
                } else {
                    // No trace for this trail
                    Toast.makeText(getActivity(), getString(R.string.error_unable_get_trail_trace), Toast.LENGTH_LONG).show();

                    // If it is a marker, then we display it has a classic marker
                    if(mSelectedMarker instanceof GMarker) {
                        ((GMarker) mSelectedMarker).setCalloutEnabled(true);
                        ((GMarker) mSelectedMarker).showCallout();
                    }


                    mSelectedMarker = null;
                    mSelectedItem = null;
                    mNearSelectedItems = null;
                }
            }

        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {

        // A failed list request hides the loader, shows a short error, passes the current type's
        // class to cleanIfNotOfType on the cluster layer, and offers the refresh button when no
        // trail is selected.
        if(requestCode == REQUEST_TRAILS_FOR_CONTEXT)
        {
            GLog.w(this, "Error occurs", exception);
            flLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.error_obtaining_data, Toast.LENGTH_SHORT).show();
            if(mClusterLayer != null) {
                mClusterLayer.cleanIfNotOfType(Trail.class);
            }
            if(mSelectedItem == null)
                btnRefresh.setVisibility(View.VISIBLE);
        }

        if(requestCode == REQUEST_PLACES_FOR_CONTEXT)
        {
            GLog.w(this, "Error occurs", exception);
            flLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.error_obtaining_data, Toast.LENGTH_SHORT).show();
            if(mClusterLayer != null) {
                mClusterLayer.cleanIfNotOfType(Place.class);
            }
            if(mSelectedItem == null)
                btnRefresh.setVisibility(View.VISIBLE);
        }

        // A failed details request puts the card back to opaque and clears the whole selection.
        if(requestCode == REQUEST_TRAIL_DETAILS && mType == CatalogObjectType.Trail) {
            Toast.makeText(getActivity(), getString(R.string.error_unable_get_trail_info), Toast.LENGTH_LONG).show();
            flLoading.setVisibility(View.GONE);
            llResult.setAlpha(1.0f);
            unselectItem();
        }
    }

    /**
     * Center the map on the given location.
     * @param location The location where you want to center the map
     */
    public void centerToLocation(Location location)
    {
        // Does nothing until the map is ready. When ready, it moves to zoom 16 and sets the
        // location reference to 1.
        if(mapView != null && mapView.getController().isReady())
        {
            mapView.getController().goTo(new GLatLng(location.getLatitude(), location.getLongitude()), 16.0);
            LocationReference.instance().setLocationReference(1);
        }
    }

    /**
     * Move the map to the given BBOX.
     * @param bbox
     */
    public void moveToBBOX(BBOX bbox)
    {
        // Does nothing until the map is ready, and sets the location reference to 1 after the
        // move.
        if(mapView != null && mapView.getController().isReady())
        {
            mapView.getController().goTo(bbox);
            LocationReference.instance().setLocationReference(1);
        }
    }

    public void moveToToponym(Toponym toponym)
    {
        if(mapView != null && mapView.getController().isReady())
        {
            mapView.getController().goTo(new GLatLng(toponym.getLatitude(), toponym.getLongitude()), 16.0);
            LocationReference.instance().setLocationReference(1);

            // Unlike the other move methods, this one also reloads the data right after starting
            // the move.
            refreshContent(true, true);
        }
    }

    /**
     * Has no effect before onMapReady creates the cluster layer. Until then, the preference read
     * at creation decides.
     */
    public void setClusterEnabled(boolean cluster) {
        if(mClusterLayer!=null) {
            mClusterLayer.setClusterEnabled(cluster);
        }
    }

}
