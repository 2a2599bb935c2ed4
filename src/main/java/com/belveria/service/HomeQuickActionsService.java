/*
 * Singleton that keeps the app's dynamic launcher shortcuts up to date and dispatches taps on
 * them. It registers itself with RecordManager and two data managers on creation, and any record
 * event or successful data request rebuilds every shortcut from the current recorder state, login
 * and subscription. Each shortcut launches SplashActivity with one of the action constants, and
 * handleShortcutClicked maps that action back to its handler. setupHomeQuickActions(Context) must
 * be called before any other path, because every other path reads the stored weak context.
 */
package com.belveria.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.belveria.data.UserAuth;
import com.belveria.data.managers.RecordManager;
import com.belveria.location.LocationReference;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.ui.screens.DiscoverActivity;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.SplashActivity;

import java.lang.ref.WeakReference;

public class HomeQuickActionsService implements RecordManager.RecordManagerListener, DataManagerListener {
    private static final int DATAMANAGER_CALLER_ID = 10008;

    /**
     * Each constant serves as both the shortcut id and the intent action, which is what lets
     * handleShortcutClicked's switch recognize a tapped shortcut.
     */
    private static final String HOME_QUICK_ACTION_TYPE_CREATE_POI = "HomeQuickActionTypeCreatePoi";
    private static final String HOME_QUICK_ACTION_TYPE_CREATE_TRAIL = "HomeQuickActionTypeCreateTrail";
    private static final String HOME_QUICK_ACTION_TYPE_RECORD = "HomeQuickActionTypeRecord";
    private static final String HOME_QUICK_ACTION_TYPE_DISCOVER_TRAIL = "HomeQuickActionTypeDiscoverTrail";

    private static HomeQuickActionsService __INSTANCE;

    /**
     * Held weakly so this long-lived singleton does not keep a Context alive; every path returns
     * early once the Context has been collected.
     */
    private WeakReference<Context> weakCtx;

    /**
     * Registration happens only here, and it is never undone.
     */
    private HomeQuickActionsService() {
        RecordManager.instance().addListener(this);
        GLVSityAccountDataManager.instance().addListener(this);
        GLVAboDataManager.instance().addListener(this);
    }

    public static HomeQuickActionsService instance() {
        if (__INSTANCE==null) __INSTANCE = new HomeQuickActionsService();
        return __INSTANCE;
    }

    public void setupHomeQuickActions(Context ctx) {
        // The context is replaced on every call, so the most recent caller's context is the one
        // used afterwards.
        weakCtx = new WeakReference<>(ctx);
        setupHomeQuickActions();
    }

    /**
     * Precondition: weakCtx must already have been set through the public overload, or the get()
     * call below throws NullPointerException.
     */
    private void setupHomeQuickActions() {
        // Rebuild all shortcuts; the creation shortcuts are only for authenticated premium users
        Context ctx = weakCtx.get();
        if (ctx == null) return;
        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();

        // Everything is removed first, so the creation shortcuts disappear when the user logs out
        // or loses premium; the pushes that follow rebuild the list in the order record, poi,
        // trail, discover.
        ShortcutManagerCompat.removeAllDynamicShortcuts(ctx);

        // Recorder Shortcut
        ShortcutInfoCompat shortcutRecord = buildRecorderShortcut(ctx);
        ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcutRecord);

        if (UserAuth.authenticatedUser()!=null && SubscriptionUtils.isPremium()) {
            // Create Poi Shortcut
            ShortcutInfoCompat shortcutPoi = buildCreateCatalogObjectShortcut(ctx, "poi");
            ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcutPoi);

            // Create Trail Shortcut
            ShortcutInfoCompat shortcutTrail = buildCreateCatalogObjectShortcut(ctx, "trail");
            ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcutTrail);
        }

        // Discover trails Shortcut
        ShortcutInfoCompat shortcutDiscover = buildDiscoverTrailsShortcut(ctx);
        ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcutDiscover);

        // While a recording is active but the service instance is not yet available, the recorder
        // shortcut would show "start"; the whole rebuild is therefore retried on the main looper
        // every 50 ms until the service appears.
        if (RecordManager.isRecording() && recorderService == null) {
            // Retry in 50ms
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> setupHomeQuickActions(), 50);
        }

    }

    public void handleShortcutClicked(Intent shortcutIntent) {
        Context ctx = weakCtx.get();
        if (ctx == null) return;

        // Unknown actions match no case and are ignored; an intent without an action cannot be
        // handled, because switching on a null String throws NullPointerException.
        switch (shortcutIntent.getAction()) {
            case HOME_QUICK_ACTION_TYPE_CREATE_POI:
                createPlaceShortcutClicked();
                break;
            case HOME_QUICK_ACTION_TYPE_CREATE_TRAIL:
                createTrailShortcutClicked();
                break;
            case HOME_QUICK_ACTION_TYPE_RECORD:
                recorderShortcutClicked();
                break;
            case HOME_QUICK_ACTION_TYPE_DISCOVER_TRAIL:
                discoverTrailsShortcutClicked();
                break;
        }
    }

    private ShortcutInfoCompat buildRecorderShortcut(Context ctx) {
        if (ctx == null) return null;

        // Recorder Shortcut
        String longLabel;
        IconCompat iconCompat;

        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();

        // The label follows the record state: no service or no record gives "start", a paused
        // record gives "resume", a recording record gives "pause", and any other state falls back
        // to "start". Pause is checked before recording.
        if (recorderService==null || recorderService.getRecord()==null) {
            iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_fiber_manual_record_black_24dp);
            longLabel = App.getGlobalResources().getString(R.string.qa_start_recorder);
        } else if (recorderService.getRecord().isPaused()) {
            iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_fiber_manual_record_black_24dp);
            longLabel = App.getGlobalResources().getString(R.string.qa_resume_recorder);
        } else if (recorderService.getRecord().isRecording()) {
            iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_pause_black_24dp);
            longLabel = App.getGlobalResources().getString(R.string.qa_pause_recorder);
        } else {
            iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_fiber_manual_record_black_24dp);
            longLabel = App.getGlobalResources().getString(R.string.qa_start_recorder);
        }
        Intent intent = (new Intent()).setClass(ctx, SplashActivity.class).setAction(HOME_QUICK_ACTION_TYPE_RECORD);

        // Reusing the action as the shortcut id means each push replaces the earlier shortcut with
        // the same id; the long label text is used as the short label.
        return new ShortcutInfoCompat.Builder(ctx, HOME_QUICK_ACTION_TYPE_RECORD)
                .setShortLabel(longLabel)
                .setIcon(iconCompat)
                .setIntent(intent)
                .build();

    }

    private ShortcutInfoCompat buildCreateCatalogObjectShortcut(Context ctx, String catalogObjectType) {
        if (ctx == null) return null;

        // Create Shortcut
        String labelString;
        IconCompat iconCompat;
        String action;

        // The comparison ignores case, and any type other than "poi" yields the trail shortcut.
        if (catalogObjectType.equalsIgnoreCase("poi")) {
            labelString = App.getGlobalResources().getString(R.string.qa_create_poi);
            iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_poi_sity_black_24dp);
            action = HOME_QUICK_ACTION_TYPE_CREATE_POI;
        } else {
            labelString = App.getGlobalResources().getString(R.string.qa_create_trail);
            iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_trail_sity_black_24dp);
            action = HOME_QUICK_ACTION_TYPE_CREATE_TRAIL;
        }
        Intent intent = (new Intent()).setClass(ctx, SplashActivity.class).setAction(action);

        return new ShortcutInfoCompat.Builder(ctx, action)
                .setShortLabel(labelString)
                .setIcon(iconCompat)
                .setIntent(intent)
                .build();
    }

    private ShortcutInfoCompat buildDiscoverTrailsShortcut(Context ctx) {
        if (ctx == null) return null;

        IconCompat iconCompat = IconCompat.createWithResource(ctx, R.drawable.ic_discover_black_24dp);

        Intent intent = (new Intent()).setClass(ctx, SplashActivity.class).setAction(HOME_QUICK_ACTION_TYPE_DISCOVER_TRAIL);

        return new ShortcutInfoCompat.Builder(ctx, HOME_QUICK_ACTION_TYPE_DISCOVER_TRAIL)
                .setShortLabel(App.getGlobalResources().getString(R.string.qa_near_trails))
                .setIcon(iconCompat)
                .setIntent(intent)
                .build();
    }

    private void recorderShortcutClicked() {
        Context ctx = weakCtx.get();
        if (ctx == null) return;

        GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();

        // A tap toggles the recorder: a recording record is paused, a paused one is resumed, and
        // any other state starts a new record through the controller.
        if (recorderService != null && recorderService.getRecord() != null) {
            // A running service without a record is handled like no service, so the recorder is
            // started.
            if (recorderService.getRecord().isRecording()) {
                recorderService.pauseRecord();
            } else if (recorderService.getRecord().isPaused()) {
                recorderService.resumeRecord();
            } else if (!recorderService.getRecord().isRecording()) {
                GPSRecorderServiceController.instance().start();
            }
        } else {
            GPSRecorderServiceController.instance().start();
        }
    }

    private void createTrailShortcutClicked() {
        Context ctx = weakCtx.get();
        // Premium is checked again at tap time, and the stored context must be a MainActivity; if
        // either check fails, the tap is ignored.
        if (ctx == null || !SubscriptionUtils.isPremium() || !(ctx instanceof MainActivity)) return;
        ((MainActivity)ctx).createTrail();
    }

    private void createPlaceShortcutClicked() {
        Context ctx = weakCtx.get();
        if (ctx == null || !SubscriptionUtils.isPremium() || !(ctx instanceof MainActivity)) return;
        ((MainActivity)ctx).createPlace();
    }

    private void discoverTrailsShortcutClicked() {
        Context ctx = weakCtx.get();
        if (ctx == null) return;
        Intent intent = new Intent(ctx, DiscoverActivity.class);
        intent.putExtra("type", "trail");
        // The location reference is set before DiscoverActivity is launched with the "trail" type
        // extra.
        LocationReference.instance().setLocationReference(0);
        ctx.startActivity(intent);
    }

    /**
     * callerID is ignored, so a successful request from either registered data manager rebuilds
     * every shortcut.
     */
    @Override
    public void onRequestSuccess(DataManager manager, int callerID, Object returnValue) {
        setupHomeQuickActions();
    }

    @Override
    public void onRecordEvent(int event, Object data) {
        setupHomeQuickActions();
    }

    /**
     * Failed requests and info messages leave the shortcuts unchanged.
     */
    @Override
    public void onRequestFailed(DataManager manager, int callerID, Exception e) { }

    @Override
    public void onRequestInfo(DataManager manager, int callerID, Object msg) {
    }
}
