package com.fenvelin.apps.belveria;

import android.app.Activity;

import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.AppLifecycleActivityHandler;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.service.ServiceRunner;
import com.belveria.service.BeaconService;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerService;
import com.belveria.service.MapDownloadService;
import com.belveria.ui.screens.MainActivity;

/**
 * Reacts to app foreground and screen changes: restarts background services and tracks screens and
 * map visibility.
 */
public class BelveriaAppStateChangeListener implements AppLifecycleActivityHandler.OnAppStateChangeListener {
    private boolean mMapScreenVisible = false;

    /**
     * Subscriptions are refreshed first so the service checks below see current entitlements.
     */
    @Override
    public void onAppInForeground(Activity currentActivity) {
        // Vérifier les abonnements puis passage à jour après expiration d'éventuels abonnements.
        GLVAboDataManager.instance().updateSubscriptionsActivationsIfNeeded();
        // Start (smartly) gps tracks recorder service if needed.
        if (GPSRecorderService.shouldBeStarted()) {
            // Each service decides for itself whether it is needed; the runner only starts the
            // ones that say yes.
            ServiceRunner.getRunner(GPSRecorderService.class).startServiceSmartly();
        }
        // Start (smartly) map downloader service if needed.
        if (MapDownloadService.shouldBeStartedInForeground()) {
            ServiceRunner.getRunner(MapDownloadService.class).startServiceSmartly();
        }
        // Start (smartly) GPS tracks downloader service if needed.
        if (GPSTrackerService.shouldBeStartedInForeground()) {
            ServiceRunner.getRunner(GPSTrackerService.class).startServiceSmartly();
        }

        // Start beacon service if needed
        if(BeaconService.shouldBeStartedInForeground()) {
            ServiceRunner.getRunner(BeaconService.class).startServiceSmartly();
        }
    }

    @Override
    public void onAppInBackground() {
        // nothing to do here...
    }

    @Override
    public void onScreenChange(Activity newScreen) {
        // Track the displayed screen.
        AnalyticsReporter.instance().trackScreen(newScreen);
    }

    @Override
    public void onScreenStarted(Activity screen) {
        // Get informed when the main screen (map is displayed)
        if(screen instanceof MainActivity){
            // Started/stopped rather than created/destroyed, so this reflects actual visibility of
            // the map screen, unlike the lifecycle handler's flag.
            mMapScreenVisible = true;
        }
    }

    @Override
    public void onScreenStopped(Activity screen) {
        // Get informed when the main screen (map is displayed)
        if(screen instanceof MainActivity){
            mMapScreenVisible = false;
        }
    }

    public boolean isMapScreenVisible() {
        return mMapScreenVisible;
    }
}
