/*
 * Bridges the sliding-up panel to a BottomSheetFragment. The first slide movement expands the
 * sheet, a return to the collapsed state collapses it, and each transition is forwarded to the
 * sheet's activity as an event URI through OnFragmentInteractionListener. Two flags carry state
 * between callbacks: mExpanded makes expansion run once per opening, and mHidden makes collapse
 * and drag events from a hidden panel be handled differently.
 */
package com.belveria.ui.utils;

import android.net.Uri;
import android.view.View;

import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.util.GLog;
import com.belveria.ui.screens.fragments.BottomSheetFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class MapFragmentPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {

    private boolean mExpanded = false;
    private boolean mHidden = false;
    private BottomSheetFragment mBSF;

    public MapFragmentPanelSlideListener(BottomSheetFragment fragment){
        super();
        mBSF = fragment;

    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The 0.01 threshold and the mExpanded guard make this fire once per opening rather than
        // on every slide frame; onPanelCollapsed resets the flag.
        if(slideOffset > 0.01 && mExpanded == false){
            mBSF.expand();
            mExpanded = true;
            notifyActivity("event://paneExpanding");
        }
        GLog.d("aaa","bbb");
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED){
            onPanelCollapsed(panel);
            // mHidden is updated after the handler, so onPanelCollapsed still sees whether the
            // panel was hidden before.
            mHidden = false;

        }else if(newState == SlidingUpPanelLayout.PanelState.EXPANDED){
            onPanelExpanded(panel);
            mHidden = false;
        }
        else if(newState == SlidingUpPanelLayout.PanelState.ANCHORED){
            onPanelAnchored(panel);
            mHidden = false;

        }
        else if(newState == SlidingUpPanelLayout.PanelState.HIDDEN){
            onPanelHidden(panel);
            mHidden = true;

        }
        else if(newState == SlidingUpPanelLayout.PanelState.DRAGGING){
            // Drags that start from the hidden state send no event; any other drag is reported as
            // paneCollapsed.
            if(mHidden) return;
            onPanelExpandedStateY(panel, false);
        }
    }

    public void onPanelAnchored(View panel) {

    }

    public void onPanelCollapsed(View panel) {
        // Nothing happens if the sheet was neither expanded nor hidden; coming from hidden, the
        // sheet is left as is and only the event is sent.
        if(!mExpanded && !mHidden) return;
        if(!mHidden) {
            mBSF.collapse();
            mExpanded = false;
            mBSF.setExpanded(false);
        }
        notifyActivity("event://paneCollapsing");
    }
    public void onPanelExpanded(View panel) {
        notifyActivity("event://paneExpanded");
    }
    public void onPanelHidden(View panel){
        notifyActivity("event://paneHidden");
    }

    public void onPanelExpandedStateY(View panel, boolean collapsed){
        if(!collapsed) {
            notifyActivity("event://paneCollapsed");
        }
    }

    private void notifyActivity(String event){
        // The activity is null once the fragment is detached, and the event is then dropped; a
        // non-null activity must implement OnFragmentInteractionListener or the cast throws.
        OnFragmentInteractionListener activity = ((OnFragmentInteractionListener) mBSF.getActivity());
        if(activity != null)
            activity.onFragmentInteraction(mBSF, Uri.parse(event), null);
    }
}
