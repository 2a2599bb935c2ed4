/*
 * Hosts a MapLibre map inside a MapContainer view. Building the container points MapLibre's
 * resource cache at the current storage path, starts a local MapboxHTTPD server, inflates the map
 * layout into itself and wires a MapboxControllerImpl to the map and its touch wrapper. The owner
 * forwards lifecycle calls, and these are passed on to the MapView. Between onStart and onStop, a
 * FileLockBroadcastReceiver swaps the map for a busy label while files are locked. The server, if
 * one was started, is stopped in onDestroy.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvelin.libs.carto.mapview.mapbox.R;
import com.fenvelin.libs.maps.MapContainer;
import com.fenvelin.libs.maps.MapController;
import com.fenvelin.libs.maps.impl.mapbox.cache.FileLockBroadcastReceiver;
import com.fenvelin.libs.maps.impl.mapbox.ui.TouchableWrapper;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxHTTPD;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;

import java.io.IOException;

import org.maplibre.android.maps.MapView;
import org.maplibre.android.storage.FileSource;

public class MapboxMapContainer extends MapContainer implements MapboxMapInterface, FileLockBroadcastReceiver.FileLockBroadcastReceiverListener {
    private static final int BASE_PORT = 10000;
    private TextView txtBusy;
    private View mOriginalContentView;
    private View mRootView;
    private TouchableWrapper mTouchView;
    private MapView mapView;

    private MapboxControllerImpl fenvelinMapInstance = null;

    private MapboxHTTPD httpd = null;
    private FileLockBroadcastReceiver mFileLockBroadcastReceiver;

    public MapboxMapContainer(Context context) {
        super(context);
        // The path is reset only when it differs from the current storage path, and the outcome is
        // reported through resourceCachePathChangeCallback.
        if (!FileSource.getResourcesCachePath(context).equals(GLVStorageOptions.getCurrentStoragePath())) {
            FileSource.setResourcesCachePath(GLVStorageOptions.getCurrentStoragePath(), resourceCachePathChangeCallback);
        }
        setupView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onStart() {
        mapView.onStart();
        // The current lock state is applied before registering, so the view is right even if no
        // broadcast arrives afterwards.
        setBusy(FileLockBroadcastReceiver.isLocked());
        this.mFileLockBroadcastReceiver = FileLockBroadcastReceiver.registerReceiverForContext(getContext(), this);
    }

    @Override
    public void onStop() {
        mapView.onStop();
        // The null check lets onStop run when no receiver was registered, and clearing the field
        // makes the next onStart register a fresh one.
        if (mFileLockBroadcastReceiver != null) {
            mFileLockBroadcastReceiver.unregisterReceiver();
        }
        mFileLockBroadcastReceiver = null;
    }

    @Override
    public void onDestroy() {
        // httpd is null when no port could be bound; otherwise the server is stopped before the
        // map is destroyed.
        if (httpd != null) {
            httpd.stop();
        }
        mapView.onDestroy();
    }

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

    public void setupView() {
        try {
            // A failure to find a port is only printed; httpd then stays null and getHTTPD returns
            // null.
            this.httpd = buildHTTPDServer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // attachToRoot is true, so the layout becomes a child of this container right away.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fenvelin_map, this, true);

        mOriginalContentView = rootView;
        mTouchView = (TouchableWrapper) rootView.findViewById(AndroidUtils.getResourceIdFromResourceName("touchView", R.id.class));
        txtBusy = rootView.findViewById(AndroidUtils.getResourceIdFromResourceName("txtBusy", R.id.class));
        mapView = (MapView) rootView.findViewById(AndroidUtils.getResourceIdFromResourceName("mapBoxView", R.id.class));

        // Runs mapView.onCreate before the controller below is given the map view.
        onCreate(null); // toujours null

        // setupView runs from the constructor, so this controller exists before any getController
        // call.
        this.fenvelinMapInstance = new MapboxControllerImpl(this, mapView, mTouchView);
        fenvelinMapInstance.setup(mapView);
        this.fenvelinMapInstance.mTouchView = mTouchView;
        mTouchView.setListener(fenvelinMapInstance);
    }

    @Override
    public MapboxHTTPD getHTTPD() {
        return this.httpd;
    }


    /**
     * Tries ports 10000 up to 10499 in order and returns the first server whose constructor does
     * not throw; after 500 failures it throws.
     */
    private static MapboxHTTPD buildHTTPDServer() throws IOException {
        // creating server
        int port = BASE_PORT;
        int count = 0;
        while (count < 500) {
            try {
                return new MapboxHTTPD(port + count, null);
            } catch (IOException e) {
                e.printStackTrace();
                count++;
            }
        }
        throw new IOException("No port available !");
    }

    public void setBusy(boolean busy) {
        // The map becomes INVISIBLE rather than GONE, so it keeps its layout space while the busy
        // label shows.
        txtBusy.setVisibility(busy ? View.VISIBLE : View.GONE);
        mapView.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onFileLock() {
        this.setBusy(true);
    }

    @Override
    public void onFileUnlock() {
        this.setBusy(false);
    }

    @Override
    public MapController getController() {
        // Reached only if setup made no controller; this one is built with no owner.
        if (this.fenvelinMapInstance == null) {
            this.fenvelinMapInstance = new MapboxControllerImpl(null, mapView, mTouchView);
            GLog.v("lib-fenvelin-carto-mapbox", "GMap reference created");
        }
        return this.fenvelinMapInstance;
    }
}
