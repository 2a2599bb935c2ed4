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
 * Filter editor for trails ("elementFilterType" 0) or places (1). It starts from the "criterias"
 * given, else from those saved under "filtersIdentifier", else from the default criteria. Applying
 * saves them under "filtersIdentifier" and returns them as "criterias".
 */
public class FilterActivity extends FenvelinCompatActivity {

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

        mCriterias = intent.getParcelableArrayListExtra("criterias");
        if ((mCriterias == null || mCriterias.isEmpty()) && mFiltersIdentifier != null) {
            mCriterias = FilterSerializer.restoreFilters(mFiltersIdentifier);
        }
        if (mCriterias == null || mCriterias.isEmpty()) {
            mCriterias = buildDefaultCriterias(elementFilterType, proximityMandatory);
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

    private static ArrayList<FilterCriteriaElement> buildDefaultCriterias(int elementFilterType, boolean proximityMandatory) {
        ArrayList<FilterCriteriaElement> criterias = new ArrayList<>();
        criterias.add(new FilterCriteriaElementProximity(DEFAULT_PROXIMITY_KM, elementFilterType, proximityMandatory));
        if (elementFilterType == FilterCriteriaElementProximity.FILTER_OBJECT_TYPE_TRAIL) {
            criterias.add(new FilterCriteriaElementLength(0, 5));
            criterias.add(new FilterCriteriaElementQuality(0));
        }
        criterias.add(new FilterCriteriaElementRating(0));
        criterias.add(new FilterCriteriaElementOwner());
        return criterias;
    }

    private void apply() {
        if (mFiltersIdentifier != null) {
            FilterSerializer.saveFilters(mCriterias, mFiltersIdentifier);
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra("criterias", mCriterias);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
