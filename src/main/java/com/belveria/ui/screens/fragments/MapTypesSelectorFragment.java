/*
 * Presents a checkable list of downloadable map components and reports the current selection to
 * the host after each tap. This fragment fetches its own data. onResume calls refresh, which shows
 * the progress circle and asks the shared AppDataManager for map choices with REQUEST_GET_MAPS.
 * The answer comes back through the DataManagerListener callbacks, which are registered only
 * between onStart and onStop. Selected components are kept in mSelectedMaps, saved with the
 * instance state and reapplied to each new adapter, so a selection survives both recreation and
 * reloads.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.MapComponent;
import com.belveria.data.adapters.CheckableMaptypeAdapter;
import com.belveria.data.managers.AppDataManager;

import java.util.ArrayList;
import java.util.List;

public class MapTypesSelectorFragment extends Fragment implements DataManagerListener {
    /**
     * Request code matched in onRequestSuccess to pick out this fragment's map list among results
     * from the shared manager.
     */
    public static final int REQUEST_GET_MAPS = 60;
    ListView lstMaps;
    CircularProgressView prgCircle;
    BigErrorView bevMaps;

    private OnFragmentInteractionListener mListener;
    /**
     * Only the downloadable subset of the last result; rebuilt on every successful load.
     */
    List<MapComponent> mMaps = null;
    /**
     * Null until restored from saved state or until the first tap sets it from the adapter.
     */
    ArrayList<MapComponent> mSelectedMaps = null;
    CheckableMaptypeAdapter mMapAdapter = null;



    public static MapTypesSelectorFragment newInstance(){
        MapTypesSelectorFragment fragment = new MapTypesSelectorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        if(savedInstanceState != null){
            // Restored selection is held here and applied once the next load builds the adapter.
            mSelectedMaps = savedInstanceState.<MapComponent>getParcelableArrayList("mSelectedMaps");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads back.
        outState.putParcelableArrayList("mSelectedMaps", mSelectedMaps);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_types_selector, container, false);
        lstMaps = view.findViewById(R.id.lstMaps);
        prgCircle = view.findViewById(com.fenvelin.universal.R.id.prgCircle);
        bevMaps = view.findViewById(R.id.bevMaps);
        // Retry from the error view runs the same reload path as onResume.
        bevMaps.setOnRetryListener(new BigErrorView.OnRetryListener() {
            @Override
            public void onRetryClicked() {
                refresh();
            }
        });

        return view;
    }

    /**
     * Sends a mapsSelected event with the adapter's selected components as payload; only called
     * from a row tap, so mMapAdapter already exists.
     */
    private void warnScreen(){
        if(mListener != null)
            mListener.onFragmentInteraction(this, Uri.parse("event://mapsSelected"), mMapAdapter.getSelectedMaps());
    }

    /**
     * Hides the list and error view and shows the progress circle while the request is pending;
     * the result arrives later through onRequestSuccess or onRequestFailed.
     */
    private void refresh(){
        prgCircle.setVisibility(View.VISIBLE);
        bevMaps.hide();
        lstMaps.setVisibility(View.GONE);

        AppDataManager.instance().asyncMapChoices(REQUEST_GET_MAPS);
    }

    /**
     * A reload runs each time the fragment resumes; onStart has already registered the listener by
     * then, so the answer is not missed.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppDataManager.instance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means results that arrive while stopped are not delivered to this
        // fragment.
        AppDataManager.instance().removeListener(this);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Guards against a listener that was never set.
        if(mListener != null)
            mListener.onFragmentDetached(this);
        mListener = null;
    }


    @Override
    public void onRequestInfo(DataManager sender, int requestCode, Object data) {

    }

    @Override
    public void onRequestSuccess(DataManager sender, int requestCode, Object data) {
        // Results for other request codes from the shared manager are ignored.
        if(requestCode == REQUEST_GET_MAPS){
            // Only downloadable maps are listed
            List<MapComponent> maps = (List<MapComponent>) data;
            ArrayList<MapComponent> elevationNames = new ArrayList<>();
            for(MapComponent map : maps) if(map.isDownloadable()) elevationNames.add(map);
            mMaps = elevationNames;

            prgCircle.setVisibility(View.GONE);
            bevMaps.hide();
            lstMaps.setVisibility(View.VISIBLE);

            mMapAdapter = new CheckableMaptypeAdapter(getActivity(), mMaps);
            // Reapplies the kept selection so checked rows survive reloads and recreation.
            if(mSelectedMaps != null) mMapAdapter.addSelections(mSelectedMaps);

            lstMaps.setAdapter(mMapAdapter);
            // A tap toggles row i, copies the adapter's selection into mSelectedMaps so it is
            // saved with state, and then notifies the host.
            lstMaps.setOnItemClickListener((adapterView, view, i, l) -> {
                mMapAdapter.swapSelection(i);
                mSelectedMaps = (ArrayList<MapComponent>) mMapAdapter.getSelectedMaps();
                warnScreen();
            });
        }
    }

    @Override
    public void onRequestFailed(DataManager sender, int requestCode, Exception e) {
        // Runs for any request code: hides the progress circle and list and shows a generic data
        // error, which can be retried through the listener set in onCreateView.
        prgCircle.setVisibility(View.GONE);
        lstMaps.setVisibility(View.GONE);
        bevMaps.setError(getString(R.string.error_obtaining_data), true);
    }
}
