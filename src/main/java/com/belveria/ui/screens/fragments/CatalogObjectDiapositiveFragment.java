package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.adapters.MediaRecyclerViewAdapter;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.DiapositiveActivity;

import java.util.ArrayList;

@Deprecated
public class CatalogObjectDiapositiveFragment extends Fragment implements CatalogObjectDetailsActivity.CatalogObjectRefreshListener {

    private OnFragmentInteractionListener mListener;
    private RecyclerView rcvMedia;
    private BigErrorView bevMedia;

    private CircularProgressView prgCircle;

    private STCatalogObject mData;

    public CatalogObjectDiapositiveFragment() {
    }

    /**
     * Stores the object under the key "object". Anything that is not a Trail is cast to Place, so
     * a caller passing another CatalogObject subclass fails on that cast.
     */
    public static CatalogObjectDiapositiveFragment newInstance(CatalogObject object) {
        CatalogObjectDiapositiveFragment fragment = new CatalogObjectDiapositiveFragment();
        Bundle args = new Bundle();
        if(object instanceof Trail){
            args.putParcelable("object", (Trail) object);
        }
        else{
            args.putParcelable("object", (Place) object);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the object back as the shared STCatalogObject type. mData stays null when no
            // arguments were set.
            mData = (STCatalogObject) getArguments().getParcelable("object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_catalog_object_diapositive, container, false);

        // These views are kept in fields so updateUI and onError can reach them later. Both
        // methods check for null because a refresh or an error can arrive before this method has
        // run.
        rcvMedia = (RecyclerView) view.findViewById(R.id.rcvMedia);
        rcvMedia.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        bevMedia = (BigErrorView) view.findViewById(R.id.bevMedia);
        prgCircle = (CircularProgressView) view.findViewById(com.fenvelin.universal.R.id.prgCircle);
        // The grid stays hidden until updateUI finds at least one media item.
        rcvMedia.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cast twice: once as the listener, and once as CatalogObjectDetailsActivity
        // so that an error it already holds is passed on. If either cast fails, the exception
        // carries the listener message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onFragmentAttached(this);

            CatalogObjectDetailsActivity activity1 = (CatalogObjectDetailsActivity) activity;

            if(activity1.getError() != null){
                onError(activity1.getError());
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told that this fragment left before the reference is cleared.
        if(mListener != null)mListener.onFragmentDetached(this);
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        mListener.onFragmentInteraction(this, Uri.parse("action://refresh"), null);
        if(mData instanceof Trail){
            Trail t = (Trail) mData;
            // When details are null, or the elevation equals the MIN_VALUE marker, nothing is
            // drawn and the progress circle is left as it is.
            if(t.getDetails() == null) return;
            if( t.getDetails().getElevation() == Integer.MIN_VALUE)return;
            updateUI();
        }
        else{
            Place t = (Place) mData;
            if(t.getDetails() == null) return;
            if( t.getDetails().getElevation() == Long.MIN_VALUE)return;
            updateUI();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void updateUI(){
        // Returns when the view has not been created yet, for example when a refresh arrives
        // before onCreateView.
        if(rcvMedia == null)return;
        if(mData instanceof Trail){
            ArrayList<Media> media = ((Trail)mData).getDetails().getMedia();

            // An empty list hides the grid and shows a photo-library icon with the "Aucun media"
            // message in the error view.
            if(media.size() == 0 ){
                rcvMedia.setVisibility(View.GONE);
                bevMedia.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_photo_library_black_48dp), "Aucun media");
            }
            else{
                rcvMedia.setVisibility(View.VISIBLE);
                bevMedia.hide();
                MediaRecyclerViewAdapter adapter = new MediaRecyclerViewAdapter(getActivity(), media, false);
                adapter.setListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView.ViewHolder vh) {
                        long position = ((MediaRecyclerViewAdapter.ViewHolder)vh).position;
                        Intent i = new Intent(getActivity(), DiapositiveActivity.class);
                        i.setData(Uri.parse("media://" + mData.getID() + "/" + position));
                        i.putExtra("media", ((Trail)mData).getDetails().getMedia());
                        i.putExtra("parent", mData);
                        getActivity().startActivity(i);
                    }

                    @Override
                    public void onItemLongClicked(RecyclerView.ViewHolder vh) {

                    }
                });
                rcvMedia.setAdapter(adapter);
            }
        }
        else{
            // The Place branch follows the same steps as the Trail branch, reading the media
            // through the Place cast.
            ArrayList<Media> media = ((Place)mData).getDetails().getMedia();

            if(media.size() == 0 ){
                rcvMedia.setVisibility(View.GONE);
                bevMedia.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_photo_library_black_48dp), "Aucun media");
            }
            else{
                rcvMedia.setVisibility(View.VISIBLE);
                bevMedia.hide();
                MediaRecyclerViewAdapter adapter = new MediaRecyclerViewAdapter(getActivity(), media, false);
                adapter.setListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView.ViewHolder vh) {
                        long position = ((MediaRecyclerViewAdapter.ViewHolder)vh).position;
                        Intent i = new Intent(getActivity(), DiapositiveActivity.class);
                        i.setData(Uri.parse("media://" + mData.getID() + "/" + position));
                        i.putExtra("media", ((Place)mData).getDetails().getMedia());
                        i.putExtra("parent", mData);
                        getActivity().startActivity(i);
                    }

                    @Override
                    public void onItemLongClicked(RecyclerView.ViewHolder vh) {

                    }
                });
                rcvMedia.setAdapter(adapter);
            }
        }

        // The progress circle is hidden in both the empty and the filled case, but not when the
        // method returned early.
        prgCircle.setVisibility(View.GONE);
    }

    @Override
    public void onCatalogObjectRefreshed(STCatalogObject object) {
        // mData is replaced even when the new details are not ready. Later clicks and onStart then
        // use the new object.
        mData = object;
        if(mData instanceof Trail){
            Trail t = (Trail) mData;
            if(t.getDetails() == null) return;
            if( t.getDetails().getElevation() == Long.MIN_VALUE)return;
            updateUI();
        }
        else{
            Place t = (Place) mData;
            if(t.getDetails() == null) return;
            if( t.getDetails().getElevation() == Long.MIN_VALUE)return;
            updateUI();
        }
    }

    @Override
    public void onError(Exception e) {
        // The message is skipped when the error view does not exist yet.
        if(bevMedia != null)bevMedia.setError("Une erreur s'est produite \u00e0 l'obtention des donn\u00e9es", false);
    }


}
