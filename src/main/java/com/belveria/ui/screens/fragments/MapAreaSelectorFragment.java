package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DiskSpaceFormatter;
import com.fenvelin.libs.geocoding.Geocoder;
import com.fenvelin.libs.geocoding.GeocoderProviderGoogleAndroid;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.layers.StyledDownloadableVectorLayer;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.libs.maps.maptypes.VectorDownloadableMapType;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.storage.GLVStorageManager;
import com.fenvelin.libs.util.android.CompileInfo;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.data.AreaRange;
import com.belveria.data.MapComponent;
import com.belveria.data.MapType;
import com.belveria.data.Toponym;
import com.belveria.data.adapters.AreaRangeSpinnerAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.maps.dynamical.SITYMapType;
import com.belveria.ui.screens.AddAreaDownloadActivity;
import com.belveria.utils.MapComponentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map listener for the framing screen; of all the GMapListener callbacks only onMapReady,
 * onCameraChange, onUserInteractionOnMap and onMapTouched do any work.
 */
public class MapAreaSelectorFragment extends Fragment implements GMapListener {

    /**
     * Set in onAttach and cleared in onDetach, so every event send checks it for null first.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Zoom last recorded by this fragment, kept across recreation through the saved state;
     * onUserInteractionOnMap compares against it to tell a user zoom from a preset jump.
     */
    private double mPreviousZoom = 0;
    /**
     * Map whose type is shown as the base layer; it is applied at once by setFirstMap if the map
     * is ready, otherwise by onMapReady.
     */
    private MapComponent mFirstMap;

    /**
     * Guard and queue for computeSizeEstimationAsync; both are changed only on the thread whose
     * Handler the estimation was started with.
     */
    private boolean mComputingSizeEstimation;
    private Runnable mPendingEstimation;

    private String mLastToponymName;

    /**
     * Tile count from the last delivered estimation, truncated to int, returned by
     * getEstimatedTilesCount.
     */
    private int mEstimatedTilesCount;
    private int mCountMaps;
    /**
     * Preset areas backing the spinner; a spinner position indexes this list directly.
     */
    private ArrayList<AreaRange> mRanges;
    View rootView;
    FenvelinMapView mapView;
    TextView txtFreeStorageSpace;
    TextView txtStorageEstimation;
    AppCompatSpinner spiAreaChooser;
    RelativeLayout squareLayout;
    AppCompatCheckBox chkPreciseDownload;
    private CompoundButton.OnCheckedChangeListener mCheckedListener;

    /**
     * Builds the fragment with an empty argument bundle; nothing is read from it.
     */
    public static MapAreaSelectorFragment newInstance() {
        MapAreaSelectorFragment fragment = new MapAreaSelectorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            // Restores the recorded zoom so the first user interaction after recreation is not
            // mistaken for a zoom change.
            mPreviousZoom = savedInstanceState.getDouble("mPreviousZoom");
        }

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_selector, container, false);
        this.rootView = view;

        mapView = view.findViewById(R.id.mapView);
        // The fragment registers itself as map listener before anything else, so map callbacks can
        // arrive once the view exists.
        mapView.getController().addListener(this);

        this.txtFreeStorageSpace = (TextView) view.findViewById(R.id.txtFreeStorageSpace);
        // getFreeStorageSpace is compared with a megabyte count in the estimation callback, so
        // scaling it by 1024*1024 gives the byte count the formatter expects; for example, 512
        // becomes 536,870,912 bytes.
        double freeSpaceMb = GLVStorageManager.getFreeStorageSpace() * 1024 * 1024;
        DiskSpaceFormatter formatter = new DiskSpaceFormatter(1, Locale.getDefault());
        this.txtFreeStorageSpace.setText(getString(R.string.message_free_storage_space, formatter.format((long)freeSpaceMb)));

        this.txtStorageEstimation = (TextView) view.findViewById(R.id.txtStorageEstimation);

        this.spiAreaChooser = (AppCompatSpinner) view.findViewById(R.id.spiAreaChooser);
        this.squareLayout = (RelativeLayout) view.findViewById(R.id.squareLayout);
        this.chkPreciseDownload = (AppCompatCheckBox) view.findViewById(R.id.chkPreciseDownload);
        mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    DialogBuilder dialogBuilder = new DialogBuilder(getActivity(), -400);
                    dialogBuilder.setCaption(R.string.message_warning_precise_download).setButtons(new int[]{
                            android.R.string.ok, android.R.string.cancel
                    }).build();
                    chkPreciseDownload.setChecked(false);
                }else{
                    updateZoomExtend();
                    updateEstimationSize();
                }
            }
        };
        chkPreciseDownload.setOnCheckedChangeListener(mCheckedListener);
        mRanges = AreaRange.buildRanges();
        AreaRangeSpinnerAdapter adapter = new AreaRangeSpinnerAdapter(getActivity(), mRanges);
        spiAreaChooser.setAdapter(adapter);
        spiAreaChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A preset is ignored until the map controller is ready, because the box is built
                // from the current map centre.
                if(mapView == null || !mapView.getController().isReady()) return;
                if(position >= mRanges.size()) return;
                AreaRange areaRange = mRanges.get(position);
                // The preset box is centred on the current view centre, so choosing a range
                // changes only the zoom, not the position.
                BBOX bbox = areaRange.getBBOXFromCenter(mapView.getController().getCenter());
                mapView.getController().goTo(bbox, false, 0);
                // Recording the zoom reached by the preset keeps onUserInteractionOnMap from
                // switching the spinner back to the custom entry.
                mPreviousZoom = mapView.getController().getZoom();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The spinner starts on the custom entry. A preset chosen before the map is ready is
        // dropped by the ready check above.
        spiAreaChooser.setSelection(adapter.getCustomIndex());



        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the zoom survives recreation; the other fields are rebuilt from the views and from
        // listener calls.
        outState.putDouble("mPreviousZoom", mPreviousZoom);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void updateEstimationSize() {

        if(mListener != null){
            mListener.onFragmentInteraction(this, Uri.parse("event://requestMaps"), null);
        }

    }

    /**
     * Reads the map centre and zoom on the calling thread, reverse geocodes on a new thread, and
     * posts the outcome back through a Handler bound to the caller's Looper. The zoom is truncated
     * to int to choose the result level.
     */
    private void requestCurrentLocation(){
        final Location location = new Location("Sitygis");
        location.setLatitude(mapView.getController().getCenter().getLatitude());
        location.setLongitude(mapView.getController().getCenter().getLongitude());
        final int zoom = (int) mapView.getController().getZoom();

        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder();
                geocoder.addProvider(new GeocoderProviderGoogleAndroid());
                Map<String, GeocodingResult> results = null;
                try {
                    results = geocoder.reverseGeocodeSingle(new com.fenvelin.libs.maps.Location(location.getLatitude(), location.getLongitude()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(results == null) {
                    mLastToponymName = null;
                } else {
                    // Only the result under the first key of the map is used.
                    GeocodingResult geocodingResult = results.get(results.keySet().iterator().next());
                    mLastToponymName = geocodingResult.getResultBasedOnLevel(zoom);
                    boolean hasName = mLastToponymName != null;
                    // Drop the toponym when it is the same as the result's own name
                    if(hasName && mLastToponymName.equals(geocodingResult.getName())) {
                        mLastToponymName = null;
                    }
                }

                // The event is sent on the Handler's thread and reads mLastToponymName only when
                // the post runs, so a later lookup finishing first can change what is sent.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mListener != null){
                            mListener.onFragmentInteraction(MapAreaSelectorFragment.this, Uri.parse("event://toponymUpdated"), mLastToponymName);
                        }
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Receives the map count, then estimates the size of the current view box for the maps the
     * hosting AddAreaDownloadActivity has selected. It returns early when none are selected,
     * leaving the previous estimation text in place.
     */
    public void setCountMaps(int countMaps) {
        this.mCountMaps = countMaps;
        ArrayList<MapComponent> selectedMaps = ((AddAreaDownloadActivity) getActivity()).getSelectedMaps();

        if(selectedMaps == null || selectedMaps.size() == 0) return;
        // The box is captured now, so a camera move during the background work does not change
        // what this estimation measures.
        final BBOX bbox = mapView.getController().getBBOX();
        computeSizeEstimationAsync(selectedMaps, bbox, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // The map always holds the three keys filled by computeSizeEstimationAsync;
                // totalArea is -1 when no vector map contributed area.
                Map<String, Long> map = (Map<String, Long>) msg.obj;
                long numOfTiles = map.get("numOfTiles");
                long numOfBytes = map.get("numOfBytes");
                long area = map.get("totalArea");
                // Adds the vector area to the total already stored in the database and flags it
                // above 2,000,000 km². For example, a new area of 100,000 plus 1,950,000 already
                // used gives 2,050,000, so the area is too big.
                boolean areaTooBig = area > -1 && 2E06 <
                        area + DatabaseHelper.getMapDatabase().getTotalUsedAreaKm2();

                mEstimatedTilesCount = (int) numOfTiles;
                // Bytes to megabytes for the free-space check; for example, 52,428,800 bytes give
                // 50.0.
                double numOfMb = numOfBytes / (1024d * 1024d);
                DiskSpaceFormatter formatter = new DiskSpaceFormatter(2, Locale.getDefault());
                // The size text is set first and then replaced by a warning message in the two
                // blocking branches below.
                txtStorageEstimation.setText(getString(R.string.message_download_estimation, formatter.format(numOfBytes)));
                // Branches are checked in order and the first match wins. Too many tiles (at least
                // 300,000) or over 120,000 km² of vector area blocks validation, then the
                // total-area limit, then too little free space, which only colours the text and
                // still enables validation.
                if(numOfTiles >= 300000 || area > 120000){
                    txtStorageEstimation.setTextColor(App.getGlobalResources().getColor(R.color.colorWarning));
                    txtStorageEstimation.setText(R.string.message_too_many_tiles);
                    txtFreeStorageSpace.setVisibility(View.GONE);
                    if(mListener != null){
                        mListener.onFragmentInteraction(MapAreaSelectorFragment.this, Uri.parse("event://validateDisabled"), null);
                    }
                }else if(areaTooBig){
                    txtStorageEstimation.setTextColor(App.getGlobalResources().getColor(R.color.colorWarning));
                    txtStorageEstimation.setText(R.string.message_total_area_too_big);
                    txtFreeStorageSpace.setVisibility(View.GONE);
                    if(mListener != null){
                        mListener.onFragmentInteraction(MapAreaSelectorFragment.this, Uri.parse("event://validateDisabled"), null);
                    }
                } else if(numOfMb > GLVStorageManager.getFreeStorageSpace()){
                    txtStorageEstimation.setTextColor(App.getGlobalResources().getColor(R.color.colorWarning));
                    txtFreeStorageSpace.setVisibility(View.VISIBLE);
                    txtFreeStorageSpace.setTextColor(App.getGlobalResources().getColor(R.color.colorWarning));
                    if(mListener != null){
                        mListener.onFragmentInteraction(MapAreaSelectorFragment.this, Uri.parse("event://validateEnabled"), null);
                    }
                }else{
                    txtStorageEstimation.setTextColor(Color.WHITE);
                    txtFreeStorageSpace.setTextColor(Color.WHITE);
                    txtFreeStorageSpace.setVisibility(View.VISIBLE);
                    if(mListener != null){
                        mListener.onFragmentInteraction(MapAreaSelectorFragment.this, Uri.parse("event://validateEnabled"), null);
                    }
                }

                //Cas où on ne peut pas télécharger plus que certaines cartes sélectionnées
                if(CompileInfo.compareBuildConfigValue("plus", "plus")){
                    chkPreciseDownload.setVisibility(View.GONE);
                    chkPreciseDownload.setChecked(false);
                }else{
                    // Boxes under 7 km² never offer the precise option.
                    if(bbox.getAreaKm2() < 7){
                        chkPreciseDownload.setVisibility(View.GONE);
                        chkPreciseDownload.setChecked(false);
                    }else{
                        boolean deepDownloadAllowed = true;
                        for(MapComponent mapComponent : selectedMaps){
                            // Only MapType components can forbid deep download; other MapComponent
                            // kinds do not hide the option.
                            if(mapComponent instanceof MapType && !((MapType) mapComponent).isAllowDeepDownload()) {
                                deepDownloadAllowed = false;
                                break;
                            }
                        }
                        if(deepDownloadAllowed){
                            chkPreciseDownload.setVisibility(View.VISIBLE);
                        }else {
                            chkPreciseDownload.setVisibility(View.GONE);
                            chkPreciseDownload.setChecked(false);
                        }
                    }
                }

                return false;
            }
        });

    }

    /**
     * Sums the estimated bytes and tiles of every selected map over the box on a new thread and
     * hands them to callback on the UI thread. new Handler() binds to the calling thread's Looper,
     * so it must be called from a thread that has one.
     */
    private void computeSizeEstimationAsync(ArrayList<MapComponent> selectedMaps, final BBOX bbox, final Handler.Callback callback){
        // Only one estimation runs at a time. A call made while one is in flight is kept as the
        // pending request, replacing any older pending one, and runs when the current one ends.
        if(mComputingSizeEstimation){
            // The lambda captures these exact arguments, so the deferred run uses the maps and box
            // of the newest request.
            mPendingEstimation = () -> computeSizeEstimationAsync(selectedMaps, bbox, callback);
            return;
        }
        mComputingSizeEstimation = true;
        final Handler handler = new Handler();
        final ArrayList<MapComponent> selectedMapsFinal = selectedMaps;
        Runnable runnable = () -> {
            // The precise state is read once at the start of the run; it counts only when the box
            // is both checked and visible.
            boolean extendZoomEnabled = chkPreciseDownload.isChecked() && chkPreciseDownload.getVisibility() == View.VISIBLE;

            long numOfBytes = 0;
            int numOfTiles = 0;
            double totalArea = 0;

            for(MapComponent mapComponent : selectedMapsFinal){
                // Each component's map type is looked up by id in the map database to get its
                // provider; providers that are neither raster nor vector add nothing.
                PersistentProvider provider = new MapComponentHelper().getProvider(DatabaseHelper.getMapDatabase().getMaptype(mapComponent.getMaptypeId()));
                if(provider instanceof PersistentRasterProvider){
                    PersistentRasterProvider downloadableMapType = (PersistentRasterProvider) provider;


                    int expectedMaxZoom = 17;
                    // With the precise option the raster zoom ceiling is 17, or the source's own
                    // maximum if that is lower; without it the ceiling depends on the box area
                    // instead.
                    int maxZ = StrictMath.min(expectedMaxZoom, downloadableMapType.getSourceMaxZoomLevel());

                    if(!extendZoomEnabled) {
                        maxZ = FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(bbox, -1);
                    }

                    int numOfTilesForMap = MapCacheUtils.estimateNumOfTiles(downloadableMapType, bbox, 500000, 4, maxZ, false);
                    // Bytes are estimated as tiles times the provider's average tile size; the
                    // double is then added to the long total.
                    double size = numOfTilesForMap * downloadableMapType.getAverageTileSize();
                    numOfBytes += size;
                    numOfTiles += numOfTilesForMap;
                } else if(provider instanceof PersistentVectorProvider){
                    PersistentVectorProvider vectorProvider = (PersistentVectorProvider) provider;
                    long mapSize = MapCacheUtils.estimateSize(vectorProvider,  bbox, 1, 20, false);
                    numOfBytes += mapSize;
                    // The box area is added once per vector map, so three vector maps over a 50
                    // km² box give 150.
                    totalArea += bbox.getAreaKm2();
                }
            }

            final HashMap<String, Long> result = new HashMap<>();
            result.put("numOfTiles", (long) numOfTiles);
            result.put("numOfBytes", numOfBytes);
            // Zero area, whether from no vector maps or an empty box, is stored as -1 so the
            // callback's area > -1 test skips the total-area limit.
            if(totalArea == 0) {
                result.put("totalArea", -1l);
            } else {
                result.put("totalArea", (long) totalArea);
            }

            // When the fragment is detached no result is delivered, but the flag below is still
            // cleared.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.obj = result;
                        callback.handleMessage(message);
                    }
                });
            }
            // The flag is cleared even when no result was delivered, so a later call can start a
            // new estimation. A pending request then starts on the calling thread.
            handler.post(() -> {
                mComputingSizeEstimation = false;
                Runnable pending = mPendingEstimation;
                mPendingEstimation = null;
                if(pending != null) pending.run();
            });
        };

        new Thread(runnable).start();
    }

    private void updateZoomExtend() {
        if(mListener != null){
            mListener.onFragmentInteraction(MapAreaSelectorFragment.this, Uri.parse("event://extendZoomUpdated"), chkPreciseDownload.isChecked());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mListener.onFragmentAttached(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener learns about the detach before the reference is dropped.
        if(mListener != null){
            mListener.onFragmentDetached(this);
        }
        mListener = null;
    }


    /**
     * Applies the base map chosen before the map was ready, then restores the last stored
     * position. Float preferences app.map.x and app.map.y hold longitude and latitude, and
     * app.map.z holds the zoom; defaults apply when they are absent.
     */
    @Override
    public void onMapReady() {



        if(mFirstMap != null){
            PersistentProvider persistentProvider = mFirstMap.getPersistentProvider();
            if(persistentProvider instanceof RasterDownloadableMapType) {
                RasterDownloadableMapType provider = (RasterDownloadableMapType) persistentProvider;
                // The false-HD flag is enabled when the app.display.map.isHD preference (default
                // true) is on and the map type reports itself as not HD; the provider is cast to
                // SITYMapType for that check.
                provider.setFalseHDEnabled(App.getPreferences().getBoolean("app.display.map.isHD", true) == true && ((SITYMapType) persistentProvider).isHD() == false);
                mapView.getController().setMapType(provider);
            }else if(persistentProvider instanceof VectorDownloadableMapType) {
                VectorDownloadableMapType provider = (VectorDownloadableMapType) persistentProvider;
                mapView.getController().setMapType(provider);
            }else if(persistentProvider instanceof StyledDownloadableVectorLayer){
                StyledDownloadableVectorLayer mapLayer = (StyledDownloadableVectorLayer) persistentProvider;
                StyledVectorMapType mapType = new StyledVectorMapType(mapLayer);
                mapView.getController().setMapType(mapType);
            }
        }

        double x = App.getPreferences().getFloat("app.map.x", 2.519243F);
        double y = App.getPreferences().getFloat("app.map.y", 47.0021F);
        double z = App.getPreferences().getFloat("app.map.z", 3.0F);


        mapView.getController().goTo(new GLatLng(y, x), z);

        // Rotation and tilt are turned off, keeping the map north-up and flat under the fixed
        // square.
        mapView.getController().setRotateGesturesEnabled(false);
        mapView.getController().setTiltGesturesEnabled(false);
        mapView.getController().setMinZoomLevel(1.0);
        // Recording the zoom after the jump keeps the first user interaction from counting this
        // move as a zoom change.
        mPreviousZoom = mapView.getController().getZoom();
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapError(int error) {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapDezoomed() {

    }

    /**
     * Every camera change requests a new estimation, starts a reverse geocode of the new centre
     * and reports the new box.
     */
    @Override
    public void onCameraChange(GCameraPosition position) {
        updateEstimationSize();
        requestCurrentLocation();
        if(mListener != null){
            mListener.onFragmentInteraction(this, Uri.parse("event://bboxUpdated"), mapView.getController().getBBOX());
        }
    }

    @Override
    public void onMarkerClick(GVectorObject object) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject object) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject object) {

    }

    @Override
    public void onMapClick(GLatLng clickLocation) {

    }

    @Override
    public void onMapLongClick(GLatLng longClickLocation) {

    }

    @Override
    public void onGPSLocationChange(Location location) {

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
    public void onMarkerTrigger(GVectorObject markerGVectorObject) {

    }

    @Override
    public void onUserInteractionOnMap(boolean isMapLoaded) {
        // A zoom that differs from the recorded one means the view no longer matches the chosen
        // preset, so the spinner returns to the custom entry. A pure pan keeps the preset.
        if(mapView.getController().getZoom() != mPreviousZoom){
            AreaRangeSpinnerAdapter adapter = (AreaRangeSpinnerAdapter) spiAreaChooser.getAdapter();
            spiAreaChooser.setSelection(adapter.getCustomIndex());
        }
        mPreviousZoom = mapView.getController().getZoom();
    }

    @Override
    public void onUserStartInteractionOnMap() {

    }

    @Override
    public void onUserEndInteractionOnMap() {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onNativeMarkerClick(Object nativeMarker) {

    }

    @Override
    public void onNativeInfoWindowClick(Object infoWindow) {

    }

    @Override
    public void onMapTouched(MotionEvent event) {

        // Lifting a finger re-estimates and reports the box without a new geocode; that runs only
        // on camera changes.
        if(event.getAction() == MotionEvent.ACTION_UP){
            updateEstimationSize();
            if(mListener != null){
                mListener.onFragmentInteraction(this, Uri.parse("event://bboxUpdated"), mapView.getController().getBBOX());
            }
        }
    }



    /**
     * Largest square that fits both the width minus two side margins of toPixels(10f) and the
     * height minus toPixels(100f) plus toPixels(85f). For example, with a 1080x1920 view and those
     * calls returning 30, 300 and 255, the result is min(1020, 1365) = 1020. Before layout, width
     * and height are 0.
     */
    public int determinateBestSquareSize(){
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        return StrictMath.min(width - DPI.toPixels(10f) * 2, height - (DPI.toPixels(100f) + DPI.toPixels(85f)));
    }

    /**
     * Centres a square of the given size in the root view and sizes squareLayout's children around
     * it. Child order matters: 0 top band, 1 left, 2 bottom, 3 right, 4 the square itself.
     */
    public void setDownloadSquarePosition(int squareSize){


        Point roomCenter = new Point(rootView.getWidth() / 2, rootView.getHeight() / 2);

        // Gaps from each edge to the square. A 1080x1920 view with a 1000 square gives top 460,
        // bottom 460, left 40 and right 40; odd sizes lose a pixel to integer division.
        int top = roomCenter.y - squareSize/2;
        int bottom = rootView.getHeight() - (roomCenter.y + squareSize/2);
        int left = roomCenter.x - squareSize/2;
        int right = rootView.getWidth() - (roomCenter.x + squareSize/2);

        for(int i = 0; i < squareLayout.getChildCount(); i++){
            View child = squareLayout.getChildAt(i);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            switch (i){
                case 0:
                    //Top
                    layoutParams.height = top;
                    break;
                case 1:
                    //Left
                    layoutParams.topMargin = top;
                    layoutParams.width = left;
                    layoutParams.bottomMargin = bottom;
                    break;
                case 2:
                    //Bottom
                    layoutParams.height = bottom;
                    break;
                case 3:
                    //Right
                    layoutParams.topMargin = top;
                    layoutParams.width = right;
                    layoutParams.bottomMargin = bottom;
                    break;
                case 4:
                    // The square child is placed purely by margins equal to the four gaps.
                    layoutParams.topMargin = top;
                    layoutParams.leftMargin = left;
                    layoutParams.bottomMargin = bottom;
                    layoutParams.rightMargin = right;
                    break;
            }
            child.setLayoutParams(layoutParams);
        }

        // The same gaps become map padding only when the controller is ready; otherwise padding
        // waits until the next call.
        if(mapView != null && mapView.getController().isReady()){
            mapView.getController().setPadding(left, top, right, bottom);
        }



    }

    /**
     * Stores the base map and applies it right away if the map is ready, mirroring onMapReady.
     * mapView must already exist, so onCreateView has to have run.
     */
    public void setFirstMap(MapComponent mapComponent) {
        this.mFirstMap = mapComponent;
        if(mapView.getController().isReady()) {
            PersistentProvider persistentProvider = mFirstMap.getPersistentProvider();
            if(persistentProvider instanceof RasterDownloadableMapType) {
                RasterDownloadableMapType provider = (RasterDownloadableMapType) persistentProvider;
                provider.setFalseHDEnabled(App.getPreferences().getBoolean("app.display.map.isHD", true) == true && ((SITYMapType) persistentProvider).isHD() == false);
                mapView.getController().setMapType(provider);
            }else if(persistentProvider instanceof VectorDownloadableMapType) {
                VectorDownloadableMapType provider = (VectorDownloadableMapType) persistentProvider;
                mapView.getController().setMapType(provider);
            }else if(persistentProvider instanceof StyledDownloadableVectorLayer){
                StyledDownloadableVectorLayer mapLayer = (StyledDownloadableVectorLayer) persistentProvider;
                StyledVectorMapType mapType = new StyledVectorMapType(mapLayer);
                mapView.getController().setMapType(mapType);
            }
        }
    }

    /**
     * Needs the root view laid out, because the size comes from its current width and height.
     */
    public void updateSquare() {

        setDownloadSquarePosition(determinateBestSquareSize());
    }

    public int getEstimatedTilesCount() {
        return mEstimatedTilesCount;
    }

    /**
     * Ignored until the map is ready. It frames the toponym's box when it has one, otherwise
     * centres its point at zoom 15, and animates over 500.
     */
    public void moveMapToToponym(Toponym toponym) {
        if(mapView == null || !mapView.getController().isReady()) {
            return;
        }
        GCameraPosition cameraPosition = new GCameraPosition();
        if(toponym.getBbox() != null){
            cameraPosition.bbox = toponym.getBbox();
        } else {
            cameraPosition.zoom = 15;
            cameraPosition.target = new GLatLng(toponym.getLatitude(), toponym.getLongitude());
        }
        mapView.getController().animate(cameraPosition, 500);

        // A toponym move never matches a preset, so the spinner is set to the custom entry.
        AreaRangeSpinnerAdapter adapter = (AreaRangeSpinnerAdapter) spiAreaChooser.getAdapter();
        spiAreaChooser.setSelection(adapter.getCustomIndex());
    }

    /**
     * Always checks the box, whatever the argument. Removing the listener around setChecked keeps
     * the warning dialog and immediate uncheck from running, then a fresh estimation is requested.
     */
    public void setExtendZoom(boolean extendZoom){
        chkPreciseDownload.setOnCheckedChangeListener(null);
        chkPreciseDownload.setChecked(true);
        chkPreciseDownload.setOnCheckedChangeListener(mCheckedListener);
        updateEstimationSize();
    }
}
