/*
 * Tabbed screen for one community. Its ID comes from the "community" extra or the data Uri and
 * builds one context Uri, which the news tab and the trail and place list tabs all share. The
 * first tab shown is read from the Uri's "tab" query value.
 */
package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Community;
import com.belveria.data.api.STFilterInfo;
import com.belveria.ui.TabsCatalogActivity;
import com.belveria.ui.screens.fragments.ContextListDataFragment;
import com.belveria.ui.screens.fragments.ContextNewsFragment;
import com.belveria.utils.AppUriBuilder;

/**
 * A community's page: its news, its trails and its places (tabs 0, 1, 2; "tab" in the Uri query).
 */
public class CommunityActivity extends TabsCatalogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        Community community = getIntent().getParcelableExtra("community");
        long id = community != null ? community.getID() : parseObjectID(getIntent().getData());
        // The title is set only from the extra; a screen opened by Uri alone keeps its default
        // title.
        if (community != null) setTitle(community.getName());

        final Uri context = new AppUriBuilder().screen(CommunityActivity.class).object(id).build();
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_news), getString(R.string.tab_trails), getString(R.string.tab_places)},
                position -> {
                    if (position == 1) return ContextListDataFragment.newInstance(CatalogObjectType.Trail, context, STFilterInfo.NONE);
                    if (position == 2) return ContextListDataFragment.newInstance(CatalogObjectType.Place, context, STFilterInfo.NONE);
                    return ContextNewsFragment.newInstance(context);
                }, getTabFromUri(getIntent().getData()));
    }

    static int getTabFromUri(Uri uri) {
        // getQueryParameter throws on opaque Uris, hence the isHierarchical check first.
        if (uri == null || !uri.isHierarchical() || uri.getQueryParameter("tab") == null) return 0;
        try {
            // Worked: "?tab=1" gives 1 and "tab=x" gives 0; an out-of-range value such as 5 is
            // returned as is, and setupTabs then ignores it.
            return Integer.parseInt(uri.getQueryParameter("tab"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
