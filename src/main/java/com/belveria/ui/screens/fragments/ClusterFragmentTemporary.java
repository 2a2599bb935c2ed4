/*
 * Shows two shortcut tiles. One collapses the main map's bottom sheet and switches MainActivity to
 * tab 1; the other opens DiscoverMapActivity. The trail count text is supplied from outside
 * through updateTrailsCount, and getScrollableView exposes the scroll container. The
 * OnFragmentInteractionListener callbacks have empty bodies, so child events are accepted and
 * ignored. The tab switch works only when this fragment sits inside a parent fragment within a
 * MainActivity.
 */
package com.belveria.ui.screens.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.belveria.ui.screens.DiscoverMapActivity;
import com.belveria.ui.screens.MainActivity;

/**
 * Ecran des clusters, avec des raccourcis vers l'onglet de découverte et la carte des sentiers proches.
 */
@Deprecated
public class ClusterFragmentTemporary extends Fragment implements OnFragmentInteractionListener {

    public final static int REQUEST_BARCODE_ACTIVITY = 2022;


    private FrameLayout cvPremium, cvNearTrails;
    private TextView txtTrailsCount;
    private NestedScrollView nsvMain;

    public ClusterFragmentTemporary() {
        // Required empty public constructor
    }

    public static ClusterFragmentTemporary newInstance() {
        ClusterFragmentTemporary fragment = new ClusterFragmentTemporary();
        // Setting an empty bundle means getArguments returns a non-null value.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.fragment_cluster_fragment_temporary, container, false);

        // Views are kept in fields so updateTrailsCount and getScrollableView can use them after
        // creation.
        txtTrailsCount = (TextView) V.findViewById(R.id.txtTrailsCount);

        cvPremium = (FrameLayout) V.findViewById(R.id.cvPremium);
        cvPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDiscoverTab();
            }
        });

        cvNearTrails = (FrameLayout) V.findViewById(R.id.cvNearTrails);
        cvNearTrails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The near-trails tile opens the map as a separate activity instead of switching
                // tabs.
                Intent i = new Intent(getActivity(), DiscoverMapActivity.class);
                startActivity(i);
            }
        });
        nsvMain = V.findViewById(R.id.nsvMain);

        return V;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {

    }

    @Override
    public void onFragmentDetached(Fragment fragment) {

    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri actionUri, Object object) {

    }

    public void goToDiscoverTab() {
        // Does nothing without a parent fragment or an attached activity. The activity is cast to
        // MainActivity, so any other host fails on that cast.
        if(getParentFragment() == null)return;
        if(getActivity() == null)return;
        ((MainActivity)getActivity()).getMapFragment().collapseBottomSheetFragment();
        BottomSheetFragment bottomFragment = ((MainActivity)getActivity()).getMapFragment().getBottomSheetFragment();
        ((MainActivity)getActivity()).onFragmentInteraction(bottomFragment, Uri.parse("event://paneCollapsed"), null);

        ((MainActivity)getActivity()).setCurrentTab(1);

    }

    public void updateTrailsCount(CharSequence txt){

        // A count sent before onCreateView is dropped, not stored, so the caller must send it
        // again once the view exists.
        if(txtTrailsCount == null)return;
        txtTrailsCount.setText(txt);
    }

    public View getScrollableView() {
        // Returns null until onCreateView has run.
        return nsvMain;
    }
}
