/*
 * Shows catalog objects, either trails or places, on a map; loads the ones inside the visible
 * bounding box through AppDataManager; and lets the user pick a trail to see its trace and a
 * summary card. The lifecycle runs in this order: onCreate reads the arguments, onCreateView binds
 * the views and registers with the map controller, onStart registers as a data listener, and
 * onMapReady restores the camera, starts the first load and creates the map layers once. List
 * requests carry an id of a base plus a random offset, and the result callbacks accept only the id
 * held in mCurrentRequest. The selection fields are set by marker clicks, moved by the left/right
 * controls and cleared by unselectItem and refreshContent. Camera moves made while nothing is
 * selected are saved to preferences, and onMapReady and unselectItem read them back.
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
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.libs.util.android.ResourceUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.qwerjk.MagicTextView;
import com.belveria.connectivity.OfflineManager;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Filter;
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
import com.belveria.data.filters.FilterCriteriaElementProximity;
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
 * Acts as both map listener and data listener, so map events and request results arrive through
 * the callbacks below and update the same view and selection fields.
 */
public class CatalogMapDataFragment extends Fragment implements GMapListener, DataManagerListener
{
	/**
	 * Bundle keys written by both newInstance factories and read back in onCreate; renaming one
	 * side without the other makes onCreate read defaults.
	 */
	private static final String ARG_TYPE = "type";
	private static final String ARG_LIST = "list";
	private static final String ARG_OFFLINE = "offline";
	private static final String ARG_RUN_AT_LAUNCH = "runAtLaunch";

	/**
	 * Request code handed to DialogBuilder for the informational no-connection dialog.
	 */
	private static final int DIALOG_DUMMY = -50;

	/**
	 * Values for mListIndex: runAsyncRequestAndRefresh branches only on LIST_NONE (query by mType
	 * and the offline flag) and LIST_MY_TRAILS (the user's own trails).
	 */
	public static final int LIST_NONE = 0;
	public static final int LIST_MY_TRAILS = -1;
	public static final int LIST_MY_PLACES = -2;

	/**
	 * Base ids for list requests; generateRandomRequestId adds 0 to 99, so trail ids fall in
	 * 1000..1099 and place ids in 2000..2099, and dividing by 1000 gives back 1 or 2 in the result
	 * callbacks.
	 */
	private static final int REQUEST_TRAILS_FOR_CONTEXT = 1000;
	private static final int REQUEST_PLACES_FOR_CONTEXT = 2000;
	private static final int REQUEST_FOLDERS_FOR_CONTEXT = 3000;
	/**
	 * REQUEST_TRAIL_DETAILS is one fixed id shared by every details request, so the callbacks
	 * match it by equality and tell responses apart by comparing the trail id with mSelectedItem.
	 */
	private static final int REQUEST_TRAIL_TRACE = 25469;
	private static final int REQUEST_TRAIL_DETAILS = 25470;

	@SuppressWarnings("unused")
    private RelativeLayout rlUILayout;
	private FenvelinMapView mapView;
	private MagicTextView txtMapLicenseOutline;
	private MagicTextView txtMapLicenseText;
	private LinearLayout llZooms;
	private LinearLayout llMovers;
	private ImageButton imbLocation;
	private ImageButton imbSearch;
	private Button btnRefresh;
	private RelativeLayout imb3D;
	private ImageView imb3DInternal;
    private ImageButton imbOnlineOffline;
	private ImageButton imbOrientation;
	private ImageButton imbFullScreen;
	private ImageButton imbZoomPlus;
	private ImageButton imbZoomMinus;
	private FrameLayout flLoading;
	private TextView txtZoomLevel;
	private FrameLayout flTrail;
	private CardView cvTrail;
	private LinearLayout llMultipleResults;
	private TextView lblMultipleResults;
	private View sepMultipleResults;
	private LinearLayout llResult;
	/**
	 * Card holder borrowed from the list adapter, bound to this fragment's root view and filled by
	 * updateSelectedTrail.
	 */
	STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder viewHolder;
	private ImageButton btnLeftResult;
	private ImageButton btnRightResult;
	private Button btnCloseOverview;
    private ScaleBarView scaleBarView;

	/**
	 * Map layers are created once in onMapReady and dropped in onDestroyView, so they are null
	 * before the map is ready and after the view is gone; most uses check for null first.
	 */
	private ClusterLayerV2 mClusterLayer;
	private TraceLayer mTraceLayer;
    private TileDebugLayer mTileDebugLayer;
	private LocationLayer mLocationLayer;
	
	/**
	 * Set to true once onMapReady has finished creating the layers and adapter.
	 */
	private boolean mMapAlreadySetup = false;
	/**
	 * Stays false until the first accepted camera change, so the initial camera placement does not
	 * bring up the Refresh button.
	 */
	private boolean mCameraChanged = false;
	
	private int mListIndex;
	private CatalogObjectType mType;
	private STSortInfo mSortInfo;
	private SmartInfoWindowAdapter mSmartInfoWindowAdapter;
	
	private boolean mIsOffline;
	
	private OnFragmentInteractionListener mListener;
	/**
	 * Id of the latest list request; list results carrying any other id are ignored, which drops
	 * responses to earlier requests.
	 */
	private int mCurrentRequest;
	/**
	 * Selection state: the chosen trail, its neighbours from the cluster layer used for left/right
	 * stepping, and the marker that was tapped.
	 */
	private STCatalogObject mSelectedItem = null;
	private ArrayList<STCatalogObject> mNearSelectedItems = null;
	private GVectorObject mSelectedMarker = null;
	private boolean mRunAtLaunch = true;
	/**
	 * Null means no category filter, and runAsyncRequestAndRefresh then starts from
	 * STFilterInfo.NONE.
	 */
	private Filter mFilter = null;


	/**
	 * Public no-argument constructor needed when the framework re-creates the fragment;
	 * configuration travels through the arguments set by newInstance.
	 */
	public CatalogMapDataFragment()
	{
	}

	/**
	 * Catalog mode: the list index is fixed to LIST_NONE, so the object type and isOffline decide
	 * which query runAsyncRequestAndRefresh sends.
	 */
	public static CatalogMapDataFragment newInstance(CatalogObjectType type, boolean isOffline, boolean runAtLaunch)
	{
		CatalogMapDataFragment fragment = new CatalogMapDataFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TYPE, type);
		args.putBoolean(ARG_OFFLINE, isOffline);
		args.putInt(ARG_LIST, LIST_NONE);
		args.putBoolean(ARG_RUN_AT_LAUNCH, runAtLaunch);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * List mode: the offline flag is forced to false, and listIndex picks the list branch in
     * runAsyncRequestAndRefresh.
     */
    public static CatalogMapDataFragment newInstance(CatalogObjectType type, int listIndex, boolean runAtLaunch)
    {
        CatalogMapDataFragment fragment = new CatalogMapDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putBoolean(ARG_OFFLINE, false);
        args.putInt(ARG_LIST, listIndex);
        args.putBoolean(ARG_RUN_AT_LAUNCH, runAtLaunch);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The type was stored with putSerializable, so it is read back with a plain get and a
			// cast.
			mType = (CatalogObjectType) getArguments().get(ARG_TYPE);
			mListIndex = getArguments().getInt(ARG_LIST);
			mIsOffline = getArguments().getBoolean(ARG_OFFLINE);
			mRunAtLaunch = getArguments().getBoolean(ARG_RUN_AT_LAUNCH);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v =  inflater.inflate(R.layout.fragment_catalog_map, container, false);
		rlUILayout = (RelativeLayout) v.findViewById(R.id.rlUILayout);
		mapView = (FenvelinMapView) v.findViewById(R.id.mapView);
		// Registered here, before the map is ready, so that onMapReady and camera callbacks reach
		// this fragment; onDestroyView removes it.
		mapView.getController().addListener(this);
		txtMapLicenseOutline = (MagicTextView) v.findViewById(R.id.txtMapLicenseOutline);
		txtMapLicenseText = (MagicTextView) v.findViewById(R.id.txtMapLicenseText);
		llZooms = (LinearLayout) v.findViewById(R.id.llZooms);
		llMovers = (LinearLayout) v.findViewById(R.id.llMovers);
		llMovers.setVisibility(View.VISIBLE);
		flLoading = (FrameLayout) v.findViewById(R.id.flLoading);
		flLoading.setVisibility(View.GONE);
		imbLocation = (ImageButton) v.findViewById(R.id.imbLocation);
		// Acts only when the location layer exists, the map is ready and a fix is known, then
		// centers at zoom 16 and sets the location reference to 0; onMapReady reads that value to
		// start from the last GPS fix.
		imbLocation.setOnClickListener(view -> {
                if (mLocationLayer != null)
                {
                    if (mapView.getController().isReady())
                    {
                        if(mLocationLayer.getCurrentLocation() != null)
                        {
                            mapView.getController().goTo(mLocationLayer.getCurrentLocation(), 16.0);
                            LocationReference.instance().setLocationReference(0);
                        }
                    }
                }
            });
		imbSearch = (ImageButton) v.findViewById(R.id.imbSearch);
		// Search is handled by the host activity, which receives an event URI with no payload.
		imbSearch.setOnClickListener(view -> mListener.onFragmentInteraction(CatalogMapDataFragment.this, Uri.parse("event://search"), null) );
		btnRefresh = (Button) v.findViewById(R.id.btnRefresh);
		// Reloads the current bounding box with the loading overlay shown; the button stays hidden
		// until the next camera change while nothing is selected.
		btnRefresh.setOnClickListener(view -> {
            refreshContent(true, true);
            btnRefresh.setVisibility(View.GONE);
        });
		btnCloseOverview = (Button) v.findViewById(R.id.btnCloseOverview);
		btnCloseOverview.setOnClickListener(view -> unselectItem() );
		imb3D = (RelativeLayout) v.findViewById(R.id.imb3D);
		// One button with two roles: if the camera is rotated or tilted it resets to north and
		// flat, otherwise it tilts to the maximum.
		imb3D.setOnClickListener(view -> {
				GCameraPosition position = mapView.getController().getCameraPosition();
                if (position != null && (position.orientation != 0 || position.tilt != 0))
                {
                    rotateToNorth();
                }
				else
				{
					flip3D();
				}
			});
        imb3DInternal = (ImageView) v.findViewById(R.id.imb3DInternal);
        imbOnlineOffline = (ImageButton) v.findViewById(R.id.imbOnlineOffline);
		imbOnlineOffline.setOnClickListener(view -> {
                // While offline with no connection, a dialog is shown instead of switching modes.
                // Otherwise the mode is switched; if the manager then reports online mode, the
                // base-map tile cache is cleared, and updateUI recolors the button.
                if (OfflineManager.instance().isOffline() && !FenvelinConnectivityManager.getInstance().isConnectionEnabled())
                {
                    new DialogBuilder(getActivity(), DIALOG_DUMMY)
                            .setCaption(R.string.no_internet_connection)
                            .setButtons(new int[]{android.R.string.ok})
                            .build()
                    ;
                }
                else
                {
                    OfflineManager.instance().switchOfflineMode(true);
                    if(!OfflineManager.instance().isOffline())
                    {
						cleanTileCache();
                    }
                    updateUI(false);
                }
            });
        imbFullScreen = (ImageButton) v.findViewById(R.id.imbFullScreen);
		// The full-screen button gets an empty handler and is hidden right away; updateUI keeps it
		// hidden.
		imbFullScreen.setOnClickListener(view -> {
            });
        imbFullScreen.setVisibility(View.GONE);
        imbZoomPlus = (ImageButton) v.findViewById(R.id.imbZoomPlus);
		imbZoomPlus.setOnClickListener(view -> {
                if(mapView.getController().isReady())
                {
                    mapView.getController().zoomIn();
                }
            });
        imbZoomMinus = (ImageButton) v.findViewById(R.id.imbZoomMinus);
		imbZoomMinus.setOnClickListener(view -> {
                if(mapView.getController().isReady())
                {
                    mapView.getController().zoomOut();
                }
            });
        txtZoomLevel = (TextView) v.findViewById(R.id.txtZoomLevel);
        // The same debug preference also decides in onMapReady whether the tile debug layer is
        // attached.
        boolean showZoomlevel = App.getPreferences().getBoolean("app.debug.showTileInfo", false);
		txtZoomLevel.setVisibility(showZoomlevel ? View.VISIBLE : View.GONE);
		flTrail = (FrameLayout) v.findViewById(R.id.flTrail);
		cvTrail = (CardView) v.findViewById(R.id.cvTrail);
		llMultipleResults = (LinearLayout) v.findViewById(R.id.llMultipleResults);
		lblMultipleResults = (TextView) v.findViewById(R.id.lblMultipleResults);
		sepMultipleResults = v.findViewById(R.id.sepMultipleResults);
		llResult = (LinearLayout) v.findViewById(R.id.llResult);
		llResult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the details screen for the selected trail. The cast to Trail depends on
				// the selection coming from Trail markers, as onMarkerClick arranges. The
				// selection is cleared 500 ms later, after the activity has been started.
				if(mSelectedItem != null)
				{
					Trail trail = (Trail)mSelectedItem;
					Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
					Uri uri = Uri.parse("trail://" + trail.getID());
					intent.setData(uri);
					intent.putExtra("trail", trail);
					getActivity().startActivity(intent);
					new Handler().postDelayed(() -> unselectItem(), 500);
				}
			}
		});
		// A swipe right steps to the previous neighbour and a swipe left to the next one, matching
		// the direction the card slides out in the step methods.
		llResult.setOnTouchListener(new OnSwipeTouchListener(getContext())
		{
			@Override
			public void onSwipeRight()
			{
				selectLeftResultItem();
			}

			@Override
			public void onSwipeLeft()
			{
				selectRightResultItem();
			}
		});
		btnLeftResult = (ImageButton) v.findViewById(R.id.btnLeftResult);
		btnLeftResult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectLeftResultItem();
			}
		});
		btnRightResult = (ImageButton) v.findViewById(R.id.btnRightResult);
		btnRightResult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectRightResultItem();
			}
		});
		// The holder is built on the fragment root, so its subviews are looked up in the fragment
		// layout rather than in a list row.
		viewHolder = new STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder(v, null);
		return v;
	}

	/**
	 * Steps to the next neighbour. indexOf uses equals, and a selection missing from the list
	 * gives -1, which moves to index 0. Example with 3 neighbours: from index 1 it requests
	 * details for index 2; from index 2 it returns without change. The card slides left by its own
	 * width over 200 ms and is then made transparent and reset in place, so it stays invisible
	 * until a details callback fades it back in.
	 */
	private void selectRightResultItem()
	{
		if(mNearSelectedItems == null || mNearSelectedItems.isEmpty()) return;
		int currentIndex = mNearSelectedItems.indexOf(mSelectedItem);
		if(currentIndex >= mNearSelectedItems.size() - 1) return;
		currentIndex++;
		mSelectedItem = mNearSelectedItems.get(currentIndex);
		if(mSelectedItem == null) return;
		AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL_DETAILS, mSelectedItem.getID());
		flLoading.setVisibility(View.VISIBLE);
		llResult.animate()
			.translationXBy(-llResult.getWidth())
			.setDuration(200)
			.withEndAction(() -> {
				llResult.setAlpha(0);
				llResult.setTranslationX(0);
			})
			.start()
		;
	}

	/**
	 * Mirror of selectRightResultItem: index 0, or -1 when the selection is missing, returns
	 * without change; otherwise it requests details for the previous item and slides the card
	 * right before hiding it.
	 */
	private void selectLeftResultItem()
	{
		if(mNearSelectedItems == null || mNearSelectedItems.isEmpty()) return;
		int currentIndex = mNearSelectedItems.indexOf(mSelectedItem);
		if(currentIndex <= 0) return;
		currentIndex--;
		mSelectedItem = mNearSelectedItems.get(currentIndex);
		if(mSelectedItem == null) return;
		AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL_DETAILS, mSelectedItem.getID());
		llResult.animate()
				.translationXBy(llResult.getWidth())
				.setDuration(200)
				.withEndAction(() -> {
					llResult.setAlpha(0);
					llResult.setTranslationX(0);
				})
				.start()
		;
	}

	/**
	 * Releases everything tied to this view: the map listener, the layers (so onMapReady recreates
	 * them for a new view) and the info-window adapter.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		mapView.getController().removeListener(this);
		mLocationLayer = null;
		mClusterLayer = null;
		mTraceLayer = null;
		mTileDebugLayer = null;
		if(mSmartInfoWindowAdapter != null)
		{
			mSmartInfoWindowAdapter.destroy();
			mSmartInfoWindowAdapter = null;
		}
	}

	/**
	 * When the controller is already ready, onMapReady is called directly so the camera restore
	 * and reload also run on a restart. It runs before the location reference is set to 1, so a 0
	 * left by the location button still takes effect this time.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if(mapView.getController().isReady())
		{
			onMapReady();
		}
		AppDataManager.instance().addListener(this);
		LocationReference.instance().setLocationReference(1);
		LocationManagerFactory.getLocationManager().startIfNeeded(this);
		updateUI(false);
	}

	/**
	 * Unregisters from data results so no callback touches the views while stopped; the location
	 * manager is stopped only if it needs to be.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AppDataManager.instance().removeListener(this);
		LocationManagerFactory.getLocationManager().stopIfNeeded();
	}

	/**
	 * Destroys the info-window adapter only if onDestroyView has not already released it and set
	 * the field to null.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mSmartInfoWindowAdapter != null)
		{
			mSmartInfoWindowAdapter.destroy();
		}
	}

	/**
	 * Reserves bottom padding for the card: 240 dp when there are several neighbours (the card
	 * shows an extra navigation row), otherwise 205 dp. With a bounding box, the camera animates
	 * over 500 ms to the box grown by 200 m, and the cluster markers are hidden so the trace
	 * stands alone.
	 */
	public void selectItem(CatalogObject item, BBOX bbox)
	{
		if(mNearSelectedItems != null && mNearSelectedItems.size() > 1)
		{
			mapView.getController().setPadding(0, 0, 0, DPI.toPixels(240));
		}
		else
		{
			mapView.getController().setPadding(0, 0, 0, DPI.toPixels(205));
		}
		if(bbox != null)
		{
			GCameraPosition position = new GCameraPosition();
			position.bbox = bbox.expandByMeters(200);
			mapView.getController().animate(position, 500);
			mClusterLayer.hideMarkers();
		}
		btnCloseOverview.setVisibility(View.VISIBLE);
		btnRefresh.setVisibility(View.GONE);
	}
	
	/**
	 * With a selection, animates back to the camera saved in preferences, which onCameraChange
	 * writes only while nothing is selected, so this is the view from before the selection.
	 * Defaults are used when nothing was saved. Whatever the state, it shows the markers, hides
	 * the card, clears the trace and tells the host that the selection is now null.
	 */
	public void unselectItem()
	{
		if(mSelectedItem != null)
		{
			float x = App.getPreferences().getFloat("app.map.x", 2.519243f);
			float y = App.getPreferences().getFloat("app.map.y", 47.0021f);
			float z = App.getPreferences().getFloat("app.map.z", 3f);
			GCameraPosition cameraPosition = new GCameraPosition();
			cameraPosition.zoom = z;
			cameraPosition.target = new GLatLng(y, x);
			mapView.getController().setPadding(0, 0, 0, 0);
			mapView.getController().animate(cameraPosition, 500);
			mSelectedItem = null;
			mNearSelectedItems = null;
			mSelectedMarker = null;
		}
		mClusterLayer.showMarkers();
		flTrail.setVisibility(View.GONE);
		btnCloseOverview.setVisibility(View.GONE);
		mListener.onFragmentInteraction(CatalogMapDataFragment.this, Uri.parse("event://itemSelected"), null);
		if(mTraceLayer != null)
		{
			mTraceLayer.setTrace(null);
		}
	}

	/**
	 * Lays out the controls from the zoomButtons preference. With "right" the zoom column goes
	 * right and the move buttons left, with "left" the reverse, and with any other value the zoom
	 * column is hidden and the move buttons go left. Each side's rules are removed before the
	 * opposite ones are added, so a view never holds both left and right alignment. The
	 * online/offline button turns red when offline and green when online.
	 */
	public void updateUI(boolean buttonsVisible)
	{
		imb3D.setVisibility(View.VISIBLE);
        imb3DInternal.setVisibility(View.VISIBLE);
		imbFullScreen.setVisibility(View.GONE);
        imbOnlineOffline.setVisibility(View.VISIBLE);
		
		String zoomButtons = App.getPreferences().getString("app.display.zoomButtons", "right");
		RelativeLayout.LayoutParams zoomLayoutParams = (RelativeLayout.LayoutParams)llZooms.getLayoutParams();
		RelativeLayout.LayoutParams moverLayoutParams = (RelativeLayout.LayoutParams)llMovers.getLayoutParams();
		if(zoomButtons.equals("right"))
		{
			zoomLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			zoomLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
			zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			llZooms.setLayoutParams(zoomLayoutParams);
			llZooms.setVisibility(View.VISIBLE);
			moverLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			moverLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
			moverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			moverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			llMovers.setLayoutParams(moverLayoutParams);
		}
		else if(zoomButtons.equals("left"))
		{
			zoomLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			zoomLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
			zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			llZooms.setLayoutParams(zoomLayoutParams);
			llZooms.setVisibility(View.VISIBLE);
			moverLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			moverLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
			moverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			moverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			llMovers.setLayoutParams(moverLayoutParams);
		}
		else
		{
			llZooms.setVisibility(View.GONE);
			moverLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			moverLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
			moverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			moverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			llMovers.setLayoutParams(moverLayoutParams);
		}
		
        imbLocation.setVisibility(View.VISIBLE);
        
        if(OfflineManager.instance().isOffline())
        {
            imbOnlineOffline.setImageResource(R.drawable.ic_fab_data_off);
            imbOnlineOffline.setColorFilter(0xFFFF0000);
            imbOnlineOffline.setBackgroundResource(R.drawable.fab_background_border_red);
        }
        else
        {
            imbOnlineOffline.setImageResource(R.drawable.ic_fab_data_on);
            imbOnlineOffline.setColorFilter(Color.rgb(41,105,5));
            imbOnlineOffline.setBackgroundResource(R.drawable.fab_background_border_green);
        }

		apply3DIconRotation();
	}

	/**
	 * The visibility of the loading overlay is the loading flag; it is shown while a list or
	 * details request is pending.
	 */
	public boolean isLoading()
	{
		return flLoading.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Clears the base-map tiles only once the controller is ready.
	 */
	private void cleanTileCache()
	{
		if(mapView.getController().isReady())
		{
			mapView.getController().cleanBaseMapTileCache();
		}
	}
	
	/**
	 * Resets tilt and orientation to 0 and clears the target, so the 300 ms animation carries no
	 * new center.
	 */
	private void rotateToNorth()
	{
		GCameraPosition position = mapView.getController().getCameraPosition();
		if(position == null) return;
		position.tilt = 0;
		position.orientation = 0;
        position.target = null;
		mapView.getController().animate(position, 300);
    }
	
	/**
	 * Tilts to the controller's maximum with no new target. The icon update here reads the camera
	 * at call time, before the animation ends; later camera and interaction callbacks bring it up
	 * to date.
	 */
	private synchronized void flip3D()
	{
		GCameraPosition position = mapView.getController().getCameraPosition();
		if(position == null) return;
		position.tilt = mapView.getController().getMaximumTilt();
		position.target = null;
		mapView.getController().animate(position, 300);
        apply3DIconRotation();
	}
	
	/**
	 * Mirrors the camera on the compass icon: its X rotation follows the tilt and its rotation is
	 * the negated orientation, so an orientation of 90 turns the icon by -90. The icon is black
	 * when the map is flat and north-up and uses the accent color otherwise.
	 */
	private void apply3DIconRotation()
	{
		GCameraPosition position = mapView.getController().getCameraPosition();
		if(position == null) return;
		imb3DInternal.setRotationX((float)position.tilt);
		imb3DInternal.setRotation(-(float)position.orientation);
		imb3DInternal.setImageResource(R.drawable.ic_fab_compass);
		if(mapView.getController().getTilt() == 0 && mapView.getController().getOrientation() == 0)
		{
			imb3DInternal.setColorFilter(0xFF000000);
		}
		else
		{
			imb3DInternal.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
		}
	}

	/**
	 * The host must implement OnFragmentInteractionListener; otherwise the exception is thrown at
	 * attach time instead of at the first forwarded event.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener)
		{
			mListener = (OnFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Clears the trace and every selection field, hides Refresh, and shows the loading overlay
	 * only when useCachedMarker is true. It always calls runAsyncRequestAndRefresh with true,
	 * whatever userRefresh holds.
	 */
	public void refreshContent(boolean userRefresh, boolean useCachedMarker)
	{
		if(mTraceLayer != null)
		{
			mTraceLayer.setTrace(null);
		}
		mSelectedItem = null;
		mNearSelectedItems = null;
		mSelectedMarker = null;
		btnRefresh.setVisibility(View.GONE);
		if(useCachedMarker)
		{
			flLoading.setVisibility(View.VISIBLE);
		}

		runAsyncRequestAndRefresh(true);
	}
	
	public void updateMapType()
	{
		MapComponentHelper helper = new MapComponentHelper();
		BaseMapType mapType = helper.getCurrentCartoMapType();
		if(mapType instanceof RasterDownloadableMapType)
		{
			RasterDownloadableMapType downloadableMapType = (RasterDownloadableMapType)mapType;
			boolean fhdEnabled = App.getPreferences().getBoolean("app.display.map.isHD", true) && !helper.getCurrentMaptype().isHD();
			downloadableMapType.setFalseHDEnabled(fhdEnabled);
			if(fhdEnabled)
			{
				mapView.getController().cleanBaseMapTileCache();
			}
		}
		mapView.getController().setMapType(mapType);
		MapType mapTypeBean = helper.getCurrentMaptype();
		if(!App.getPreferences().getBoolean("app.debug.showMapOrientationModeInCopyrightZone", false))
		{
			setMapLicenseText(mapTypeBean.getCopyright(), mapTypeBean.getCopyrightUrl());
		}
	}
	
	/**
	 * Writes the same text into both the outline view and the text view so the two stay in sync.
	 */
	private void setMapLicenseText(String text, String url)
	{
		txtMapLicenseOutline.setText(text);
		txtMapLicenseText.setText(text);
	}

	public CatalogObjectType getType()
	{
		return mType;
	}

	/**
	 * A new filter takes effect on the next runAsyncRequestAndRefresh, for example through Refresh
	 * or refreshContent.
	 */
	public void setFilter(Filter filter)
	{
		mFilter  = filter;
	}

	public Filter getFilter()
	{
		return mFilter;
	}

	public void setSorter(STSortInfo sorter)
	{
		mSortInfo  = sorter;
	}

	public STSortInfo getSorter()
	{
		return mSortInfo;
	}

	/**
	 * Builds the query from the category filter, or NONE, wrapped in a new STFilterInfo. Proximity
	 * criteria are removed and a bounding-box criterion for the area currently visible is added,
	 * typed as Trail whatever mType is. Pages hold 300 items and sorting is NONE. In catalog mode,
	 * mType and mIsOffline choose among the four AppDataManager queries; LIST_MY_TRAILS always
	 * uses the my-trails query. The new id goes into mCurrentRequest before the call so results
	 * can be matched.
	 */
	private void runAsyncRequestAndRefresh(boolean userRefresh)
	{
        STFilterInfo filterInfoCAtegory = STFilterInfo.NONE;
        if(mFilter != null)
		{
			filterInfoCAtegory = mFilter.buildForQueryFilter();
		}
		STFilterInfo filterInfoCombined = new STFilterInfo(filterInfoCAtegory);
		filterInfoCombined.removeCriteriasOfType(FilterCriteriaElementProximity.class);
		filterInfoCombined.getCriterias().add(new FilterCriteriaElementBBOX(CatalogObjectType.Trail, mapView.getController().getBBOX()));
		STPageInfo pageInfo = new STPageInfo(300);
		if(mListIndex == LIST_NONE)
		{
			if(mType == CatalogObjectType.Place)
			{
				mCurrentRequest = generateRandomRequestId(REQUEST_PLACES_FOR_CONTEXT);
				if(mIsOffline)
				{
					AppDataManager.instance().asyncOfflinePlaces(mCurrentRequest, pageInfo, STSortInfo.NONE, filterInfoCombined);
				}
				else
				{
					AppDataManager.instance().asyncPlaces(mCurrentRequest, pageInfo, STSortInfo.NONE, filterInfoCombined, true);
				}
			}
			else if(mType == CatalogObjectType.Trail)
			{
				mCurrentRequest = generateRandomRequestId(REQUEST_TRAILS_FOR_CONTEXT);
				if(mIsOffline)
				{
					AppDataManager.instance().asyncOfflineTrails(mCurrentRequest, pageInfo, STSortInfo.NONE, filterInfoCombined);
				}
				else
				{
					AppDataManager.instance().asyncTrails(mCurrentRequest, pageInfo, STSortInfo.NONE, filterInfoCombined, true);
				}
			}
		}
		else if(mListIndex == LIST_MY_TRAILS)
		{
			mCurrentRequest = generateRandomRequestId(REQUEST_TRAILS_FOR_CONTEXT);
			AppDataManager.instance().asyncMyTrails(mCurrentRequest, pageInfo, STSortInfo.NONE, filterInfoCombined, true);
		}
	}
	
	/**
	 * Math.random() is in [0,1); multiplying by 1000, truncating and taking % 100 gives 0..99.
	 * Example: 0.4567 gives 456, then 56, so a trail request gets id 1056 and 1056/1000 is 1.
	 * Consecutive requests can draw the same offset.
	 */
	private int generateRandomRequestId(int type)
	{
		double random2 = Math.random();
		long code1 = (long)(random2 * 1000) % 100;
		
		return (int)code1 + type;
	}

	/**
	 * Acts only on a ready map with a real target, skipping the unset (0, 0) position. While
	 * nothing is selected it saves the longitude, latitude, zoom and bounding box with commit,
	 * which writes synchronously; selection moves are not saved, so unselectItem can return to the
	 * prior view. Refresh appears from the second accepted change onward. The zoom label truncates
	 * the zoom, for example 12.7 shows "12".
	 */
	@Override
	public void onCameraChange(GCameraPosition cameraPosition)
	{
		if(cameraPosition != null && cameraPosition.target != null && mapView.getController().isReady())
		{
		    if(cameraPosition.target.getLatitude() == 0 && cameraPosition.target.getLongitude() == 0)
            {
                // Ignore the unset (0, 0) position
                return;
            }
			if(mSelectedItem == null)
			{
				SharedPreferences.Editor editor = App.getPreferences().edit();
				editor.putFloat("app.map.x", (float) cameraPosition.target.getLongitude());
				editor.putFloat("app.map.y", (float) cameraPosition.target.getLatitude());
				editor.putFloat("app.map.z", (float) cameraPosition.zoom);
				if(mapView.getController().getBBOX() != null)
				{
					editor.putString("app.map.bbox", mapView.getController().getBBOX().toString());
				}
				editor.commit();
			}
            apply3DIconRotation();
            if(mLocationLayer != null)
            {
                mLocationLayer.forceRefresh();
            }
            LocationReference.forceMapCenterUpdate();
			if(mCameraChanged && mSelectedItem == null)
			{
				btnRefresh.setVisibility(View.VISIBLE);
			}
			mCameraChanged = true;
			txtZoomLevel.setText(""+(int)mapView.getController().getZoom());
		}

	}

	@Override
	public void onCameraMove()
	{

	}

	@Override
	public void onUserStartInteractionOnMap()
	{

	}

	/**
	 * Keeps the compass icon in step while the user rotates or tilts the map by gesture.
	 */
	@Override
	public void onUserInteractionOnMap(boolean b)
	{
        apply3DIconRotation();
	}

	/**
	 * After any manual interaction the reference goes back to 1, so the next onMapReady restores
	 * the saved camera instead of the last GPS fix.
	 */
	@Override
	public void onUserEndInteractionOnMap()
	{
		LocationReference.instance().setLocationReference(1);
	}

	/**
	 * A Trail node records the selection, takes its neighbours from the cluster layer, clears the
	 * old trace and hides the card; the details request, sent only when the trace layer exists,
	 * brings the card back in onRequestSuccess. A cluster centroid zooms to its point, read from
	 * the "y" (latitude) and "x" (longitude) entries, at the marker's targetZoom. Those casts need
	 * Double and Integer values or they throw ClassCastException.
	 */
	@Override
	public void onMarkerClick(GVectorObject marker)
	{
		Object object = marker.getAttribute("node");
		if(object instanceof Trail)
		{
			mSelectedItem = (STCatalogObject)marker.getAttribute("node");
			mSelectedMarker = marker;
			mNearSelectedItems = new ArrayList<>(mClusterLayer.getObjectsNearMarker((GMarker) mSelectedMarker));
			if(mTraceLayer != null)
			{
				mTraceLayer.setTrace(null);
				llResult.setAlpha(0);
				AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL_DETAILS, mSelectedItem.getID());
				flLoading.setVisibility(View.VISIBLE);
			}
		}
		else if(object instanceof LocationCentroid)
		{
			LocationCentroid centroid = (LocationCentroid) object;
			double y = (double)centroid.getCoordinates().get("y");
			double x = (double)centroid.getCoordinates().get("x");
			GCameraPosition position = new GCameraPosition();
			position.target = new GLatLng(y, x);
			position.zoom = (int) marker.getAttribute("targetZoom");
			mapView.getController().animate(position, 500);
		}
	}
	
	@Override
	public void onNativeInfoWindowClick(Object marker)
	{
	}

	@Override
	public void onNativeMarkerClick(Object marker)
	{
	}

	/**
	 * Opens the details screen for a Place or a Trail; the URI scheme and the extra key both match
	 * the object type. Other node types and null are ignored.
	 */
	@Override
	public void onInfoWindowClick(GVectorObject marker)
	{
		Object object = marker.getAttribute("node");
		if(object != null)
		{
			if(object instanceof Place)
			{
				Place placeObject = (Place)object;
				Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
				Uri uri = Uri.parse("place://" + placeObject.getID());
				intent.setData(uri);
				intent.putExtra("place", placeObject);
				getActivity().startActivity(intent);
			}
			else if(object instanceof Trail)
			{
				Trail trailObject = (Trail)object;
				Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
				Uri uri = Uri.parse("trail://" + trailObject.getID());
				intent.setData(uri);
				intent.putExtra("trail", trailObject);
				getActivity().startActivity(intent);
			}
		}
	}

	/**
	 * Tapping empty map ends any selection; unselectItem already clears the trace, and the check
	 * here covers the case where the layer is null.
	 */
	@Override
	public void onMapClick(GLatLng latLng)
	{
		unselectItem();
		if(mTraceLayer != null)
		{
			mTraceLayer.setTrace(null);
		}
	}

	@Override
	public void onMapLongClick(GLatLng latLng)
	{

	}

	@Override
	public void onMarkerLongClick(GVectorObject gVectorObject)
	{

	}


	@Override
	public void onMarkerDragStart(GVectorObject gVectorObject)
	{

	}

	@Override
	public void onMarkerDrag(GVectorObject gVectorObject)
	{

	}

	@Override
	public void onMarkerDragEnd(GVectorObject gVectorObject)
	{

	}

    @Override
    public void onGPSLocationChange(Location location)
    {
    }

	@Override
	public void onMapTouched(MotionEvent motionEvent)
	{

	}

	@Override
	public void onMapLoaded()
	{

	}

	/**
	 * Picks the start camera. A reference of 0 uses the location manager's last coordinates with
	 * the saved zoom; any other value uses the saved position, with defaults when nothing was
	 * saved. refreshContent then loads the new bounding box; its result reaches the cluster layer
	 * only if the layer exists when the response arrives, and onRequestSuccess checks for that.
	 * Each layer and the adapter are created only when null, so repeated calls from onStart add no
	 * duplicates. The tile debug layer is attached or detached on every call from the debug
	 * preference.
	 */
	@Override
	public void onMapReady()
	{
	    GCameraPosition startPosition;
  	    if(LocationReference.instance().getLocationReference() == 0)
	    {
	    	GLVLocationManager locationManager = LocationManagerFactory.getLocationManager(); 
	    	double x = locationManager.getLastLongitude();
			double y = locationManager.getLastLatitude();
			double z =  App.getPreferences().getFloat("app.map.z", 3f);
			startPosition = new GCameraPosition();
			startPosition.zoom = z;
			startPosition.target = new GLatLng(y, x);
	    }
	    else
	    {
			double x = App.getPreferences().getFloat("app.map.x", 2.519243f);
			double y = App.getPreferences().getFloat("app.map.y", 47.0021f);
			double z = App.getPreferences().getFloat("app.map.z", 3f);
			startPosition = new GCameraPosition();
			startPosition.zoom = z;
			startPosition.target = new GLatLng(y, x);
	    }
		mapView.getController().setCameraPosition(startPosition);
        
        refreshContent(true, true);
		updateMapType();
        if(mLocationLayer == null)
        {
            mLocationLayer = new LocationLayer();
            mLocationLayer.setMap(mapView.getController());
        }
        if(mClusterLayer == null)
        {
            mClusterLayer = new ClusterLayerV2();
            mClusterLayer.setMap(mapView.getController());
            mClusterLayer.setClusterEnabled(App.getPreferences().getBoolean("app.display.enableClusterOnSearch", true));
        }
		if(mTraceLayer == null)
		{
			mTraceLayer = new TraceLayer();
			mTraceLayer.setMap(mapView.getController());
			mTraceLayer.setStyle(TrailStyle.fromTrailPreferences());
			mTraceLayer.setShowArrows(true);
		}
		if(mTileDebugLayer == null)
		{
			mTileDebugLayer = new TileDebugLayer();
		}
		if (App.getPreferences().getBoolean("app.debug.showTileInfo", false))
		{
			mTileDebugLayer.setMap(mapView.getController());
		}
		else
		{
			mTileDebugLayer.setMap(null);
		}
        if(mSmartInfoWindowAdapter == null)
        {
            mSmartInfoWindowAdapter = new SmartInfoWindowAdapter(mapView.getController());
            mapView.getController().setInfoWindowAdapter(mSmartInfoWindowAdapter);
        }
		txtZoomLevel.setText(""+(int)mapView.getController().getZoom());
		mMapAlreadySetup = true;
	}

	@Override
	public void onMarkerTrigger(GVectorObject gVectorObject)
	{

	}

	@Override
	public void onMapDezoomed()
	{

	}


	@Override
	public void onMapZoomed()
	{
	}

	@Override
	public void onMapError(int i)
	{

	}
	
	/**
	 * Fills the summary card. A missing icon URL falls back to the default drawable. The title
	 * gets a short date prefix only when the preference is on and the creation date is strictly
	 * after the epoch. Owner labels 1, 2 and 3 show PRO, GUIDE and GUIDE+; others leave the label
	 * INVISIBLE so the row keeps its space. The distance line needs a valid last location.
	 */
	private void updateSelectedTrail(Trail trail)
	{
		String photoUrl = trail.getIconUrl();
		if(photoUrl == null)
		{
			photoUrl = ResourceUtils.resourceToUriString(getActivity(), R.drawable.img_default_trail);
		}
		viewHolder.btnDownload.setVisibility(View.GONE);
		SmartPicasso.withContext(getActivity())
				.load(Uri.parse(photoUrl))
				.placeholder(R.drawable.img_default_trail)
				.size(DPI.toPixels(80), DPI.toPixels(80))
				.mode(SmartPicasso.MODE_CROP)
				.into(viewHolder.imgIcon)
		;
		if(App.getPreferences().getBoolean("app.display.prefixDate2", true) && trail.getCreationDate().after(new Date(0)))
		{
			SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
			String newTitle = dateFormat.format(trail.getCreationDate()) + " \u2022 " + trail.getTitle();
			viewHolder.txtTitle.setText(newTitle);
		}
		else
		{
			viewHolder.txtTitle.setText(trail.getTitle());
		}
		viewHolder.txtRegion.setText(trail.getRegion());
		if(trail.getAuthor() instanceof STCatalogObjectOwner)
		{
			STCatalogObjectOwner owner = (STCatalogObjectOwner)trail.getAuthor();
			viewHolder.txtLabel.setBackgroundResource(STCatalogObjectRecyclerViewAdapter.getBackgroundLabel(owner.getLabel()));
			if(owner.getLabel() == 1)
			{
				viewHolder.txtLabel.setVisibility(View.VISIBLE);
				viewHolder.txtLabel.setText("PRO");
			}
			else if(owner.getLabel() == 2)
			{
				viewHolder.txtLabel.setVisibility(View.VISIBLE);
				viewHolder.txtLabel.setText("GUIDE");
			}
			else if(owner.getLabel() == 3)
			{
				viewHolder.txtLabel.setVisibility(View.VISIBLE);
				viewHolder.txtLabel.setText("GUIDE+");
			}
			else
			{
				viewHolder.txtLabel.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			viewHolder.txtLabel.setVisibility(View.INVISIBLE);
		}
		viewHolder.txtAuthorName.setVisibility(View.VISIBLE);
		viewHolder.txtAuthorName.setText(App.getGlobalResources().getString(R.string.word_by_author)+" "+trail.getAuthor().getName());

		GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
		if(locationManager.isLastLocationValid())
		{
			viewHolder.llDistance.setVisibility(View.VISIBLE);
			Location lastLocation = locationManager.getLastLocation();
			viewHolder.imgLocationIcon.setImageResource(R.drawable.ic_near_me_black_18dp);
			int distance = (int) GeoUtils.distanceBetween(lastLocation, trail.getLocation());
			DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(2);
			viewHolder.txtDistance.setText(getActivity().getString(R.string.word_to_distance, df.format(distance)));
			viewHolder.txtDistance.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.llDistance.setVisibility(View.INVISIBLE);
		}
		// A main category with an empty icon URL falls back to the default type icon; the extra
		// marker shows only when the trail has more than one category.
		if(trail.getMainCategory() != null && !trail.getMainCategory().getIconUrl().isEmpty())
		{
			Picasso.with(getContext())
					.load(trail.getMainCategory().getIconUrl())
					.placeholder(R.drawable.ic_trail_sity_black_24dp)
					.into(viewHolder.imgTypeIcon)
			;
		}
		else
		{
			viewHolder.imgTypeIcon.setImageResource(R.drawable.ic_trail_sity_black_24dp);
		}
		if(trail.getCategories().size() > 1)
		{
			viewHolder.imgTypeMore.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.imgTypeMore.setVisibility(View.INVISIBLE);
		}
		viewHolder.txtAvailability.setVisibility(View.GONE);
		// The stat chips are rebuilt from scratch, so moving between neighbours never stacks chips
		// from the previous trail; each chip is added only when its value is not null.
		viewHolder.flwStats.removeAllViews();
		if(trail.getDistance() != null)
		{
			SmallStatView item = new SmallStatView(getContext());
			DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(2);
			String value = distanceFormatter.format(trail.getDistance());
			if(trail.getMEffort() != null)
			{
				value += " | "+distanceFormatter.format(trail.getMEffort().intValue())+" "+App.getGlobalResources().getString(R.string.word_effort);
			}
			item.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_length_24dp),
					value);
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.flwStats.addView(item, layoutParams);
		}
		if(trail.getMainDuration() != null)
		{
			SmallStatView item = new SmallStatView(getContext());
			DurationFormatter durationFormatter = new DurationFormatter(3, Locale.getDefault());
			item.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_time_24dp),
					durationFormatter.format(trail.getMainDuration()*60L));
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.flwStats.addView(item, layoutParams);
		}
		if(trail.getMainDifficulty() != null)
		{
			SmallStatView item = new SmallStatView(getContext());
			// Difficulty codes 0 to 4 map to the five labels from very easy to very hard; any
			// other code shows the unknown label.
			int diff = trail.getMainDifficulty();
			String diffDesc = "";
			switch (diff)
			{
				case 0:
					diffDesc = App.getGlobalResources().getString(R.string.veasy);
					break;
				case 1:
					diffDesc = App.getGlobalResources().getString(R.string.easy);
					break;
				case 2:
					diffDesc = App.getGlobalResources().getString(R.string.average);
					break;
				case 3:
					diffDesc = App.getGlobalResources().getString(R.string.hard);
					break;
				case 4:
					diffDesc = App.getGlobalResources().getString(R.string.vhard);
					break;
				default:
					diffDesc = App.getGlobalResources().getString(R.string.unknown);
					break;
			}
			item.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_difficulty_24dp), diffDesc);
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.flwStats.addView(item, layoutParams);
		}
		if(trail.getAscent() != null)
		{
			SmallStatView item = new SmallStatView(getContext());
			DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(4);
			item.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_pos_24dp), distanceFormatter.format(trail.getAscent().intValue()));
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.flwStats.addView(item, layoutParams);
		}
		if(trail.getDescent() != null)
		{
			SmallStatView item = new SmallStatView(getContext());
			DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(4);
			item.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_neg_24dp), distanceFormatter.format(trail.getDescent().intValue()));
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.flwStats.addView(item, layoutParams);
		}

		viewHolder.txtAuthorName.setVisibility(View.VISIBLE);
		viewHolder.txtAuthorName.setText(App.getGlobalResources().getString(R.string.word_by_author) + " " + trail.getAuthor().getName());
		// A negative rating hides the bar; zero or more shows it with that value, tinted in the
		// accent color.
		if (trail.getRating() < 0)
		{
			viewHolder.rtbRating.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.rtbRating.setVisibility(View.VISIBLE);
			viewHolder.rtbRating.setRating(trail.getRating());
		}
		RatingBarCompat.setProgressDrawableTintColor(viewHolder.rtbRating, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
	}

	/**
	 * List results pass only when the id's base (id/1000, 1 for trails and 2 for places) matches,
	 * the id equals mCurrentRequest and the type matches mType. The data comes either as a Bundle
	 * holding "data" or as the list itself and is handed to the cluster layer. The details result
	 * fades the card back in every time, but it is applied only to the trail that is still
	 * selected.
	 */
	@Override
	public void onRequestSuccess(DataManager source, int requestId, Object data)
	{
		ArrayList objectArray;
		if(mCurrentRequest/1000 == 1 && mCurrentRequest == requestId && mType == CatalogObjectType.Trail)
		{
			if(data instanceof Bundle)
			{
				Bundle bundle = (Bundle) data;
				objectArray = (ArrayList)bundle.get("data");
			}
			else
			{
				objectArray = (ArrayList)data;
			}
			flLoading.setVisibility(View.GONE);
			if(mClusterLayer != null)
			{
				mClusterLayer.clusterize(objectArray);
			}
		}
		else if(mCurrentRequest/1000 == 2 && mCurrentRequest == requestId && mType == CatalogObjectType.Place)
		{
			if(data instanceof Bundle)
			{
				Bundle bundle = (Bundle) data;
				objectArray = (ArrayList)bundle.get("data");
			}
			else
			{
				objectArray = (ArrayList)data;
			}
			flLoading.setVisibility(View.GONE);
			if(mClusterLayer != null)
			{
				mClusterLayer.clusterize(objectArray);
			}
		}
		else if(requestId == REQUEST_TRAIL_DETAILS && mType == CatalogObjectType.Trail)
		{
			flLoading.setVisibility(View.GONE);
			llResult.animate().alpha(1).setDuration(200).start();
			Trail trail = (Trail)data;
			if(mSelectedItem != null && mSelectedItem.getID() == trail.getID())
			{
				// With a trace, the card is filled and shown. Several neighbours add a counter and
				// arrows disabled at the ends: with 5 neighbours at index 0 it reads "1/5", left
				// is grey and off, right is accent and on. The host then gets the trail, the
				// camera fits the trace box and the trace is drawn. Without a trace, a toast
				// appears, the marker's callout is re-enabled and the selection is cleared.
				Trace trace = trail.getDetails().getTrace();
				if(trace != null)
				{
					updateSelectedTrail(trail);
					flTrail.setVisibility(View.VISIBLE);
					if(mNearSelectedItems != null && mNearSelectedItems.size() > 1)
					{
						llMultipleResults.setVisibility(View.VISIBLE);
						int currentIndex = mNearSelectedItems.indexOf(mSelectedItem);
						lblMultipleResults.setText((currentIndex+1)+"/"+mNearSelectedItems.size()+" "+ getString(R.string.word_near_selected_items));
						if(currentIndex >= mNearSelectedItems.size() - 1)
						{
							btnRightResult.setColorFilter(Color.GRAY);
							btnRightResult.setEnabled(false);
						}
						else
						{
							btnRightResult.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
							btnRightResult.setEnabled(true);
						}
						if(currentIndex <= 0)
						{
							btnLeftResult.setColorFilter(Color.GRAY);
							btnLeftResult.setEnabled(false);
						}
						else
						{
							btnLeftResult.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
							btnLeftResult.setEnabled(true);
						}
					}
					else
					{
						llMultipleResults.setVisibility(View.GONE);
					}
					mListener.onFragmentInteraction(CatalogMapDataFragment.this, Uri.parse("event://itemSelected"), trail);
					selectItem(mSelectedItem, trace.getBBOX());
					MapEngineTrace mapEngineTrace = new MapEngineTrace(trace.toLocationPath());
					mTraceLayer.setTrace(mapEngineTrace);
				}
				else
				{
					Toast.makeText(getActivity(), getString(R.string.error_unable_get_trail_trace), Toast.LENGTH_LONG).show();
					if(mSelectedMarker instanceof GMarker)
					{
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
	public void onRequestInfo(DataManager source, int requestId, Object data)
	{

	}

	/**
	 * List failures use the same base, id and type checks as success. The warning is logged, the
	 * overlay hidden, a toast shown, entries of other types removed from the cluster layer, and
	 * Refresh shown so the user can retry.
	 */
	@Override
	public void onRequestFailed(DataManager source, int requestId, Exception e)
	{
		if(mCurrentRequest/1000 == 1 && mCurrentRequest == requestId && mType == CatalogObjectType.Trail)
		{
			GLog.w(this, "Error occurs", e);
			flLoading.setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.error_obtaining_data, Toast.LENGTH_SHORT).show();
			if(mClusterLayer != null)
			{
				mClusterLayer.cleanIfNotOfType(Trail.class);
			}
			btnRefresh.setVisibility(View.VISIBLE);
		}
		else if(mCurrentRequest/1000 == 2 && mCurrentRequest == requestId && mType == CatalogObjectType.Place)
		{
			GLog.w(this, "Error occurs", e);
			flLoading.setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.error_obtaining_data, Toast.LENGTH_SHORT).show();
			if(mClusterLayer != null)
			{
				mClusterLayer.cleanIfNotOfType(Place.class);
			}
			btnRefresh.setVisibility(View.VISIBLE);
		}
		else if(requestId == REQUEST_TRAIL_DETAILS && mType == CatalogObjectType.Trail)
		{
			// A failed details request hides the loading overlay, restores the card and shows a toast.
			flLoading.setVisibility(View.GONE);
			llResult.animate().alpha(1).setDuration(200).start();
			Toast.makeText(getActivity(), "Impossible de récupérer les infos de cette randonnée", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing before the view exists or while the map is not ready; otherwise it centers at
	 * zoom 16 and sets the reference to 1 so the saved camera is used on the next start.
	 */
	public void centerToLocation(Location location)
	{
		if(mapView == null) return;
		if(mapView.getController().isReady())
		{
			mapView.getController().goTo(new GLatLng(location.getLatitude(), location.getLongitude()), 16.0);
			LocationReference.instance().setLocationReference(1);
		}
	}

    /**
     * Fits the given box when the map is ready and, as in centerToLocation, sets the location
     * reference to 1.
     */
    public void moveToBBOX(BBOX bbox)
    {
		if(mapView == null) return;
		if(mapView.getController().isReady())
		{
			mapView.getController().goTo(bbox);
			LocationReference.instance().setLocationReference(1);
		}
    }

    /**
     * Like centerToLocation, and also reloads content right after starting the move.
     */
    public void moveToToponym(Toponym toponym)
    {
		if(mapView == null) return;
		if(mapView.getController().isReady())
		{
			mapView.getController().goTo(new GLatLng(toponym.getLatitude(), toponym.getLongitude()), 16.0);
			LocationReference.instance().setLocationReference(1);
			refreshContent(true, true);
		}
    }
    
    /**
     * Ignored until onMapReady creates the cluster layer, which takes its first value from the
     * enableClusterOnSearch preference.
     */
    public void setClusterEnabled(boolean activate)
    {
        if(mClusterLayer != null)
        {
            mClusterLayer.setClusterEnabled(activate);
        }
    }
}
