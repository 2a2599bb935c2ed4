/*
 * Draws an elevation-profile chart with up to three line series and an overlay for the part of the
 * followed trail already covered. The first series comes from the followed trail's trace. The
 * other two come from the active recording's location path and differ only in the flag passed to
 * the smoothing job. Tapping one of three rows flips a display flag, which updateSelectorUI stores
 * in app preferences while recolouring the row icon, and then calls forceUpdate. forceUpdate
 * reloads the flags, greys out rows that have no data source, and builds or clears each series.
 * Each series is built from an ElevationSmootherJob result, which is added as a new series the
 * first time and replaces the data of the existing series after that.
 */
package com.belveria.ui.screens.fragments.layouts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.util.android.SP;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.belveria.data.Trail;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.service.ElevationSmootherJob;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.fragments.ElevationExpandableFragment;
import com.belveria.ui.screens.fragments.MapFragment;
import com.belveria.ui.views.FenvelinGraphView;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.ArrayList;
import java.util.Objects;

public class ElevationExpandedViewWrapper {
	public FenvelinGraphView graph;
	public CircularProgressView prgCircle;
	public View viewLoader;
	/**
	 * Each series stays null until its first job result arrives. It is set back to null when
	 * cleared or when its job fails, and that null is what setup and clear methods test.
	 */
	public LineGraphSeries<DataPoint> serieTrail;
	public LineGraphSeries<DataPoint> serieTerrain;
	public LineGraphSeries<DataPoint> serieGPS;

	/**
	 * Overlay of the trail points lying before the distance already covered. setupTrailProgress
	 * creates it in the accent colour, and forceUpdate later recolours it with the trail colour.
	 */
	public LineGraphSeries<DataPoint> serieTrailDone;
	public LinearLayout llShowTrail;
	public LinearLayout llShowTerrain;
	public LinearLayout llShowGPS;

	private ElevationExpandableFragment mParent;
	/**
	 * Checked before any smoothing job starts and reset to false in every callback; one flag is
	 * shared by all three series.
	 */
	private boolean mAsyncTaskInProgress = false;

	/**
	 * Last smoothed results; setupTrailProgress reads the final X of dataTrail as the trail's
	 * total distance.
	 */
	public DataPoint[] dataTrail;
	public DataPoint[] dataTerrain;
	public DataPoint[] dataGPS;
	/**
	 * Signature of the trace whose trail graph was last requested. It is null after
	 * clearTrailGraph, which makes shouldUpdateCache ask for a rebuild, and job callbacks compare
	 * against it to drop results for another trace.
	 */
	private String cachedTraceSignature;

	/**
	 * Mirror three preference keys; forceUpdate overwrites them from preferences, so the stored
	 * value, not the field, is what counts.
	 */
	public boolean displayTrail;
	public boolean displayTerrain;
	public boolean displayGPS;

	/**
	 * The container must hold every view id looked up here, or the listener and styling calls
	 * fail. Flags start false and icons stay unstyled until the first tap or forceUpdate.
	 */
	public ElevationExpandedViewWrapper(ElevationExpandableFragment parent, ViewGroup container) {
		this.mParent = parent;

		graph = container.findViewById(R.id.graph);
		prgCircle = container.findViewById(com.fenvelin.universal.R.id.prgCircle);
		viewLoader = container.findViewById(R.id.viewLoader);

		// Both axes truncate the value to long before formatting, so 1234.9 is shown as 1234. X
		// labels use formatter 2 without a unit; Y labels use formatter 4.
		graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
			@Override
			public String formatLabel(double value, boolean isValueX) {
				if (isValueX) {
					DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(2);
					df.setUnitDisplay(false);
					return df.format((long) value);
				} else {
					DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(4);
					return df.format((long) value);

				}
			}
		});

		graph.getGridLabelRenderer().setHighlightZeroLines(false);
		graph.getViewport().setDrawBorder(true);
		graph.getGridLabelRenderer().setTextSize(SP.toPixels(8));
		// Called after the text size change so the renderer applies the new style.
		graph.getGridLabelRenderer().reloadStyles();

		llShowTrail = container.findViewById(R.id.llShowTrail);
		llShowTrail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateSelectorUI writes the new flag to preferences before forceUpdate reads the
				// flags back. With the two calls swapped, forceUpdate would restore the old value
				// and undo the tap.
				displayTrail = !displayTrail;
				updateSelectorUI();
				forceUpdate();
			}
		});

		llShowTerrain = container.findViewById(R.id.llShowTerrain);
		llShowTerrain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayTerrain = !displayTerrain;
				updateSelectorUI();
				forceUpdate();
			}
		});

		llShowGPS = container.findViewById(R.id.llShowGPS);
		llShowGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayGPS = !displayGPS;
				updateSelectorUI();
				forceUpdate();
			}
		});
	}

	/**
	 * Persists each flag and paints its row icon: the trail style colour, the record style colour,
	 * or blue when on, and translucent black when off. mutate() gives this icon its own drawable
	 * state so recolouring does not spread to other views sharing the resource. Each background
	 * must be a GradientDrawable or the cast throws.
	 */
	private void updateSelectorUI() {
		App.getPreferences().putBoolean("app.logic.trailGraph.displayed", displayTrail);
		TrailStyle style = TrailStyle.fromTrailPreferences();
		ImageView icon = (ImageView) llShowTrail.getChildAt(0);
		Drawable background = icon.getBackground().mutate();
		if (displayTrail) {
			GradientDrawable shape = (GradientDrawable) background;
			shape.setColor(style.trailCenterColor);
			icon.setBackground(background);
		} else {
			GradientDrawable shape = (GradientDrawable) background;
			shape.setColor(Color.parseColor("#88000000"));
			icon.setBackground(background);
		}

		App.getPreferences().putBoolean("app.logic.recordGraph.displayed", displayTerrain);
		style = TrailStyle.fromRecordPreferences();
		icon = (ImageView) llShowTerrain.getChildAt(0);
		background = icon.getBackground().mutate();
		if (displayTerrain) {
			GradientDrawable shape = (GradientDrawable) background;
			shape.setColor(style.trailCenterColor);
			icon.setBackground(background);
		} else {
			GradientDrawable shape = (GradientDrawable) background;
			shape.setColor(Color.parseColor("#88000000"));
			icon.setBackground(background);
		}

		App.getPreferences().putBoolean("app.logic.gpsGraph.displayed", displayGPS);
		icon = (ImageView) llShowGPS.getChildAt(0);
		background = icon.getBackground().mutate();
		if (displayGPS) {
			GradientDrawable shape = (GradientDrawable) background;
			shape.setColor(Color.BLUE);
			icon.setBackground(background);
		} else {
			GradientDrawable shape = (GradientDrawable) background;
			shape.setColor(Color.parseColor("#88000000"));
			icon.setBackground(background);
		}
	}

	/**
	 * Shown while a smoothing job runs; callbacks hide it again.
	 */
	public void showLoading() {
		prgCircle.setVisibility(View.VISIBLE);
		viewLoader.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		prgCircle.setVisibility(View.GONE);
		viewLoader.setVisibility(View.GONE);
	}

	/**
	 * Only works when the hosting activity is a MainActivity, because of the cast.
	 */
	public void forceUpdate() {
		MainActivity activity = (MainActivity) mParent.getActivity();
		forceUpdate(activity.getMapFragment());
	}

	/**
	 * Reconciles the chart with preferences and with the available data, one series at a time:
	 * trail, then the two recording series.
	 */
	public void forceUpdate(MapFragment mapFragment) {
		displayTrail = App.getPreferences().getBoolean("app.logic.trailGraph.displayed", false);
		displayTerrain = App.getPreferences().getBoolean("app.logic.recordGraph.displayed", false);
		displayGPS = App.getPreferences().getBoolean("app.logic.gpsGraph.displayed", false);

		updateSelectorUI();

		// The recorder service or its record may be null when nothing is being recorded; then both
		// recording rows are disabled.
		GPSRecorderService gpsRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();

		// The trail series needs a trail that is non-null, not Trail.NONE, and has details.
		if (displayTrail && mParent.getTrail() != null && mParent.getTrail() != Trail.NONE && mParent.getTrail().getDetails() != null) {
			TrailStyle s = TrailStyle.fromTrailPreferences();
			int color = s.trailCenterColor;
			// Existing series are recoloured on every call, so a style changed in preferences
			// shows without recomputing elevations.
			if (serieTrail != null) {
				serieTrail.setColor(color);
				serieTrail.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
			}
			if (serieTrailDone != null) {
				serieTrailDone.setColor(color);
				serieTrailDone.setBackgroundColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
			}
			// With an unchanged trace and an existing series, only the covered-distance overlay is
			// recomputed.
			if(!shouldUpdateCache()) {
				setupTrailProgress();
			} else {
				setupTrailGraph();
				setupTrailProgress();
			}
		} else {
			// When the toggle is off but a trail exists, the row stays usable. With no trail, the
			// flag is forced off, saved, and the row is dimmed to half opacity and disabled.
			if (mParent.getTrail() != null && mParent.getTrail() != Trail.NONE && mParent.getTrail().getDetails() != null) {
				llShowTrail.setAlpha(1);
				llShowTrail.setEnabled(true);
			} else {
				displayTrail = false;
				updateSelectorUI();
				llShowTrail.setAlpha(0.5f);
				llShowTrail.setEnabled(false);
			}
			// Also drops the cached signature, so turning the trail back on starts a fresh job.
			clearTrailGraph();
		}

		if (displayTerrain && gpsRecorderService != null && gpsRecorderService.getRecord() != null) {
			TrailStyle s = TrailStyle.fromRecordPreferences();
			int color = s.trailCenterColor;
			if (serieTerrain != null) {
				serieTerrain.setColor(color);
				serieTerrain.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
			}
			llShowTerrain.setAlpha(1);
			llShowTerrain.setEnabled(true);
			// No cache is checked here, so each forceUpdate with this toggle on starts a new
			// smoothing job.
			setupTerrainGraph();
		} else {
			if (gpsRecorderService != null && gpsRecorderService.getRecord() != null) {
				llShowTerrain.setAlpha(1);
				llShowTerrain.setEnabled(true);
			} else {
				displayTerrain = false;
				updateSelectorUI();
				llShowTerrain.setAlpha(0.5f);
				llShowTerrain.setEnabled(false);
			}
			clearTerrainGraph();
		}

		if (displayGPS && gpsRecorderService != null && gpsRecorderService.getRecord() != null) {
			TrailStyle s = TrailStyle.fromGPSPreferences();
			int color = s.trailCenterColor;
			if (serieGPS != null) {
				serieGPS.setColor(color);
				serieGPS.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
			}
			llShowGPS.setAlpha(1);
			llShowGPS.setEnabled(true);
			setupGPSGraph();
		} else {
			if (gpsRecorderService != null && gpsRecorderService.getRecord() != null) {
				llShowGPS.setAlpha(1);
				llShowGPS.setEnabled(true);
			} else {
				displayGPS = false;
				updateSelectorUI();
				llShowGPS.setAlpha(0.5f);
				llShowGPS.setEnabled(false);
			}
			clearGPSGraph();
		}
	}

	/**
	 * The signature is stored before the in-progress check, so a skipped start still marks this
	 * trace as the current one.
	 */
	private void setupTrailGraph() {
		showLoading();

		cachedTraceSignature = mParent.getTrail().getDetails().getTrace().getSignature();

		if (mAsyncTaskInProgress) return;
		LocationPath trace = mParent.getTrail().getDetails().getTrace().toLocationPath();
		// Captured so the callback can tell whether the trail changed while the job ran.
		final String jobSignature = cachedTraceSignature;

		// Passes 500 as the second argument, and true as the third only when the trail ID is
		// negative.
		new ElevationSmootherJob(trace, 500, mParent.getTrail().getID() < 0).doJob(new ElevationSmootherJob.Callback() {
			@Override
			public void onJobDone(Object result) {
				// A job can finish after the user turned the toggle off. Dropping the result then
				// stops a cleared series from being added again. The loader is still hidden in
				// that case. A result for a trace other than the cached one is dropped too.
				if(!displayTrail) { hideLoading(); return; }
				if (!Objects.equals(jobSignature, cachedTraceSignature)) return;
				DataPoint[] data = (DataPoint[]) result;
				if (serieTrail == null) {
					serieTrail = new LineGraphSeries<>(data);
					serieTrail.setDrawBackground(true);
					TrailStyle s = TrailStyle.fromTrailPreferences();
					int color = s.trailCenterColor;
					serieTrail.setColor(color);
					serieTrail.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
					graph.addSeries(serieTrail);
				} else {
					// resetData keeps the series' colours and its place in the graph and only
					// replaces the points.
					serieTrail.resetData(data);
				}
				dataTrail = data;
				mAsyncTaskInProgress = false;
				graph.refreshGraphViewportSmartly();
				hideLoading();
				// Run after dataTrail is assigned, because the overlay is cut from that array.
				setupTrailProgress();
			}

			@Override
			public void onJobFailed(Exception e) {
				if (serieTrail != null) {
					graph.removeSeries(serieTrail);
					serieTrail = null;
				}

				mAsyncTaskInProgress = false;
				graph.refreshGraphViewportSmartly();
				hideLoading();
			}
		});
	}

	/**
	 * Builds the overlay only when the tracking service runs, has a trail-following checker,
	 * reports an outside-alarm state of 0, and trail data exists; otherwise the overlay is
	 * removed. dataTrail must hold at least one point.
	 */
	private void setupTrailProgress() {
		GPSTrackerService gpsService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
		if (gpsService != null && gpsService.getTrailFollowingChecker() != null && gpsService.getOutsideAlarmState() == 0 && dataTrail != null) {
			Navigation.Info navInfo = gpsService.getTrailFollowingChecker().getNavInfo();
			double end = dataTrail[dataTrail.length - 1].getX();
			// distance already covered along the trail
			double start;
			if (navInfo == null) {
				start = 0;
			} else {
				// With end = 8000 and a current percentage of 0.25, start is 2000. Without
				// navigation info, start is 0 and the overlay is empty.
				start = end * navInfo.getCurrentPercentage();
			}

			ArrayList<DataPoint> params = new ArrayList<>();

			for (int i = 0; i < dataTrail.length; i++) {
				// Strict comparison: a point exactly at start is left out, so start 0 keeps no
				// points.
				if (dataTrail[i].getX() < start) {
					params.add(new DataPoint(dataTrail[i].getX(), dataTrail[i].getY()));
				}
			}

			DataPoint[] p = new DataPoint[params.size()];
			params.toArray(p);

			if (serieTrailDone == null) {
				serieTrailDone = new LineGraphSeries<>(p);
				serieTrailDone.setDrawBackground(true);
				int color = App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent);
				serieTrailDone.setColor(color);
				serieTrailDone.setBackgroundColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
				graph.addSeries(serieTrailDone);
			} else {
				serieTrailDone.resetData(p);
			}
		} else {
			graph.removeSeries(serieTrailDone);
			serieTrailDone = null;
		}
	}

	/**
	 * Acts only when the trail series exists, and removes the overlay with it.
	 */
	private void clearTrailGraph() {
		if (serieTrail != null) {
			graph.removeSeries(serieTrail);
			graph.removeSeries(serieTrailDone);
			serieTrail = null;
			serieTrailDone = null;
			cachedTraceSignature = null;
			graph.refreshGraphViewportSmartly();
		}
	}

	/**
	 * Same flow as the trail graph, using the recording's path with 200 and true as job arguments
	 * and no signature check.
	 */
	private void setupTerrainGraph() {
		GPSRecorderService gpsRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
		if (gpsRecorderService == null) {
			return;
		}
		if (gpsRecorderService.getRecord() == null) return;

		// The loader appears only on the first build; later refreshes keep the old curve visible
		// while the job runs.
		if (serieTerrain == null) showLoading();
		if (mAsyncTaskInProgress) return;
		LocationPath locationPath = gpsRecorderService.getRecord().getDatabase().getLocationPath();
		new ElevationSmootherJob(locationPath, 200, true).doJob(new ElevationSmootherJob.Callback() {
			@Override
			public void onJobDone(Object result) {
				// A result that arrives after the toggle was turned off is ignored, so a cleared
				// series is not added back.
				if(!displayTerrain) return;
				DataPoint[] data = (DataPoint[]) result;
				if (serieTerrain == null) {
					serieTerrain = new LineGraphSeries<>(data);
					serieTerrain.setDrawBackground(true);
					TrailStyle s = TrailStyle.fromRecordPreferences();
					int color = s.trailCenterColor;
					serieTerrain.setColor(color);
					serieTerrain.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
					graph.addSeries(serieTerrain);

				} else {
					serieTerrain.resetData(data);
				}
				dataTerrain = data;
				mAsyncTaskInProgress = false;
				graph.refreshGraphViewportSmartly();
				hideLoading();
			}

			@Override
			public void onJobFailed(Exception e) {
				if (serieTerrain != null) {
					graph.removeSeries(serieTerrain);
					serieTerrain = null;
				}

				mAsyncTaskInProgress = false;
				graph.refreshGraphViewportSmartly();
				hideLoading();
			}
		});
	}

	private void clearTerrainGraph() {
		if (serieTerrain != null) {
			graph.removeSeries(serieTerrain);
			serieTerrain = null;
			graph.refreshGraphViewportSmartly();
		}
	}

	/**
	 * Mirrors setupTerrainGraph, but passes false as the job's third argument and hides the loader
	 * when there is no recording.
	 */
	private void setupGPSGraph() {
		GPSRecorderService gpsRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
		if (serieGPS == null) showLoading();
		if (gpsRecorderService != null && gpsRecorderService.getRecord() != null) {
			if (mAsyncTaskInProgress) return;
			LocationPath locationPath = gpsRecorderService.getRecord().getDatabase().getLocationPath();

			new ElevationSmootherJob(locationPath, 200, false).doJob(new ElevationSmootherJob.Callback() {
				@Override
				public void onJobDone(Object result) {
					if(!displayGPS) return;
					DataPoint[] data = (DataPoint[]) result;
					if (serieGPS == null) {
						serieGPS = new LineGraphSeries<>(data);
						serieGPS.setDrawBackground(true);
						TrailStyle s = TrailStyle.fromGPSPreferences();
						int color = s.trailCenterColor;
						serieGPS.setColor(color);
						serieGPS.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
						graph.addSeries(serieGPS);
					} else {
						serieGPS.resetData(data);
					}
					dataGPS = data;
					mAsyncTaskInProgress = false;
					graph.refreshGraphViewportSmartly();
					hideLoading();
				}

				@Override
				public void onJobFailed(Exception e) {
					if (serieGPS != null) {
						graph.removeSeries(serieGPS);
						serieGPS = null;
					}

					mAsyncTaskInProgress = false;
					graph.refreshGraphViewportSmartly();
					hideLoading();
				}
			});
		} else {
			hideLoading();
		}
	}

	/**
	 * Does nothing when the series was never built or is already cleared.
	 */
	private void clearGPSGraph() {
		if (serieGPS != null) {
			graph.removeSeries(serieGPS);
			serieGPS = null;
			graph.refreshGraphViewportSmartly();
		}

	}

	/**
	 * True when nothing is cached yet, when the trail's trace signature differs from the cached
	 * one, or when the series is missing after a failure or clear. For example, a cached signature
	 * equal to the current one with a live series returns false.
	 */
	private boolean shouldUpdateCache() {
		String traceSignature = mParent.getTrail().getDetails().getTrace().getSignature();
		if(cachedTraceSignature == null || !cachedTraceSignature.equals(traceSignature) || serieTrail == null) {
			return true;
		} else {
			return false;
		}
	}
}
