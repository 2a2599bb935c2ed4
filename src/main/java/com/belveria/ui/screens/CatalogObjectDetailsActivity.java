package com.belveria.ui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.managers.AppDataManager;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.CatalogActivity;
import com.belveria.ui.screens.fragments.CatalogObjectAboutFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDetailsFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDiapositiveFragment;
import com.belveria.utils.GLVErrorUtils;

/**
 * Details of a trail or a place: its details, its author ("about") and its photos. The object comes
 * in the extras ("trail" or "place") or only by its ID in the data Uri; its full details are asked
 * for and handed to the fragments, which listen through CatalogObjectRefreshListener.
 */
public class CatalogObjectDetailsActivity extends CatalogActivity implements DataManagerListener {

    public interface CatalogObjectRefreshListener {
        void onCatalogObjectRefreshed(STCatalogObject object);

        void onError(Exception e);
    }

    private static final int REQUEST_DETAILS = 3101;

    private STCatalogObject mData;
    private Exception mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("dismissNotification", false)) {
            NotificationManagerCompat.from(this).cancel(GPSTrackerService.NOTIF_PLACE_TRIGGER);
        }

        mData = intent.getParcelableExtra("trail");
        if (mData == null) mData = intent.getParcelableExtra("place");
        if (mData == null) {
            // Known by its ID only: the details below fill it.
            Uri uri = intent.getData();
            long id = parseObjectID(uri);
            if (isPlaceUri(uri)) {
                Place place = new Place();
                place.setID(id);
                mData = place;
            } else {
                Trail trail = new Trail();
                trail.setID(id);
                mData = trail;
            }
        }

        setTitle(mData.getTitle());

        final STCatalogObject data = mData;
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_details), getString(R.string.tab_author), getString(R.string.tab_photos)},
                position -> {
                    if (position == 1) return CatalogObjectAboutFragment.newInstance(data);
                    if (position == 2) return CatalogObjectDiapositiveFragment.newInstance(data);
                    return CatalogObjectDetailsFragment.newInstance(data);
                }, 0);

        AppDataManager.instance().addListener(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    private static boolean isPlaceUri(Uri uri) {
        if (uri == null) return false;
        return "place".equals(uri.getScheme()) || "pois".equals(uri.getHost());
    }

    /**
     * Asks for the object's full details.
     */
    private void refresh() {
        if (mData instanceof Place) {
            AppDataManager.instance().asyncPlaceDetails(REQUEST_DETAILS, mData.getID());
        } else {
            AppDataManager.instance().asyncTrailDetails(REQUEST_DETAILS, mData.getID());
        }
    }

    /**
     * The error met while loading the object, null if none.
     */
    public Exception getError() {
        return mError;
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
        if (uri == null) return;
        if ("action".equals(uri.getScheme()) && "refresh".equals(uri.getHost())) {
            refresh();
        } else if ("event".equals(uri.getScheme()) && "navToPoint".equals(uri.getHost())) {
            // Guidance towards the point happens on the main screen.
            Intent intent = new Intent(this, EditCatalogObjectDetailsActivity.class);
            intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.NAV_TO_POINT.name());
            intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_DESTINATION, (android.location.Location) data);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        // A review sent from this screen: its details are asked for again, with the review.
        if (requestCode == CatalogObjectDetailsFragment.REQUEST_SEND_COMMENT) runOnUiThread(this::refresh);
        if (requestCode != REQUEST_DETAILS || !(result instanceof STCatalogObject)) return;
        runOnUiThread(() -> {
            mData = (STCatalogObject) result;
            mError = null;
            setTitle(mData.getTitle());
            for (Fragment fragment : getFragmentStack()) {
                if (fragment instanceof CatalogObjectRefreshListener) {
                    ((CatalogObjectRefreshListener) fragment).onCatalogObjectRefreshed(mData);
                }
            }
        });
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, final Exception exception) {
        if (requestCode != REQUEST_DETAILS) return;
        runOnUiThread(() -> {
            mError = GLVErrorUtils.encapsulate(exception);
            for (Fragment fragment : getFragmentStack()) {
                if (fragment instanceof CatalogObjectRefreshListener) {
                    ((CatalogObjectRefreshListener) fragment).onError(mError);
                }
            }
        });
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }

}
