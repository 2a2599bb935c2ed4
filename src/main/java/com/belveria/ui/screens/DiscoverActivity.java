/*
 * Opens the trail or place list in its container, filtered by the criteria passed in the intent
 * or, when none are passed, by those last saved for the discover screen. When neither exists, the
 * list gets no filter. Any "type" other than "place", including none, shows trails.
 */
package com.belveria.ui.screens;

import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Filter;
import com.belveria.ui.CatalogActivity;
import com.belveria.ui.screens.fragments.CatalogListDataFragment;
import com.belveria.utils.FilterSerializer;

import java.util.ArrayList;

/**
 * Trails ("type" = "trail") or places ("place") matching a filter: the "filters" given, else the
 * discover filters saved by the filter screen.
 */
public class DiscoverActivity extends CatalogActivity {

    private static final String DISCOVER_FILTERS = "filters_discover";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_container);

        String type = getIntent().getStringExtra("type");
        boolean places = "place".equals(type);
        setTitle(places ? R.string.tab_places : R.string.tab_trails);

        // Only on a first creation: after a recreation the fragment manager puts the list fragment
        // back itself, so building it again would add a second one.
        if (savedInstanceState == null) {
            ArrayList<FilterCriteriaElement> criterias = (ArrayList<FilterCriteriaElement>) getIntent().getSerializableExtra("filters");
            if (criterias == null) criterias = FilterSerializer.restoreFilters(DISCOVER_FILTERS);

            CatalogListDataFragment fragment = CatalogListDataFragment.newInstance(places ? CatalogObjectType.Place : CatalogObjectType.Trail, false, true);
            if (criterias != null) {
                // The criteria are wrapped in a "custom" filter of the same object type as the
                // list.
                Filter filter = new Filter("custom", places ? "place" : "trail");
                filter.setCriterias(criterias);
                fragment.setFilter(filter);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
