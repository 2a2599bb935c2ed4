/*
 * Shows elevation measures in a bottom-sheet panel that has a small form and an expanded form,
 * each filled by its own view wrapper. forceUpdate reads the opened trail from the map fragment
 * and the current record from the GPS recorder service, stores both for the wrappers to read
 * through getTrail and getRecord, and then refreshes only the form now showing. The expanded form
 * also lists record measures in a RecyclerView, and a new adapter replaces the old one whenever
 * the record is set or cleared. Between onStartDisplay and onStopDisplay the fragment listens to
 * recorder service events and refreshes itself on each record update.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.util.ArrayUtils;
import com.belveria.data.Record;
import com.belveria.data.Trail;
import com.belveria.data.adapters.MeasureRecyclerViewAdapter;
import com.belveria.data.managers.RecordManager;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.service.GPSRecorderService;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.fragments.layouts.ElevationExpandedViewWrapper;
import com.belveria.ui.screens.fragments.layouts.ElevationSmallViewWrapper;

public class ElevationExpandableFragment extends ExpandableFragment implements ServiceEventListener {
	private OnFragmentInteractionListener mListener;



	private ScrollView nsvMain2;

	private RecyclerView rcvMeasures;
	private Record mRecord;
	private Trail mTrail;
	private boolean mFactice;
	private ElevationExpandedViewWrapper expandedViewLayout;
	private ElevationSmallViewWrapper smallViewLayout;
	/**
	 * Measure keys passed through MeasurePreferences.include to choose the rows each adapter
	 * shows; both adapter builders use this same list, so the record and empty adapters show the
	 * same rows.
	 */
	private final String[] INCLUDED_VALUES = new String[]{
			"custom.height.uphill",
			"custom.height.downhill",
			"custom.height.total",
			"height.slope",
			"custom.height.max",
			"custom.height.min",
	};


	/**
	 * The flag is stored under "factice" and read back in onCreate, so it survives the fragment
	 * being recreated from its arguments.
	 */
	public static ElevationExpandableFragment newInstance(boolean isFactice) {
		ElevationExpandableFragment fragment = new ElevationExpandableFragment();
		Bundle args = new Bundle();
		args.putBoolean("factice", isFactice);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, mFactice keeps its default of false.
		if (getArguments() != null) {
			mFactice = getArguments().getBoolean("factice", false);
		}
	}

	@Override
	public View getExpandedView(LayoutInflater inflater, ViewGroup container) {
		// With attachToRoot true, inflate returns the container itself, so v and the wrapper below
		// refer to the expanded frame supplied by the base class.
		View v = inflater.inflate(R.layout.fragment_elevation_expandable_expanded, container, true);
		Toolbar toolbar = v.findViewById(com.fenvelin.libs.abo.R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the host to MainActivity; if the map fragment is null, the click does
				// nothing.
				MapFragment mapFragment = (((MainActivity) getActivity()).getMapFragment());
				if(mapFragment != null){
					mapFragment.collapseBottomSheetFragment();
				}
			}
		});

		// mutate gives this drawable its own state, so the white filter does not tint other uses
		// of the same resource.
		Drawable backImage = App.getGlobalResources().getDrawable(R.drawable.ic_arrow_down_black_24dp).mutate();
		backImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(backImage);

		expandedViewLayout = new ElevationExpandedViewWrapper(this, (ViewGroup)v);
		// The list has no adapter until setRecord or clearRecord installs one, so
		// forceUpdateExpanded checks for a null adapter.
		rcvMeasures = v.findViewById(R.id.rcvMeasures);
		rcvMeasures.setHasFixedSize(true);
		rcvMeasures.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), null);
		rcvMeasures.addItemDecoration(dividerItemDecoration);
		// getScrollableView returns null until this method has run.
		nsvMain2 = v.findViewById(R.id.nsvMain2);
			return v;
	}

	@Override
	public View getSmallView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.fragment_elevation_expandable_small, parent, true);
		smallViewLayout = new ElevationSmallViewWrapper(this, (ViewGroup) v);
		return v;
	}

	@Override
	public View getScrollableView() {
		return nsvMain2;
	}

	@Override
	public boolean isFactice() {
		return mFactice;
	}

	@Override
	public void expand() {
		super.expand();


		this.forceUpdateExpanded(((MainActivity) getActivity()).getMapFragment());
	}

	@Override
	public void collapse() {
		super.collapse();
		this.forceUpdateSmall(((MainActivity) getActivity()).getMapFragment());
	}

	@Override
	public void onStartDisplay() {
		// forceUpdate runs only once onCreateView has built both forms, but the listener is always
		// added; onStopDisplay removes it, so each start should be paired with a stop.
		if(getActivity() != null && isLayoutReady()){
			this.forceUpdate(((MainActivity) getActivity()).getMapFragment());
		}
		ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(this);
	}

	@Override
	public void onStopDisplay() {
		ServiceRunner.getRunner(GPSRecorderService.class).removeServiceListener(this);
	}

	@Override
	public String getInitials() {
		return "ALT";
	}

	@Override
	public int getNavigationIndex() {
		return 3;
	}


	@Override
	public void forceUpdate(MapFragment map) {
		// A null service gives mRecord null and an empty adapter, so the wrappers see no record
		// while the trail still comes from the map.
		mTrail = map.getOpenedTrail();
		GPSRecorderService service =  (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
		if(service != null) {
			mRecord = service.getRecord();
			setRecord(mRecord);
		} else {
			mRecord = null;
			clearRecord();
		}
		// isExpanded is false when there is no bottom sheet, so in that case the small form is
		// refreshed.
		if(!this.isExpanded()){
			this.forceUpdateSmall(map);
		} else {
			this.forceUpdateExpanded(map);
		}
	}

	public boolean isExpanded(){
		if(getBottomSheetFragment() == null){
			return false;
		}
		return getBottomSheetFragment().isExpanded();
	}

	public Trail getTrail(){
		return mTrail;
	}
	public Record getRecord(){
		return mRecord;
	}

	private void forceUpdateSmall(MapFragment map){
		if(this.smallViewLayout != null){
			this.smallViewLayout.forceUpdate(map);
		}
	}
	private void forceUpdateExpanded(MapFragment map){
		if(this.expandedViewLayout != null){
			this.expandedViewLayout.forceUpdate(map);
		}
		// The adapter is refreshed only after setAdapterForRecord or clearRecordAdapter has
		// installed one.
		if(rcvMeasures != null && rcvMeasures.getAdapter() != null) {
			((MeasureRecyclerViewAdapter) rcvMeasures.getAdapter()).forceRefresh();
		}

	}
	public void setRecord(Record record) {
		// A null record shows the empty adapter, and a null rcvMeasures means the expanded form is
		// not built yet, so there is nothing to update.
		if(record == null){
			clearRecord();
			return;
		}
		if(rcvMeasures == null){
			return;
		}
		setAdapterForRecord(record);

	}

	public void clearRecord() {
		if(rcvMeasures == null){
			return;
		}
		clearRecordAdapter();
	}


	private void setAdapterForRecord(Record record){
		// Handler() binds to the calling thread's looper and runs the adapter swap 50 ms later, so
		// rcvMeasures and the activity are read when the Runnable runs, not when it is posted.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Item click handlers are empty, so tapping or long-pressing a measure row does
				// nothing.
				MeasureRecyclerViewAdapter measureRecyclerViewAdapter = new MeasureRecyclerViewAdapter(getActivity(),  record, MeasurePreferences.include(ArrayUtils.buildArrayList(INCLUDED_VALUES)), 3);
				measureRecyclerViewAdapter.setListener(new OnRecyclerViewItemClickListener() {
					@Override
					public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {}
					@Override
					public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
					}
				});
				rcvMeasures.setAdapter(measureRecyclerViewAdapter);
			}
		}, 50);
	}

	/**
	 * Unlike setAdapterForRecord, this swap runs at once; the old adapter is first removed from
	 * RecordManager's listeners, then replaced by one built with a null record.
	 */
	private void clearRecordAdapter(){
		if(rcvMeasures == null){
			return;
		}
		// remove old adapter
		MeasureRecyclerViewAdapter measureRecyclerViewAdapter = (MeasureRecyclerViewAdapter) rcvMeasures.getAdapter();
		RecordManager.instance().removeListener(measureRecyclerViewAdapter);

		measureRecyclerViewAdapter = new MeasureRecyclerViewAdapter(getActivity(),  null, MeasurePreferences.include(ArrayUtils.buildArrayList(INCLUDED_VALUES)), 3);
		measureRecyclerViewAdapter.setListener(new OnRecyclerViewItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
			}
			@Override
			public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {}
		});
		rcvMeasures.setAdapter(measureRecyclerViewAdapter);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onServiceConnected(BaseService service) {

	}

	@Override
	public void onServiceDisconnected() {

	}

	@Override
	public void onEvent(int event, Object params) {
		// Events are dropped while the app is in the background, and only EVENT_RECORD_UPDATED is
		// handled.
		if(App.getLifecycle().isAppInBackground()){
			return;
		}
		switch(event){
			case GPSRecorderService.EVENT_RECORD_UPDATED:
				if(getActivity() != null) {
					// forceUpdate posts a new adapter 50 ms later, so the event below reaches the
					// adapter that is current now, before that swap.
					this.forceUpdate(((MainActivity) getActivity()).getMapFragment());
				}
				if(rcvMeasures != null) {
					MeasureRecyclerViewAdapter measureRecyclerViewAdapter = (MeasureRecyclerViewAdapter) rcvMeasures.getAdapter();
					if(measureRecyclerViewAdapter != null) {
						measureRecyclerViewAdapter.onRecordEvent(event, params);
					}
				}
				break;
		}
	}
}
