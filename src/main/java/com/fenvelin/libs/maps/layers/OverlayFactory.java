package com.fenvelin.libs.maps.layers;

public interface OverlayFactory {

    GRasterOverlay newRasterOverlay(RasterLayer rasterLayer);

    GVectorOverlay newVectorOverlay(VectorLayer vectorLayer);

    GVectorOverlay newObjectOverlay(ObjectLayer objectLayer);

}
