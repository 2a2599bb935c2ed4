/*
 * Shows a main trace with start and end flags over an optional greyed trace, so the two can be
 * compared. Setting either trace converts it to a MapEngineTrace, removes every marker and
 * rebuilds them all. setStyle and setTraceVisible only restyle the existing lines through
 * updateRendering. build reads the style's colours, so a style must be set before either trace
 * setter is called. The greyed line's look always comes from TrailStyle.greyed(), not from the set
 * style.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.BitmapFactory;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.DriverManager;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.MapEngineTrace;
import com.belveria.data.Trace;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;

public class TraceComparisonLayer extends ObjectLayer {
	private MapEngineTrace trace;
	private MapEngineTrace greyedTrace;
	private TrailStyle style;
	private GLine greyedLine;
	private GLine line;
	private GMarker startMarker;
	private GMarker endMarker;
	private boolean traceVisible = true;

	public void setTrace(Trace trace) {
		this.trace = trace == null ? null : new MapEngineTrace(trace.toLocationPath());
		this.clear();
		this.build();
	}

	/**
	 * Returns the converted copy made in setTrace, not the object that was passed in.
	 */
	public Trace getTrace() {
		return this.trace;
	}

	public void setGreyedTrace(Trace trace) {
		this.greyedTrace = trace == null ? null : new MapEngineTrace(trace.toLocationPath());
		this.clear();
		this.build();
	}

	public Trace getGreyedTrace() {
		return this.greyedTrace;
	}

	public void setStyle(TrailStyle style) {
		this.style = style;
		this.updateRendering();
	}

	public TrailStyle getStyle() {
		return this.style;
	}

	/**
	 * Removing each marker and nulling its field lets build run repeatedly without leaving stale
	 * lines or flags on the layer.
	 */
	private void clear() {
		if (this.greyedLine != null) {
			removeMarker(greyedLine);
			greyedLine = null;
		}
		if (this.line != null) {
			removeMarker(line);
			line = null;
		}
		if (this.startMarker != null) {
			removeMarker(startMarker);
			startMarker = null;
		}
		if (this.endMarker != null) {
			removeMarker(endMarker);
			endMarker = null;
		}
	}

	private void build() {
		clear();

		// Tracé grisé
		greyedLine = DriverManager.getMarkerFactory(App.getApplication()).newLine();
		greyedLine.setStrokeColor(TrailStyle.greyed().trailCenterColor);
		greyedLine.setZIndex(270);
		// These widths are provisional: every exit of build ends in updateRendering, which
		// replaces them with the style's width converted from dp.
		greyedLine.setStrokeWidth(5f);
		greyedLine.setOutlineWidth(0);
		greyedLine.setOutlineColor(TrailStyle.greyed().trailOutlineColor);

		// The greyed line is always created but only added when a trace exists, so updateRendering
		// still restyles it when nothing is shown.
		if (greyedTrace != null) {
			greyedLine.setPath(greyedTrace.getPath());
			addMarker(greyedLine);
		}

		// Tracé principal
		line = DriverManager.getMarkerFactory(App.getApplication()).newLine();
		line.setStrokeColor(this.style.trailCenterColor);
		// Z-index 280 against 270 keeps the main trace drawn over the greyed one.
		line.setZIndex(280);
		line.setStrokeWidth(5f);
		line.setOutlineWidth(10);
		line.setOutlineColor(this.style.trailOutlineColor);
		line.setVisible(true);

		if (trace != null) {
			line.setPath(trace.getPath());
			addMarker(line);

			// An empty path keeps the empty line but places no flags, since there is no first or
			// last point.
			if (trace.getPath().getCoordinates().size() == 0) {
				this.updateRendering();
				return;
			}

			// Fanions:

			// Fanion de départ:
			final GLatLng startPosition = trace.getPath().getCoordinates().get(0); // Position du fanion
			final GLatLng endPosition = trace.getPath().getCoordinates().get(trace.getPath().getCoordinates().size() - 1); // Position du fanion
			startMarker = DriverManager.getMarkerFactory(App.getApplication()).newMarker();
			startMarker.setAlpha(alpha);
			startMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_startflag));
			// The anchors pin the bottom of each icon: near its left edge (0.15) for the start
			// flag and near its right edge (0.85) for the end flag.
			startMarker.setAnchor(0.15, 1);
			startMarker.setPosition(startPosition);
			startMarker.setAutoPan(false);
			startMarker.setClickable(false);
			startMarker.setVisible(true);
			addMarker(startMarker);

			// Fanion d'arrivée:
			endMarker = DriverManager.getMarkerFactory(App.getApplication()).newMarker();
			endMarker.setAlpha(alpha);
			endMarker.setIcon(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_endflag));
			endMarker.setAnchor(0.85, 1);
			endMarker.setPosition(endPosition);
			endMarker.setAutoPan(false);
			endMarker.setZIndex(499);
			endMarker.setClickable(false);
			endMarker.setVisible(true);
			addMarker(endMarker);
		}

		this.updateRendering();
	}

	private void updateRendering() {
		if (greyedLine != null) {
			greyedLine.setStrokeColor(TrailStyle.greyed().trailCenterColor);
			greyedLine.setOutlineColor(TrailStyle.greyed().trailOutlineColor);
			greyedLine.setStrokeWidth(DPI.toPixels(TrailStyle.greyed().trailWidth));
			greyedLine.setOutlineWidth(DPI.toPixels(TrailStyle.greyed().trailWidth * 1f));
		}
		if (line != null) {
			this.line.setStrokeColor(this.style.trailCenterColor);
			this.line.setOutlineColor(this.style.trailOutlineColor);
			this.line.setStrokeWidth(DPI.toPixels(this.style.trailWidth));
			// The outline gets the same width as the stroke (factor 1).
			this.line.setOutlineWidth(DPI.toPixels(this.style.trailWidth * 1f));
			// Hiding only takes effect when a greyed trace is set: with greyedTrace null and
			// traceVisible false, the line stays visible.
			this.line.setVisible(greyedTrace == null || traceVisible);
		}
	}

	/* Pour cacher ou afficher le tracé principal */
	public void setTraceVisible(boolean traceVisible) {
		this.traceVisible = traceVisible;
		this.updateRendering();
	}

	public boolean isTraceVisible() {
		return traceVisible;
	}
}
