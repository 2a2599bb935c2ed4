/*
 * Shows a pull-to-refresh list of map layers, saves the layer the user taps as a preference and
 * then finishes the host activity. The fragment loads no data itself. A swipe sends a forceRefresh
 * event URI to the host, and the host pushes results back through feedMapLayers or feedError, each
 * of which stops the spinner and hides the progress circle. The host must implement
 * OnFragmentInteractionListener, which is held only between onAttach and onDetach. Both feed
 * methods use views bound in onCreateView, so they may only be called once the view exists.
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
import com.belveria.data.MapLayer;
import com.belveria.data.adapters.MapLayerGroupRecyclerViewAdapter;
import com.belveria.utils.MapComponentHelper;

import java.util.ArrayList;

public class MapLayerChoiceFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; forceRefreshContent checks it for
     * null because a swipe can arrive after detach.
     */
    private OnFragmentInteractionListener mListener;
    RecyclerView rcvLayers;
    SwipeRefreshLayout srlLayers;
    CircularProgressView prgCircle;
    BigErrorView bevLayers;

    /**
     * The arguments Bundle is empty, so no values are passed in at creation.
     */
    public static Fragment newInstance(){
        MapLayerChoiceFragment fragment = new MapLayerChoiceFragment();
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
        View view = inflater.inflate(R.layout.fragment_map_layer_choice, container, false);
        bevLayers = view.findViewById(R.id.bevLayers);
        prgCircle = view.findViewById(com.fenvelin.universal.R.id.prgCircle);
        rcvLayers = view.findViewById(R.id.rcvLayers);
        // Vertical list with dividers; the custom item animator is used for change animations.
        rcvLayers.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcvLayers.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        rcvLayers.setItemAnimator(new NoFadeItemChangedItemAnimator());

        srlLayers = view.findViewById(R.id.srlLayers);
        srlLayers.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        // A swipe only asks the host to reload; the spinner keeps running until feedMapLayers or
        // feedError calls setRefreshing(false).
        srlLayers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the listener interface fails at once with a
        // RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            // Passes this instance so the host can later call feedMapLayers or feedError on it.
            mListener.onFragmentAttached(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells the host before the reference is dropped; after this, forceRefreshContent does
        // nothing.
        mListener.onFragmentDetached(this);
        mListener = null;
    }

    private void forceRefreshContent(){
        if(mListener != null)
            mListener.onFragmentInteraction(this, Uri.parse("event://forceRefresh"), null);
    }

    /**
     * Receives the host's layer list; an empty list shows a message instead of the list, and the
     * list is assumed to be non-null.
     */
    public void feedMapLayers(ArrayList<MapLayer> layers){
        GLog.i("BackMapsActivity", "request maplayers succeeded");
        srlLayers.setRefreshing(false);
        prgCircle.setVisibility(View.GONE);
        bevLayers.hide();

        // When the list is empty, no adapter is set on rcvLayers and the big error view shows the
        // no-layers message with a layers icon.
        if(!layers.isEmpty()) {
            MapLayerGroupRecyclerViewAdapter adapter = new MapLayerGroupRecyclerViewAdapter(getActivity(), layers);
            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder holder) {
                    // The top hint row stores null under app.map.layer, so no specific layer stays
                    // chosen, and then closes the screen.
                    if(holder instanceof MapLayerGroupRecyclerViewAdapter.TopHintViewHolder){
                        App.getPreferences().putString("app.map.layer", null);
                        getActivity().finish();
                    } else {
                        // Any other holder is cast to the adapter's ViewHolder. Only rows whose
                        // listObject is a MapLayer store its id; other rows, such as groups,
                        // ignore the tap.
                        Parcelable maptype = ((MapLayerGroupRecyclerViewAdapter.ViewHolder) holder).listObject;
                        if (maptype instanceof MapLayer) {
                            App.getPreferences().putString("app.map.layer", ((MapLayer) maptype).getLayerId());
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder holder) {

                }
            });
            // The buy action only reacts to MapComponentGroup rows, opening that group's store
            // dialog over the host activity.
            adapter.setActionListener(new MapLayerGroupRecyclerViewAdapter.OnActionListener() {
                @Override
                public void onBuy(MapLayerGroupRecyclerViewAdapter.ViewHolder holder) {
                    Object o = holder.listObject;
                    if(o instanceof MapComponentGroup) {
                        MapComponentGroup gift = (MapComponentGroup) o;
                        gift.buildStoreDialog(-476).show(getActivity());
                    }
                }
            });


            // Preselects the layer currently in use; when there is none, no row is marked
            // selected.
            MapComponentHelper mapHelper = new MapComponentHelper();
            MapLayer current = mapHelper.getCurrentMapLayer();
            if(current != null) adapter.setSelectedLayerId(current.getLayerId());

            // The adapter is attached only after its listeners and selection are set, so the first
            // layout already reflects them.
            rcvLayers.setAdapter(adapter);
        } else {
            //There are no layers available => display an information view
            bevLayers.setMessage(getResources().getDrawable(R.drawable.ic_layers_black_24dp), getString(R.string.message_no_layers_available));
        }
    }

    /**
     * Hides the progress circle, stops the refresh spinner and shows the error.
     */
    public void feedError(GLVError error){
        GLog.i("BackMapsActivity", "request maptypes failed");
        srlLayers.setRefreshing(false);

        prgCircle.setVisibility(View.GONE);
        // Only the error view changes here; any list already shown stays in the RecyclerView.
        bevLayers.setError(error);
    }

}
