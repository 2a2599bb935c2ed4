package com.belveria.utils;

import android.net.Uri;

import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.DiscoverActivity;
import com.belveria.ui.screens.FirstLaunchActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.MapChoiceActivity;
import com.belveria.ui.screens.NotificationsActivity;
import com.belveria.ui.screens.OfflineAreasActivity;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.ui.screens.UserPageActivity;

public class AppUriBuilder {

    // What a Uri can provide : object type, object id, navigation position, action
    private String mScreen;
    /**
     * -1 marks "no tab"; build() only appends tabs of 0 or more.
     */
    private int mTab = -1;
    private String mObject;
    private String mAction;

    public AppUriBuilder screen(final String screen) {
        mScreen = screen;
        return this;
    }

    /**
     * A class not in this chain leaves the current screen host unchanged. The details activity
     * throws because it serves both trails and pois, so only the String overload can name the
     * right host.
     */
    public AppUriBuilder screen(final Class screen) {
        if (screen == DiscoverActivity.class) {
            mScreen = "discover";
        } else if (screen == MainActivity.class) {
            mScreen = "main";
        } else if (screen == CatalogObjectDetailsActivity.class) {
            throw new IllegalArgumentException("Use the String parameter for this case");
        } else if (screen == UserPageActivity.class) {
            mScreen = "users";
        } else if (screen == CommunityActivity.class) {
            mScreen = "communities";
        } else if (screen == MapChoiceActivity.class) {
            mScreen = "maptypes";
        } else if (screen == OfflineAreasActivity.class) {
            mScreen = "downloadmaps";
        } else if (screen == NotificationsActivity.class) {
            mScreen = "notifications";
        } else if (screen == SettingsActivity.class) {
            mScreen = "settings";
        } else if (screen == FolderActivity.class) {
            mScreen = "folders";
        } else if (screen == FirstLaunchActivity.class) {
            mScreen = "firstlaunch";
        }
        return this;
    }

    public AppUriBuilder tab(final int tab) {
        mTab = tab;
        return this;
    }

    public AppUriBuilder object(final String object) {
        mObject = object;
        return this;
    }

    public AppUriBuilder object(final int object) {
        mObject = "" + object;
        return this;
    }

    public AppUriBuilder object(final long object) {
        mObject = "" + object;
        return this;
    }

    public AppUriBuilder action(final String action) {
        mAction = action;
        return this;
    }

    public Uri build() {
        String uri = "sitytrail://" + mScreen;
        // Example: screen("users"), object(42L) and tab(1) give the scheme followed by
        // users/42?tab=1.
        if (mObject != null) uri += "/" + mObject;
        if (mTab >= 0) uri += "?tab=" + mTab;
        if (mAction != null) uri += "?action=" + mAction;

        return Uri.parse(uri);
    }
}
