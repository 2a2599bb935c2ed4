/*
 * Shows one folder's trails and places in two tabs, with the folder's name as the title. The
 * folder arrives either as a parcelable extra or only as an ID read from the intent's data URI. In
 * the ID-only case the activity registers with the AppDataManager singleton and asks for the
 * folder's details. onRequestSuccess then fills mFolder and the title on the UI thread. Both tabs
 * share a context URI built from the same ID, so their list fragments load the contents of this
 * folder whichever way it was opened.
 */
package com.belveria.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Folder;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.managers.AppDataManager;
import com.belveria.ui.TabsCatalogActivity;
import com.belveria.ui.screens.fragments.ContextListDataFragment;
import com.belveria.utils.AppUriBuilder;

/**
 * Content of a folder (list): its trails and its places (tabs 0 and 1). Opened by a link (ID only),
 * the folder's details give the title.
 */
public class FolderActivity extends TabsCatalogActivity implements DataManagerListener {

    /**
     * Request code of the details request; onRequestSuccess ignores answers with any other code,
     * since the shared manager reports other screens' requests to this listener too.
     */
    private static final int REQUEST_FOLDER = 3103;

    private Folder mFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_catalog);

        // Two extra keys are accepted; MainActivity.openSelectedObject puts the parcel under
        // "folder".
        mFolder = getIntent().getParcelableExtra("folder");
        if (mFolder == null) mFolder = getIntent().getParcelableExtra("list");
        // The ID comes from the parcel when there is one; otherwise parseObjectID (inherited)
        // reads it from the data URI.
        long id = mFolder != null ? mFolder.getID() : parseObjectID(getIntent().getData());
        if (mFolder != null) {
            setTitle(mFolder.getName());
        } else {
            // The listener is added only when a request is sent, but onDestroy removes it in every
            // case.
            AppDataManager.instance().addListener(this);
            AppDataManager.instance().asyncFolderDetails(REQUEST_FOLDER, (int) id);
        }

        // Built from the ID alone, so the tabs work before the folder's details arrive.
        final Uri context = new AppUriBuilder().screen(FolderActivity.class).object(id).build();
        // The factory gives Place lists for position 1 and Trail lists for every other position;
        // the first tab shown is read from the same data URI by CommunityActivity.getTabFromUri.
        setupTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout),
                new String[]{getString(R.string.tab_trails), getString(R.string.tab_places)},
                position -> ContextListDataFragment.newInstance(position == 1 ? CatalogObjectType.Place : CatalogObjectType.Trail, context, STFilterInfo.NONE),
                CommunityActivity.getTabFromUri(getIntent().getData()));
    }

    @Override
    protected void onDestroy() {
        // Without this the singleton manager would keep a reference to, and call back into, a
        // destroyed activity.
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        if (requestCode != REQUEST_FOLDER || !(result instanceof Folder)) return;
        // mFolder and the title are both set inside runOnUiThread, so they change on the UI thread
        // whichever thread delivers the answer.
        runOnUiThread(() -> {
            mFolder = (Folder) result;
            setTitle(mFolder.getName());
        });
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }

    /**
     * The folder shown, null while opened by its ID only and its details not yet come.
     */
    public Folder getFolder() {
        return mFolder;
    }
}
