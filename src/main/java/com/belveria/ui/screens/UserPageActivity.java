/*
 * Tabbed page for one user: profile, trails and places, each built from one context Uri holding
 * the user's ID. The ID comes from the "user" extra, else from the intent data, else from the
 * signed-in user. With a User object the title is set at once. Otherwise the screen listens to
 * AppDataManager and sets the title when the user's details arrive.
 */
package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.managers.AppDataManager;
import com.belveria.ui.TabsCatalogActivity;
import com.belveria.ui.screens.fragments.ContextListDataFragment;
import com.belveria.ui.screens.fragments.UserProfileFragment;
import com.belveria.utils.AppUriBuilder;

/**
 * A user's page: profile, trails and places (tabs 0, 1, 2; "tab" extra or Uri query). "users/me"
 * is the signed-in user. Opened by a link (ID only), the user's details give the title.
 */
public class UserPageActivity extends TabsCatalogActivity implements DataManagerListener {

    private static final int REQUEST_USER = 3102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        User user = getIntent().getParcelableExtra("user");
        long id;
        if (user != null) {
            id = user.getID();
        } else {
            // A -1 from parseObjectID falls back to the signed-in user's ID; with no one signed in
            // the ID stays -1.
            id = parseObjectID(getIntent().getData());
            if (id == -1 && UserAuth.authenticatedUser() != null) id = UserAuth.authenticatedUser().getID();
        }
        if (user != null) {
            setTitle(user.getName());
        } else {
            // Listens only when details must be fetched; onDestroy removes the listener either
            // way.
            AppDataManager.instance().addListener(this);
            AppDataManager.instance().asyncUserDetails(REQUEST_USER, id);
        }

        // An explicit "tab" extra wins; otherwise the tab index is read from the Uri with
        // CommunityActivity's helper.
        int tab = getIntent().getIntExtra("tab", CommunityActivity.getTabFromUri(getIntent().getData()));

        // All three tabs share this Uri, so they show data for the same ID, -1 included.
        final Uri context = new AppUriBuilder().screen(UserPageActivity.class).object(id).build();
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_profile), getString(R.string.tab_trails), getString(R.string.tab_places)},
                position -> {
                    // Positions 1 and 2 are trails and places; any other position, 0 included, is
                    // the profile.
                    if (position == 1) return ContextListDataFragment.newInstance(CatalogObjectType.Trail, context, STFilterInfo.NONE);
                    if (position == 2) return ContextListDataFragment.newInstance(CatalogObjectType.Place, context, STFilterInfo.NONE);
                    return UserProfileFragment.newInstance(context);
                }, tab);
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        // Only the title changes; the tabs already use the ID.
        if (requestCode == REQUEST_USER && result instanceof User) runOnUiThread(() -> setTitle(((User) result).getName()));
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }
}
