/*
 * Builds the default criterion list for the object type, lays the given or saved criteria over it
 * by class, and shows it in a foldable list for editing. mCriterias is the very list handed to the
 * adapter, so apply reads the states set in that list. Reset disables every criterion through the
 * adapter, and apply keeps only the enabled ones.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.belveria.data.adapters.FilterFoldableListRecyclerViewAdapter;
import com.belveria.data.filters.FilterCriteriaElementLength;
import com.belveria.data.filters.FilterCriteriaElementOwner;
import com.belveria.data.filters.FilterCriteriaElementProximity;
import com.belveria.data.filters.FilterCriteriaElementQuality;
import com.belveria.data.filters.FilterCriteriaElementRating;
import com.belveria.utils.FilterSerializer;

import java.util.ArrayList;

/**
 * Filter editor for trails ("elementFilterType" 0) or places (1). It shows the default criteria,
 * those given in "criterias" (else those saved under "filtersIdentifier") in their place. Applying
 * saves the enabled ones under "filtersIdentifier" and returns them as "criterias".
 */
public class FilterActivity extends FenvelinCompatActivity {

    /**
     * Starting radius of the default proximity criterion.
     */
    private static final float DEFAULT_PROXIMITY_KM = 50;

    private ArrayList<FilterCriteriaElement> mCriterias;
    private String mFiltersIdentifier;
    private FilterFoldableListRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Intent intent = getIntent();
        int elementFilterType = intent.getIntExtra("elementFilterType", FilterCriteriaElementProximity.FILTER_OBJECT_TYPE_TRAIL);
        mFiltersIdentifier = intent.getStringExtra("filtersIdentifier");
        // 1: the proximity criterion cannot be switched off.
        boolean proximityMandatory = intent.getIntExtra("proximityMandatory", 2) == 1;

        // The criteria given or saved are the enabled ones; each takes the place of the default
        // criterion of its kind.
        ArrayList<FilterCriteriaElement> preset = intent.getParcelableArrayListExtra("criterias");
        // Saved criteria are read only when none, or an empty list, are given and an identifier
        // exists.
        if ((preset == null || preset.isEmpty()) && mFiltersIdentifier != null) {
            preset = FilterSerializer.restoreFilters(mFiltersIdentifier);
        }
        mCriterias = buildDefaultCriterias(elementFilterType, proximityMandatory);
        if (preset != null) {
            for (FilterCriteriaElement criteria : preset) {
                for (int i = 0; i < mCriterias.size(); i++) {
                    // Matching is by exact class. A preset replaces the default of its class, a
                    // preset whose class has no default is dropped, and with two presets of one
                    // class the later wins. Example: a places filter given a length criterion
                    // shows only proximity, rating and owner.
                    if (mCriterias.get(i).getClass() == criteria.getClass()) mCriterias.set(i, criteria);
                }
            }
        }

        RecyclerView rcvFilters = findViewById(R.id.rcvFilters);
        rcvFilters.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FilterFoldableListRecyclerViewAdapter(this, mCriterias);
        rcvFilters.setAdapter(mAdapter);

        Button btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(v -> mAdapter.disableAllFilters());

        Button btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(v -> apply());
    }

    /**
     * The order here is the display order: trails get proximity, length from 0 to 5, quality 0 and
     * rating 0; places get proximity, rating and owner.
     */
    private static ArrayList<FilterCriteriaElement> buildDefaultCriterias(int elementFilterType, boolean proximityMandatory) {
        ArrayList<FilterCriteriaElement> criterias = new ArrayList<>();
        criterias.add(new FilterCriteriaElementProximity(DEFAULT_PROXIMITY_KM, elementFilterType, proximityMandatory));
        if (elementFilterType == FilterCriteriaElementProximity.FILTER_OBJECT_TYPE_TRAIL) {
            criterias.add(new FilterCriteriaElementLength(0, 5));
            criterias.add(new FilterCriteriaElementQuality(0));
        }
        criterias.add(new FilterCriteriaElementRating(0));
        // Own places only (the places map's filter, as PlacesLayer's default).
        if (elementFilterType == FilterCriteriaElementProximity.FILTER_OBJECT_TYPE_PLACE) {
            criterias.add(new FilterCriteriaElementOwner());
        }
        return criterias;
    }

    /**
     * The query sends every criterion of a filter (STFilterInfo), so only the enabled ones are kept.
     */
    private void apply() {
        ArrayList<FilterCriteriaElement> enabled = new ArrayList<>();
        for (FilterCriteriaElement criteria : mCriterias) {
            if (criteria.isEnabled()) enabled.add(criteria);
        }
        // Without an identifier the result is only returned, not saved.
        if (mFiltersIdentifier != null) {
            FilterSerializer.saveFilters(enabled, mFiltersIdentifier);
        }
        Intent result = new Intent();
        // If nothing is enabled, an empty list is saved and returned.
        result.putParcelableArrayListExtra("criterias", enabled);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
