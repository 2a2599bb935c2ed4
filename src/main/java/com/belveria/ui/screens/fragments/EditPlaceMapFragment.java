/*
 * Lets the user set the position of a place on a map, either from the current GPS fix, from the
 * map centre under an overlay button, or from a coordinates dialog. The edited object and the
 * active method come from the arguments or from saved state, and switchToMode plus updateUI keep
 * the buttons, overlay, dialog and the host's "next" action in step with mPositionMethod. Every
 * route ends in confirmCoordinates, which stores the location in the object, moves the marker and
 * camera, and resets the method to none. Map setup waits for onMapReady, since markers cannot be
 * placed before the controller is ready.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.layers.IdentifiableOverlay;
import com.fenvelin.libs.maps.layers.RasterLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Toponym;
import com.belveria.data.Trail;
import com.belveria.location.LocationManagerFactory;
import com.belveria.ui.screens.dialogs.CoordinatesDialogFragment;
import com.belveria.utils.MapComponentHelper;

public class EditPlaceMapFragment extends Fragment implements GMapListener {

    /**
     * Identifier under which the coordinates dialog is shown, looked up and dismissed through
     * DialogBuilder.
     */
    public static final int DIALOG_COORDINATES = -200;


    /**
     * METHOD_NONE is the only state in which updateUI sends enableNext to the host; any other
     * method disables it.
     */
    public static final int METHOD_NONE = -1;
    public static final int METHOD_AT_GPS = 940;
    public static final int METHOD_AT_CENTER = 941;
    /**
     * No button in this class selects METHOD_AT_FINGER, and the finger show/hide methods are
     * empty, so in this mode updateUI only hides the other UI and disables next.
     */
    public static final int METHOD_AT_FINGER = 942;
    public static final int METHOD_AT_COORDINATES = 943;

    private OnFragmentInteractionListener mListener;
    /**
     * Single marker for the chosen position, created lazily by setMarkerAtPos and then only moved.
     */
    private GMarker mMarker;

    ImageButton imbAtGPS;
    ImageButton imbAtCoordinates;
    ImageButton imbAtCenter;

    FrameLayout flMapCenter;
    Button btnSetMapCenter;

    private STCatalogObject mData;
    FenvelinMapView mapView;

    // The currently selected positioning method
    private int mPositionMethod;
    private boolean mModifyingUI = false;
    /**
     * Extra overlay from MapComponentHelper, attached at most once so that a repeated onMapReady
     * reuses it instead of adding another.
     */
    private IdentifiableOverlay mAdditionalLayer = null;

    public EditPlaceMapFragment() {
        // Required empty public constructor
    }

    /**
     * A Trail is stored as a Trail parcelable; any other data is cast to Place, so callers must
     * pass one of these two types.
     */
    public static EditPlaceMapFragment newInstance(CatalogObject data, int positionMethod) {
        EditPlaceMapFragment fragment = new EditPlaceMapFragment();
        Bundle args = new Bundle();
        if (data instanceof Trail) args.putParcelable("object", (Trail) data);
        else args.putParcelable("object", (Place) data);
        args.putInt("positionMethod", positionMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mData = getArguments().getParcelable("object");
            mPositionMethod = getArguments().getInt("positionMethod");
        }
        // Saved state is read after the arguments and overrides them, so a recreated fragment
        // keeps the confirmed location and active method instead of the initial ones.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelable("mData");
            mPositionMethod = savedInstanceState.getInt("positionMethod");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate, which differ from the argument key
        // "object".
        outState.putParcelable("mData", mData);
        outState.putInt("positionMethod", mPositionMethod);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_place_map, container, false);

        mapView = (FenvelinMapView) v.findViewById(R.id.mapView);
        // Registering here lets onMapReady and the other callbacks reach this fragment.
        mapView.getController().addListener(this);

        imbAtGPS = (ImageButton) v.findViewById(R.id.imbAtGPS);
        imbAtGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPosAtGPS();
            }
        });

        imbAtCoordinates = (ImageButton) v.findViewById(R.id.imbAtCoordinates);
        imbAtCoordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToMode(METHOD_AT_COORDINATES);
            }
        });

        imbAtCenter = (ImageButton) v.findViewById(R.id.imbAtCenter);
        imbAtCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToMode(METHOD_AT_CENTER);
            }
        });

        flMapCenter = (FrameLayout) v.findViewById(R.id.flMapCenter);

        btnSetMapCenter = (Button) v.findViewById(R.id.btnSetMapCenter);
        btnSetMapCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a Location from the camera centre so the centre choice goes through the
                // same confirmCoordinates path as GPS and typed coordinates.
                Location location = new Location("fenvelin");
                location.setLatitude(mapView.getController().getCenter().getLatitude());
                location.setLongitude(mapView.getController().getCenter().getLongitude());
                confirmCoordinates(location);
            }
        });

        // Applies the initial method once the views exist; this also reports the next state to the
        // host, which relies on mListener set in onAttach.
        updateUI();

        return v;
    }

    private void setPosAtGPS() {
        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        // Without a valid fix, an error dialog with a single OK button is shown and the method is
        // left unchanged.
        if (locationManager.isLocationValid()) confirmCoordinates(locationManager.getLocation());
        else {
            new DialogBuilder(getActivity(), -2)
                    .setCaption(R.string.error_no_gps_found)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location updates run between onStart and onStop, so a fix can be available when the GPS
        // button is pressed.
        LocationManagerFactory.getLocationManager().startIfNeeded(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationManagerFactory.getLocationManager().stopIfNeeded();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; it is told of attach here and of
            // detach in onDetach.
            mListener = (OnFragmentInteractionListener) context;
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) mListener.onFragmentDetached(this);
        mListener = null;
        // Takes the marker off the map controller when the fragment leaves its activity.
        if (mMarker != null) {
            mMarker.setMap(null);
        }
    }

    /**
     * Each branch tints the active button with the accent colour and the others black, shows the
     * matching input and hides the rest; the GPS button is never highlighted because it confirms
     * immediately instead of entering a mode.
     */
    public void updateUI() {
        if (mPositionMethod == METHOD_AT_CENTER) {
            imbAtCenter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            imbAtCoordinates.setColorFilter(Color.BLACK);
            imbAtGPS.setColorFilter(Color.BLACK);
            showMapCenterUI();
            hideCoordinatesUI();
            hideFingerUI();
            mListener.onFragmentInteraction(this, Uri.parse("event://disableNext"), null);
        }
        else if (mPositionMethod == METHOD_AT_FINGER) {
            imbAtCenter.setColorFilter(Color.BLACK);
            imbAtCoordinates.setColorFilter(Color.BLACK);
            imbAtGPS.setColorFilter(Color.BLACK);
            hideMapCenterUI();
            hideCoordinatesUI();
            showFingerUI();
            mListener.onFragmentInteraction(this, Uri.parse("event://disableNext"), null);
        }
        else if (mPositionMethod == METHOD_AT_COORDINATES) {
            imbAtCenter.setColorFilter(Color.BLACK);
            imbAtCoordinates.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            imbAtGPS.setColorFilter(Color.BLACK);
            hideMapCenterUI();
            showCoordinatesUI();
            hideFingerUI();
            mListener.onFragmentInteraction(this, Uri.parse("event://disableNext"), null);
        }
        else {
            imbAtCenter.setColorFilter(Color.BLACK);
            imbAtCoordinates.setColorFilter(Color.BLACK);
            imbAtGPS.setColorFilter(Color.BLACK);
            hideMapCenterUI();
            hideCoordinatesUI();
            hideFingerUI();
            mListener.onFragmentInteraction(this, Uri.parse("event://enableNext"), null);
        }

    }

    /**
     * Choosing the mode that is already active toggles it off. Example: in METHOD_AT_CENTER,
     * tapping the centre button again sets METHOD_NONE, hides the overlay and enables next.
     * Passing METHOD_NONE always ends in METHOD_NONE, whichever branch runs.
     */
    public void switchToMode(int mode) {
        if (mode == mPositionMethod) {
            mPositionMethod = METHOD_NONE;
            updateUI();
        }
        else {
            mPositionMethod = mode;
            updateUI();
        }
    }

    /**
     * Stores the location in the edited object, shows it with the marker, zooms to level 15, and
     * resets the mode, which closes the centre overlay or coordinates dialog and re-enables next.
     */
    public void confirmCoordinates(Location location) {
        ((Place) mData).setLocation(location);
        GLatLng pos = new GLatLng(location.getLatitude(), location.getLongitude());
        setMarkerAtPos(pos);
        mapView.getController().goTo(pos, 15);
        switchToMode(METHOD_NONE);
    }

    private void setMarkerAtPos(GLatLng pos) {
        // Before the map is ready the marker is skipped; the location is already in mData, and
        // onMapReady places the marker from it.
        if (!mapView.getController().isReady()) return;
        if (mMarker == null) {
            mMarker = mapView.getController().getMarkerFactory().newMarker();
            mMarker.setPosition(pos);
            mMarker.setMap(mapView.getController());
            mMarker.setAnchor(0.5, 1.0);
        }
        else {
            mMarker.setPosition(pos);
        }
    }

    private void showFingerUI() {

    }

    private void hideFingerUI() {

    }

    private void showMapCenterUI() {
        flMapCenter.setVisibility(View.VISIBLE);
    }

    private void hideMapCenterUI() {
        flMapCenter.setVisibility(View.GONE);
    }

    private void showCoordinatesUI() {
        // Returns early if a dialog with this id already exists, so repeated updateUI calls do not
        // stack dialogs.
        if (DialogBuilder.getDialog(getActivity(), DIALOG_COORDINATES) != null) return;
        CoordinatesDialogFragment.newInstance(DIALOG_COORDINATES).show(getActivity());
    }

    private void hideCoordinatesUI() {
        // Does nothing when no coordinates dialog is shown.
        GLVDialog dialog = DialogBuilder.getDialog(getActivity(),DIALOG_COORDINATES);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Ignored until the view exists and the map is ready. A bounding box takes priority; otherwise
     * the camera targets the toponym's point at zoom 15, animated with a value of 500.
     */
    public void moveMapToToponym(Toponym toponym) {
        if (mapView == null || !mapView.getController().isReady()) return;
        GCameraPosition camera = new GCameraPosition();

        if (toponym.getBbox() != null) {
            camera.bbox = toponym.getBbox();
        }
        else {
            camera.zoom = 15d;
            camera.target = new GLatLng(toponym.getLatitude(), toponym.getLongitude());
        }

        mapView.getController().animate(camera, 500);
    }

    /*
     * =============================================================================================
     * ---- INTERFACE METHODS
     * =============================================================================================
     */

    @Override
    public void onCameraChange(GCameraPosition pos) {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onGPSLocationChange(Location loc) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject object) {

    }

    @Override
    public void onMapClick(GLatLng coords) {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onMapError(int errorCode) {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapLongClick(GLatLng coords) {

    }

    /**
     * Configures map type, overlay, camera, gestures and marker, in that order, once the
     * controller is ready.
     */
    @Override
    public void onMapReady() {
        MapComponentHelper mapComponentHelper = new MapComponentHelper();

        BaseMapType mapType = mapComponentHelper.getCurrentCartoMapType();

        // Check if the map type is downloadable type. If it is, enable falseHD when HD display is wanted but the current maptype isn't HD
        if (mapType instanceof RasterDownloadableMapType) {
            // HD display preference
            boolean mapTypeIsHD = App.getPreferences().getBoolean("app.display.map.isHD", true);
            // See if we need to enable falseHD
            boolean enableFalseHD = mapTypeIsHD && !mapComponentHelper.getCurrentMaptype().isHD();
            ((RasterDownloadableMapType) mapType).setFalseHDEnabled(enableFalseHD);
        }

        mapView.getController().setMapType(mapType);

        // Additional layer
        if (mAdditionalLayer == null) {
            IdentifiableOverlay layer = new MapComponentHelper().getCurrentCartoMapLayer();
            if (layer != null) {
                mAdditionalLayer = layer;
                mAdditionalLayer.setMap(mapView.getController());
            }
        }
        if (mAdditionalLayer != null) {
            // The preference is a transparency percentage: the default 20 gives alpha 1 - 0.20 =
            // 0.8, and 100 gives 0.
            float alpha = 1 - (App.getPreferences().getInt("app.display.layer.alpha", 20) / 100f);
            if (mAdditionalLayer instanceof RasterLayer) ((RasterLayer) mAdditionalLayer).setAlpha(alpha);
            else if (mAdditionalLayer instanceof VectorLayer) ((VectorLayer) mAdditionalLayer).setAlpha(alpha);
        }

        // With no location yet, the camera uses the map position stored in preferences, where x is
        // the longitude and y the latitude, hence GLatLng(y, x).
        if (mData.getLocation() == null) {
            double x = App.getPreferences().getFloat("app.map.x", 2.519243f);
            double y = App.getPreferences().getFloat("app.map.y", 47.0021f);
            double z = App.getPreferences().getFloat("app.map.z", 3.0f);
            mapView.getController().goTo(new GLatLng(y, x), z);
        }
        else mapView.getController().goTo(new GLatLng(mData.getLocation().getLatitude(), mData.getLocation().getLongitude()), 15);
        mapView.getController().setRotateGesturesEnabled(false);
        mapView.getController().setTiltGesturesEnabled(false);
        mapView.getController().setMinZoomLevel(4.0);

        // Places the marker here because a setMarkerAtPos call made before the map was ready would
        // have been skipped.
        if (mData.getLocation() != null) setMarkerAtPos(new GLatLng(mData.getLocation().getLatitude(), mData.getLocation().getLongitude()));
    }

    @Override
    public void onMapTouched(MotionEvent event) {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMarkerClick(GVectorObject object) {

    }

    @Override
    public void onMarkerDrag(GVectorObject object) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject object) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject object) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject object) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject object) {

    }

    @Override
    public void onNativeInfoWindowClick(Object object) {

    }

    @Override
    public void onNativeMarkerClick(Object object) {

    }

    @Override
    public void onUserEndInteractionOnMap() {

    }

    @Override
    public void onUserInteractionOnMap(boolean isZoomAnimation) {

    }

    @Override
    public void onUserStartInteractionOnMap() {

    }

    /**
     * Returns the edited object, including any location confirmed through confirmCoordinates.
     */
    public STCatalogObject getPlace() {
        return mData;
    }
}
