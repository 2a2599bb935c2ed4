/*
 * Drives a bottom navigation panel inside the flNavigationAndy frame. It switches between a
 * warning banner and the roadbook and summary rows, turns a direction arrow toward the tracker
 * service's current roadbook instruction, and fills a remaining-time label. The refresh methods
 * fetch the running services through ServiceRunner. They return without changing anything when a
 * service, the trail-following checker or the parent's navigation readiness is missing.
 * lastArrowRotation carries the arrow angle from one refreshRoadbook call to the next, so each
 * animation starts where the previous one ended. Tapping the panel asks the tracker service to run
 * its synthesis.
 */
package com.belveria.ui.screens.fragments.layouts;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.OrientationInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.util.ArrayUtils;
import com.belveria.data.Record;
import com.belveria.data.measure.MeasureDisplayer;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.TextDisplay;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.screens.fragments.TrailExpandableFragment;

import java.text.DecimalFormat;

public class AndyBottomNavigationViewWrapper
{
	private TrailExpandableFragment parent;

	private FrameLayout rootView;
	private LinearLayout llRoadbook;
	private ImageView imgRoadbook;
	private TextView txtRoadbook;
	private LinearLayout llNavigationSummary;
	private LinearLayout llWarningOut;
	private TextView txtWarningOut;
	private TextView txtTimeRemaining;
	/**
	 * Raw direction, in degrees, of the last arrow drawn. It starts at 0, so the first animation
	 * turns from 0.
	 */
	private float lastArrowRotation;

	public AndyBottomNavigationViewWrapper(TrailExpandableFragment parent, ViewGroup root)
	{
		this.parent = parent;

		rootView = (FrameLayout)root.findViewById(R.id.flNavigationAndy);
		llRoadbook = (LinearLayout) rootView.findViewById(R.id.llRoadbook);
		imgRoadbook = (ImageView) rootView.findViewById(R.id.imgRoadbook);
		imgRoadbook.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
		txtRoadbook = (TextView) rootView.findViewById(R.id.txtRoadbook);
		llNavigationSummary = (LinearLayout) rootView.findViewById(R.id.llNavigationSummary);
		// When the tracker service is not running, a tap does nothing.
		rootView.setOnClickListener((View v) -> {
			GPSTrackerService trackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
			if (trackerService == null) return;
			trackerService.runSynthesis();
		});

		llWarningOut = (LinearLayout) rootView.findViewById(R.id.llWarningOut);
		txtWarningOut = (TextView) rootView.findViewById(R.id.txtWarningOut);

		txtTimeRemaining = (TextView) rootView.findViewById(R.id.txtTimeRemaining);
	}

	public void show() {
		rootView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		rootView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Undoes any of the display methods below by bringing back the roadbook and summary rows and
	 * hiding the banner.
	 */
	public void hideMessages() {
		llRoadbook.setVisibility(View.VISIBLE);
		llNavigationSummary.setVisibility(View.VISIBLE);
		llWarningOut.setVisibility(View.INVISIBLE);
	}

	/**
	 * The three banner methods share one visibility pattern and differ only in the message string.
	 * INVISIBLE keeps each row's layout space, so the panel does not change size when a message
	 * appears.
	 */
	public void displayOutOfTrail() {
		llNavigationSummary.setVisibility(View.INVISIBLE);
		llWarningOut.setVisibility(View.VISIBLE);
		txtWarningOut.setText(R.string.word_outside_of_trail);
		llRoadbook.setVisibility(View.INVISIBLE);
	}

	public void displaySearchGPS() {
		llNavigationSummary.setVisibility(View.INVISIBLE);
		llWarningOut.setVisibility(View.VISIBLE);
		txtWarningOut.setText(R.string.word_searching_gps);
		llRoadbook.setVisibility(View.INVISIBLE);
	}

	public void displayJoinTrail() {
		llNavigationSummary.setVisibility(View.INVISIBLE);
		llWarningOut.setVisibility(View.VISIBLE);
		txtWarningOut.setText(R.string.word_join_trail);
		llRoadbook.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each guard returns before any view is touched, so a skipped refresh leaves the arrow at its
	 * last angle. Only OrientationInstruction values are drawn, and any other instruction type
	 * also leaves the arrow unchanged.
	 */
	public void refreshRoadbook() {
		GPSTrackerService trackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
		if (trackerService == null) return;

		if (trackerService.getTrailFollowingChecker() == null) return;

		if (parent.getParentFragment() == null)
			return;

		if (!parent.isReadyForNavigation())
			return;

		if (llRoadbook == null)
			return;

		Navigation.Instruction instruction = trackerService.getTrailFollowingChecker().getRoadbookInstruction();
		if (!(instruction instanceof OrientationInstruction)) return;

		OrientationInstruction orientationInstruction = (OrientationInstruction)instruction;

		double direction = orientationInstruction.getDirection();
		double nextRotation = direction;
		double prevRotation = lastArrowRotation;

		imgRoadbook.setVisibility(View.VISIBLE);
		txtRoadbook.setVisibility(View.VISIBLE);
		imgRoadbook.setImageResource(R.drawable.img_arrow);

		// Example: prev 350 and next 10 differ by 340. The smaller angle is next, so it becomes
		// 370, and the arrow turns 20 degrees from 350 to 370 instead of 340 degrees backwards.
		if (Math.abs(prevRotation - nextRotation) > 180) {
			// Rotate the short way round by shifting the smaller angle by a full turn
			if (Math.min(prevRotation, nextRotation) == prevRotation) {
				prevRotation += 360;
			} else {
				nextRotation += 360;
			}
		}

		RotateAnimation anim = new RotateAnimation((float)prevRotation, (float)nextRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(500);
		// Keeps the arrow at its end angle once the animation finishes. Without this it would snap
		// back to the drawable's own orientation.
		anim.setFillAfter(true);

		float orientationAngleForUser = orientationInstruction.getAngleForUser();
		// Uses the default-locale number format with no fraction digits, so an angle of 12.6 is
		// shown as "13°".
		DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
		decimalFormat.setMinimumFractionDigits(0);
		decimalFormat.setMaximumFractionDigits(0);
		String orientationAngleForUserStr = decimalFormat.format(orientationAngleForUser);
		txtRoadbook.setText(orientationAngleForUserStr + "°");

		imgRoadbook.startAnimation(anim);

		// Stores the unshifted direction, not the value raised by 360, so the next comparison uses
		// the instruction's own angle.
		lastArrowRotation = (float)direction;
	}

	/**
	 * Only the tracker service is required here. A missing recorder service passes a null record
	 * to MeasureDisplayer. Only the first display is used, cast to TextDisplay, and "?" is shown
	 * when the measure produces none.
	 */
	public void refreshTimeRemaining() {
		GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
		GPSTrackerService trackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
		if (trackerService == null) return;
		if (trackerService.getTrailFollowingChecker() == null) return;

		if (!parent.isReadyForNavigation())
			return;

		if (txtTimeRemaining == null)
			return;

		Record record = (recorderService == null ? null : recorderService.getRecord());

		MeasureDisplayer displayer = new MeasureDisplayer(record, MeasurePreferences.include(ArrayUtils.buildArrayList(new String[]{"custom.time.remaining"})));
		if (!displayer.getDisplays().isEmpty()) {
			TextDisplay t = (TextDisplay) displayer.getDisplays().get(0);
			txtTimeRemaining.setText(t.getValue());
		} else {
			txtTimeRemaining.setText("?");
		}
	}
}
