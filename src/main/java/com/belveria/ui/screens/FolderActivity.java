package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Folder;
import com.belveria.data.api.STFilterInfo;
import com.belveria.ui.TabsCatalogActivity;
import com.belveria.ui.screens.fragments.ContextListDataFragment;
import com.belveria.utils.AppUriBuilder;

/**
 * Content of a folder (list): its trails and its places (tabs 0 and 1).
 */
public class FolderActivity extends TabsCatalogActivity {

    private Folder mFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        mFolder = getIntent().getParcelableExtra("folder");
        if (mFolder == null) mFolder = getIntent().getParcelableExtra("list");
        long id = mFolder != null ? mFolder.getID() : parseObjectID(getIntent().getData());
        if (mFolder != null) setTitle(mFolder.getName());

        final Uri context = new AppUriBuilder().screen(FolderActivity.class).object(id).build();
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_trails), getString(R.string.tab_places)},
                position -> ContextListDataFragment.newInstance(position == 1 ? CatalogObjectType.Place : CatalogObjectType.Trail, context, STFilterInfo.NONE),
                CommunityActivity.getTabFromUri(getIntent().getData()));
    }

    /**
     * The folder shown, null when opened by its ID only.
     */
    public Folder getFolder() {
        return mFolder;
    }
}
