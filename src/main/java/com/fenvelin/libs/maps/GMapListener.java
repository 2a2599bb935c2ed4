package com.fenvelin.libs.maps;

import android.view.MotionEvent;

import com.fenvelin.libs.maps.markers.GVectorObject;

/**
 * Interface gérant les listener associés à la manipulation des éléments de carte.
 */
public interface GMapListener{

    // Listener sur les déplacement de carte
    void onCameraChange(com.fenvelin.libs.maps.GCameraPosition cameraPosition);
    /**
     * Called during movement, before onCameraChange reports the final position.
     */
    void onCameraMove();

    // Listener sur les interactions avec l'utilisateur
    void onUserInteractionOnMap(boolean wasOneFingerDrag);
    void onUserStartInteractionOnMap();
    void onUserEndInteractionOnMap();

    // Listener sur la gestion des marqueurs
    public void onMarkerClick(GVectorObject marker);
    public void onMarkerLongClick(GVectorObject marker);
    public void onMarkerDragStart(GVectorObject marker);
    public void onMarkerDrag(GVectorObject marker);
    public void onMarkerDragEnd(GVectorObject marker);
    public void onInfoWindowClick(GVectorObject marker);
    public void onMarkerTrigger(GVectorObject marker);

    // Listener sur la gestion des marqueurs quand dépend de la librairie de carte (peut être ajouté à la liste ci-dessus)
    void onNativeMarkerClick(Object obj);
    void onNativeInfoWindowClick(Object obj);

    // Listener sur la position GPS et la carte
    void onGPSLocationChange(android.location.Location position);
    void onMapReady();
    void onMapClick(com.fenvelin.libs.maps.GLatLng point);
    void onMapLongClick(com.fenvelin.libs.maps.GLatLng point);
    void onMapLoaded();
    /**
     * The error code meaning is defined by the map implementation.
     */
    void onMapError(int errorCode);

    // Listener sur le zoom et le toucher de la carte
    void onMapZoomed();
    void onMapDezoomed();
    void onMapTouched(MotionEvent event);

}
