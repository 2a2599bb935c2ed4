/*
 * Renders a square map snapshot around a center at a zoom, with optional overlays for the opened
 * trail and the running recording, rotated so the given orientation points up. A larger square is
 * rendered first, sized by rotatedSize so that rotating it by the negated orientation leaves no
 * empty corners; getRotatedBitmap turns it and crops back to that side, and the centre is then
 * cropped to the requested size.
 */
package com.belveria.maps;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.staticmap.GraphicFactoryProvider;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;
import com.fenvelin.staticmap.layers.components.LineString;
import com.belveria.data.managers.RecordManager;
import com.belveria.location.GLVSmallDetectorDataContainer;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.maps.statical.StaticLayer;
import com.belveria.maps.statical.layers.TrailLayer;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerServiceController;
import com.belveria.utils.MapComponentHelper;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class StaticMapGenerator {

    /**
     * Worked case: size 200 at 30° gives rotatedSize 273 (200 × 1.366, truncated), the render is
     * rotated by −30°, and the crop starts at (273 − 200) / 2 = 36 on both axes. At 0° the render
     * is already 200 and the crop offset is 0.
     */
    public static Bitmap generateStaticMap(int size, Location center, int zoom, double orientation, boolean showTrail, boolean showRecord) throws Exception {

        int rotatedSize = rotatedSize(size, orientation);
        StaticMap map = new StaticMap(rotatedSize, rotatedSize);
        map.setLocation(center);
        map.setZoom(zoom);

        GraphicFactoryProvider.getGraphicFactory();

        MapComponentHelper componentHelper = new MapComponentHelper();
        com.belveria.data.MapType type = componentHelper.getCurrentMaptype();
        // The base layer is added only when the current map type converts to a static layer.
        Layer staticType = PlatformSpecificUtils.convertStaticMapType(type);
        if(staticType != null){
            map.addLayer(staticType);
        }

        // The opened trail is drawn only when one exists and showTrail is set, styled from trail
        // preferences with an outline half the stroke width.
        if(GPSTrackerServiceController.instance().getSmartOpenedTrail() != null && showTrail) {
            TrailStyle trailStyle = TrailStyle.fromTrailPreferences();
            map.addLayer(new TrailLayer(GPSTrackerServiceController.instance().getSmartOpenedTrail())
                    .strokeColor(trailStyle.trailCenterColor)
                    .outlineColor(trailStyle.trailOutlineColor)
                    .strokeWidth((int) trailStyle.trailWidth)
                    .outlineWidth((int) (trailStyle.trailWidth / 2f))
                    .displayArrows(true));
        }

        // getService is null-checked because the recorder service may not be running.
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if(service != null && RecordManager.isRecording() && showRecord){
            TrailStyle trailStyle = TrailStyle.fromRecordPreferences();

            // Points from the record's database are followed by the detector's cached locations,
            // copied into a new LocationPath so the record's own path is not appended to.
            LocationPath record = service.getRecord().getDatabase().getLocationPath();
            LocationPath path = new LocationPath();
            for(Location loc : record.getLocationsArray()) {
                path.addLocation(loc);
            }
            for(GPSLocation loc : GLVSmallDetectorDataContainer.instance().getSmd().getCachedLocations()){
                path.addLocation(loc);
            }

            // An empty merged path adds no layer.
            if(path.getSize() > 0) {
                map.addLayer(new LineString(path)
                        .strokeColor(trailStyle.trailCenterColor)
                        .outlineColor(trailStyle.trailOutlineColor)
                        .strokeWidth((int) trailStyle.trailWidth)
                        .outlineWidth((int) (trailStyle.trailWidth / 2f)));
            }
        }
        // StaticLayer is added after all other layers.
        map.addLayer(new StaticLayer());
        Bitmap orientedMap = getRotatedBitmap(AndroidGraphicFactory.getBitmap(map.getBitmap()), -orientation);

        // crop for final size
        int x = (rotatedSize - size) / 2;
        return Bitmap.createBitmap(orientedMap, x, x, size, size);
    }


    /**
     * Rotate the image around its center and crop the result back to the source dimensions
     *
     * @param source the source bitmap
     * @param angle  the angle in degrees
     * @return the rotated bitmap
     */
    private static Bitmap getRotatedBitmap(Bitmap source, double angle) {
        // rotate
        Matrix matrix = new Matrix();
        // Rotates about the centre; the centre uses integer division, so odd sides round down.
        matrix.preRotate((float) angle, source.getWidth() / 2, source.getHeight() / 2);
        // With a rotation matrix, createBitmap returns a bitmap sized to the rotated bounding box,
        // larger than the source except at multiples of 90°.
        Bitmap bm2 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        // crop
        int width = source.getWidth();
        int height = source.getHeight();
        // Centred crop back to the source size. Example: a 273 square rotated by −30° yields about
        // 372 per side, so x = y = (372 − 273) / 2 = 49.
        int x = (bm2.getWidth() - width) / 2;
        int y = (bm2.getHeight() - height) / 2;
        return Bitmap.createBitmap(bm2, x, y, width, height);
    }

    /**
     * Returns the side of the square image to render so that, once rotated by the given
     * angle and cropped back to the final size, the result has no empty corners.
     *
     * @param size   the final size
     * @param degree the angle
     * @return the initial size
     */
    private static int rotatedSize(int size, double degree) {
        double angle = StrictMath.toRadians(degree);
        // The bounding side of a square of side size rotated by degree is size × (|cos| + |sin|);
        // at 45° this gives 200 × 1.414 = 282 after truncation.
        return (int) (size * (StrictMath.abs(StrictMath.cos(angle)) + StrictMath.abs(StrictMath.sin(angle))));
    }

}
