/*
 * Fills a compact elevation panel with a height profile plus min/max altitude and distance labels,
 * taken from the opened trail or else from the recording in progress. forceUpdate is the entry
 * point: it prefers a trail that has details and a trace, falls back to the recorder service's
 * record, and otherwise clears everything and shows a prompt. Curves are computed by
 * ElevationSmootherJob and installed from its callbacks. Trail and record jobs share one
 * in-progress flag, so only one job runs at a time. The trail curve is cached by trace signature,
 * and while a trail is being followed a second series overlays the part already covered.
 */
package com.belveria.ui.screens.fragments.layouts;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.recorder.DenivInfoImpl;
import com.fenvelin.libs.recorder.LocationRecorder;
import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.belveria.data.Record;
import com.belveria.data.Trail;
import com.belveria.data.managers.RecordManager;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.service.ElevationSmootherJob;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.screens.fragments.ElevationExpandableFragment;
import com.belveria.ui.screens.fragments.MapFragment;
import com.belveria.ui.views.FenvelinGraphView;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.ArrayList;

/**
 * Wrapper class for the "Small View" of the "Elevation" layer
 */

public class ElevationSmallViewWrapper {

    private ElevationExpandableFragment mParent;
    public FenvelinGraphView graph;
    public TextView txtMinAltitude;
    public TextView txtMaxAltitude;
    public TextView txtDistance;
    public CircularProgressView prgCircle;
    public TextView txtNoGraph;
    /**
     * Set while any smoother job runs, trail or record alike; a request made meanwhile returns
     * early instead of starting a second job.
     */
    private boolean mAsyncTaskInProgress = false;

    /**
     * Looks up the child views in container and strips the graph of legend, axis labels and grid
     * so only the filled curves show.
     */
    public ElevationSmallViewWrapper(ElevationExpandableFragment mParent, ViewGroup container) {
        this.mParent = mParent;

        graph = (FenvelinGraphView) container.findViewById(R.id.graph);
        graph.setSmartViewportEnabled(false);
        graph.getLegendRenderer().setVisible(false);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        graph.getLegendRenderer().setPadding(0);
        txtMinAltitude = (TextView) container.findViewById(R.id.txtMinAltitude);
        txtMaxAltitude = (TextView) container.findViewById(R.id.txtMaxAltitude);
        txtDistance = (TextView) container.findViewById(R.id.txtDistance);
        prgCircle = (CircularProgressView) container.findViewById(com.fenvelin.universal.R.id.prgCircle);
        txtNoGraph = (TextView) container.findViewById(R.id.txtNoGraph);
    }

    /**
     * Picks the source in priority order: trail first, then recording, then the empty state.
     * mapFragment is not read here, and the job callbacks pass null.
     */
    public void forceUpdate(MapFragment mapFragment) {
        Record openedRecord;
        GPSRecorderService gpsRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (gpsRecorderService != null)
            openedRecord = gpsRecorderService.getRecord();
        else
            openedRecord = null;

        // A trail counts as opened only when it is non-null, not Trail.NONE, and has both details
        // and a trace; shouldUpdateCache and setupTrailGraph rely on this to dereference the trace
        // without checks.
        Trail openedTrail = (mParent.getTrail() == null || mParent.getTrail() == Trail.NONE || mParent.getTrail().getDetails() == null || mParent.getTrail().getDetails().getTrace() == null) ? null : mParent.getTrail();
        if (openedTrail != null) {
            txtNoGraph.setVisibility(View.GONE);

            Integer minAltitude = openedTrail.getDetails().getMinAltitude();
            Integer maxAltitude = openedTrail.getDetails().getMaxAltitude();

            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
            if (minAltitude != null) {
                txtMinAltitude.setText(formatter.format(minAltitude.intValue()));
            } else {
                txtMinAltitude.setText("");
            }
            if (maxAltitude != null) {
                txtMaxAltitude.setText(formatter.format(maxAltitude.intValue()));
            } else {
                txtMaxAltitude.setText("");
            }

            formatter = DistanceFormatterFactory.getDistanceFormatter(1);
            txtDistance.setText(formatter.format(openedTrail.getDistance().longValue()));

            // Recolours the existing series in place, so a changed trail colour shows without
            // recomputing the curve; the fill is the same colour at alpha 100 out of 255.
            int color = TrailStyle.fromTrailPreferences().trailCenterColor;
            if (serieTrail != null) {
                serieTrail.setColor(color);
                serieTrail.setBackgroundColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
            }
            if (serieTrailDone != null) {
                serieTrailDone.setColor(color);
                serieTrailDone.setBackgroundColor(color);
            }

            // With an unchanged trace and an existing curve, only the progress overlay is
            // recomputed. Otherwise any record curve is removed and the trail curve rebuilt
            // asynchronously; the progress call right after still uses the old dataTrail (or
            // none), and onJobDone calls it again with the new points.
            if (!shouldUpdateCache()) {
                setupTrailProgressGraph();
            } else {
                clearRecordGraph();
                setupTrailGraph();
                setupTrailProgressGraph();
            }

        } else if (openedRecord != null) {
            txtNoGraph.setVisibility(View.GONE);

            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
            // Altitude labels change only when the record's recorder is a DenivInfoImpl; otherwise
            // they keep whatever text they had.
            LocationRecorder service = RecordManager.instance().getLocationRecorderForRecord(openedRecord);
            if (service instanceof DenivInfoImpl) {
                DenivInfo info = ((DenivInfoImpl) service).getDenivInfo();
                if (info != null) {
                    if (info.getMaxalt() != null) {
                        txtMaxAltitude.setText(formatter.format(info.getMaxalt().longValue()));
                    } else {
                        txtMaxAltitude.setText("");
                    }
                    if (info.getMinalt() != null) {
                        txtMinAltitude.setText(formatter.format(info.getMinalt().longValue()));
                    } else {
                        txtMinAltitude.setText("");
                    }
                } else {
                    txtMaxAltitude.setText("");
                    txtMinAltitude.setText("");
                }
            }
            formatter = DistanceFormatterFactory.getDistanceFormatter(1);
            Measure distanceMeasure = openedRecord.getDatabase().getLastMeasure("distance.registered");
            // With no stored measure under this key the distance is 0. The value is cast to Double
            // and then truncated, so 1234.9 is formatted as 1234.
            double distance = distanceMeasure != null ? (Double) distanceMeasure.getValue() : 0.0;
            txtDistance.setText(formatter.format((long) distance));

            int color = TrailStyle.fromRecordPreferences().trailCenterColor;
            if (serieRecord != null) {
                serieRecord.setColor(color);
                serieRecord.setBackgroundColor(color);
            }

            // Trail series are removed before the record curve is built, since both would share
            // the same graph.
            clearTrailAndProgressGraph();

            setupRecordGraph();
        } else {
            // No source at all: every series is removed and its reference nulled so later calls
            // create fresh ones.
            txtMinAltitude.setText("");
            txtMaxAltitude.setText("");
            txtDistance.setText("");
            graph.removeAllSeries();
            serieTrail = null;
            serieTrailDone = null;
            serieRecord = null;
            graph.refreshGraphViewportSmartly();
            txtNoGraph.setText(R.string.message_open_trail_or_record);
            txtNoGraph.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full smoothed trail profile; dataTrail keeps its points, and the progress overlay is cut
     * from them.
     */
    public LineGraphSeries<DataPoint> serieTrail;
    public DataPoint[] dataTrail;

    /**
     * Overlay for the covered part of the trail, drawn on top of serieTrail.
     */
    public LineGraphSeries<DataPoint> serieTrailDone;
    /**
     * Recording profile; dataRecord keeps the last points installed into it.
     */
    public LineGraphSeries<DataPoint> serieRecord;
    public DataPoint[] dataRecord;

    /**
     * Signature of the trace whose curve is built or being built; null forces shouldUpdateCache to
     * ask for a rebuild.
     */
    private String cachedTraceSignature = null;

    /**
     * Shows the spinner and stores the current signature before checking the flag. If a trail job
     * is already running, it sees the newer signature when it finishes and triggers forceUpdate
     * again.
     */
    private void setupTrailGraph() {
        prgCircle.setVisibility(View.VISIBLE);
        graph.setVisibility(View.GONE);
        cachedTraceSignature = mParent.getTrail().getDetails().getTrace().getSignature();
        if (mAsyncTaskInProgress) return;
        mAsyncTaskInProgress = true;
        final String jobSignature = cachedTraceSignature;
        LocationPath path = mParent.getTrail().getDetails().getTrace().toLocationPath();
        ElevationSmootherJob smootherJob = new ElevationSmootherJob(path, 500, mParent.getTrail().getID() < 0);
        smootherJob.doJob(new ElevationSmootherJob.Callback() {
            @Override
            public void onJobDone(Object result) {
                mAsyncTaskInProgress = false;
                // The trace changed while this job ran: its curve is dropped and the view is
                // updated again for the current trace.
                if (!jobSignature.equals(cachedTraceSignature)) {
                    // Clearing the signature makes shouldUpdateCache return true, so this
                    // forceUpdate starts a job for the current trace.
                    cachedTraceSignature = null;
                    forceUpdate(null);
                    return;
                }
                DataPoint[] points = (DataPoint[]) result;
                // The first result creates and styles the series; later results only replace its
                // data and keep its colours.
                if (serieTrail == null) {
                    serieTrail = new LineGraphSeries<>(points);
                    serieTrail.setDrawBackground(true);
                    int color = TrailStyle.fromTrailPreferences().trailCenterColor;
                    serieTrail.setColor(color);
                    serieTrail.setBackgroundColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
                    graph.addSeries(serieTrail);
                } else {
                    serieTrail.resetData(points);
                }
                dataTrail = points;
                prgCircle.setVisibility(View.GONE);
                graph.setVisibility(View.VISIBLE);
                graph.refreshGraphViewportSmartly();
                // Recomputes the progress overlay from the freshly stored dataTrail.
                setupTrailProgressGraph();
            }

            @Override
            public void onJobFailed(Exception e) {
                // Drops the stale trail curve and shows an error text. cachedTraceSignature stays
                // set, but with serieTrail null, shouldUpdateCache still asks for a rebuild next
                // time.
                if (serieTrail != null) {
                    graph.removeSeries(serieTrail);
                    serieTrail = null;
                }
                mAsyncTaskInProgress = false;
                prgCircle.setVisibility(View.GONE);
                graph.setVisibility(View.VISIBLE);
                txtNoGraph.setVisibility(View.VISIBLE);
                txtNoGraph.setText(R.string.error_unknown);
            }
        });
    }

    /**
     * Expects an opened trail with a trace, as checked in forceUpdate. Answers true when no curve
     * was built yet, the trace changed, or the trail series was discarded.
     */
    private boolean shouldUpdateCache() {
        String newTrailSignature = mParent.getTrail().getDetails().getTrace().getSignature();
        if (cachedTraceSignature == null || !cachedTraceSignature.equals(newTrailSignature) || serieTrail == null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds the overlay of the trail already covered, using the navigation percentage from the
     * tracker service's trail-following checker.
     */
    private void setupTrailProgressGraph() {
        GPSTrackerService gpsTrackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        // The overlay is removed when no trail is being followed, when the outside alarm state is
        // non-zero, or while no trail curve exists yet.
        if (gpsTrackerService == null || gpsTrackerService.getTrailFollowingChecker() == null || gpsTrackerService.getOutsideAlarmState() != 0 || dataTrail == null) {
            graph.removeSeries(serieTrailDone);
            serieTrailDone = null;
            return;
        }
        Navigation.Info info = gpsTrackerService.getTrailFollowingChecker().getNavInfo();

        // Multiplies the last point's x by the percentage: for example, a last x of 8000 times
        // 0.25 gives 2000. Missing nav info gives 0, which keeps no points.
        double xDone = dataTrail[dataTrail.length - 1].getX() * (info == null ? 0 : info.getCurrentPercentage());
        DataPoint[] dataPoints;

        ArrayList<DataPoint> tempList = new ArrayList<>();
        // Copies each point whose x is strictly below xDone into the overlay.
        for (int i = 0; i < dataTrail.length; i++) {
            if (dataTrail[i].getX() < xDone) {
                tempList.add(new DataPoint(dataTrail[i].getX(), dataTrail[i].getY()));
            }
        }
        dataPoints = new DataPoint[tempList.size()];
        tempList.toArray(dataPoints);
        if (serieTrailDone == null) {
            serieTrailDone = new LineGraphSeries<>(dataPoints);
            serieTrailDone.setDrawBackground(true);
            // Created in the accent colour; the next forceUpdate recolours it with the trail
            // colour.
            int color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent);
            serieTrailDone.setColor(color);
            serieTrailDone.setBackgroundColor(color);
            graph.addSeries(serieTrailDone);
        } else {
            serieTrailDone.resetData(dataPoints);
        }
    }

    /**
     * Does nothing when no trail curve exists, so the overlay is only removed together with the
     * trail curve.
     */
    private void clearTrailAndProgressGraph() {
        if (serieTrail == null) return;
        graph.removeSeries(serieTrail);
        graph.removeSeries(serieTrailDone);
        serieTrail = null;
        serieTrailDone = null;
        graph.refreshGraphViewportSmartly();
    }

    /**
     * Builds the recording's curve from the record database's location path. When there is no
     * recorder service or no record, it only hides the spinner.
     */
    private void setupRecordGraph() {
        GPSRecorderService gpsRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (gpsRecorderService == null) {
            prgCircle.setVisibility(View.GONE);
            graph.setVisibility(View.VISIBLE);
            return;
        }
        Record openedRecord = gpsRecorderService.getRecord();
        if (openedRecord == null) {
            prgCircle.setVisibility(View.GONE);
            graph.setVisibility(View.VISIBLE);
            return;
        }

        // The spinner replaces the graph only on the first build; later refreshes keep the old
        // curve visible while the job runs.
        if(serieRecord == null){
           prgCircle.setVisibility(View.VISIBLE);
           graph.setVisibility(View.GONE);
        }
        // A job already running, whether trail or record, blocks this one; a later forceUpdate
        // retries.
        if (mAsyncTaskInProgress) return;
        mAsyncTaskInProgress = true;
        LocationPath path = openedRecord.getDatabase().getLocationPath();
        ElevationSmootherJob smootherJob = new ElevationSmootherJob(path, 200, true);
        smootherJob.doJob(new ElevationSmootherJob.Callback() {
            @Override
            public void onJobDone(Object result) {
                // The flag is cleared before the trail check, so a discarded result does not block
                // later jobs.
                mAsyncTaskInProgress = false;
                //Parent trail changed !
                if (mParent.getTrail() != null && mParent.getTrail() != Trail.NONE && mParent.getTrail().getDetails() != null)
                    return;
                DataPoint[] points = (DataPoint[]) result;
                if (serieRecord == null) {
                    serieRecord = new LineGraphSeries<>(points);
                    serieRecord.setDrawBackground(true);
                    int color = TrailStyle.fromRecordPreferences().trailCenterColor;
                    serieRecord.setColor(color);
                    serieRecord.setBackgroundColor(color);
                    graph.addSeries(serieRecord);
                } else {
                    serieRecord.resetData(points);
                }
                dataRecord = points;
                prgCircle.setVisibility(View.GONE);
                graph.setVisibility(View.VISIBLE);
                graph.refreshGraphViewportSmartly();
            }

            @Override
            public void onJobFailed(Exception e) {
                // Removes the record curve and restores the graph, but sets no message text.
                if (serieRecord != null) {
                    graph.removeSeries(serieRecord);
                    serieRecord = null;
                }
                mAsyncTaskInProgress = false;
                prgCircle.setVisibility(View.GONE);
                graph.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called before a trail curve is rebuilt, so a record curve is not left on the graph.
     */
    private void clearRecordGraph() {
        if(serieRecord == null) return;
        graph.removeSeries(serieRecord);
        serieRecord = null;
        graph.refreshGraphViewportSmartly();
    }
}
