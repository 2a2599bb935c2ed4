/*
 * Shows trails on a map with no list beside it (LIST_NONE), in the same container layout the
 * catalog list screens use.
 */
package com.belveria.ui.screens;

import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.CatalogObjectType;
import com.belveria.ui.CatalogMapActivity;
import com.belveria.ui.screens.fragments.CatalogMapDataFragment;

/**
 * The trails near by, on a map.
 */
public class DiscoverMapActivity extends CatalogMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_container);
        setTitle(R.string.qa_near_trails);

        // Only on a first creation; after a recreation the fragment manager puts the existing map
        // fragment back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CatalogMapDataFragment.newInstance(CatalogObjectType.Trail, CatalogMapDataFragment.LIST_NONE, true))
                    .commit();
        }
    }
}
