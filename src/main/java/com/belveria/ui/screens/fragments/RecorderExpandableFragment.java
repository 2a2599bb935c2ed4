/*
 * Shows live measures of the GPS recording in a bottom-sheet fragment that has two views: a small
 * one, which is a three-span grid of the measures picked by the theme, and an expanded one, which
 * is two vertical lists inside a scroll view fed by the fixed LEFT_VALUES and RIGHT_VALUES keys.
 * Each of the three RecyclerViews gets its own MeasureRecyclerViewAdapter built for the same
 * Record. setRecord and clearRecord replace all three together, and only once all three views
 * exist. Between onStartDisplay and onStopDisplay, a one-second Timer and the GPSRecorderService
 * listener push updates into the current adapters, so those two calls must come in pairs.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.decoration.GridBorderDecoration;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Record;
import com.belveria.data.adapters.MeasureRecyclerViewAdapter;
import com.belveria.data.managers.RecordManager;
import com.belveria.data.measure.DisplayType;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.MeasureTheme;
import com.belveria.data.measure.ObjectDisplay;
import com.belveria.service.GPSRecorderService;
import com.belveria.ui.screens.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RecorderExpandableFragment extends ExpandableFragment implements ServiceEventListener {

    /**
     * Set from the host context in onAttach; changeDisplay sends display-change requests through
     * it and does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    //Themes
    private MeasureTheme mTheme;

    //Layouts
    private RecyclerView rcvRecord;
    /**
     * Left list of the expanded view; it stays null until getExpandedView runs, and until then
     * setRecord, clearRecord and clearRecordAdapter return without doing anything.
     */
    private RecyclerView rcvRecordLeft;
    private RecyclerView rcvRecordRight;
    /**
     * Outer scroll container of the expanded view, handed out by getScrollableView; the two lists
     * inside it have nested scrolling turned off so that this view does the scrolling.
     */
    private NestedScrollView nsvMain3;

    private LinearLayout gridRecords;

    /**
     * Measure keys, in display order, for the left list of the expanded view; they are passed to
     * MeasurePreferences.include each time a left adapter is built, so editing this array changes
     * which rows appear.
     */
    private final String[] LEFT_VALUES = new String[] {"duration", "distance.3d", "custom.speed.instant", "speed.uphill", "custom.speed.pace"};
    /**
     * Measure keys for the right list, used the same way as LEFT_VALUES.
     */
    private final String[] RIGHT_VALUES = new String[] {"distance.registered", "custom.distance.kmEffort", "speed.average", "speed.max", "custom.calories.burnt"};

    /**
     * Non-null only between onStartDisplay and onStopDisplay; the null check in onStartDisplay
     * keeps at most one refresh timer alive.
     */
    Timer mRefreshTimer = null;

    /**
     * Stores the theme in the arguments Bundle under "theme" so that Android restores it when the
     * fragment is re-created; onCreate reads it back into mTheme.
     */
    public static RecorderExpandableFragment newInstance(MeasureTheme theme) {
        RecorderExpandableFragment fragment = new RecorderExpandableFragment();
        Bundle args = new Bundle();
        args.putParcelable("theme", theme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTheme stays null, and that null is what MeasurePreferences.fromTheme
        // later receives.
        if (getArguments() != null) {
            mTheme = getArguments().getParcelable("theme");
        }
    }


    @Override
    public View getExpandedView(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot set to true, the inflater adds the layout to container and returns
        // container itself, so the lookups below search the whole container.
        View view = inflater.inflate(R.layout.fragment_recorder_expandable_expanded, container, true);
        //Toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(com.fenvelin.libs.abo.R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a MainActivity, or this cast fails; the tap does
                // nothing when no map fragment is present.
                MapFragment mapFragment = ((MainActivity) getActivity()).getMapFragment();
                if (null == mapFragment) return;
                mapFragment.collapseBottomSheetFragment();
            }
        });
        //Back button
        Drawable upArrow = App.getGlobalResources().getDrawable(R.drawable.ic_arrow_down_black_24dp).mutate();
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);

        this.rcvRecordLeft = (RecyclerView) view.findViewById(R.id.rcvRecordLeft);
        this.rcvRecordLeft.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
        // Fixed size lets the list skip a full relayout when its adapter contents change, which
        // matters because the adapters update every second.
        this.rcvRecordLeft.setHasFixedSize(true);
        // Scrolling is left to the enclosing NestedScrollView returned by getScrollableView.
        this.rcvRecordLeft.setNestedScrollingEnabled(false);

        this.rcvRecordRight = (RecyclerView) view.findViewById(R.id.rcvRecordRight);
        this.rcvRecordRight.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
        this.rcvRecordRight.setHasFixedSize(true);
        this.rcvRecordRight.setNestedScrollingEnabled(false);

        this.nsvMain3 = (NestedScrollView) view.findViewById(R.id.containerRecordExpanded);

        return view;
    }

    @Override
    public View getSmallView(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot set to true, the returned view is container itself, as in
        // getExpandedView.
        View view = inflater.inflate(R.layout.fragment_recorder_expandable_small, container, true);
        this.rcvRecord = (RecyclerView) view.findViewById(R.id.rcvRecord);
        // Three spans per row in the small grid.
        this.rcvRecord.setLayoutManager(new GridLayoutManager(this.getActivity(), 3));
        GridBorderDecoration decoration = new GridBorderDecoration(DPI.toPixels(1.0F), Color.LTGRAY, 1);
        this.rcvRecord.addItemDecoration(decoration);

        //Fill the adapter
        this.forceUpdate(null);

        return view;
    }

    @Override
    public View getScrollableView() {
        // Null until getExpandedView has run.
        return nsvMain3;
    }

    @Override
    public void onStartDisplay() {
        // The timer is created only when none exists, so calling onStartDisplay twice without
        // onStopDisplay still leaves a single refresh loop.
        if (mRefreshTimer == null) {
            //Start a timer that will refresh with a frequence of 1000ms (1 second)
            mRefreshTimer = new Timer("refreshtimer");
            // With delay 0, the first tick runs at once; with fixed-delay scheduling, each later
            // tick comes about 1000 ms after the previous one ran, and missed ticks are not caught
            // up.
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so the adapters are changed only
                    // inside runOnUiThread; getActivity is null once the fragment is detached, and
                    // that tick is then skipped.
                    if ((rcvRecord != null)&&(rcvRecord.getAdapter() != null)) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(()-> {
                            // All three adapters receive the record held by the grid adapter, so
                            // the two lists always redraw from the same record as the grid.
                            MeasureRecyclerViewAdapter adapter = ((MeasureRecyclerViewAdapter)rcvRecord.getAdapter());
                            ((MeasureRecyclerViewAdapter)rcvRecord.getAdapter()).onRecordEvent(MeasureRecyclerViewAdapter.EVENT_FAST_UPDATE, adapter.getRecord());
                            ((MeasureRecyclerViewAdapter)rcvRecordLeft.getAdapter()).onRecordEvent(MeasureRecyclerViewAdapter.EVENT_FAST_UPDATE, adapter.getRecord());
                            ((MeasureRecyclerViewAdapter)rcvRecordRight.getAdapter()).onRecordEvent(MeasureRecyclerViewAdapter.EVENT_FAST_UPDATE, adapter.getRecord());
                        });
                    }
                }

            }, 0, 1000);
        }

        // Makes every adapter that already exists redraw at once, without waiting for the first
        // timer tick or service event.
        requestRefresh();

        //Start listening to the GPS Service
        ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(this);
    }

    /**
     * Each view is checked on its own, so a missing expanded view does not stop the grid from
     * refreshing.
     */
    private void requestRefresh() {
        if ((this.rcvRecord != null)&&(this.rcvRecord.getAdapter() != null)) {
            ((MeasureRecyclerViewAdapter)this.rcvRecord.getAdapter()).forceRefresh();
        }
        if ((this.rcvRecordLeft != null)&&(this.rcvRecordLeft.getAdapter() != null)) {
            ((MeasureRecyclerViewAdapter)this.rcvRecordLeft.getAdapter()).forceRefresh();
        }
        if ((this.rcvRecordRight != null)&&(this.rcvRecordRight.getAdapter() != null)) {
            ((MeasureRecyclerViewAdapter)this.rcvRecordRight.getAdapter()).forceRefresh();
        }
    }

    @Override
    public void onStopDisplay() {
        // A cancelled Timer cannot take new tasks, so the field is cleared and the next
        // onStartDisplay builds a fresh one; purge drops the cancelled task from the timer's
        // queue.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer.purge();
            mRefreshTimer = null;
        }
        //Stop listeningto the GPS Service
        ServiceRunner.getRunner(GPSRecorderService.class).removeServiceListener(this);
    }

    @Override
    public String getInitials() {
        return "REC";
    }

    @Override
    public void forceUpdate(MapFragment mapFragment) {
        // While recording, the current Record is pulled from the bound GPSRecorderService; if the
        // service is not bound, or has no record yet, the adapters are left as they are. When not
        // recording, all three lists are reset to empty adapters.
        if (RecordManager.isRecording() == true) {
            ServiceRunner basicService = ServiceRunner.getRunner(GPSRecorderService.class);
            if (basicService.getService() == null) return;
            GPSRecorderService gpsRecorderService = ((GPSRecorderService)basicService.getService());
            if (gpsRecorderService.getRecord() == null) return;
            setRecord(gpsRecorderService.getRecord());
        } else {
            clearRecord();
        }
    }

    /**
     * A null record is handled as a clear; before all three views exist, the call does nothing.
     */
    public void setRecord(Record record) {
        if (record == null) {
            clearRecord();
            return;
        }
        if (this.rcvRecord == null) return; //Off for now!
        if (this.rcvRecordLeft == null) return; //Off now!
        if (this.rcvRecordRight == null) return; //Off now!

        //Set the adapter
        setAdapterForRecord(record);

    }

    /**
     * Does nothing unless all three lists exist, the same rule that clearRecordAdapter applies
     * again.
     */
    public void clearRecord() {
        if (this.rcvRecord == null) return; //Off for now!
        if (this.rcvRecordLeft == null) return;
        if (this.rcvRecordRight == null) return;
        clearRecordAdapter();
    }

    private void setAdapterForRecord(Record record) {
        // new Handler() binds to the Looper of the calling thread, so this must be called from a
        // thread that has one; the adapters are swapped 50 ms later, not during this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (rcvRecord.getAdapter() != null) {
                    Record previousRecord = ((MeasureRecyclerViewAdapter)rcvRecord.getAdapter()).getRecord();
                }

                // Fresh adapters are built on every call; the grid takes its measure set from the
                // theme, and in this state none of the three adapters reacts to taps.
                MeasureRecyclerViewAdapter adapter = new MeasureRecyclerViewAdapter(getActivity(), record, MeasurePreferences.fromTheme(mTheme), 2);
                adapter.setListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView.ViewHolder holder) {

                    }

                    @Override
                    public void onItemLongClicked(RecyclerView.ViewHolder holder) {

                    }
                });
                rcvRecord.setAdapter(adapter);

                // The left list shows only the LEFT_VALUES measures, whatever the theme is.
                MeasureRecyclerViewAdapter adapterLeft = new MeasureRecyclerViewAdapter(getActivity(), record, MeasurePreferences.include(ArrayUtils.buildArrayList(LEFT_VALUES)), 1);
                adapterLeft.setListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView.ViewHolder holder) {

                    }

                    @Override
                    public void onItemLongClicked(RecyclerView.ViewHolder holder) {

                    }
                });
                rcvRecordLeft.setAdapter(adapterLeft);

                // The right list shows only the RIGHT_VALUES measures.
                MeasureRecyclerViewAdapter adapterRight = new MeasureRecyclerViewAdapter(getActivity(), record, MeasurePreferences.include(ArrayUtils.buildArrayList(RIGHT_VALUES)), 1);
                adapterRight.setListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView.ViewHolder holder) {

                    }

                    @Override
                    public void onItemLongClicked(RecyclerView.ViewHolder holder) {

                    }
                });
                rcvRecordRight.setAdapter(adapterRight);
            }
        }, 50);

    }

    private void clearRecordAdapter() {
        if (this.rcvRecord == null) return;
        if (this.rcvRecordLeft == null) return;
        if (this.rcvRecordRight == null) return;

        // The outgoing grid adapter is removed from RecordManager's listeners before the empty one
        // takes its place.
        MeasureRecyclerViewAdapter adapter = (MeasureRecyclerViewAdapter) this.rcvRecord.getAdapter();
        RecordManager.instance().removeListener(adapter);

        // A null record gives an adapter with no recording data; in this state, tapping a grid
        // cell sends a display-change request through changeDisplay.
        adapter = new MeasureRecyclerViewAdapter(getActivity(), null, MeasurePreferences.fromTheme(mTheme), 2);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder holder) {
                MeasureRecyclerViewAdapter.ViewHolder vh = (MeasureRecyclerViewAdapter.ViewHolder) holder;
                changeDisplay(vh.listObject, vh.position);
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder holder) {

            }
        });
        this.rcvRecord.setAdapter(adapter);

        MeasureRecyclerViewAdapter adapterLeft = new MeasureRecyclerViewAdapter(getActivity(), null, MeasurePreferences.include(ArrayUtils.buildArrayList(LEFT_VALUES)), 1);
        adapterLeft.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder holder) {

            }
        });
        this.rcvRecordLeft.setAdapter(adapterLeft);

        MeasureRecyclerViewAdapter adapterRight = new MeasureRecyclerViewAdapter(getActivity(), null, MeasurePreferences.include(ArrayUtils.buildArrayList(RIGHT_VALUES)), 1);
        adapterRight.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder holder) {

            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder holder) {

            }
        });
        this.rcvRecordRight.setAdapter(adapterRight);
    }

    @Override
    public void onServiceConnected(BaseService service) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onEvent(int eventCode, Object data) {
        // Events are dropped while the app is in the background; otherwise each event goes to
        // every adapter that exists, so all three views stay in step.
        if (App.getLifecycle().isAppInBackground()) return;
        if (rcvRecord == null) return;
        MeasureRecyclerViewAdapter adapter = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
        MeasureRecyclerViewAdapter adapterLeft = (MeasureRecyclerViewAdapter) rcvRecordLeft.getAdapter();
        MeasureRecyclerViewAdapter adapterRight = (MeasureRecyclerViewAdapter) rcvRecordRight.getAdapter();
        if (adapter != null) adapter.onRecordEvent(eventCode, data);
        if (adapterLeft != null) adapterLeft.onRecordEvent(eventCode, data);
        if (adapterRight != null) adapterRight.onRecordEvent(eventCode, data);
    }

    private void changeDisplay(ObjectDisplay display, int position) {
        if (this.mListener != null) {
            Uri url = Uri.parse("event://changeDisplay?pos=" + position);
            this.mListener.onFragmentInteraction(this, url, display);
        }
    }

    @Override
    public int getNavigationIndex() {
        return 2;
    }

    @Override
    public boolean isFactice() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; otherwise this cast
        // throws ClassCastException during attach.
        mListener = (OnFragmentInteractionListener) context;
    }

    /**
     * Applies newDisplay as a text display at pos in the grid, then in the left and right lists at
     * the same index; it returns early only when the grid has no adapter.
     */
    public void updateMeasureAtPos(int pos, String newDisplay) {
        MeasureRecyclerViewAdapter adapter = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
        if (adapter == null) return;
        adapter.updateDisplayAtPos(pos, newDisplay, DisplayType.TextDisplay, true);
        ((MeasureRecyclerViewAdapter) rcvRecordLeft.getAdapter()).updateDisplayAtPos(pos, newDisplay, DisplayType.TextDisplay, true);
        ((MeasureRecyclerViewAdapter) rcvRecordRight.getAdapter()).updateDisplayAtPos(pos, newDisplay, DisplayType.TextDisplay, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
