/*
 * Lists the places along a trail, ordered by how far along the path each one lies. The constructor
 * turns the path into a Track, projects every place onto it to get meters from the start, wraps
 * the pair in a PlaceOfTrail and sorts the list ascending. Binding shows each place's title, icon,
 * description and kilometer mark, and toggles the connector views above and below each row so the
 * list reads as one line from the first place to the last. Click listeners are copied into holders
 * when they are created, so setListener must come before the RecyclerView builds its rows.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.geo.AndroidLocationConverter;
import com.fenvelin.libs.tracking.logic.ProjectionAlgorithm;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Place;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TrailPlacesRecyclerViewAdapter extends RecyclerView.Adapter<TrailPlacesRecyclerViewAdapter.ViewHolder> implements QueryableAdapter {
    private Context mContext;
    /**
     * Sorted by metersFromStart once in the constructor and not re-sorted afterwards.
     */
    private ArrayList<PlaceOfTrail> mData;
    private boolean mIsComplexMode;
    private ArrayList<Location> mPath;
    private ArrayList<Integer> mMetersFromStart;
    private Track mTrack;
    /**
     * Stored and returned by the getter; setting it through setTravelledDistance rebinds all rows.
     */
    private double mTravelledDistance;

    private OnRecyclerViewItemClickListener mListener = null;

    /**
     * Pairs a place with its projected distance so sorting compares stored numbers instead of
     * projecting again.
     */
    private class PlaceOfTrail{
        public Place place;
        public int metersFromStart;
    }

    public TrailPlacesRecyclerViewAdapter(Context context, ArrayList<Place> places, ArrayList<Location> path, double travelledDistance){
        mContext = context;
        mPath = path;
        // The Track must exist before the loop below, because getMetersFromStart projects onto it.
        mTrack = new Track(AndroidLocationConverter.toLocations(mPath));
        mData = new ArrayList<>();
        mTravelledDistance = travelledDistance;
        for(Place place : places){
            int metersFromStart = getMetersFromStart(place.getLocation());
            PlaceOfTrail placeOfTrail = new PlaceOfTrail();
            placeOfTrail.place = place;
            placeOfTrail.metersFromStart = metersFromStart;
            mData.add(placeOfTrail);
        }
        // Ascending by distance: places at 1200, 300 and 800 meters end up ordered 300, 800, 1200.
        Collections.sort(mData, new Comparator<PlaceOfTrail>() {
            @Override
            public int compare(PlaceOfTrail o1, PlaceOfTrail o2) {
                return o1.metersFromStart - o2.metersFromStart;
            }
        });
    }

    public void setListener(OnRecyclerViewItemClickListener listener){
        mListener = listener;
    }

    public void setTravelledDistance(double distance){
        mTravelledDistance = distance;
        notifyDataSetChanged();
    }

    public double getTravelledDistance(){
        return mTravelledDistance;
    }

    public Context getContext(){
        return mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_poi_ways, viewGroup, false);
        ViewHolder vh = new ViewHolder(view, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Place place = mData.get(position).place;
        viewHolder.listObject = place;
        viewHolder.txtTitle.setText(place.getTitle());
        // A null or empty icon URL hides the image rather than showing the placeholder.
        if(place.getIconUrl() != null && (!place.getIconUrl().equals(""))){
            Picasso.with(mContext).load(Uri.parse(place.getIconUrl())).placeholder(R.drawable.img_default_object).into(viewHolder.imgIcon);
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.imgIcon.setVisibility(View.GONE);
        }
        // The distance is projected again here instead of being read from the stored PlaceOfTrail
        // value.
        long distance = getMetersFromStart(place.getLocation());
        // A result of -1 leaves the distance text blank.
        if(distance==-1) {
            viewHolder.txtDistance.setText("");
        }else{
            // Units are hidden, so only the number goes into the kilometer string.
            DistanceFormatter formatter = new DistanceFormatter(1, Locale.getDefault());
            formatter.setUnitDisplay(false);
            viewHolder.txtDistance.setText(App.getGlobalResources().getString(R.string.word_at_kilometer, formatter.format(distance)));
        }
        if(place.getDetails() != null) {
            viewHolder.txtDescription.setText(place.getDetails().getDescription());
            viewHolder.txtDescription.setVisibility(View.VISIBLE);
        }
        else viewHolder.txtDescription.setVisibility(View.GONE);

        Place mPlace = viewHolder.listObject;
        if(mPlace.getMainCategory() != null){
            Picasso.with(getContext()).load(mPlace.getMainCategory().getIconUrl()).placeholder(R.drawable.ic_place_sity_bichrome_24dp).into(viewHolder.imgTypeIcon);
        }
        else{
            viewHolder.imgTypeIcon.setImageResource(R.drawable.ic_place_sity_bichrome_24dp);
        }

        // The first row hides its top connector and the last hides its bottom one; a one-item list
        // matches the first case, so it shows only its bottom connector.
        if(position == 0){
            viewHolder.rollTop.setVisibility(View.INVISIBLE);
            viewHolder.rollBottom.setVisibility(View.VISIBLE);
        }else
        if(position == mData.size()-1){
            viewHolder.rollTop.setVisibility(View.VISIBLE);
            viewHolder.rollBottom.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.rollTop.setVisibility(View.VISIBLE);
            viewHolder.rollBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Linear scan by place ID; returns the index of the first match, or -1 when none matches.
     */
    private int findElement(int photoId){
        for(int i = 0; i<mData.size(); i++){
            if(mData.get(i).place.getID() == photoId){
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a fresh projection on each call and truncates the travelled distance along the track
     * to whole meters, so 152.9 becomes 152.
     */
    private int getMetersFromStart(Location location){
        ProjectionAlgorithm projection = new ProjectionAlgorithm(mTrack, 50);
        return (int)projection.project(AndroidLocationConverter.toLocation(location)).getTraveledDistance();
    }

    @Override
    public ArrayList getItems() {
        return mData;
    }

    /**
     * Caches one row's views; only clicks on the whole row are reported.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public View viewGroup;
        public Place listObject;

        public ImageView imgTypeIcon;
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtDistance;
        public View rollTop;
        public View rollBottom;
        public TextView txtDescription;

        private OnRecyclerViewItemClickListener mListener;

        public ViewHolder(View v, TrailPlacesRecyclerViewAdapter adapter){
            super(v);
            viewGroup = v;
            v.setOnClickListener(this);

            // Copied once here, so a listener set on the adapter after this holder exists never
            // reaches it.
            mListener = adapter.mListener;
            imgTypeIcon = v.findViewById(R.id.imgTypeIcon);
            imgIcon = v.findViewById(R.id.imgIcon);
            txtTitle = v.findViewById(R.id.txtTitle);
            txtDistance = v.findViewById(R.id.txtDistance);
            rollTop = v.findViewById(R.id.rollTop);
            rollBottom = v.findViewById(R.id.rollBottom);
            txtDescription = v.findViewById(R.id.txtDescription);
        }

        @Override
        public void onClick(View v) {
            if(v == viewGroup){
                if(mListener != null) mListener.onItemClicked(this);
            }
        }
    }

}
