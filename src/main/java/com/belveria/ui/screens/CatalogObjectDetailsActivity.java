/*
 * Screen for one trail or place. The object comes from the extras, or is a stub built from the
 * data Uri's ID, and it gives the title and the three tabs (details, author, photos). The full
 * details are requested from AppDataManager under REQUEST_DETAILS; on the UI thread, the result or
 * the error goes to every attached fragment that implements CatalogObjectRefreshListener. Opening
 * a trail runs through the dialog, then an ad for non-premium users, then a download through
 * DataDownloadServiceController unless the trail is already stored, and ends in openTrailOnMap
 * once the store event for that trail's ID arrives.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.PreferenceConstants;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOpeningOptions;
import com.belveria.data.Trail;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapDownloadBehavior;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.managers.AppDataManager;
import com.belveria.pricing.GoogleAdPresenter;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.DataDownloadService;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.service.GPSTrackerService;
import com.belveria.service.GPSTrackerServiceController;
import com.belveria.ui.CatalogActivity;
import com.belveria.ui.screens.dialogs.OpenTrailDialogFragment;
import com.belveria.ui.screens.fragments.CatalogObjectAboutFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDetailsFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDiapositiveFragment;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.GLVErrorUtils;

/**
 * Details of a trail or a place: its details, its author ("about") and its photos. The object comes
 * in the extras ("trail" or "place") or only by its ID in the data Uri; its full details are asked
 * for and handed to the fragments, which listen through CatalogObjectRefreshListener. A trail is
 * opened on the map from here: the opening dialog, an ad for free users, its download, then the map.
 */
public class CatalogObjectDetailsActivity extends CatalogActivity implements DataManagerListener, ServiceEventListener {

    /**
     * Implemented by the tab fragments; called on the UI thread with each new details result, or
     * with the wrapped error.
     */
    public interface CatalogObjectRefreshListener {
        void onCatalogObjectRefreshed(STCatalogObject object);

        void onError(Exception e);
    }

    /**
     * Request code matched in onRequestSuccess and onRequestFailed; answers to other codes from
     * the shared data manager are skipped there.
     */
    private static final int REQUEST_DETAILS = 3101;
    private static final int DIALOG_OPEN_TRAIL = 3102;
    // The OK button of OpenTrailDialogFragment.
    private static final int BUTTON_OPEN_TRAIL = 35;

    /**
     * Starts as the extra or as a stub holding only an ID, and is replaced by each details result.
     */
    private STCatalogObject mData;
    /**
     * Set by a failed details request and cleared by a successful one.
     */
    private Exception mError;
    /**
     * Options chosen in the opening dialog, kept while the ad and the download run; a non-null
     * value means an opening is pending.
     */
    private STCatalogObjectOpeningOptions mOpeningOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        Intent intent = getIntent();
        // When opened from the place-trigger notification, that notification is cancelled.
        if (intent.getBooleanExtra("dismissNotification", false)) {
            NotificationManagerCompat.from(this).cancel(GPSTrackerService.NOTIF_PLACE_TRIGGER);
        }

        mData = intent.getParcelableExtra("trail");
        if (mData == null) mData = intent.getParcelableExtra("place");
        // With no object in the extras, the Uri decides the type: the "place" scheme or the "pois"
        // host gives a Place, anything else a Trail. The ID is -1 when the Uri holds none.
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

        // The tabs are created from this first object; later results reach them through
        // CatalogObjectRefreshListener.
        final STCatalogObject data = mData;
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_details), getString(R.string.tab_author), getString(R.string.tab_photos)},
                position -> {
                    if (position == 1) return CatalogObjectAboutFragment.newInstance(data);
                    if (position == 2) return CatalogObjectDiapositiveFragment.newInstance(data);
                    return CatalogObjectDetailsFragment.newInstance(data);
                }, 0);

        // Offered once the trail's details (its trace, shown by the dialog) are known.
        findViewById(R.id.btnOpenTrail).setOnClickListener(v -> OpenTrailDialogFragment.newInstance(DIALOG_OPEN_TRAIL,
                new STCatalogObjectOpeningOptions(mData, false, MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_DEFAULT, null)).show(this));

        // Registered before refresh, so the answer to the first request isn't missed; both
        // listeners are removed in onDestroy.
        AppDataManager.instance().addListener(this);
        ServiceRunner.getRunner(DataDownloadService.class).addServiceListener(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        ServiceRunner.getRunner(DataDownloadService.class).removeServiceListener(this);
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
        // The request method follows the object's type, with the ID from the extra or the Uri.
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
            // The action travels as the enum constant's name.
            intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.NAV_TO_POINT.name());
            intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_DESTINATION, (android.location.Location) data);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        // A review sent from this screen: its details are asked for again, with the review.
        if (requestCode == CatalogObjectDetailsFragment.REQUEST_SEND_COMMENT) runOnUiThread(this::refresh);
        // A result that isn't an STCatalogObject is ignored, so the screen keeps its current
        // object.
        if (requestCode != REQUEST_DETAILS || !(result instanceof STCatalogObject)) return;
        // Views and fragments are updated through runOnUiThread, whatever thread the data manager
        // answers on.
        runOnUiThread(() -> {
            mData = (STCatalogObject) result;
            mError = null;
            setTitle(mData.getTitle());
            // The open button shows only for trails, and only once their details are known.
            findViewById(R.id.btnOpenTrail).setVisibility(mData instanceof Trail ? View.VISIBLE : View.GONE);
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
            // The error is wrapped by GLVErrorUtils before being stored and passed on; getError
            // returns it until a later success clears it.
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

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // Only the dialog's OK button starts an opening; the options are read back from the
        // dialog's bundle, with any changes made there.
        if (dialog instanceof OpenTrailDialogFragment && buttonCode == BUTTON_OPEN_TRAIL) {
            mOpeningOptions = dialog.getBundle().getParcelable("openingOptions");
            // Free users see an ad first; its answer (REQUEST_AD) goes on with the opening.
            if (SubscriptionUtils.isPremium()) downloadTrailToOpen();
            else GoogleAdPresenter.instance().presentTrailOpenAd(this);
        } else {
            // Other dialogs and buttons get the inherited handling.
            super.onDialogButtonClick(dialog, buttonCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the ad screen resumes a pending opening; any other result leaves the
        // options set and does nothing more.
        if (requestCode == GoogleAdPresenter.REQUEST_AD && resultCode == RESULT_OK && mOpeningOptions != null) downloadTrailToOpen();
    }

    /**
     * Downloads the trail with the behaviours chosen in the dialog (again when they changed), then
     * opens it; a trail already on the device as chosen opens at once.
     */
    private void downloadTrailToOpen() {
        // The options come from the dialog opened by btnOpenTrail, which is shown only for trails.
        Trail trail = (Trail) mOpeningOptions.getData();
        // State of this trail in the local data database, looked up by its ID cast to int.
        int state = DatabaseHelper.getDataDatabase().getObjectState(DataDownloadServiceController.TYPE_TRAIL, (int) trail.getID());
        // Worked: a stored trail with no redownload opens at once; a stored trail with redownload
        // has its download replaced; any other state adds a download. The last two wait for
        // onEvent to open the trail.
        if (state == ObjectIndex.PROGRESS_STATUS_COMPLETE && !mOpeningOptions.mustRedownload()) {
            openTrailOnMap();
            return;
        }
        if (state == ObjectIndex.PROGRESS_STATUS_COMPLETE) {
            DataDownloadServiceController.instance().replaceTrailToDownloads(trail, mOpeningOptions.getTrailDownloadBehavior(), mOpeningOptions.getMapDownloadBehavior());
        } else {
            DataDownloadServiceController.instance().addTrailToDownloads(trail, mOpeningOptions.getTrailDownloadBehavior(), mOpeningOptions.getMapDownloadBehavior());
        }
        // The service then reports EVENT_STORE_TRAIL_SUCCEEDED, which onEvent turns into the
        // opening.
        DataDownloadServiceController.instance().start();
    }

    private void openTrailOnMap() {
        openTrailOnMap(this, mOpeningOptions.getData().getID(), mOpeningOptions.mustRunImmediatly());
        // Clearing the options ends the pending opening, so later store events and ad results are
        // ignored.
        mOpeningOptions = null;
    }

    /**
     * Opens the trail of the device and brings the main screen's map tab (SectionsPageAdapter.getMapIndex)
     * to the front, where the map shows it and, when asked to run, starts its guidance.
     */
    static void openTrailOnMap(Activity activity, long trailID, boolean run) {
        // These two flags record that a trail was just opened and whether it was also started.
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_TRAIL_JUST_OPENED, true);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_TRAIL_JUST_STARTED, run);
        GPSTrackerServiceController.instance().openTrail(trailID, run);
        // The "tab" value in the query selects which tab of the main screen comes to the front.
        new AppUriResolver(Uri.parse("sitytrail://main?tab=2")).exec(activity);
    }

    /* The download of the trail to open */

    @Override
    public void onEvent(int eventCode, Object data) {
        // The event data is the stored trail's ID as an Integer, compared after unboxing with the
        // pending trail's long ID; downloads of other trails open nothing.
        if (eventCode == DataDownloadService.EVENT_STORE_TRAIL_SUCCEEDED && mOpeningOptions != null
                && data instanceof Integer && (Integer) data == mOpeningOptions.getData().getID()) {
            openTrailOnMap();
        }
    }

    @Override
    public void onServiceConnected(BaseService service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

}
