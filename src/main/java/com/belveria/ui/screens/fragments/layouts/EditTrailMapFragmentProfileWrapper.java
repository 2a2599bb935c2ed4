/*
 * Shows the elevation profile of the trail being edited in the parent fragment, with min and max
 * altitude labels, a distance label and a filled graph. forceUpdate fills the labels and then
 * calls setupTrailGraph. That method runs ElevationSmootherJob on the trail trace. The job's
 * callback creates or refills the single line series and rescales the viewport.
 * mAsyncTaskInProgress merges overlapping requests into the job already running. When the trail
 * has no details or no trace, the graph is emptied and the no-graph message is shown instead.
 */
package com.belveria.ui.screens.fragments.layouts;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.maps.LocationPath;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;
import com.belveria.data.Trail;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.service.ElevationSmootherJob;
import com.belveria.ui.screens.fragments.EditTrailMapFragment;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.List;

public class EditTrailMapFragmentProfileWrapper
{
	private EditTrailMapFragment mParent;
	/**
	 * Set when a smoothing job starts and cleared in both callbacks. A forceUpdate made during
	 * that time starts no new job, so the graph shows the path read when the running job began.
	 */
	private boolean mAsyncTaskInProgress = false;

	public GraphView graph;
	public TextView txtMinAltitude;
	public TextView txtMaxAltitude;
    public TextView txtDistance;
	public CircularProgressView prgCircle;
	public TextView txtNoGraph;

	/**
	 * The only series ever added to the graph. Null means it is not on the graph. dataTrail holds
	 * the points last delivered by a successful job.
	 */
	public LineGraphSeries<DataPoint> serieTrail;
	public DataPoint[] dataTrail;

	public EditTrailMapFragmentProfileWrapper(EditTrailMapFragment parent, ViewGroup root)
	{
		mParent = parent;

		graph = (GraphView) root.findViewById(R.id.graph);
		// Hides the legend, the axis labels and the grid, leaving only the filled curve.
		graph.getLegendRenderer().setVisible(false);
		graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
		graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
		graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
		graph.getLegendRenderer().setPadding(0);

		txtMinAltitude = (TextView) root.findViewById(R.id.txtMinAltitude);
		txtMaxAltitude = (TextView) root.findViewById(R.id.txtMaxAltitude);
        txtDistance = (TextView) root.findViewById(R.id.txtDistance);
		prgCircle = (CircularProgressView) root.findViewById(com.fenvelin.universal.R.id.prgCircle);
		txtNoGraph = (TextView) root.findViewById(R.id.txtNoGraph);
	}

	public void forceUpdate() {
		Trail trail = (Trail) mParent.getTrail();

		// After removeAllSeries, the refreshGraphViewport call returns at once because the graph
		// has no series left.
		if (trail.getDetails() == null || trail.getDetails().getTrace() == null) {
			txtMinAltitude.setText("");
			txtMaxAltitude.setText("");
            txtDistance.setText("");
			graph.removeAllSeries();
			serieTrail = null;
			refreshGraphViewport();
			txtNoGraph.setVisibility(View.VISIBLE);
			return;
		}

		txtNoGraph.setVisibility(View.GONE);

		Integer minA = trail.getDetails().getMinAltitude();
		Integer maxA = trail.getDetails().getMaxAltitude();

		DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
		// A null altitude gives a blank label rather than a number.
		if (minA != null) {
			txtMinAltitude.setText(formatter.format(minA.intValue()));
		} else {
			txtMinAltitude.setText("");
		}
		if (maxA != null) {
			txtMaxAltitude.setText(formatter.format(maxA.intValue()));
		} else {
			txtMaxAltitude.setText("");
		}

        formatter = DistanceFormatterFactory.getDistanceFormatter(5);
        txtDistance.setText(formatter.format(trail.getDistance().longValue()));


		TrailStyle trailStyle = TrailStyle.fromTrailPreferences();
		int trailColor = trailStyle.trailCenterColor;

		// Recolors an existing series right away, so a changed trail style shows before the new
		// smoothing result arrives.
		if (serieTrail != null) {
			serieTrail.setColor(trailColor);
			serieTrail.setBackgroundColor(Color.argb(100, Color.red(trailColor), Color.green(trailColor), Color.blue(trailColor)));
		}

		setupTrailGraph();
	}

	private void setupTrailGraph() {
		prgCircle.setVisibility(View.VISIBLE);
		graph.setVisibility(View.GONE);
		// The spinner is shown and the graph hidden even on this early return, because the running
		// job's callback restores both.
		if (mAsyncTaskInProgress) return;
		mAsyncTaskInProgress = true;
		// Relies on forceUpdate having already checked that the details and trace are not null.
		LocationPath trailPath = ((Trail) mParent.getTrail()).getDetails().getTrace().toLocationPath();

		new ElevationSmootherJob(trailPath, 500, true).doJob(new ElevationSmootherJob.Callback() {
			@Override
			public void onJobDone(Object results) {
				DataPoint[] data = (DataPoint[]) results;
				// The first result creates the series with a fill of alpha 100 out of 255 in the
				// trail color. Later results go through resetData, so the series keeps its colors.
				if (serieTrail == null) {
					serieTrail = new LineGraphSeries<DataPoint>(data);

					{
						serieTrail.setDrawBackground(true);
						TrailStyle ts = TrailStyle.fromTrailPreferences();
						int trailColor = ts.trailCenterColor;
                        serieTrail.setColor(trailColor);
                        serieTrail.setBackgroundColor(Color.argb(100, Color.red(trailColor), Color.green(trailColor), Color.blue(trailColor)));
						graph.addSeries(serieTrail);
					}
				} else {
					serieTrail.resetData(data);
				}
				dataTrail = data;
				mAsyncTaskInProgress = false;
				prgCircle.setVisibility(View.GONE);
				graph.setVisibility(View.VISIBLE);
				refreshGraphViewport();
			}

			@Override
			public void onJobFailed(Exception e) {
				if (serieTrail != null) {
					graph.removeSeries(serieTrail);
					serieTrail = null;
				}
				mAsyncTaskInProgress = false;
				prgCircle.setVisibility(View.GONE);
				graph.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The X axis runs from 0 to the largest highest-X value of all series. Because max starts at
	 * 0, the upper X bound is never below 0.
	 */
	private void refreshGraphViewport() {
		List<Series> series = graph.getSeries();
		if (series.size() == 0) return;

		double min;
		double max;

		max = 0;
		for (int s = 0; s < series.size(); s++) {
			double serieMax = series.get(s).getHighestValueX();

			if (max < serieMax)
				max = serieMax;
		}

		graph.getViewport().setXAxisBoundsManual(true);
		graph.getViewport().setMinX(0);
		graph.getViewport().setMaxX(max);

		// Double.MIN_VALUE is the smallest positive double, so the Y maximum never ends up below
		// zero.
		max = Double.MIN_VALUE;
		min = Double.MAX_VALUE;
		for (int s = 0; s < series.size(); s++) {
			double serieMax = series.get(s).getHighestValueY();
			double serieMin = series.get(s).getLowestValueY();

			// A series whose highest and lowest Y are both 0 does not count toward the Y bounds.
			if (serieMax != 0 || serieMin != 0) {
				if (max < serieMax)
					max = serieMax;

				if (min > serieMin)
					min = serieMin;
			}
		}

		// If every series was skipped, the Y axis is left to automatic bounds.
		if (min > max) {
			graph.getViewport().setYAxisBoundsManual(false);
			graph.invalidate();
			return;
		}

		// Example: min 200 and max 700 give a range of 500 and a margin of about 50, so the Y axis
		// spans about 150 to 750.
		double range = (max - min);
		double margin = range * 0.10f;
		graph.getViewport().setYAxisBoundsManual(true);
		// At least one series was counted here, so min does not exceed max.
		graph.getViewport().setMinY(min - margin);
		graph.getViewport().setMaxY(max + margin);

		// Redraws the graph with the new bounds.
		graph.invalidate();
	}
}
