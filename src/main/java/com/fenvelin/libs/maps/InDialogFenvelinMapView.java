/*
 * A map view that hosts its map fragment inside an open dialog when one exists. It picks the child
 * fragment manager of the first DialogFragment found in the activity and falls back to the
 * activity's own manager. It then adds the map fragment into the container whose id is this view's
 * id. setupFragment must run after an id is set, and detaching the view from the window cleans the
 * map controller.
 */
package com.fenvelin.libs.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class InDialogFenvelinMapView extends FenvelinMapView {

    public InDialogFenvelinMapView(Context context) {
        super(context);
    }

    public InDialogFenvelinMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InDialogFenvelinMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InDialogFenvelinMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }


    @Override
    protected FragmentManager getSupportFragmentManager() {
        FragmentManager supportFragmentManager = null;
        // Returns null when the context is not a FragmentActivity, which makes setupFragment skip
        // the transaction.
        if (getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) getContext();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) {
                    supportFragmentManager = f.getChildFragmentManager();
                    break;
                }
            }
            if (supportFragmentManager == null) {
                supportFragmentManager = activity.getSupportFragmentManager();
            }
        }
        return supportFragmentManager;
    }


    @Override
    public void setupFragment() {
        mMapFragment = DriverManager.getMapFragmentInstance(getContext());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Without an id the fragment has no container to go into. commitAllowingStateLoss lets the
        // add go through even after the activity has saved its state.
        if (fragmentManager != null && getId() != View.NO_ID) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(getId(), (Fragment) mMapFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public GMap getController() {
        // Null until setupFragment has assigned the map fragment.
        if (mMapFragment != null)
            return mMapFragment.getFenvelinMap();
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GMap controller = getController();
        if (controller != null) {
            controller.clean();
        }
    }
}
