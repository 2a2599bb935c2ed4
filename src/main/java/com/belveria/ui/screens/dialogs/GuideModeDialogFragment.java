/*
 * Offers a choice between two guide modes, roadbook and compass, and reports the choice through
 * the host's button-click callback, using code 0 for roadbook and 1 for compass. Roadbook needs
 * the trail-optimized preference and either a premium subscription or a pro trail opened in the
 * GPS tracker controller. When a check fails, this dialog is dismissed and an error dialog is
 * shown instead. Compass has no checks.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Trail;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.GPSTrackerServiceController;

public class GuideModeDialogFragment extends DialogFragment implements GLVDialog {

	/**
	 * These values match the codes sent to onDialogButtonClick by the two select methods.
	 */
	public static final int ROADBOOK = 0;
	public static final int COMPASS = 1;

	private int mTag;

	public static GuideModeDialogFragment newInstance(int tag)
	{
		GuideModeDialogFragment fragment = new GuideModeDialogFragment();
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getDialogTag() {
		return mTag;
	}

	public void show(FragmentActivity activity){
		if(!(activity instanceof ActivityDialogListener)){
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		}

		show(activity.getSupportFragmentManager(), "dialog");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mTag = getArguments().getInt("tag");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
		builder.setTitle(R.string.dialog_title_guide_mode);
		// The only button is labelled cancel and just dismisses without notifying the host.
		builder.setPositiveButton(android.R.string.cancel, (dialog, which) -> dismiss());

		builder.setView(getContentView(getActivity()));

		return builder.create();
	}

	private View getContentView(Context context)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_guide_mode, null);

		// Buttons
		LinearLayout btnSmart = (LinearLayout)view.findViewById(R.id.llSmart);
		LinearLayout btnCap = (LinearLayout)view.findViewById(R.id.llCap);

		Trail trail = GPSTrackerServiceController.instance().getOpenedTrail();
		boolean isPremium = SubscriptionUtils.isPremium();
		// Access means premium, or an opened trail marked pro; no opened trail counts as not pro.
		boolean purchaseAccept = isPremium || (trail != null && trail.isPro());

		// Without access the roadbook option is only dimmed, not disabled; selectRoadbookMode
		// checks again when it is clicked.
		if(!purchaseAccept){
			btnSmart.setAlpha(0.5f);
		}

		btnSmart.setOnClickListener(v -> selectRoadbookMode());
		btnCap.setOnClickListener(v -> selectCompassMode());

		return view;
	}

	private void selectRoadbookMode(){
		// Optimization is checked first, then access, so an unoptimized trail shows the
		// optimization error even for premium users.
		if(!App.getPreferences().getBoolean("app.logic.trail.isOptimized", false)){
			dismiss();
			new DialogBuilder(getActivity(), -100).setCaption(R.string.error_not_optimized_trail).setButtons(
					new int[]{android.R.string.ok}).build();
		}
		else{
			// Access is re-read at click time, so changes made after the view was built are taken
			// into account.
			Trail trail = GPSTrackerServiceController.instance().getOpenedTrail();
			boolean isPremium = SubscriptionUtils.isPremium();
			boolean purchaseAccept = isPremium || (trail != null && trail.isPro());

			if (!purchaseAccept) {
				dismiss();
				new DialogBuilder(getActivity(), -100).setCaption(R.string.error_not_premium_feature)
						.setButtons(new int[]{android.R.string.ok}).build();
			} else {
				// The host is notified only if it implements the callback, and the dialog is
				// dismissed either way.
				if (getActivity() instanceof ActivitySimpleDialogListener) {
					((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(this, 0);
				}

				dismiss();
			}
		}
	}

	/**
	 * Compass mode is always allowed and reports code 1.
	 */
	private void selectCompassMode(){
		if(getActivity() instanceof ActivitySimpleDialogListener){
			((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(this, 1);
		}

		dismiss();
	}

	@Override
	public Bundle getBundle() {
		return null;
	}
}
