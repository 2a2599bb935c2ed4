/*
 * Callbacks a map's touch wrapper fires for raw touches, layout passes, drag start, updates and
 * end, and tap-based zoom in or out.
 */
package com.fenvelin.libs.maps.impl.mapbox.ui;

import android.view.MotionEvent;

public interface TouchWrapperListener {
    void onMapTouched(MotionEvent motionEvent);
	void onMapReady();
	void onUpdateMapAfterUserInteraction();
	void onStartUserInteraction();
	void onEndUserInteraction();
	void onMapZoomed();
	void onMapDezoomed();
}
