/*
 * Draws one measure as a line graph over a sliding time window that ends now. getView asks the
 * GraphQueriable for the measure's timestamped values in that window, reuses one inflated layout,
 * hides the axis labels and passes the values to setupGraph. setupGraph turns them into points
 * whose x is milliseconds since the first sample and replaces any earlier series.
 */
package com.belveria.data.measure;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.LinkedHashMap;

public class GraphDisplay extends ObjectDisplay {

    private GraphQueriable mGraphQuery;
    /**
     * Width of the window in milliseconds; getView requests values from now minus this up to now.
     */
    private long mTimeAreaInMillis;
    /**
     * Inflated on the first getView and returned on later calls, so the graph is redrawn in the
     * same view.
     */
    private View mView;

    public GraphDisplay(String id, GraphQueriable measureQuery, long timeArea) {
        super(id);

        mGraphQuery = measureQuery;
        mTimeAreaInMillis = timeArea;

    }

    @Override
    public View getBigView(Context context) {
        return null;
    }

    @Override
    public View getSmallView(Context context) {
        return null;
    }

    @Override
    public View getTinyView(Context context) {
        return null;
    }

    @Override
    public View getView(Context context) {
        long currentTime = System.currentTimeMillis();

        // For a 60000 ms window at time T, the query covers T-60000 to T, keyed by this display's
        // identifier.
        LinkedHashMap<Long, Object> valuesOnTime = mGraphQuery.getMeasureOnTime(getIdentifier(), currentTime-mTimeAreaInMillis, currentTime);

        if (mView == null) {
            mView = LayoutInflater.from(context).inflate(R.layout.view_record_stat_graph, null);
        }

        GraphView graph = (GraphView) mView.findViewById(R.id.graph);

        // The formatter returns an empty string for every value, so neither axis shows labels.
        graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                return "";
            }
        });

        setupGraph(graph, valuesOnTime);

        return mView;
    }

    private LinkedHashMap<Long, Object> getSpeedData() {
        LinkedHashMap<Long, Object> data = new LinkedHashMap<>();

        for (int i = 20 ; i > 0 ; i--) {
            long time = System.currentTimeMillis()  - i*500;
            data.put(time, 20 + StrictMath.random()%10);
        }

        return data;
    }

    /**
     * Needs at least three samples. With two or fewer, or a null map, the graph keeps the series
     * it already had.
     */
    private void setupGraph(GraphView graph, LinkedHashMap<Long, Object> valuesOnTime) {
        if (valuesOnTime != null && valuesOnTime.size() > 2) {

            com.jjoe64.graphview.series.DataPoint[] dataPoints = new DataPoint[valuesOnTime.size()];

            // The map's iteration order decides the first key, so keys 1000, 1500 and 2000 become
            // x values 0, 500 and 1000.
            long firstTime = valuesOnTime.keySet().iterator().next();

            int i = 0;
            for (Long key : valuesOnTime.keySet()) {
                Object value = valuesOnTime.get(key);
                if (value instanceof Integer) {
                    dataPoints[i] = new DataPoint(key-firstTime, ((Integer) valuesOnTime.get(key)).intValue());
                } else if (value instanceof Double) {
                    com.jjoe64.graphview.series.DataPoint point = new DataPoint(key - firstTime, ((Double) valuesOnTime.get(key)).doubleValue());
                    dataPoints[i] = point;
                } else if (value instanceof Long) {
                    com.jjoe64.graphview.series.DataPoint point = new DataPoint(key - firstTime, ((Long) valuesOnTime.get(key)).longValue());
                    dataPoints[i] = point;
                } else if (value instanceof Float) {
                    com.jjoe64.graphview.series.DataPoint point = new DataPoint(key - firstTime, ((Float) valuesOnTime.get(key)).floatValue());
                    dataPoints[i] = point;
                } else {
                    // A value of any other type aborts the whole update, leaving the previous
                    // series on screen.
                    return;
                }
                i++;
            }

            LineGraphSeries series = new LineGraphSeries(dataPoints);
            series.setDrawBackground(true);

            int color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent);
            // The fill uses the accent colour at alpha 100 out of 255, and the line uses it fully
            // opaque.
            series.setBackgroundColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
            series.setColor(color);




            // Either branch leaves the graph with only the new series.
            if (graph.getSeries().isEmpty()) {
                graph.addSeries(series);
            } else {
                graph.removeAllSeries();
                graph.addSeries(series);
            }
        }
    }


}
