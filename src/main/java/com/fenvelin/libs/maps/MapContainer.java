/*
 * Subclasses supply the six lifecycle hooks and the controller. The base adds only FrameLayout's
 * Context constructor, so a hook runs only when its owner calls it explicitly.
 */
package com.fenvelin.libs.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * A view that holds a driver's map outside any fragment. Its owner forwards the lifecycle calls.
 */
public abstract class MapContainer extends FrameLayout {

    public MapContainer(Context context) {
        super(context);
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract MapController getController();
}
