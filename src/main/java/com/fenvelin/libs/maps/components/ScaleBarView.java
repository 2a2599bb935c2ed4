/*
 * Draws a map scale bar: an open bracket spanning the view's width minus side margins, with a
 * distance label near its top left. After bindToMap registers the view as a map listener, each
 * camera change multiplies the projection's meters per pixel by the bracket's pixel width, stores
 * the result and redraws. Every other listener callback is empty and exists only to satisfy
 * GMapListener. unbindToMap needs a prior bind, because it dereferences the stored map.
 */
package com.fenvelin.libs.maps.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.android.DPI;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ScaleBarView extends View implements GMapListener {

    private GMap mMap;

    /**
     * Distance in meters that the bracket covers; it starts at 0, so the label reads "0 m" until
     * the first camera change.
     */
    private double mMileage = 0f;

    public ScaleBarView(Context context) {
        super(context);
    }

    public ScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each shape is drawn twice, first with a wide white stroke and then with a narrower black
        // stroke on top, which leaves a black line edged in white.
        Paint paint = new Paint();

        Path p = new Path();
        float density = getContext().getResources().getDisplayMetrics().density;
        float margin = 5*density;
        float bottom = 20*density;
        // The path rises from 20dp above the bottom edge to the top margin, runs across, and drops
        // on the right; at density 2 in a 200x100 px view it goes (10,60) to (10,10) to (190,10)
        // to (190,60).
        p.moveTo(margin, getHeight() - bottom);
        p.lineTo(margin, margin);
        p.lineTo(getWidth() - margin, margin);
        p.lineTo(getWidth() - margin, getHeight() - bottom);
        paint.setStrokeWidth(4*density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);

        canvas.drawPath(p, paint);

        // The reset clears the earlier stroke width, style and color so that only the settings
        // that follow apply.
        paint.reset();
        paint.setStrokeWidth(2*density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff000000);

        canvas.drawPath(p, paint);
        paint.reset();


        paint.setColor(0xffffffff);
        paint.setTextSize(13*density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2*density);
        // The white stroked text and the black fill text below share the same baseline point, so
        // the fill sits exactly inside the outline.
        String text = computeMileage();
        canvas.drawText(text, 12*density, 22*density, paint);
        paint.reset();

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(0xff000000);
        paint.setTextSize(13*density);
        canvas.drawText(computeMileage(), 12*density, 22*density, paint);
        super.onDraw(canvas);
    }

    public void setMileage(double mileage) {
        mMileage = mileage;
    }

    public double getMileage() {
        return mMileage;
    }

    /**
     * The bracket's horizontal span in pixels is the width minus a 5dp margin on each side, which
     * matches the margins onDraw uses.
     */
    public int pixelsForMeasure() {
        return getWidth() - DPI.toPixels(5) - DPI.toPixels(5);
    }

    /**
     * Registration comes first, and onCameraChange then reads mMap, so camera events are only
     * handled correctly while bound.
     */
    public void bindToMap(GMap map) {
        map.addListener(this);
        mMap = map;
    }

    /**
     * If the view was never bound, mMap is null and this throws a NullPointerException.
     */
    public void unbindToMap() {
        mMap.removeListener(this);
        mMap = null;
    }

    private String computeMileage() {
        // At exactly 1000 the value stays in meters ("1,000 m" in an English locale); 1234.5
        // becomes 1.2345 km and is shown as "1.23 km", with the decimal separator following the
        // device locale.
        if (mMileage <= 1000) {
            // The cast assumes the locale's number instance is a DecimalFormat.
            DecimalFormat nf = ((DecimalFormat) NumberFormat.getNumberInstance(getContext().getResources().getConfiguration().locale));
            nf.setMaximumFractionDigits(0);
            return nf.format(mMileage) + " m";
        } else {
            DecimalFormat nf = ((DecimalFormat) NumberFormat.getNumberInstance(getContext().getResources().getConfiguration().locale));
            nf.setMaximumFractionDigits(2);
            return nf.format(mMileage / 1000d) + " km";
        }
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraChange(GCameraPosition position) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Example: if metersPerPixel is 2.5 and pixelsForMeasure is 180, the mileage is 450 and
        // the label reads "450 m".
        float mpp = mMap.getProjection().metersPerPixel();
        setMileage( mpp * pixelsForMeasure());
        // invalidate schedules onDraw so the new label appears.
        invalidate();
    }

    @Override
    public void onMapTouched(MotionEvent event) {

    }

    @Override
    public void onUserInteractionOnMap(boolean inProgress) {

    }

    @Override
    public void onMapClick(GLatLng pos) {

    }

    @Override
    public void onMapLongClick(GLatLng pos) {

    }

    @Override
    public void onMarkerTrigger(GVectorObject vo) {

    }

    @Override
    public void onMarkerClick(GVectorObject vo) {

    }

    @Override
    public void onMarkerLongClick(GVectorObject vo) {

    }

    @Override
    public void onNativeMarkerClick(Object marker) {

    }

    @Override
    public void onInfoWindowClick(GVectorObject vo) {

    }

    @Override
    public void onNativeInfoWindowClick(Object window) {

    }

    @Override
    public void onMarkerDrag(GVectorObject vo) {

    }

    @Override
    public void onMarkerDragStart(GVectorObject vo) {

    }

    @Override
    public void onMarkerDragEnd(GVectorObject vo) {

    }

    @Override
    public void onGPSLocationChange(Location l) {

    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onMapDezoomed() {

    }

    @Override
    public void onMapError(int errorcode) {

    }

    @Override
    public void onUserStartInteractionOnMap() {

    }

    @Override
    public void onMapZoomed() {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onUserEndInteractionOnMap() {

    }


}
