/*
 * Shows live measures of the GPS recording in a two-span grid backed by one
 * MeasureRecyclerViewAdapter. setRecord swaps in an adapter for a Record, or an empty one when the
 * record is null. Between onStart and onStop, a one-second Timer and the GPSRecorderService
 * listener push updates into whichever adapter is current. Tapping a cell asks the host activity,
 * through OnFragmentInteractionListener, to change that cell's display, and updateMeasureAtPos
 * applies the display that was chosen.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Record;
import com.belveria.data.adapters.MeasureRecyclerViewAdapter;
import com.belveria.data.managers.RecordManager;
import com.belveria.data.measure.DisplayType;
import com.belveria.data.measure.ObjectDisplay;
import com.belveria.service.GPSRecorderService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RecorderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecorderFragment extends Fragment implements ServiceEventListener {

    /**
     * Set in onAttach and cleared in onDetach, so changeDisplay sends nothing while the fragment
     * is detached.
     */
    private OnFragmentInteractionListener mListener;

    //Layout objects
    private RecyclerView rcvRecord;

    /**
     * Exists only from onStart to onStop; the null check in onStart keeps a single timer.
     */
    Timer mRefreshTimer = null;

    /**
     * The arguments Bundle is left empty, and onCreate reads nothing from it.
     */
    public static RecorderFragment newInstance() {
        RecorderFragment fragment = new RecorderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RecorderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only one timer is created even if onStart runs again before onStop.
        if (mRefreshTimer == null) {
            //Start a timer that will refresh with a frequence of 1000ms (1 second)
            mRefreshTimer = new Timer("refreshtimer");
            // Fixed-rate scheduling with 1000/1000 waits one second before the first tick, then
            // aims at fixed one-second marks, running late ticks back to back to catch up.
            mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The adapter is touched only inside runOnUiThread, where it is read again in
                    // case it was swapped in the meantime.
                    if (rcvRecord.getAdapter() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                MeasureRecyclerViewAdapter adapter = ((MeasureRecyclerViewAdapter)rcvRecord.getAdapter());
                                // Passes the adapter its own record, so it redraws from the data
                                // it already holds.
                                adapter.onRecordEvent(MeasureRecyclerViewAdapter.EVENT_FAST_UPDATE, adapter.getRecord());
                            }
                        });

                    }
                }

            }, 1000, 1000);
        }

        //Start listening to the GPS Service
        ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled Timer cannot be reused, so the field is nulled, letting the next onStart
        // create a new one.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer.purge();
            mRefreshTimer = null;
        }

        //Stop listeningto the GPS Service
        ServiceRunner.getRunner(GPSRecorderService.class).removeServiceListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);

        this.rcvRecord = (RecyclerView) view.findViewById(R.id.rcvRecord);
        // Two spans per row.
        this.rcvRecord.setLayoutManager(new GridLayoutManager(this.getActivity(), 2));

        return(view);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach with a message naming the
        // context; a host that does is told of both attach and detach.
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

    /**
     * A null record clears the grid; before onCreateView has set rcvRecord, the call is ignored.
     */
    public void setRecord(Record record) {
        if (record == null) {
            clearRecord();
            return;
        }
        if (this.rcvRecord == null) return; //Off now!

        //Set the adapter
        setAdapterForRecord(record);
    }

    public void clearRecord() {
        if (this.rcvRecord == null) return; //Off now!
        clearRecordAdapter();
    }

    private void setAdapterForRecord(Record record) {
        // new Handler() uses the Looper of the calling thread, and the new adapter is set 50 ms
        // later; each call builds a new adapter whose cell taps go to changeDisplay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (rcvRecord.getAdapter() != null) {
                    Record previousRecord = ((MeasureRecyclerViewAdapter)rcvRecord.getAdapter()).getRecord();
                }

                MeasureRecyclerViewAdapter adapter = new MeasureRecyclerViewAdapter(getActivity(), record);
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
                rcvRecord.setAdapter(adapter);
            }
        }, 50);

    }

    private void clearRecordAdapter() {
        if (this.rcvRecord == null) return;

        // The old adapter is removed from RecordManager's listeners before the empty one replaces
        // it.
        MeasureRecyclerViewAdapter adapter = (MeasureRecyclerViewAdapter) this.rcvRecord.getAdapter();
        RecordManager.instance().removeListener(adapter);

        adapter = new MeasureRecyclerViewAdapter(getActivity(), null);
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
    }

    @Override
    public void onServiceConnected(BaseService service) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onEvent(int eventCode, Object data) {
        // Events are ignored until the view exists and an adapter has been set.
        if (rcvRecord == null) return;
        MeasureRecyclerViewAdapter adapter = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
        if (adapter == null) return;

        adapter.onRecordEvent(eventCode, data);
    }

    private void changeDisplay(ObjectDisplay display, int position) {
        if (this.mListener != null) {
            Uri url = Uri.parse("event://changeDisplay?pos=" + position);
            this.mListener.onFragmentInteraction(this, url, display);
        }
    }

    /**
     * Applies newDisplay as a text display at pos, and does nothing if no adapter has been set
     * yet.
     */
    public void updateMeasureAtPos(int pos, String newDisplay) {
        MeasureRecyclerViewAdapter adapter = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
        if (adapter == null) return;
        adapter.updateDisplayAtPos(pos, newDisplay, DisplayType.TextDisplay, true);
    }

}
