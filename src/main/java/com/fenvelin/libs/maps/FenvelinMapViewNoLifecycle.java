/*
 * Puts a map container inside a FrameLayout and passes lifecycle calls on to it. The container
 * comes from the current driver's factory. Every constructor builds the container right after the
 * superclass constructor, so it exists before any lifecycle or controller call can reach it.
 * Nothing here ties the container to an activity, so the host must call onStart, onResume,
 * onPause, onStop and onDestroy itself.
 */
package com.fenvelin.libs.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Vue affichant une carte via le MapContainer fourni par la fabrique du driver courant.
 * Les appels de cycle de vie doivent être transmis manuellement.
 */
public class FenvelinMapViewNoLifecycle extends FrameLayout {

    private com.fenvelin.libs.maps.MapContainer mInternalView;

    public FenvelinMapViewNoLifecycle(Context context) {
        super(context);
        setupView();
    }

    public FenvelinMapViewNoLifecycle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public FenvelinMapViewNoLifecycle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView();
    }

    public FenvelinMapViewNoLifecycle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView();
    }

    private void setupView(){
        // The container is added as the only child and is stretched to fill this layout in both
        // directions.
        mInternalView = DriverManager.getMapFactory(getContext()).newMapContainer(getContext());
        addView(mInternalView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    public void onResume(){
        mInternalView.onResume();
    }
    public void onPause(){
        mInternalView.onPause();
    }
    public void onStart(){
        mInternalView.onStart();
    }
    public void onStop(){
        mInternalView.onStop();
    }
    public void onDestroy(){
        mInternalView.onDestroy();
    }


    /**
     * Returns the container's controller as it is at call time; nothing is cached in this view.
     */
    public MapController getController(){
        return mInternalView.getController();
    }

}
