/*
 * Two-step wizard in a single container. The maps step collects the chosen MapComponents; the area
 * step collects a bounding box, a toponym and the precise-zoom flag. The fragments report all of
 * these through onFragmentInteraction. mStep decides what the bottom button and back do. The
 * button moves from maps to area, then queues one download task per chosen map, starts the
 * download controller and finishes with RESULT_OK. Back from the area step returns to map
 * selection and keeps the choice.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.maptypes.RasterDownloadableMapType;
import com.belveria.data.MapComponent;
import com.belveria.service.MapDownloadServiceController;
import com.belveria.ui.CatalogMapActivity;
import com.belveria.ui.screens.fragments.MapAreaSelectorFragment;
import com.belveria.ui.screens.fragments.MapTypesSelectorFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an offline map area: first the maps to download (MapTypesSelectorFragment), then the area
 * on the map (MapAreaSelectorFragment); validating queues one download per map chosen.
 */
public class AddAreaDownloadActivity extends CatalogMapActivity {

    /** Deepest zoom of a raster download when the precise download is asked for. */
    private static final int EXTENDED_MAX_ZOOM = 17;

    /**
     * Values of mStep: the bottom button reads "continue" on STEP_MAPS and OK on STEP_AREA.
     */
    private static final int STEP_MAPS = 0;
    private static final int STEP_AREA = 1;

    /**
     * Replaced as a whole when the maps fragment reports "mapsSelected"; its first map goes to the
     * area fragment, and its size answers "requestMaps".
     */
    private ArrayList<MapComponent> mSelectedMaps = new ArrayList<>();
    /**
     * Area to download, set by "bboxUpdated"; downloads are queued only once it is set.
     */
    private BBOX mBBOX;
    private String mToponymName;
    /**
     * Set by "extendZoomUpdated"; it becomes true only when the reported data equals Boolean.TRUE.
     */
    private boolean mExtendZoom = false;
    private int mStep = STEP_MAPS;

    private Button btnNext;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_catalog_object_details);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> onNextClicked());

        // On recreation the fragment manager restores the shown fragment itself, so only the
        // fields and the button state are restored here.
        if (savedInstanceState != null) {
            ArrayList<MapComponent> selected = savedInstanceState.getParcelableArrayList("mSelectedMaps");
            if (selected != null) mSelectedMaps = selected;
            mStep = savedInstanceState.getInt("mStep");
            mExtendZoom = savedInstanceState.getBoolean("mExtendZoom");
            mToponymName = savedInstanceState.getString("mToponymName");
            btnNext.setEnabled(!mSelectedMaps.isEmpty());
        } else {
            btnNext.setEnabled(false);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, MapTypesSelectorFragment.newInstance()).commit();
        }
        // Runs after both branches, so a restored area step shows OK.
        btnNext.setText(mStep == STEP_AREA ? android.R.string.ok : R.string.word_continue);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("mSelectedMaps", mSelectedMaps);
        outState.putInt("mStep", mStep);
        outState.putBoolean("mExtendZoom", mExtendZoom);
        outState.putString("mToponymName", mToponymName);
    }

    /**
     * The maps chosen at the first step.
     */
    public ArrayList<MapComponent> getSelectedMaps() {
        return mSelectedMaps;
    }

    private void onNextClicked() {
        if (mStep == STEP_MAPS) {
            mStep = STEP_AREA;
            MapAreaSelectorFragment areaFragment = MapAreaSelectorFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, areaFragment).commit();
            btnNext.setText(android.R.string.ok);
            // Stays disabled until the area fragment reports "validateEnabled".
            btnNext.setEnabled(false);
            // Runs the replace at once, so the area fragment is attached before setFirstMap is
            // called on it.
            getSupportFragmentManager().executePendingTransactions();
            if (!mSelectedMaps.isEmpty()) areaFragment.setFirstMap(mSelectedMaps.get(0));
        } else {
            queueDownloads();
        }
    }

    private void queueDownloads() {
        // Without an area nothing is queued and the screen stays open.
        if (mBBOX == null) return;
        String label = mToponymName != null ? mToponymName : "";
        long now = System.currentTimeMillis();
        for (MapComponent map : mSelectedMaps) {
            // -1 is passed when no zoom cap applies; non-raster maps always keep it.
            int maxZoom = -1;
            PersistentProvider provider = map.getPersistentProvider();
            if (mExtendZoom && provider instanceof RasterDownloadableMapType) {
                // Worked: a source max zoom of 19 gives min(17, 19) = 17, and a source max zoom of
                // 15 gives 15.
                maxZoom = Math.min(EXTENDED_MAX_ZOOM, ((RasterDownloadableMapType) provider).getSourceMaxZoomLevel());
            }
            // All tasks share one timestamp and differ only by map type ID, as
            // "area.<now>.<maptypeId>". The label is the toponym, or an empty string when none was
            // reported.
            MapDownloadServiceController.instance().addMapDownloadTask("area." + now + "." + map.getMaptypeId(), label, mBBOX, map, maxZoom);
        }
        // Started once, after every task is queued.
        MapDownloadServiceController.instance().startDownload();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On the area step, back returns to map selection instead of closing. The selection is
        // kept, so the button is enabled when it isn't empty.
        if (mStep == STEP_AREA) {
            mStep = STEP_MAPS;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, MapTypesSelectorFragment.newInstance()).commit();
            btnNext.setText(R.string.word_continue);
            btnNext.setEnabled(!mSelectedMaps.isEmpty());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
        // Events are told apart by the Uri host; unknown hosts are ignored.
        if (uri == null || uri.getHost() == null) return;
        switch (uri.getHost()) {
            case "mapsSelected":
                // Stores a copy of the reported list, so later changes to the fragment's list
                // don't reach it; null data clears the selection.
                mSelectedMaps = data != null ? new ArrayList<>((List<MapComponent>) data) : new ArrayList<>();
                btnNext.setEnabled(!mSelectedMaps.isEmpty());
                break;
            case "requestMaps":
                // Answers the area fragment with the number of maps chosen.
                if (fragment instanceof MapAreaSelectorFragment) ((MapAreaSelectorFragment) fragment).setCountMaps(mSelectedMaps.size());
                break;
            case "bboxUpdated":
                mBBOX = (BBOX) data;
                break;
            case "toponymUpdated":
                mToponymName = (String) data;
                break;
            case "extendZoomUpdated":
                mExtendZoom = Boolean.TRUE.equals(data);
                break;
            case "validateEnabled":
                btnNext.setEnabled(true);
                break;
            case "validateDisabled":
                btnNext.setEnabled(false);
                break;
        }
    }
}
