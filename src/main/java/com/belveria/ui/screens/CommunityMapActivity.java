/*
 * Map of one community's trails: the ID comes from the "community" extra or the data Uri, and a
 * ContextMapDataFragment fills the container, with a context Uri built the same way as in the
 * community's tab screen.
 */
package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Community;
import com.belveria.data.api.STFilterInfo;
import com.belveria.ui.TabsCatalogMapActivity;
import com.belveria.ui.screens.fragments.ContextMapDataFragment;
import com.belveria.utils.AppUriBuilder;

/**
 * A community's trails on a map.
 */
public class CommunityMapActivity extends TabsCatalogMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_container);

        Community community = getIntent().getParcelableExtra("community");
        long id = community != null ? community.getID() : parseObjectID(getIntent().getData());
        if (community != null) setTitle(community.getName());

        // On recreation the fragment manager restores the map fragment, so a new one is added only
        // on first creation.
        if (savedInstanceState == null) {
            Uri context = new AppUriBuilder().screen(CommunityActivity.class).object(id).build();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ContextMapDataFragment.newInstance(CatalogObjectType.Trail, context, STFilterInfo.NONE))
                    .commit();
        }
    }
}
