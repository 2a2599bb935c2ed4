package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.api.STFilterInfo;
import com.belveria.ui.TabsCatalogActivity;
import com.belveria.ui.screens.fragments.ContextListDataFragment;
import com.belveria.ui.screens.fragments.UserProfileFragment;
import com.belveria.utils.AppUriBuilder;

/**
 * A user's page: profile, trails and places (tabs 0, 1, 2; "tab" extra or Uri query). "users/me"
 * is the signed-in user.
 */
public class UserPageActivity extends TabsCatalogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        User user = getIntent().getParcelableExtra("user");
        long id;
        if (user != null) {
            id = user.getID();
        } else {
            id = parseObjectID(getIntent().getData());
            if (id == -1 && UserAuth.authenticatedUser() != null) id = UserAuth.authenticatedUser().getID();
        }
        if (user != null) setTitle(user.getName());

        int tab = getIntent().getIntExtra("tab", CommunityActivity.getTabFromUri(getIntent().getData()));

        final Uri context = new AppUriBuilder().screen(UserPageActivity.class).object(id).build();
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_profile), getString(R.string.tab_trails), getString(R.string.tab_places)},
                position -> {
                    if (position == 1) return ContextListDataFragment.newInstance(CatalogObjectType.Trail, context, STFilterInfo.NONE);
                    if (position == 2) return ContextListDataFragment.newInstance(CatalogObjectType.Place, context, STFilterInfo.NONE);
                    return UserProfileFragment.newInstance(context);
                }, tab);
    }
}
