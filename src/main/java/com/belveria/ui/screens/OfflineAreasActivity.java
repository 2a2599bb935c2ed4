/*
 * Keeps a list of offline areas in step with two sources. One is the area list loaded through
 * AppDataManager on each refresh; the other is the MapDownloadService events that push progress
 * into single rows between refreshes. Each row holds a progress code that onEvent writes and the
 * buttons read: a percentage while downloading, 101 when done, -2 when failed. Row buttons and the
 * delete dialog act through MapDownloadServiceController and then call refresh, which rebuilds the
 * adapter from a new list. A user without premium gets only a dialog, and onCreate returns before
 * any view or listener is set up.
 */
package com.belveria.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belveria.data.AreaDownload;
import com.belveria.data.adapters.AreaDownloadRecyclerViewAdapter;
import com.belveria.data.managers.AppDataManager;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.MapDownloadService;
import com.belveria.service.MapDownloadServiceController;

import java.util.ArrayList;

/**
 * The offline map areas, downloaded or queued, their rows following the running download. "action"
 * = "resume" (from the paused download notification) resumes the downloads. An area can be
 * deleted, a failed one downloaded again, a paused one resumed (its status icon); the add button
 * opens AddAreaDownloadActivity.
 */
public class OfflineAreasActivity extends FenvelinCompatActivity implements DataManagerListener, ActivitySimpleDialogListener, ServiceEventListener {

    /**
     * The request codes filter the shared manager's callbacks, and the dialog tags tell the two
     * dialogs apart in onDialogButtonClick.
     */
    private static final int REQUEST_AREAS = 3501;
    private static final int REQUEST_ADD_AREA = 3502;
    private static final int DIALOG_DELETE_AREA = -3503;
    private static final int DIALOG_NOT_PREMIUM = -3504;

    private AreaDownloadRecyclerViewAdapter.OnOptionButtonListener mOptionListener;
    private ProgressBar prgCircle;
    private AreaDownloadRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offline maps are premium however the screen opens (drawer, app link, notification):
        // others get the drawer's refusal, whose button closes the screen.
        if (!SubscriptionUtils.isPremium()) {
            new DialogBuilder(this, DIALOG_NOT_PREMIUM).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
            // With no content and no listeners, prgCircle and mAdapter stay null, and the dialog's
            // button finishes the screen.
            return;
        }
        setContentView(R.layout.activity_offline_areas);

        prgCircle = findViewById(R.id.prgCircle);
        RecyclerView rcvAreas = findViewById(R.id.rcvAreas);
        rcvAreas.setLayoutManager(new LinearLayoutManager(this));
        mOptionListener = new AreaDownloadRecyclerViewAdapter.OnOptionButtonListener() {
            @Override
            public void onOptionButtonClicked(AreaDownloadRecyclerViewAdapter.ViewHolder holder) {
                Bundle bundle = new Bundle();
                // The identifier travels in the dialog's bundle, so the positive button in
                // onDialogButtonClick knows which area to delete.
                bundle.putString("identifier", holder.listObject.getIdentifier());
                new DialogBuilder(OfflineAreasActivity.this, DIALOG_DELETE_AREA)
                        .setBundle(bundle)
                        .setCaption(holder.listObject.getName())
                        .setButtons(new int[]{R.string.delete, android.R.string.cancel})
                        .build();
            }

            @Override
            public void onWarningButtonClicked(AreaDownloadRecyclerViewAdapter.ViewHolder holder) {
                // A finished area is downloaded again only when its row shows it failed.
                if (holder.listObject.getProgress() == 101 && !hasFailedTiles(holder.listObject)) return;
                if (holder.listObject.getProgress() == -2 || holder.listObject.getProgress() == 101) {
                    MapDownloadServiceController.instance().redownloadMapDownloadTask(holder.listObject.getIdentifier());
                    refresh();
                }
                MapDownloadServiceController.instance().askForResumeDownload(OfflineAreasActivity.this);
            }
        };
        // An empty adapter is in place before the service listener is added, so onEvent always has
        // an mAdapter to update.
        showAreas(new ArrayList<>());

        FloatingActionButton fabAdd = findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(v -> startActivityForResult(new Intent(this, AddAreaDownloadActivity.class), REQUEST_ADD_AREA));

        AppDataManager.instance().addListener(this);
        ServiceRunner.getRunner(MapDownloadService.class).addServiceListener(this);
        refresh();

        // This runs only on a first creation, so a recreated screen does not act on the same
        // "resume" intent again.
        if (savedInstanceState == null) handleAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running screen are handled the same way as the intent that
        // opened it.
        handleAction(intent);
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        ServiceRunner.getRunner(MapDownloadService.class).removeServiceListener(this);
        super.onDestroy();
    }

    /** As the row shows it: more failed tiles than AreaDownload.MINIMUM_FAILED_PERCENTAGE_WARNING. */
    private static boolean hasFailedTiles(AreaDownload area) {
        // The result values are strings, and if either one is missing there is no warning.
        String errors = (String) area.getResult().get(AreaDownload.RESULT_FIELD_FAILED_TILES);
        String success = (String) area.getResult().get(AreaDownload.RESULT_FIELD_SUCCESS_TILES);
        if (errors == null || success == null) return false;
        // Example: "3" failed and "97" succeeded give 3 / 100 = 0.03, which is compared with the
        // constant. "0" and "0" give NaN, which compares false.
        float failed = Float.parseFloat(errors);
        return failed / (failed + Float.parseFloat(success)) > AreaDownload.MINIMUM_FAILED_PERCENTAGE_WARNING;
    }

    private void handleAction(Intent intent) {
        // Any other "action" value, or none, does nothing.
        if ("resume".equals(intent.getStringExtra("action"))) {
            MapDownloadServiceController.instance().askForResumeDownload(this);
        }
    }

    private void refresh() {
        // The circle is shown on every reload and hidden by either request callback.
        prgCircle.setVisibility(View.VISIBLE);
        AppDataManager.instance().asyncOfflineAreas(REQUEST_AREAS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add screen leaves the list as it is.
        if (requestCode == REQUEST_ADD_AREA && resultCode == RESULT_OK) refresh();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        if (requestCode != REQUEST_AREAS) return;
        runOnUiThread(() -> {
            prgCircle.setVisibility(View.GONE);
            // The new adapter starts from the loaded areas, so progress pushed by earlier events
            // gives way to what the list holds.
            showAreas((ArrayList<AreaDownload>) result);
        });
    }

    /**
     * The adapter takes its listeners when its rows are created, so a new list gets a new adapter.
     */
    private void showAreas(ArrayList<AreaDownload> areas) {
        RecyclerView rcvAreas = findViewById(R.id.rcvAreas);
        mAdapter = new AreaDownloadRecyclerViewAdapter(this, areas);
        // mOptionListener is set in onCreate before the first call, so every adapter gets it.
        mAdapter.setOnOptionButtonListener(mOptionListener);
        rcvAreas.setAdapter(mAdapter);
    }

    /**
     * The download service's events: the running area's progress, then its end, go to its row.
     */
    @Override
    public void onEvent(int eventType, Object obj) {
        // Events without the download data object are ignored, as are event types other than the
        // three below.
        if (!(obj instanceof MapDownloadService.MapDownloaderServiceEventData)) return;
        MapDownloadService.MapDownloaderServiceEventData data = (MapDownloadService.MapDownloaderServiceEventData) obj;
        if (eventType == MapDownloadService.EVENT_MAP_DOWNLOAD_PROGRESS) {
            // The fraction becomes a row code by truncation, so 0.425 gives 42.
            mAdapter.update(data, (int) (100.0f * data.info.getPercentage()));
        } else if (eventType == MapDownloadService.EVENT_MAP_DOWNLOAD_SUCCESS) {
            // 101 and -2 are the codes that the warning button and hasFailedTiles test for.
            mAdapter.update(data, 101);
        } else if (eventType == MapDownloadService.EVENT_MAP_DOWNLOAD_FAILED) {
            mAdapter.update(data, -2);
        }
    }

    @Override
    public void onServiceConnected(BaseService service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
        if (requestCode != REQUEST_AREAS) return;
        // The list already shown stays.
        runOnUiThread(() -> prgCircle.setVisibility(View.GONE));
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // Any button of the premium refusal closes the screen.
        if (dialog.getDialogTag() == DIALOG_NOT_PREMIUM) finish();
        // A dialog without a bundle is passed over. After a delete, the list is reloaded.
        if (dialog.getDialogTag() == DIALOG_DELETE_AREA && buttonCode == BUTTON_POSITIVE && dialog.getBundle() != null) {
            MapDownloadServiceController.instance().deleteMapDownloadTask(dialog.getBundle().getString("identifier"));
            refresh();
        }
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
    }
}
