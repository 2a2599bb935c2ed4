package com.fenvelin.libs.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * This view displays a map using the current default driver map to determine what to use to display.
 */
public class FenvelinMapView extends FrameLayout{

    /**
     * Replaced on every setupFragment call, so it holds the latest fragment.
     */
    protected GMapFragment mMapFragment;

    public FenvelinMapView(Context context) {
        super(context);
        setupFragment();
    }

    public FenvelinMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFragment();
    }

    public FenvelinMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFragment();
    }

    public FenvelinMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupFragment();
    }

    @Override
    public void setId(int id) {
        // Fragments are added into the container by id, so a new id replaces the current fragment
        // with a fresh fragment setup.
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && mMapFragment != null && getId() != View.NO_ID) {
            fm.beginTransaction().remove((Fragment) mMapFragment).commitAllowingStateLoss();
        }
        super.setId(id);
        setupFragment();
    }

    protected FragmentManager getSupportFragmentManager(){
        FragmentManager fm = null;
        if ( getContext() instanceof FragmentActivity ) {
            fm = ( (FragmentActivity) getContext() ).getSupportFragmentManager();
        }
        return fm;
    }

    /**
     * Runs from each constructor and from setId; before an id is set, getId() is View.NO_ID.
     * Without a FragmentActivity context or an id nothing is added.
     */
    public void setupFragment(){
        mMapFragment = DriverManager.getMapFragmentInstance(getContext());
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && getId() != View.NO_ID){
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(getId(), (Fragment) mMapFragment);
            // Allows the commit after state save, at the cost of a possible lost transaction on
            // restore.
            transaction.commitAllowingStateLoss();
        }
    }

    public GMap getController(){
        if (mMapFragment != null) {
            return mMapFragment.getFenvelinMap();
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clean the map when the view is detached
        GMap controller = getController();
        if (controller != null){
            controller.clean();
        }
    }
}
