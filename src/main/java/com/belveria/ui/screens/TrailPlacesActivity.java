/*
 * Lists the places of the Trail passed as the "origin" extra and hands the adapter the trail's
 * trace points alongside them. A missing trail, details, places list or trace each falls back to
 * an empty list, so the adapter never gets null. A tap on a row opens CatalogObjectDetailsActivity
 * for that place.
 */
package com.belveria.ui.screens;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.adapters.TrailPlacesRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * The places along a trail ("origin"), in their order from the start; a place opens its details.
 */
public class TrailPlacesActivity extends FenvelinCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trail_places);

        Trail trail = getIntent().getParcelableExtra("origin");
        // Empty defaults so a trail without details still shows an empty list instead of failing.
        ArrayList<Place> places = new ArrayList<>();
        ArrayList<Location> path = new ArrayList<>();
        if (trail != null) {
            setTitle(trail.getName());
            if (trail.getDetails() != null) {
                if (trail.getDetails().getPlaces() != null) places = trail.getDetails().getPlaces();
                // Both the trace and its segments must exist; otherwise path stays empty while
                // places may still be shown.
                if (trail.getDetails().getTrace() != null && trail.getDetails().getTrace().getSegments() != null) {
                    path = trail.getDetails().getTrace().getSegments();
                }
            }
        }

        RecyclerView rcvPlaces = findViewById(R.id.rcvPlaces);
        rcvPlaces.setLayoutManager(new LinearLayoutManager(this));
        TrailPlacesRecyclerViewAdapter adapter = new TrailPlacesRecyclerViewAdapter(this, places, path, 0);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                // The clicked holder's listObject is the place shown in that row.
                Place place = ((TrailPlacesRecyclerViewAdapter.ViewHolder) viewHolder).listObject;
                Intent intent = new Intent(TrailPlacesActivity.this, CatalogObjectDetailsActivity.class);
                intent.setData(Uri.parse("place://" + place.getID()));
                intent.putExtra("place", place);
                startActivity(intent);
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {
            }
        });
        rcvPlaces.setAdapter(adapter);
    }
}
