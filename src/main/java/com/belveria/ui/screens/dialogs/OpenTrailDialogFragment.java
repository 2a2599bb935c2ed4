/*
 * Shows a fixed, expanded bottom sheet where the user chooses how a trail opens: whether its trace
 * is projected onto ways and at what accuracy, whether U-turns are removed, whether it runs
 * reversed, and whether maps are downloaded for it. Each choice starts from the trail's stored
 * download behavior or from app preferences. Each change calls updateMap, which either redraws the
 * raw trace or asks the shared data manager for an optimized trace; the answer comes back through
 * onRequestSuccess or onRequestFailed. The embedded map calls onMapReady to attach the trace layer
 * and frame the trace. OK writes the choices into the opening options, the bundle from getBundle
 * and guide-mode preferences, then reports button code 35 to the hosting activity.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.format.DiskSpaceFormatter;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.InDialogFenvelinMapView;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.fenvelin.maps.entities.RoutingResult;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belveria.data.MapType;
import com.belveria.data.STCatalogObjectOpeningOptions;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.adapters.OptimizationDistanceSpinnerAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapDownloadBehavior;
import com.belveria.data.entities.MapIndex;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.data.managers.AppDataManager;
import com.belveria.maps.dynamical.layers.TraceComparisonLayer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.utils.MapComponentHelper;

import java.util.Locale;

/**
 * Acts as the dialog (tag and bundle), a map listener and a data-manager listener; most map
 * callbacks are empty, and only map readiness and the start and end of user interaction do work.
 */
public class OpenTrailDialogFragment extends DialogFragment implements GLVDialog, GMapListener, DataManagerListener {
	//Tags
	public static final int DIALOG_DUMMY = -100;
	/**
	 * Passed to asyncTraceOptimize and checked in both request callbacks, so other requests
	 * delivered to this listener are ignored.
	 */
	public static final int REQUEST_OPTIMIZE_TRACE = 35489;

	CheckBox chkInverse;
	Button btnCancel;
	Button btnOK;
	AppCompatSpinner spiProjection;

	CheckBox chkProjectionWays;
	TextView txtWarning;
	CheckBox chkRemoveUturns;
	CheckBox chkDownloadMaps;
	CheckBox chkAllow3G;
	/**
	 * Spinner positions 0 to 3 stand for accuracies -1, 50, 30 and 10, as encoded in
	 * getBehaviorForSelection.
	 */
	OptimizationDistanceSpinnerAdapter adapter;
	InDialogFenvelinMapView mapView;
	TextView lblFeedback;
	CircularProgressView prgCircle;

	/**
	 * Draws the main trace (optimized or raw) and, when an optimized path exists, the raw trace
	 * greyed beneath it; built in onCreateInternalView and added to the map in onMapReady.
	 */
	private TraceComparisonLayer traceLayer;

	// dialog configuration
	private Trail trail;
	private STCatalogObjectOpeningOptions openingOptions;

	/**
	 * Result of the last successful optimization; null means the raw trace is shown, and
	 * validateDownload refuses OK while a projection position is selected and this is null.
	 */
	private LocationPath optimizedPath;

	/**
	 * Connectivity sampled once while the view is built; updateRemoveUturns and updateInverse
	 * enable the checkboxes from these flags.
	 */
	private boolean canChangeRemoveUturns;
	private boolean canChangeInverse;
	TextView txtMessage;
	LinearLayout llProjection;
	/**
	 * Returned by getBundle under key "openingOptions"; updateOptions replaces that entry before
	 * the activity is notified.
	 */
	private Bundle bundle;
	/**
	 * Read from the arguments in onCreateDialog and also used by show to build the fragment tag
	 * "dialog" + tag.
	 */
	private int tag;

	/**
	 * Keeps tag and options in the fragment arguments, so both are still available when the
	 * framework recreates the fragment.
	 */
	public static OpenTrailDialogFragment newInstance(int tag, STCatalogObjectOpeningOptions options) {
		OpenTrailDialogFragment dialog = new OpenTrailDialogFragment();
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putParcelable("openingOptions", options);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any optimization request can start; onDestroy removes it.
		AppDataManager.instance().addListener(this);

		setStyle(STYLE_NORMAL, 0);
		// The payload is cast to Trail, so options carrying other data throw ClassCastException
		// here.
		openingOptions = getArguments().getParcelable("openingOptions");
		trail = (Trail) openingOptions.getData();
		bundle = new Bundle();
		bundle.putParcelable("openingOptions", openingOptions);
	}

	@Override
	public void onStart() {
		super.onStart();
		// If the map controller is already ready when the fragment starts, onMapReady runs here so
		// the trace layer, camera and map type get set up even when readiness came first.
		if (mapView != null && mapView.getController().isReady()) {
			onMapReady();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map listener is removed along with the data listener, so neither keeps a reference
		// to a destroyed fragment.
		if (mapView != null) {
			mapView.getController().removeListener(this);
		}
		AppDataManager.instance().removeListener(this);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads the arguments again because onCreateInternalView, called below, needs trail and
		// openingOptions.
		this.tag = getArguments().getInt("tag");
		this.openingOptions = getArguments().getParcelable("openingOptions");
		this.trail = (Trail) openingOptions.getData();
		// create
		BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(requireContext());
		// get my screen height
		int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		// make it not draggeable
		mBottomSheetDialog.getBehavior().setDraggable(false);
		// make it use almost all screen
		mBottomSheetDialog.getBehavior().setMaxHeight(screenHeight - DPI.toPixels(50));
		// and make it expanded
		mBottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		// set my content view
		mBottomSheetDialog.setContentView(onCreateInternalView());
		// override cancelable status
		setCancelable(false);
		// done
		return mBottomSheetDialog;
	}

	@Override
	public int getDialogTag() {
		return tag;
	}

	@Override
	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Throws unless the activity implements ActivitySimpleDialogListener, because validateDownload
	 * reports OK through that interface; returns silently when the activity is destroyed or
	 * finishing.
	 */
	public void show(@NonNull final FragmentActivity activity) {
		if (!(activity instanceof ActivitySimpleDialogListener)) {
			throw new RuntimeException("The activity must implements ActivitySimpleDialogListener!");
		}
		if (activity.isDestroyed()) {
			return;
		}
		if (activity.isFinishing()) {
      		return;
		}
		show(activity.getSupportFragmentManager(), "dialog" + getArguments().getInt("tag"));
	}

	/**
	 * Inflates and wires every control; with a null trail it returns the bare layout and leaves
	 * every view field unset.
	 */
	private View onCreateInternalView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View contents = inflater.inflate(R.layout.dialog_open_trail, null);
		if (trail == null) {
			return contents;
		}

		llProjection = contents.findViewById(R.id.llProjection);
		txtMessage = contents.findViewById(R.id.txtMessage);
		// Masking with 0xFFFFFF drops the alpha byte, so an accent of 0xFF3366CC becomes
		// "#3366CC", usable in an HTML font tag.
		String confusingResourceCorrection = String.format("#%06X", 0xFFFFFF & App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
		txtMessage.setText(Html.fromHtml(getString(R.string.message_trail_will_open, "<font color='" + confusingResourceCorrection + "'><b>" + trail.getName().toUpperCase() + "</b></font>")));

		spiProjection = contents.findViewById(R.id.spiProjection);
		// Position 0 means no projection: the projection box is unchecked and the U-turn box
		// disabled. Any other position checks the projection box, makes it clickable again
		// (unchecking makes it unclickable) and re-enables U-turns according to connectivity.
		spiProjection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateMap(position);
				if (position == 0) {
					chkRemoveUturns.setEnabled(false);
					chkProjectionWays.setChecked(false);
				} else {
					chkProjectionWays.setChecked(true);
					chkProjectionWays.setClickable(true);
					chkProjectionWays.setFocusable(true);
					updateRemoveUturns();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing selected is handled like position 0 in updateMap: raw trace, feedback
				// label hidden.
				optimizedPath = null;
				updateLayers();
				startUILoading();
				endUILoading();
			}
		});
		adapter = new OptimizationDistanceSpinnerAdapter(getContext());
		// The selectable index is set before the adapter is attached to the spinner.
		adapter.setSelectableIndex(findSelectableIndex());
		spiProjection.setAdapter(adapter);

		// Must follow setAdapter because it asks the adapter for the position matching an
		// accuracy.
		selectDropdownBasedOnPreferences();


		mapView = contents.findViewById(R.id.mapView);
		mapView.getController().addListener(this);

		chkRemoveUturns = contents.findViewById(R.id.chkRemoveUturns);
		// The trail's stored behavior; when the trail has no index, the U-turn box falls back to
		// the "app.navigation.projection.uturns" preference (default true).
		ObjectIndex objectIndex = openingOptions == null || openingOptions.getData() == null ? null : DatabaseHelper.getDataDatabase().getIndexForObject(openingOptions.getData().getID(), "trail");
		TrailDownloadBehavior behavior = objectIndex == null ? null : TrailDownloadBehavior.fromText(objectIndex.getObjectBehavior());
		chkRemoveUturns.setChecked(behavior == null ? App.getPreferences().getBoolean("app.navigation.projection.uturns", true) : TrailDownloadBehavior.removeUturnsOf(behavior));
		// Removing U-turns changes the optimization request, so the map is recomputed for the
		// current spinner position.
		chkRemoveUturns.setOnCheckedChangeListener((buttonView, isChecked) -> {
			chkRemoveUturns.setChecked(isChecked);
			updateMap(spiProjection.getSelectedItemPosition());
		});
		canChangeRemoveUturns = FenvelinConnectivityManager.getInstance().isConnectionEnabled();
		updateRemoveUturns();

		chkProjectionWays = contents.findViewById(R.id.chkProjectionWays);
		// Accuracy -1 means no projection, so the box is checked only for a real stored accuracy.
		int projectionWaysAccuracy = TrailDownloadBehavior.accuracyOf(behavior);
		chkProjectionWays.setChecked(projectionWaysAccuracy != -1);
		// Unchecking forces spinner position 0, redraws the raw trace and locks the box until
		// onItemSelected picks a non-zero position; checking it does nothing here.
		chkProjectionWays.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!isChecked) {
				spiProjection.setSelection(0);
				updateMap(0);
				chkProjectionWays.setClickable(false);
				chkProjectionWays.setFocusable(false);
			}
		});

		chkInverse = contents.findViewById(R.id.chkInverse);
		chkInverse.setChecked(TrailDownloadBehavior.inverseOf(behavior));
		// A reversed trail changes both the raw drawing and the optimization request, so the map
		// is recomputed.
		chkInverse.setOnCheckedChangeListener((buttonView, isChecked) -> {
			chkInverse.setChecked(isChecked);
			updateMap(spiProjection.getSelectedItemPosition());
		});
		canChangeInverse = FenvelinConnectivityManager.getInstance().isConnectionEnabled();
		updateInverse();

		chkDownloadMaps = contents.findViewById(R.id.chkDownloadMaps);
		chkAllow3G = contents.findViewById(R.id.chkAllow3G);
		chkAllow3G.setChecked(App.getPreferences().getBoolean("app.map.download.ignoreWifiRequired", false));
		// The mobile-data choice is saved to preferences the moment it changes, not on OK.
		chkAllow3G.setOnCheckedChangeListener((buttonView, isChecked) -> App.getPreferences().putBoolean("app.map.download.ignoreWifiRequired", isChecked));
		chkDownloadMaps.setChecked(App.getPreferences().getBoolean("app.map.download.forNextTrail", true));
		// The next-trail download preference is updated only while maps aren't yet downloaded for
		// this trail; otherwise the box is locked checked below.
		chkDownloadMaps.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!isMapDownloadedForTrail()) {
				App.getPreferences().putBoolean("app.map.download.forNextTrail", isChecked);
			}
		});
		txtWarning = contents.findViewById(R.id.txtWarning);
		// Warning by selectable index: -1 means unset; 0 with a positive id means internet is
		// missing, and 0 otherwise means no optimization (both hide projection and U-turn
		// controls); 1 to 3 means already set.
		int selectableIndex = findSelectableIndex();
		if (selectableIndex == -1) {
			txtWarning.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.message_about_trail_optimization_unset)));
		} else if (selectableIndex == 0) {
			if (trail != null && trail.getID() > 0) {
				txtWarning.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.message_about_trail_optimization_internet_missing)));
				chkRemoveUturns.setVisibility(View.GONE);
				llProjection.setVisibility(View.GONE);
			} else {
				txtWarning.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.message_about_trail_optimization_no)));
				chkRemoveUturns.setVisibility(View.GONE);
				llProjection.setVisibility(View.GONE);
			}
		} else {
			txtWarning.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.message_about_trail_optimization_already_set)));
		}
		// Makes links inside the HTML warning clickable.
		txtWarning.setMovementMethod(LinkMovementMethod.getInstance());

		btnCancel = contents.findViewById(R.id.btnCancel);
		// Cancel notifies onDialogDismiss only when the activity implements
		// ActivityDialogListener, then closes; OK goes through validateDownload instead.
		btnCancel.setOnClickListener(v -> {
			if (getActivity() instanceof ActivityDialogListener) {
				ActivityDialogListener listen = (ActivityDialogListener) getActivity();
				listen.onDialogDismiss(this);
			}
			dismiss();
		});
		btnOK = contents.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(v -> {
			validateDownload();
		});
		prgCircle = contents.findViewById(com.fenvelin.universal.R.id.prgCircle);
		prgCircle.setVisibility(View.GONE);
		lblFeedback = contents.findViewById(R.id.lblFeedback);
		lblFeedback.setVisibility(View.INVISIBLE);

		MapComponentHelper componentHelper = new MapComponentHelper();
		MapType mapType = componentHelper.getCurrentMaptype();
		String mapName = mapType.getName();
		// The download checkbox is configured only while maps for this trail are not already
		// downloaded.
		if (!isMapDownloadedForTrail()) {
			if (trail != null && trail.getDetails() != null && trail.getDetails().getTrace() != null) {
				BBOX bbox = trail.getDetails().getTrace().getBBOX();
				final BaseMapType cartoType = mapType.getCartoMapType();
				// Throws ClassCastException if the current carto map type is not a
				// PersistentProvider.
				PersistentProvider cartoProvider = (PersistentProvider) cartoType;
				int zoom = FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(bbox, -1);
				boolean areaTooLarge = MapCacheUtils.isAreaTooLarge(cartoProvider, bbox, zoom, 20000, 60000.0d);
				// Because && binds tighter than ||, this reads (vector provider and total stored
				// area plus this bbox above 2000000 km²) or areaTooLarge. In that case, and for
				// non-downloadable map types or non-premium users, both boxes are hidden and
				// unchecked, so updateOptions picks no download.
				if (cartoProvider instanceof PersistentVectorProvider && DatabaseHelper.getMapDatabase().getTotalUsedAreaKm2() + bbox.getAreaKm2() > 2000000 || areaTooLarge) {
					chkDownloadMaps.setVisibility(View.GONE);
					chkAllow3G.setVisibility(View.GONE);
					chkDownloadMaps.setChecked(false);
					chkAllow3G.setChecked(false);
				} else if (!mapType.isDownloadable()) {
					chkDownloadMaps.setVisibility(View.GONE);
					chkAllow3G.setVisibility(View.GONE);
					chkDownloadMaps.setChecked(false);
					chkAllow3G.setChecked(false);
				} else if (!SubscriptionUtils.isPremium()) {
					chkDownloadMaps.setVisibility(View.GONE);
					chkAllow3G.setVisibility(View.GONE);
					chkDownloadMaps.setChecked(false);
					chkAllow3G.setChecked(false);
				} else {
					// Estimates the size for zooms 4 up to the area-dependent maximum and shows
					// it, formatted to two decimals, in the checkbox label.
					long freeBytes = MapCacheUtils.estimateSize((PersistentProvider) mapType.getCartoMapType(), bbox, 4, zoom, false);
					String cleanShit = new DiskSpaceFormatter(2, Locale.getDefault()).format(freeBytes);
					chkDownloadMaps.setText(Html.fromHtml(getString(R.string.word_download_map) + " <b>" + mapName + "</b> (" + cleanShit + ")"));
				}
			} else {
				// Without a trace there is no bbox to size, so the label says "if possible"
				// instead of a size.
				chkDownloadMaps.setText(Html.fromHtml(getString(R.string.word_download_map) + " <b>" + mapName + "</b> (" + getString(R.string.word_if_possible) + ")"));
			}
		} else {
			// Locked checked for display only; updateOptions still chooses no download, since
			// isMapDownloadedForTrail returns true.
			chkDownloadMaps.setEnabled(false);
			chkDownloadMaps.setChecked(true);
			chkDownloadMaps.setText(R.string.message_trail_map_already_downloaded);
			chkAllow3G.setVisibility(View.GONE);
		}

		// The raw trace is drawn before any selection; the layer reaches the map only in
		// onMapReady.
		traceLayer = new TraceComparisonLayer();
		traceLayer.setStyle(TrailStyle.fromTrailPreferences());
		if (trail != null && trail.getDetails() != null && trail.getDetails().getTrace() != null) {
			traceLayer.setTrace(trail.getDetails().getTrace());
		}

		return contents;
	}

	/**
	 * Index -1 selects the position for the preferred distance (default "30"); index 0 selects 0;
	 * a stored index is used unless the preference is "-1". For example, preference "30" with
	 * stored index 3 selects 3. A non-numeric preference makes parseInt throw.
	 */
	private void selectDropdownBasedOnPreferences() {
		int selectableIndex = findSelectableIndex();
		if (selectableIndex == -1) {
			int userPreference = Integer.parseInt(App.getPreferences().getString("app.navigation.projection.distance", "30"));
			spiProjection.setSelection(adapter.indexForAccuracy(userPreference));
		} else if (selectableIndex == 0) {
			spiProjection.setSelection(selectableIndex);
		} else {
			int userPreference = Integer.parseInt(App.getPreferences().getString("app.navigation.projection.distance", "30"));
			spiProjection.setSelection(userPreference == -1 ? 0 : selectableIndex);
		}
	}

	private void validateDownload() {
		// A projection position without a finished optimization shows an error and keeps the
		// dialog open.
		if (spiProjection.getSelectedItemPosition() > 0 && optimizedPath == null) {
			new DialogBuilder(getActivity(), DIALOG_DUMMY)
					.setCaption(R.string.error_no_trail_optimization)
					.setButtons(new int[]{android.R.string.ok})
					.build();
		} else {
			// Options are written first, so getBundle already holds them when the activity reacts
			// to button 35.
			updateOptions();
			if (getActivity() instanceof ActivitySimpleDialogListener) {
				ActivitySimpleDialogListener listen = (ActivitySimpleDialogListener) getActivity();
				listen.onDialogButtonClick(this, 35);
			}
			dismiss();
		}
	}


	private void updateOptions() {
		int selection = spiProjection.getSelectedItemPosition();
		boolean inverse = chkInverse.isChecked();
		boolean removeUturns = chkRemoveUturns.isChecked();
		boolean downloadMaps = chkDownloadMaps.isChecked();
		boolean allow3G = chkAllow3G.isChecked();
		boolean isMapDownloadedForTrail = isMapDownloadedForTrail();

		// Download over any network when both boxes are checked, download with the Wi-Fi
		// requirement when only the download box is checked, and never download once maps exist
		// for the trail.
		if (downloadMaps && allow3G && !isMapDownloadedForTrail) {
			// they know what they are doing... :)
			openingOptions.setMapDownloadBehavior(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD_IGNORE_WIFI_REQUIREMENTS);
		} else if (downloadMaps && !isMapDownloadedForTrail) {
			// we ask them to connect to wifi to avoid this kind of mistake
			openingOptions.setMapDownloadBehavior(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD);
		} else {
			// they didn't want to download or are already downloaded...
			openingOptions.setMapDownloadBehavior(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_NO_DOWNLOAD);
		}
		// save option in trail settings
		openingOptions.setTrailDownloadBehavior(getBehaviorForSelection(selection, removeUturns, inverse));
		// update guide mode consequently
		App.getPreferences().putBoolean("app.logic.trail.isOptimized", selection > 0);

		// Guide mode is 1 without projection. With projection it is 0 for premium users, and for
		// non-premium users 0 only on a pro trail, else 1.
		if (selection == 0) {
			App.getPreferences().putInt("app.logic.currentGuideMode", 1);
		} else if (!SubscriptionUtils.isPremium()) {
			if (trail == null || !trail.isPro()) {
				App.getPreferences().putInt("app.logic.currentGuideMode", 1);
			} else {
				App.getPreferences().putInt("app.logic.currentGuideMode", 0);
			}
		} else {
			App.getPreferences().putInt("app.logic.currentGuideMode", 0);
		}
		// save options in bundle
		bundle.putParcelable("openingOptions", openingOptions);
	}

	/**
	 * The engine string is set only when U-turns are kept. Positions map 0→-1, 1→50, 2→30, 3→10,
	 * the reverse of findSelectableIndex; e.g. (2, true, false) gives fromParams(30, null, true,
	 * false).
	 */
	private TrailDownloadBehavior getBehaviorForSelection(int selection, boolean removeUturns, boolean inverse) {
		String engine = removeUturns ? null : "GraphHopperRoutingEngineV2";
		switch (selection) {
			case 0:
				return TrailDownloadBehavior.fromParams(-1, engine, removeUturns, inverse);

			case 1:
				return TrailDownloadBehavior.fromParams(50, engine, removeUturns, inverse);

			case 2:
				return TrailDownloadBehavior.fromParams(30, engine, removeUturns, inverse);

			case 3:
				return TrailDownloadBehavior.fromParams(10, engine, removeUturns, inverse);

			default:
				// this should never happen, but we will disable trail anyway...
				return TrailDownloadBehavior.TRAIL_DOWNLOAD_BEHAVIOR_DISABLED;
		}
	}

	/**
	 * Returns -1 when the trail isn't indexed, or is online with a positive id, so preferences
	 * decide. Otherwise it maps the stored accuracy back: 10→3, 30→2, 50→1, anything else 0, and
	 * no stored behavior →0. The result depends on connectivity at each call.
	 */
	private int findSelectableIndex() {
		ObjectIndex objectIndex = DatabaseHelper.getDataDatabase().getIndexForObject(trail.getID(), "trail");
		if (objectIndex == null) {
			// this means it doesn't exists in database
			// let's select distance index by default
			return -1;
		} else {
			if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() && trail.getID() > 0) {
				// if there is connectivity, we will always select distance by default
				return -1;
			} else {
				TrailDownloadBehavior behavior = TrailDownloadBehavior.fromText(objectIndex.getObjectBehavior());
				if (behavior == null) {
					// nothing about the trail has been set
					// we select the first index in any case ("do not optimize")
					return 0;
				} else {
					if (TrailDownloadBehavior.accuracyOf(behavior) == 10) {
						return 3;
					} else if (TrailDownloadBehavior.accuracyOf(behavior) == 30) {
						return 2;
					} else if (TrailDownloadBehavior.accuracyOf(behavior) == 50) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		}
	}

	private void updateMap(int selection) {
		// Both branches clear optimizedPath first, so OK stays blocked until a fresh result
		// arrives. Position 0 redraws at once, and the start/end loading pair hides the feedback
		// label; other positions keep the loading state until a request callback ends it.
		if (selection == 0) {
			optimizedPath = null;
			updateLayers();
			startUILoading();
			endUILoading();
		} else {
			optimizedPath = null;
			startUILoading();
			queryOptimizedTrace(selection);
		}
	}

	private void updateRemoveUturns() {
		// Uses the flag sampled in onCreateInternalView, not current connectivity.
		if (canChangeRemoveUturns) {
			chkRemoveUturns.setEnabled(true);
		} else {
			chkRemoveUturns.setEnabled(false);
		}
	}

	private void updateInverse() {
		if (canChangeInverse) {
			chkInverse.setEnabled(true);
		} else {
			chkInverse.setEnabled(false);
		}
	}

	/**
	 * For a raster downloadable map, false-HD is on when the "app.display.map.isHD" preference
	 * (default true) is set and the current map type isn't HD. The tile cache is cleared then so
	 * tiles render again. The map type is applied in every case.
	 */
	private void updateMapType() {
		MapComponentHelper componentHelper = new MapComponentHelper();
		BaseMapType maptype = componentHelper.getCurrentCartoMapType();
		if (maptype instanceof RasterDownloadableMapType) {
			RasterDownloadableMapType downloadable = (RasterDownloadableMapType) maptype;
			boolean test = App.getPreferences().getBoolean("app.display.map.isHD", true);
			boolean now = test && !componentHelper.getCurrentMaptype().isHD();
			downloadable.setFalseHDEnabled(now);
			if (now) {
				mapView.getController().cleanBaseMapTileCache();
			}
		}

		// set map tiles provider
		mapView.getController().setMapType(maptype);
	}

	private void updateLayers() {
		// Without an optimized path, the raw trace (reversed if inverse is checked) is the main
		// trace and nothing is greyed.
		if (optimizedPath == null) {
			traceLayer.setGreyedTrace(null);
			if (trail != null && trail.getDetails() != null && trail.getDetails().getTrace() != null) {
				final Trace rawTrace = trail.getDetails().getTrace();
				LocationPath rawPath = rawTrace != null ? rawTrace.toLocationPath() : null;
				if (rawPath != null) {
					final LocationPath fixedPath;
					if (chkInverse.isChecked()) {
						fixedPath = rawPath.reversedLocationPath();
					} else {
						fixedPath = rawPath;
					}
					Trace fixedTrace = new Trace(fixedPath);
					traceLayer.setTrace(fixedTrace);
				}
			}
		} else {
			// The optimized path is drawn as returned, because inverse already went into the
			// request behavior. The raw trace, reversed to match, is greyed beneath it, and
			// visibility is forced back on.
			traceLayer.setTrace(new Trace(optimizedPath));
			if (trail != null && trail.getDetails() != null && trail.getDetails().getTrace() != null) {
				final Trace rawTrace = trail.getDetails().getTrace();
				LocationPath rawPath = rawTrace.toLocationPath();
				if (rawPath != null) {
					final LocationPath fixedPath;
					if (chkInverse.isChecked()) {
						fixedPath = rawPath.reversedLocationPath();
					} else {
						fixedPath = rawPath;
					}
					traceLayer.setGreyedTrace(new Trace(fixedPath));
				}
				traceLayer.setTraceVisible(true);
			}
		}
	}

	private boolean isMapDownloadedForTrail() {
		// Maps count as downloaded unless the index for "trail." + id is missing or records a
		// completed clean action; any other state, in progress included, returns true.
		String objectKey = "trail." + trail.getID();
		MapIndex index = DatabaseHelper.getMapDatabase().getMapIndex(objectKey);
		if (index == null) {
			// it is not downloaded (at all)
			// thus, it is not downloaded for Trail
			GLog.i("trail_maps_download", "map index not found for" + objectKey);
			return false;
		} else if (index.getAction() == MapIndex.ACTION_CLEAN && index.getProgress() == MapIndex.PROGRESS_STATUS_COMPLETE) {
			// maps have been cleared,
			// so we consider that this map is NOT used for Trail!
			GLog.i("trail_maps_download", "map index not found but maps cleared for" + objectKey);
			return false;
		} else {
			// do not download again, it is already downloaded
			GLog.i("trail_maps_download", "map index found - not downloading for " + objectKey);
			return true;
		}
	}

	/**
	 * Dims and disables the map, shows the spinner and hides stale feedback until a result
	 * arrives.
	 */
	private void startUILoading() {
		mapView.setAlpha(0.5f);
		prgCircle.setVisibility(View.VISIBLE);
		mapView.setEnabled(false);
		lblFeedback.setVisibility(View.INVISIBLE);
	}


	private void endUILoading() {
		mapView.setAlpha(1);
		prgCircle.setVisibility(View.GONE);
		mapView.setEnabled(true);
	}

	/**
	 * With index -1 a new asynchronous optimization always starts. Otherwise a route stored for
	 * the trail is delivered at once through onRequestSuccess, the same path an asynchronous
	 * result takes, and a request is made only when none is stored.
	 */
	private void queryOptimizedTrace(int selection) {
		int selectableIndex = findSelectableIndex();
		if (selectableIndex == -1) {
			TrailDownloadBehavior behavior = getBehaviorForSelection(selection, chkRemoveUturns.isChecked(), chkInverse.isChecked());
			AppDataManager.instance().asyncTraceOptimize(REQUEST_OPTIMIZE_TRACE, trail.getDetails().getTrace(), behavior);
		} else {
			RoutingResult routingResult = DatabaseHelper.getDataDatabase().getRouteForTrail(trail.getID());
			if (routingResult != null) {
				// cached result
				onRequestSuccess(AppDataManager.instance(), REQUEST_OPTIMIZE_TRACE, routingResult);
			} else {
				TrailDownloadBehavior behavior = getBehaviorForSelection(selection, chkRemoveUturns.isChecked(), chkInverse.isChecked());
				AppDataManager.instance().asyncTraceOptimize(REQUEST_OPTIMIZE_TRACE, trail.getDetails().getTrace(), behavior);
			}
		}
	}

	@Override
	public void onCameraChange(GCameraPosition cameraPosition) {

	}

	@Override
	public void onCameraMove() {

	}

	@Override
	public void onMapClick(GLatLng point) {

	}

	@Override
	public void onMapLongClick(GLatLng point) {

	}

	@Override
	public void onMapDezoomed() {

	}

	@Override
	public void onMapError(int error) {

	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public void onMapTouched(MotionEvent event) {

	}

	@Override
	public void onMapZoomed() {

	}

	@Override
	public void onNativeMarkerClick(Object marker) {

	}

	@Override
	public void onNativeInfoWindowClick(Object marker) {

	}

	@Override
	public void onMarkerClick(GVectorObject object) {

	}

	@Override
	public void onInfoWindowClick(GVectorObject object) {

	}

	@Override
	public void onMarkerLongClick(GVectorObject object) {

	}

	@Override
	public void onMarkerDrag(GVectorObject object) {

	}

	@Override
	public void onMarkerDragStart(GVectorObject object) {

	}

	@Override
	public void onMarkerDragEnd(GVectorObject object) {

	}

	@Override
	public void onMarkerTrigger(GVectorObject object) {

	}

	@Override
	public void onGPSLocationChange(Location gpsLocation) {

	}

	@Override
	public void onUserStartInteractionOnMap() {
		// The trace is hidden while the user moves the map and shown again when the interaction
		// ends.
		if (traceLayer != null) {
			traceLayer.setTraceVisible(false);
		}
	}

	@Override
	public void onUserEndInteractionOnMap() {
		if (traceLayer != null) {
			traceLayer.setTraceVisible(true);
		}
	}

	@Override
	public void onMapReady() {
		// Attaches the layer, fits the camera to the trace bbox and then applies the map type;
		// onStart can also call this method.
		mapView.getController().addOverlay(traceLayer);
		if (trail.getDetails().getTrace() != null) {
			mapView.getController().goTo(trail.getDetails().getTrace().getBBOX());
		}
		updateMapType();
	}

	@Override
	public void onRequestSuccess(DataManager manager, int requestCode, Object result) {
		if (requestCode == REQUEST_OPTIMIZE_TRACE) {
			endUILoading();
			RoutingResult routingResult = (RoutingResult) result;
			// The routing ratio is scaled by 100 and truncated by the int cast, so 0.873 shows as
			// 87 followed by "%".
			float percent = routingResult.getPercentage() * 100;
			optimizedPath = routingResult.getPath();
			lblFeedback.setVisibility(View.VISIBLE);
			lblFeedback.setText(App.getGlobalResources().getString(R.string.word_percentage_projection, (int) percent, "%"));
			// The layers redraw only after optimizedPath is set, so the optimized trace becomes
			// the main line and the raw one is greyed.
			updateLayers();
		}
	}

	@Override
	public void onRequestFailed(DataManager manager, int requestCode, Exception exception) {
		if (requestCode == REQUEST_OPTIMIZE_TRACE) {
			// A failure returns to the raw trace and shows an error label and dialog; OK is then
			// refused until position 0 is chosen or an optimization succeeds.
			endUILoading();
			optimizedPath = null;
			updateLayers();
			lblFeedback.setVisibility(View.VISIBLE);
			lblFeedback.setText(R.string.error_unknown);
			new DialogBuilder(getActivity(), DIALOG_DUMMY)
					.setCaption(R.string.error_no_trail_optimization)
					.setButtons(new int[]{android.R.string.ok})
					.build();
		}
	}

	@Override
	public void onRequestInfo(DataManager manager, int requestCode, Object data) {
	}

	@Override
	public void onUserInteractionOnMap(boolean showOthers) {

	}
}
