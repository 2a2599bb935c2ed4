/*
 * Shows the reviews of the catalog object passed as the "data" extra in a list, newest vote first,
 * from a single paged request. onCreate registers with the shared AppDataManager and starts one
 * asynchronous request tagged REQUEST_REVIEWS. Both result callbacks switch to the UI thread with
 * runOnUiThread before touching views. The progress circle is hidden on success, on failure, or at
 * once when no object was passed, and onDestroy unregisters so the finished screen receives no
 * more callbacks.
 */
package com.belveria.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.belveria.data.Place;
import com.belveria.data.Review;
import com.belveria.data.STCatalogObject;
import com.belveria.data.adapters.ReviewRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.managers.AppDataManager;

import java.util.ArrayList;

/**
 * The reviews of a trail or a place ("data"), newest first.
 */
public class ReviewsActivity extends FenvelinCompatActivity implements DataManagerListener {

    /**
     * Tags this screen's call so the listener can skip answers to other requests made through the
     * shared manager.
     */
    private static final int REQUEST_REVIEWS = 3201;
    /**
     * Page size passed to the one reviews request this screen makes.
     */
    private static final int REVIEWS_PER_PAGE = 20;

    private ReviewRecyclerViewAdapter mAdapter;
    private ProgressBar prgCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        STCatalogObject data = getIntent().getParcelableExtra("data");

        prgCircle = findViewById(R.id.prgCircle);
        RecyclerView rcvReviews = findViewById(R.id.rcvReviews);
        rcvReviews.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; onRequestSuccess replaces the items once the request answers.
        mAdapter = new ReviewRecyclerViewAdapter(this, new ArrayList<>());
        rcvReviews.setAdapter(mAdapter);

        // Registered before the request is sent so its answer always finds a listener in place.
        AppDataManager.instance().addListener(this);
        if (data != null) {
            setTitle(data.getTitle());
            STPageInfo pageInfo = new STPageInfo(REVIEWS_PER_PAGE);
            // Reviews sort on their vote date only (STSortInfo.isValidForObject).
            STSortInfo newestFirst = new STSortInfo("dateVote", "desc");
            // Places go to the place request; any other kind of object is requested as a trail.
            if (data instanceof Place) {
                AppDataManager.instance().asyncReviewsOfPlace(REQUEST_REVIEWS, data.getID(), pageInfo, newestFirst, STFilterInfo.NONE);
            } else {
                AppDataManager.instance().asyncReviewsOfTrail(REQUEST_REVIEWS, data.getID(), pageInfo, newestFirst, STFilterInfo.NONE);
            }
        } else {
            // With no object nothing is requested, so the circle is hidden here or it would keep
            // spinning.
            prgCircle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so a late answer does not reach this screen's views after it is
        // destroyed.
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        // The manager is shared, so answers to other request codes reach here too and are skipped.
        if (requestCode != REQUEST_REVIEWS) return;
        runOnUiThread(() -> {
            prgCircle.setVisibility(View.GONE);
            // The reviews come in the result Bundle's "data".
            ArrayList<Review> reviews = ((Bundle) result).getParcelableArrayList("data");
            // If the Bundle holds no "data" list, getParcelableArrayList returns null and the
            // adapter receives that null.
            mAdapter.setItems(reviews);
        });
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
        if (requestCode != REQUEST_REVIEWS) return;
        // On failure the list stays empty; only the spinner is hidden.
        runOnUiThread(() -> prgCircle.setVisibility(View.GONE));
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }
}
