/*
 * Bottom-sheet panel for the live position beacon, with a small and an expanded layout that always
 * show the same state. Each shows either a ready panel with a share button, or a started panel
 * with the time of the last position sent and the remaining time. forceUpdate picks the panel from
 * the isLive preference and fills the texts. While the panel is displayed, the fragment listens to
 * the BeaconService runner; on each beacon update it pulses both beacon icons and refreshes the
 * texts. Both layouts must be inflated before either path runs, since each writes to both sets of
 * views.
 */
package com.belveria.ui.screens.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.sharers.BeaconSharer;
import com.belveria.service.BeaconService;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class BeaconExpandableFragment extends ExpandableFragment
		implements DataManagerListener, ServiceEventListener {

	private OnFragmentInteractionListener mListener;
	private boolean mFactice;
	private Toolbar toolbar;
	/**
	 * Fields ending in Sm belong to the small layout and fields ending in Ex to the expanded one.
	 * The two layouts use the same view ids, so each set is looked up under its own parent.
	 */
	private ImageView imgBeaconSm;
	private ImageView imgBeaconEx;
	private LinearLayout llBeaconReadySm;
	private Button btnShareSm;
	private LinearLayout llBeaconStartedSm;
	private TextView txtLastPositionSentSm;
	private TextView txtDurationInfoSm;
	private LinearLayout llBeaconStartedEx;
	private LinearLayout llBeaconReadyEx;
	private TextView txtLastPositionSentEx;
	private TextView txtDurationInfoEx;
	private Button btnShareEx;
	private Timer mRefreshTimer;
	private Handler mHandler = new Handler();
	private MapFragment mParentFragment;

	/**
	 * The factice flag is kept in the arguments and returned by isFactice. onCreate falls back to
	 * false when no arguments were set.
	 */
	public static BeaconExpandableFragment newInstance(boolean factice) {
		BeaconExpandableFragment fragment = new BeaconExpandableFragment();
		Bundle args = new Bundle();
		args.putBoolean("factice", factice);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mFactice = getArguments().getBoolean("factice", false);
		}
	}

	@Override
	public View getExpandedView(LayoutInflater inflater, ViewGroup parent) {
		// With attachToRoot set to true, inflate returns parent itself, so the lookups below
		// search everything under parent, not only the new layout.
		View view = inflater.inflate(R.layout.fragment_beacon_expandable_expanded, parent, true);

		toolbar = (Toolbar) view.findViewById(com.fenvelin.libs.abo.R.id.toolbar);

		// The cast assumes the host is MainActivity. The collapse is skipped when that activity
		// has no map fragment.
		toolbar.setNavigationOnClickListener((View v) -> {
			MapFragment mapFragment = ((MainActivity) getActivity()).getMapFragment();
			if (mapFragment != null) mapFragment.collapseBottomSheetFragment();
		});
		Drawable upArrow = App.getGlobalResources().getDrawable(R.drawable.ic_arrow_down_black_24dp);
		// mutate() gives this drawable its own state, so the white filter does not tint other
		// users of the same resource.
		upArrow = upArrow.mutate();
		upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(upArrow);


		this.imgBeaconEx = view.findViewById(R.id.imgBeacon);

		btnShareEx = (Button) view.findViewById(R.id.btnShare);

		btnShareEx.setOnClickListener((View v) ->
		{
			this.shareBeacon();
		});

		llBeaconStartedEx = (LinearLayout) view.findViewById(R.id.llBeaconStarted);
		llBeaconReadyEx = (LinearLayout) view.findViewById(R.id.llBeaconReady);

		txtLastPositionSentEx = (TextView) view.findViewById(R.id.txtLastPositionSent);
		txtDurationInfoEx = (TextView) view.findViewById(R.id.txtDurationInfo);

		return view;
	}

	@Override
	public View getSmallView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.fragment_beacon_expandable_small, parent, true);

		this.imgBeaconSm = view.findViewById(R.id.imgBeacon);

		btnShareSm = (Button) view.findViewById(R.id.btnShare);

		btnShareSm.setOnClickListener((View v)->{
			this.shareBeacon();
		});

		llBeaconStartedSm = (LinearLayout) view.findViewById(R.id.llBeaconStarted);
		llBeaconReadySm = (LinearLayout) view.findViewById(R.id.llBeaconReady);

		txtLastPositionSentSm = (TextView) view.findViewById(R.id.txtLastPositionSent);
		txtDurationInfoSm = (TextView) view.findViewById(R.id.txtDurationInfo);



		return view;
	}

	private void shareBeacon(){
		// Does nothing unless a user is authenticated and has a beacon. Otherwise it opens the
		// share dialog for that beacon, with a BeaconSharer bound to the activity.
		User user = UserAuth.authenticatedUser();

		if (user == null || user.getBeacon() == null) return;
		BeaconSharer beaconSharer = new BeaconSharer(this.getActivity());
		ShareMethodDialogFragment shareMethodDialogFragment = ShareMethodDialogFragment.newInstance(-508, getString(R.string.beacon), beaconSharer, user.getBeacon());

		shareMethodDialogFragment.show(getActivity());
	}


	@Override
	public boolean isFactice() {
		return mFactice;
	}

	@Override
	public void onStartDisplay(){
		// Registration follows display rather than the fragment lifecycle, so onEvent fires only
		// while the panel is shown. onStopDisplay must undo it with the same instance.
		ServiceRunner.getRunner(BeaconService.class).addServiceListener(this);
	}

	@Override
	public void onStopDisplay(){
		ServiceRunner.getRunner(BeaconService.class).removeServiceListener(this);
	}

	@Override
	public String getInitials() {
		return "LIVE";
	}

	@Override
	public int getNavigationIndex() {
		return 4;
	}

	@Override
	public View getScrollableView() {
		return null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws when the host does not implement OnFragmentInteractionListener, and otherwise
		// announces the attach. onDetach announces the detach and drops the reference.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
			mListener.onFragmentAttached(this);
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mListener != null) {
			mListener.onFragmentDetached(this);
		}
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Pairs with removeListener in onStop. The three request callbacks below are empty, so
		// nothing here reacts to the events.
		AppDataManager.instance().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		AppDataManager.instance().removeListener(this);
	}

	private void makeBeaconAnimation() {
		// Scales from 1 to 1.3 in 750 ms and, with one reverse repeat, back to 1. One pulse
		// therefore takes 1500 ms, and both icons end at normal size.
		ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1, 1.3f);
		scaleAnimator.setDuration(750);
		scaleAnimator.addUpdateListener(animation -> {
			float scale = (float) animation.getAnimatedValue();
			imgBeaconSm.setScaleX(scale);
			imgBeaconSm.setScaleY(scale);
			imgBeaconEx.setScaleX(scale);
			imgBeaconEx.setScaleY(scale);
		});
		scaleAnimator.setRepeatCount(1);
		scaleAnimator.setRepeatMode(ValueAnimator.REVERSE);
		scaleAnimator.start();
	}

	@Override
	public void onRequestFailed(DataManager manager, int request, Exception e) {

	}

	@Override
	public void onRequestInfo(DataManager manager, int request, Object info) {

	}

	@Override
	public void onRequestSuccess(DataManager manager, int request, Object response) {

	}

	private void updateTexts() {
		BeaconService beaconService = (BeaconService) ServiceRunner.getRunner(BeaconService.class).getService();
		// A missing service and a service that has sent no update both give the no-location
		// message.
		if (beaconService == null || beaconService.getLastUpdateSent() == null) {
			txtLastPositionSentSm.setText(App.getGlobalResources().getString(R.string.message_no_last_location_sent));
			txtLastPositionSentEx.setText(App.getGlobalResources().getString(R.string.message_no_last_location_sent));
		} else {
			String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(beaconService.getLastUpdateSent());
			txtLastPositionSentSm.setText(App.getGlobalResources().getString(R.string.message_last_location_sent_at, timeString));
			txtLastPositionSentEx.setText(App.getGlobalResources().getString(R.string.message_last_location_sent_at, timeString));
		}
		// The end time from preferences is in milliseconds. For example, an end 90,500 ms after
		// now becomes 90 seconds after the integer division, and that is what the formatter
		// receives. If the key is absent the end is 0, so the value is negative.
		long beaconEnd = App.getPreferences().getLong("app.logic.beacon.end", 0);
		long durationMillis = beaconEnd - new Date().getTime();
		DurationFormatter durationFormatter = new DurationFormatter(3, Locale.getDefault());
		String durationString = durationFormatter.format(durationMillis / 1000);
		txtDurationInfoSm.setText(App.getGlobalResources().getString(R.string.message_remaining_time, durationString));
		txtDurationInfoEx.setText(App.getGlobalResources().getString(R.string.message_remaining_time, durationString));
	}

	public void forceUpdate(){
		forceUpdate(((MainActivity)getActivity()).getMapFragment());
	}

	@Override
	public void forceUpdate(MapFragment fragment){
		mParentFragment = fragment;

		// Texts are refreshed only in the live case; the ready panels have nothing to fill.
		if (App.getPreferences().getBoolean("app.logic.isLive", false)) {
			llBeaconStartedSm.setVisibility(View.VISIBLE);
			llBeaconReadySm.setVisibility(View.GONE);
			llBeaconStartedEx.setVisibility(View.VISIBLE);
			llBeaconReadyEx.setVisibility(View.GONE);
			updateTexts();
		} else {
			llBeaconStartedSm.setVisibility(View.GONE);
			llBeaconReadySm.setVisibility(View.VISIBLE);
			llBeaconStartedEx.setVisibility(View.GONE);
			llBeaconReadyEx.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onServiceConnected(BaseService service) {

	}

	@Override
	public void onServiceDisconnected() {

	}

	@Override
	public void onEvent(int eventId, Object object) {
		// Other event ids are ignored.
		if (eventId == BeaconService.EVENT_BEACON_UPDATED) {
			makeBeaconAnimation();
			updateTexts();
		}
	}
}
