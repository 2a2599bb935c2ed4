/*
 * GraphView that catches exceptions thrown while drawing its graph elements, logging them and
 * reporting an analytics event instead of letting them escape. refreshGraphViewportSmartly fixes
 * both axes manually from the current series. The x axis runs from 0 to the largest x; the y axis
 * spans the nonzero series with a 15 percent margin, first widened by 100 on each side in smart
 * mode when the range is under 300.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.GLog;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import java.util.List;

public class FenvelinGraphView extends GraphView {

    /**
     * Read only by refreshGraphViewportSmartly; changing it has no effect until that method runs
     * again.
     */
    private boolean mSmartViewportEnabled = false;

    public FenvelinGraphView(Context context) {
        super(context);
    }

    public FenvelinGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FenvelinGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSmartViewportEnabled(boolean enabled) {
        mSmartViewportEnabled = enabled;
    }
    public boolean isSmartViewportEnabled() {
        return mSmartViewportEnabled;
    }

    /**
     * One failing frame logs a warning and sends one analytics event, so repeated redraws that
     * fail report repeatedly.
     */
    @Override
    protected void drawGraphElements(Canvas canvas) {
        try {
            super.drawGraphElements(canvas);
        } catch (Exception e) {
            GLog.w(this, "Error on GraphView", e);
            AnalyticsReporter.instance().trackEvent("event_graph_view_failed");
        }
    }

    /**
     * Both axes are switched to manual before the empty check, so with no series the bounds become
     * manual but keep their old values. maxX starts at 0, so negative x values never pull the
     * right edge below 0.
     */
    public void refreshGraphViewportSmartly() {
        getViewport().setXAxisBoundsManual(true);
        getViewport().setYAxisBoundsManual(true);
        List<Series> series = getSeries();
        if (series.size() == 0)
            return;
        double maxX = 0;
        for (int i = 0; i < series.size(); i++) {
            double valueX = series.get(i).getHighestValueX();
            if (maxX < valueX)
                maxX = valueX;
        }
        getViewport().setXAxisBoundsManual(true);
        getViewport().setMinX(0);
        getViewport().setMaxX(maxX);
        //find biggest and lowest y value
        double maxY = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        for (int i = 0; i < series.size(); i++) {
            double valueHigh = series.get(i).getHighestValueY();
            double valueSmall = series.get(i).getLowestValueY();
            // A series that is entirely 0 leaves the bounds untouched. If every series is like
            // that, minY and maxY fall back to 0 below.
            if (valueHigh != 0 || valueSmall != 0) { //ignore series which only have values == 0
                if (maxY < valueHigh)
                    maxY = valueHigh;
                if (minY > valueSmall)
                    minY = valueSmall;
            }
        }

        // This holds only when every series was all zeros and both bounds kept their starting
        // extremes; they fall back to 0.
        if (maxY < minY) {
            maxY = 0;
            minY = 0;
        }
        // All-zero example: range 0 becomes -100 to 100 in smart mode, range 200, border 30,
        // giving -130 to 130; without smart mode the axis stays 0 to 0.
        double range = maxY - minY;
        if (mSmartViewportEnabled && range < 300) {
            maxY += 100;
            minY -= 100;
            range = maxY - minY;
        }

        // Example: y from 10 to 50 with smart mode on gives -90 to 150, range 240 and border 36,
        // so the final axis is -126 to 186. The factor is a float literal, so its value is widened
        // to double.
        double borderValue = range * 0.15f;
        minY -= borderValue;
        maxY += borderValue;

        getViewport().setYAxisBoundsManual(true);
        getViewport().setMinY(minY);
        getViewport().setMaxY(maxY);
        invalidate();
    }

    public void takeSnapchotAndShare() {

    }


}
