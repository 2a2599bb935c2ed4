/*
 * Marked deprecated, this fragment only inflates the fragment_cluster layout and keeps no state,
 * arguments or listeners. Its empty public constructor lets the framework recreate it.
 */
package com.belveria.ui.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;

@Deprecated
public class ClusterFragment extends Fragment {


    public ClusterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cluster, container, false);
    }
}
