/*
 * Fragment form of the MapLibre map. The constructor aligns MapLibre's resource cache path with
 * the current storage path. onCreateView starts a local MapboxHTTPD server if none is running,
 * initializes MapLibre, inflates the map layout and creates the MapView. The MapboxControllerImpl
 * can be requested through getFenvelinMap before or after the view exists, and whichever of the
 * two runs second connects it to the map view and touch wrapper. Between onStart and onStop, a
 * FileLockBroadcastReceiver swaps the map for a busy label while files are locked, and the server
 * is stopped only when the fragment itself is destroyed.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.carto.mapview.mapbox.R;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.FenvelinMapFragmentInterface;
import com.fenvelin.libs.maps.cache.GMapCacheCleanerFactory;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderFactory;
import com.fenvelin.libs.maps.impl.mapbox.cache.FileLockBroadcastReceiver;
import com.fenvelin.libs.maps.impl.mapbox.cache.MapboxMapCacheCleanerFactory;
import com.fenvelin.libs.maps.impl.mapbox.cache.MapboxMapCacheDownloaderFactory;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxMarkerFactory;
import com.fenvelin.libs.maps.impl.mapbox.ui.TouchableWrapper;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxHTTPD;
import com.fenvelin.libs.maps.markers.GMarkerFactory;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;

import java.io.IOException;

import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.storage.FileSource;

public class MapboxMapFragment extends Fragment implements MapboxMapInterface, FenvelinMapFragmentInterface, GMapFragment, FileLockBroadcastReceiver.FileLockBroadcastReceiverListener {
    private static final int BASE_PORT = 9392;
    private TextView txtBusy;
    private View mOriginalContentView;
    private View mRootView;
    private TouchableWrapper mTouchView;
    private MapView mapView;

    private MapboxControllerImpl fenvelinMapInstance = null;

    private MapboxHTTPD httpd = null;
    private FileLockBroadcastReceiver mFileLockBroadcastReceiver;

    public MapboxMapFragment() {
        // App.getApplication() supplies the context, since a fragment has none of its own while
        // being constructed.
        if (!FileSource.getResourcesCachePath(App.getApplication()).equals(GLVStorageOptions.getCurrentStoragePath())) {
            FileSource.setResourcesCachePath(GLVStorageOptions.getCurrentStoragePath(), resourceCachePathChangeCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView can run again for the same fragment after onDestroyView, while the server
        // lives until onDestroy, so a running server is reused.
        if (this.httpd == null) {
            try {
                this.httpd = buildHTTPDServer();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // MapLibre has to be initialized before the MapView is inflated.
        MapLibre.getInstance(getContext());

        // attachToRoot is false; the fragment manager adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fenvelin_map, container, false); // not attached to the container here

        mOriginalContentView = rootView;
        mTouchView = (TouchableWrapper) rootView.findViewById(AndroidUtils.getResourceIdFromResourceName("touchView", R.id.class));
        txtBusy = rootView.findViewById(AndroidUtils.getResourceIdFromResourceName("txtBusy", R.id.class));
        mapView = (MapView) rootView.findViewById(AndroidUtils.getResourceIdFromResourceName("mapBoxView", R.id.class));
        // Restores the map's saved state, if any, from the fragment's bundle.
        mapView.onCreate(savedInstanceState);

        // The controller is wired here when getFenvelinMap was called before the view existed;
        // otherwise getFenvelinMap wires it when it creates it.
        if (this.fenvelinMapInstance != null) {
            this.fenvelinMapInstance.setup(mapView);

            this.fenvelinMapInstance.mTouchView = mTouchView;
            mTouchView.setListener(fenvelinMapInstance);
        }

        // now everything is ready, we can give back the view.
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed with the fragment's view rather than with the fragment, pairing
        // with the MapView made in each onCreateView.
        mapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        if (httpd != null) {
            httpd.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        // The lock state is read before registering, so the label is right from the start.
        setBusy(FileLockBroadcastReceiver.isLocked());
        this.mFileLockBroadcastReceiver = FileLockBroadcastReceiver.registerReceiverForContext(getContext(), this);
    }

    @Override
    public void onStop() {
        mapView.onStop();
        // Precondition: onStart has run and registered a receiver. Clearing the field makes the
        // next onStart register a new one.
        mFileLockBroadcastReceiver.unregisterReceiver();
        mFileLockBroadcastReceiver = null;
        super.onStop();
    }

    /**
     * Return this fragment's own view, that is, the root view inflated in {@link #onCreateView}.
     */
    @Override
    public View getView() {
        // This is null until the first onCreateView has run.
        return mOriginalContentView;
    }

    @Override
    public GMap getFenvelinMap() {
        if (this.fenvelinMapInstance == null) {
            // Before onCreateView, mapView and mTouchView are still null, so setup is skipped here
            // and done in onCreateView instead.
            this.fenvelinMapInstance = new MapboxControllerImpl(this, mapView, mTouchView);
            if (mapView != null) this.fenvelinMapInstance.setup(mapView);
            GLog.v("lib-fenvelin-carto-mapbox", "GMap reference created");
        }
        return this.fenvelinMapInstance;
    }

    @Override
    public GMarkerFactory getMarkerFactory() {
        // Each call returns a new factory object; nothing is cached.
        return new MapboxMarkerFactory();
    }

    @Override
    public GMapCacheDownloaderFactory getDownloaderFactory() {
        return new MapboxMapCacheDownloaderFactory();
    }

    @Override
    public GMapCacheCleanerFactory getCleanerFactory() {
        return new MapboxMapCacheCleanerFactory();
    }

    @Override
    public void setVisibility(int visibility) {
        try {
            // Only GONE hides the fragment; VISIBLE and INVISIBLE both show it, each through a
            // committed fragment transaction.
            if (visibility == View.GONE) {
                getFragmentManager().beginTransaction().hide(this).commit();
            } else {
                getFragmentManager().beginTransaction().show(this).commit();
            }
        } catch (Exception e) {
        }
    }

    public void setBusy(boolean busy) {
        txtBusy.setVisibility(busy ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the map's layout space while the busy label is shown.
        mapView.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
    }

    public void applyLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // The params go through the touch wrapper's updateViewLayout, and then the root view is
        // invalidated so it redraws.
        mTouchView.updateViewLayout(mOriginalContentView, layoutParams);
        mOriginalContentView.invalidate();
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        // Precondition: the root view's parent gives it FrameLayout params; otherwise the cast
        // throws ClassCastException.
        return (FrameLayout.LayoutParams) mOriginalContentView.getLayoutParams();
    }


    @Override
    public MapboxHTTPD getHTTPD() {
        return this.httpd;
    }


    /**
     * Tries ports 9392 up to 9401 in order and returns the first server whose constructor does not
     * throw; after 10 failures it throws.
     */
    private static MapboxHTTPD buildHTTPDServer() throws IOException {
        // creating server
        int port = BASE_PORT;
        int count = 0;
        while (count < 10) {
            try {
                MapboxHTTPD server = new MapboxHTTPD(port + count, null);
                return server;
            } catch (IOException e) {
                e.printStackTrace();
                count++;
            }
        }
        throw new IOException("No port available !");
    }

    @Override
    public void onFileLock() {
        this.setBusy(true);
    }

    @Override
    public void onFileUnlock() {
        this.setBusy(false);
    }

    /**
     * Only logs the result of moving MapLibre's resource cache path.
     */
    private final FileSource.ResourcesCachePathChangeCallback resourceCachePathChangeCallback = new FileSource.ResourcesCachePathChangeCallback() {

        /**
         * Called when a new location is successfully set
         *
         * @param path The updated path
         */
        @Override
        public void onSuccess(String path) {
            GLog.d(this, "Maplibre cache storage path moved to :" + path);
        }

        /**
         * Called when a new location isn't successfully set
         *
         * @param message The error message
         */
        @Override
        public void onError(String message) {
            GLog.e(this, "Maplibre cache storage path triggers an error :" + message);
        }
    };

}
