/*
 * Loads the map choices once per screen through the shared AppDataManager and splits the answer
 * into base map types and overlay layers, kept in two fields. Each tab fragment gets its list in
 * one of two ways: from onRequestSuccess, if the fragment already has a view when the answer
 * arrives, or from onFragmentAttached, if it is attached later. feed is the one place that hands a
 * list over. A refresh from a fragment sends the same request code again, so its answer takes the
 * same path and replaces both lists.
 */
package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.belveria.data.MapComponent;
import com.belveria.data.MapLayer;
import com.belveria.data.MapType;
import com.belveria.data.managers.AppDataManager;
import com.belveria.ui.CatalogActivity;
import com.belveria.ui.screens.fragments.MapLayerChoiceFragment;
import com.belveria.ui.screens.fragments.MapTypeChoiceFragment;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;

/**
 * Choice of the base map (tab 0) and of the layers shown over it (tab 1). The map choices are
 * loaded here and fed to both fragments; a pull to refresh asks the server again.
 */
public class MapChoiceActivity extends CatalogActivity implements DataManagerListener {

    /**
     * Callbacks from the shared manager carry the request codes of every listener, and this code
     * marks the answers meant for this screen.
     */
    private static final int REQUEST_MAP_CHOICES = 3401;

    private ArrayList<MapType> mMapTypes;
    private ArrayList<MapLayer> mMapLayers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        // Position 1 builds the layer fragment and every other position builds the map type
        // fragment, matching the two titles in order.
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_maps), getString(R.string.tab_layers)},
                position -> position == 1 ? MapLayerChoiceFragment.newInstance() : MapTypeChoiceFragment.newInstance(), 0);

        // The listener is in place before the request is sent, and onDestroy removes it.
        AppDataManager.instance().addListener(this);
        AppDataManager.instance().asyncMapChoices(REQUEST_MAP_CHOICES);
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        super.onFragmentAttached(fragment);
        // A fragment created after the answer gets it once its view exists.
        getWindow().getDecorView().post(() -> feed(fragment));
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
        // Only a URI whose host is "forceRefresh" asks the server again; all other interactions
        // are ignored.
        if (uri != null && "forceRefresh".equals(uri.getHost())) {
            AppDataManager.instance().asyncMapChoices(REQUEST_MAP_CHOICES, true);
        }
    }

    private void feed(Fragment fragment) {
        // This does nothing while the answer has not arrived, because the list is still null, or
        // while the fragment has no view; a later answer or attach feeds it then. Other fragment
        // types are ignored.
        if (fragment instanceof MapTypeChoiceFragment && mMapTypes != null && fragment.getView() != null) {
            ((MapTypeChoiceFragment) fragment).feedMapTypes(mMapTypes);
        } else if (fragment instanceof MapLayerChoiceFragment && mMapLayers != null && fragment.getView() != null) {
            ((MapLayerChoiceFragment) fragment).feedMapLayers(mMapLayers);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        if (requestCode != REQUEST_MAP_CHOICES) return;
        runOnUiThread(() -> {
            // Each answer builds fresh lists, so a refresh replaces the previous choices instead
            // of adding to them. Components that are neither MapType nor MapLayer are dropped.
            mMapTypes = new ArrayList<>();
            mMapLayers = new ArrayList<>();
            for (MapComponent component : (ArrayList<MapComponent>) result) {
                if (component instanceof MapType) mMapTypes.add((MapType) component);
                else if (component instanceof MapLayer) mMapLayers.add((MapLayer) component);
            }
            // Fragments already on the stack get the new lists now, and feed skips those whose
            // view does not exist yet.
            for (Fragment fragment : getFragmentStack()) feed(fragment);
        });
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, final Exception exception) {
        if (requestCode != REQUEST_MAP_CHOICES) return;
        runOnUiThread(() -> {
            for (Fragment fragment : getFragmentStack()) {
                // Fragments without a view are skipped, and any lists from an earlier answer stay
                // in the fields.
                if (fragment.getView() == null) continue;
                if (fragment instanceof MapTypeChoiceFragment) ((MapTypeChoiceFragment) fragment).feedError(GLVErrorUtils.encapsulate(exception));
                else if (fragment instanceof MapLayerChoiceFragment) ((MapLayerChoiceFragment) fragment).feedError(GLVErrorUtils.encapsulate(exception));
            }
        });
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }
}
