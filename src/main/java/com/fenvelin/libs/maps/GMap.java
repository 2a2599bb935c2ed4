/*
 * Declares the operations a map implementation provides on top of camera moving. These cover
 * access to the native map, map type, padding, zoom limits, projection, camera position and
 * animation, overlays, listeners, gesture switches and clearing the base map tile cache. The
 * deprecated members cover location, orientation and marker sources.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.maps.anim.CameraAnimationFactory;
import com.fenvelin.libs.maps.components.GInfoWindowAdapter;
import com.fenvelin.libs.maps.layers.BaseOverlay;
import com.fenvelin.libs.maps.layers.OverlayFactory;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.maps.markers.GMarkerFactory;

public interface GMap extends CameraMover {

    // Default values
    float DEFAULT_MIN_ZOOM_LEVEL = 0.0f;
    /**
     * The default zoom range runs from 0 to 30, stored as floats, while the zoom limit methods use
     * doubles.
     */
    float DEFAULT_MAX_ZOOM_LEVEL = 30.0f;

    // Error codes
    final int ERROR_UNKNOWN = 1000;

    Object getNative();

    /**
     * execNative passes an action name and any parameters to the implementation, which decides
     * their meaning.
     */
    void execNative(String action, Object... params);

    void setMapType(BaseMapType mapType);

    void setPadding(Integer topPadding, Integer botPadding, Integer leftPadding, Integer rightPadding);

    BBOX getBBOX();

    GInfoWindowAdapter getInfoWindowAdapter();

    void setInfoWindowAdapter(GInfoWindowAdapter infoWindowAdapter);

    @Deprecated
    GLocationSource getLocationSource();

    @Deprecated
    void setLocationSource(GLocationSource locationSource);

    double getMinZoomLevel();

    void setMinZoomLevel(double minZoom);

    double getMaxZoomLevel();

    void setMaxZoomLevel(double maxZoom);

    GProjection getProjection();

    /**
     * This animate takes a target position and a duration, animateContinuous takes only a
     * position, and the overload further down plays a whole GCameraAnimation sequence.
     */
    void animate(GCameraPosition cameraPosition, long duration);

    void animateContinuous(GCameraPosition cameraPosition);

    void clean();

    GLatLng getCenter();

    void setCenter(GLatLng center);

    GCameraPosition getCameraPosition();

    void setCameraPosition(GCameraPosition cameraPosition);

    @Deprecated
    GOrientationSource getOrientationSource();

    @Deprecated
    void setOrientationSource(GOrientationSource source);

    float getMaximumTilt();

    void setTiltToMaximum();

    @Deprecated
    GMarkerFactory getMarkerFactory();

    OverlayFactory getOverlayFactory();

    void refresh();

    BaseOverlay[] getOverlays();
    void addOverlay(BaseOverlay overlay);
    void removeOverlay(BaseOverlay overlay);
    /**
     * Overlays can also be reached by position, since insertOverlay and removeOverlayAt take an
     * index.
     */
    void insertOverlay(BaseOverlay overlay, int index);
    void removeOverlayAt(int index);

    boolean isReady();

    BaseMapType getMapType();

    boolean isUsable();

    /**
     * Animation mode is entered, queried and left through these three calls.
     */
    void startAnimationMode();

    boolean isInAnimationMode();

    void stopAnimationMode();

    CameraAnimationFactory getCameraAnimationFactory();

    void animate(GCameraAnimation cameraAnimation);

    void clearAnimation();

    void addListener(GMapListener mapsListener);

    void removeListener(GMapListener mapsListener);

    void setRotateGesturesEnabled(boolean value);

    void setZoomGesturesEnabled(boolean value);

    void setPanGesturesEnabled(boolean value);

    void setTiltGesturesEnabled(boolean value);

    Class getBaseClass();

    void cleanBaseMapTileCache();
}
