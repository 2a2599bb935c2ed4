/*
 * Shows the estimated time remaining in a navigation panel inside the trail fragment's layout.
 * refreshTimeRemaining reads it through a MeasureDisplayer limited to a single measure, using the
 * recorder's open record when there is one. show and hide toggle the panel, and displayNoData
 * resets the text to a question mark.
 */
package com.belveria.ui.screens.fragments.layouts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.ArrayUtils;
import com.belveria.data.Record;
import com.belveria.data.measure.MeasureDisplayer;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.TextDisplay;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.screens.fragments.TrailExpandableFragment;

public class PrecomputedBottomNavigationViewWrapper {

    private TrailExpandableFragment parent;
    private FrameLayout rootView;
    private TextView txtTimeRemaining;

    public PrecomputedBottomNavigationViewWrapper(TrailExpandableFragment parent, ViewGroup container){
        this.parent = parent;

        rootView = (FrameLayout) container.findViewById(R.id.flNavigationPrecomputed);
        txtTimeRemaining = (TextView) rootView.findViewById(R.id.txtTimeRemaining);
    }

    /**
     * Leaves the text unchanged unless a tracker service with a trail-following checker exists and
     * the parent fragment reports it is ready for navigation.
     */
    public void refreshTimeRemaining(){
        GPSRecorderService gpsRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        GPSTrackerService gpsTrackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        if(gpsTrackerService == null) return;
        if(gpsTrackerService.getTrailFollowingChecker() == null) return;
        if(!parent.isReadyForNavigation()) return;
        if(txtTimeRemaining == null) return;

        // Without a recorder service or a record, openedRecord stays null and is passed on as is.
        Record openedRecord = null;
        if(gpsRecorderService != null) {
            openedRecord = gpsRecorderService.getRecord();
        }

        // Only this measure key is requested, so the first display, cast to TextDisplay, holds its
        // value; an empty list shows "?".
        MeasurePreferences prefs = MeasurePreferences.include(ArrayUtils.buildArrayList(new String[]{"custom.time.remaining"}));
        MeasureDisplayer measureDisplayer = new MeasureDisplayer(openedRecord, prefs);
        if(!measureDisplayer.getDisplays().isEmpty()){
            TextDisplay display = (TextDisplay) measureDisplayer.getDisplays().get(0);
            txtTimeRemaining.setText(display.getValue());
        } else {
            txtTimeRemaining.setText("?");
        }

    }

    public void displayNoData() {
        txtTimeRemaining.setText("?");
    }

    public void show(){
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the panel's layout space, unlike GONE.
     */
    public void hide(){
        rootView.setVisibility(View.INVISIBLE);
    }

    public void hideMessages() {

    }
}
