/*
 * Lists map types and saves the one the user taps under the app.map.maptype preference, then
 * finishes the host activity. Loading is driven by the host. Pulling to refresh sends a
 * forceRefresh event URI through OnFragmentInteractionListener, and the host answers by calling
 * feedMapTypes with results or feedError on failure. Both feed methods stop the refresh spinner
 * and hide the progress circle, and they use views bound in onCreateView. The listener reference
 * lives from onAttach to onDetach.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.GLog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.MapComponentGroup;
import com.belveria.data.MapType;
import com.belveria.data.adapters.MapTypeGroupRecyclerViewAdapter;
import com.belveria.utils.MapComponentHelper;

import java.util.ArrayList;

public class MapTypeChoiceFragment extends Fragment {
    RecyclerView rcvMaps;
    SwipeRefreshLayout srlMaps;
    CircularProgressView prgCircle;
    BigErrorView bevMaps;

    /**
     * Host activity, valid only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * The arguments Bundle is left empty; nothing is configured through it.
     */
    public static Fragment newInstance(){
        MapTypeChoiceFragment fragment = new MapTypeChoiceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_type_choice, container, false);
        bevMaps = view.findViewById(R.id.bevMaps);
        prgCircle = view.findViewById(com.fenvelin.universal.R.id.prgCircle);
        rcvMaps = view.findViewById(R.id.rcvMaps);
        // Vertical list with dividers and the custom change animator.
        rcvMaps.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcvMaps.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        rcvMaps.setItemAnimator(new NoFadeItemChangedItemAnimator());

        srlMaps = view.findViewById(R.id.srlMaps);
        srlMaps.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        // The refresh indicator stays on until the host answers through feedMapTypes or feedError.
        srlMaps.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceRefreshContent();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, otherwise attach throws a
        // RuntimeException.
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
        // The host is told before the reference is cleared, so later swipes are dropped by the
        // null check in forceRefreshContent.
        mListener.onFragmentDetached(this);
        mListener = null;
    }

    private void forceRefreshContent(){
        if(mListener != null)
            mListener.onFragmentInteraction(this, Uri.parse("event://forceRefresh"), null);
    }

    /**
     * Each call builds a new adapter from the given list and replaces the one shown, so the list
     * always matches the latest result.
     */
    public void feedMapTypes(ArrayList<MapType> types){
        GLog.i("BackMapsActivity", "request maptypes succeeded");
        srlMaps.setRefreshing(false);
        prgCircle.setVisibility(View.GONE);
        bevMaps.hide();

        MapTypeGroupRecyclerViewAdapter adapter = new MapTypeGroupRecyclerViewAdapter(getActivity(), types);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder holder) {
                // Every holder is cast to the adapter's ViewHolder. Only MapType rows store their
                // id and close the screen; other row objects ignore the tap.
                Parcelable maptype = ((MapTypeGroupRecyclerViewAdapter.ViewHolder)holder).listObject;
                if(maptype instanceof MapType){
                    App.getPreferences().putString("app.map.maptype", ((MapType) maptype).getMaptypeId());
                    getActivity().finish();
                }
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder holder) {

            }
        });
        // Only rows holding a MapComponentGroup react to buy, by showing that group's store dialog
        // on the host activity.
        adapter.setActionListener(new MapTypeGroupRecyclerViewAdapter.OnActionListener() {
            @Override
            public void onBuy(MapTypeGroupRecyclerViewAdapter.ViewHolder holder) {
                Object o = holder.listObject;
                if(o instanceof MapComponentGroup) {
                    MapComponentGroup gift = (MapComponentGroup) o;
                    gift.buildStoreDialog(-476).show(getActivity());
                }
            }
        });


        // Marks the map type currently in use; if there is none, no row is highlighted.
        MapComponentHelper mapHelper = new MapComponentHelper();
        MapType current = mapHelper.getCurrentMaptype();
        if(current != null) adapter.setSelectedMaptypeId(current.getMaptypeId());

        // Set last, after listeners and selection are configured.
        rcvMaps.setAdapter(adapter);
    }

    /**
     * Hides the progress circle, stops the refresh spinner and shows the error.
     */
    public void feedError(GLVError error){
        GLog.i("BackMapsActivity", "request maptypes failed");
        srlMaps.setRefreshing(false);
        prgCircle.setVisibility(View.GONE);
        bevMaps.setError(error);
    }

}
