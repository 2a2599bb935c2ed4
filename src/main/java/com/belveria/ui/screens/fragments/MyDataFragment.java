/*
 * Shows the signed-in user's folders and community relations in a list under a parallax header.
 * refreshContent starts three async requests through AppDataManager: folders, the user, and
 * publishing rights, which arrive as community relations. Each answer lands in a field.
 * onAllRequestsDone fills the adapter only once all three have arrived. The fragment listens to
 * the app, account and subscription data managers only between onStart and onStop, and onStart
 * reloads everything each time. Account and subscription callbacks are handled only when their
 * caller request carries DATAMANAGER_CALLER_ID.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.app.ContextNotificationCenter;
import com.fenvelin.libs.auth.GLVDeviceHelper;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.ui.GLVManageSityAccountActivity;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.exceptions.GLVExceptionWithCallerRequest;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.ssoclient.entities.Users;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.installations.FirebaseInstallations;
import com.belveria.data.CommunityRelation;
import com.belveria.data.Folder;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.adapters.MyDataRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.sharers.CatalogObjectSharer;
import com.belveria.data.sharers.FolderSharer;
import com.belveria.reporting.AnalyticsUserInfo;
import com.belveria.service.BeaconServiceController;
import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.CommunityMapActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.ui.screens.UserPageActivity;
import com.belveria.ui.screens.dialogs.EditTextDialogFragment;
import com.belveria.ui.screens.dialogs.HowToImportDialogFragment;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.utils.LinearLayoutManagerAccurateOffset;
import com.belveria.upgrade.UpgradeManager;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;

/**
 * A fragment representing the user's folders and communities.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class MyDataFragment extends Fragment implements DataManagerListener {
    /**
     * Request ids for AppDataManager. The three callbacks test requestId before checking which
     * manager sent it, so these values must differ from each other and from the literal ids
     * checked there (5648, 1000, 1002, 1005).
     */
    private static final int REQUEST_MY_FOLDERS = 1988;
    private static final int REQUEST_MY_INFO = 2060;
    private static final int REQUEST_PUBLISHING_RIGHTS = 54968;
    /**
     * Caller id put in every GLVDataManagerCallerRequest sent from here. Account and subscription
     * results are acted on only when the returned caller request carries this id, so results meant
     * for other callers are ignored.
     */
    private static final int DATAMANAGER_CALLER_ID = 10006;

    private RecyclerView rcvMyData;
    private SwipeRefreshLayout srlMyData;
    /**
     * Header view whose top margin updateParallax moves while the list scrolls.
     */
    private FrameLayout parallax;

    /**
     * The host activity, cast in onAttach and set to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Null both while the answer is pending and when there is no user. mUserResponseGet tells "not
     * answered yet" apart from "answered with no user".
     */
    private User mUser;
    private boolean mUserResponseGet = false;
    /**
     * Null means this round's answer is still pending. An empty list means it was answered with
     * nothing, as displayNoAccount sets it. onAllRequestsDone waits until both lists are non-null.
     */
    private ArrayList<Folder> mFolders;
    private ArrayList<CommunityRelation> mCommunities;
    private CircularProgressView prgCircle;
    private BigErrorView bevMyData;

    /**
     * Dialog id for the create-folder text dialog opened by onMoreButtonClicked.
     */
    public static final int DIALOG_CREATE_FOLDER = -479;
    /**
     * Dialog id for the OK-only notice shown when a closed community is tapped.
     */
    private static final int DIALOG_DUMMY = -480;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MyDataFragment.
     */
    public static MyDataFragment newInstance() {
        // Arguments are an empty Bundle; nothing is stored in it.
        MyDataFragment fragment = new MyDataFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_data, container, false);

        parallax = (FrameLayout)view.findViewById(com.fenvelin.libs.ui.R.id.parallax);
        rcvMyData = (RecyclerView)view.findViewById(R.id.rcvMyData);
        // updateParallax reads computeVerticalScrollOffset, which comes from this layout manager.
        LinearLayoutManager layoutManager = new LinearLayoutManagerAccurateOffset(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvMyData.setLayoutManager(layoutManager);
        // Every scroll step recomputes the header offset.
        rcvMyData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rcv, int dx, int dy) {
                super.onScrolled(rcv, dx, dy);
                updateParallax();
            }
        });

        bevMyData = (BigErrorView)view.findViewById(R.id.bevMyData);
        // Retry runs a full reload. refreshContent installs this listener again, because the
        // session-expired branch of onRequestFailed replaces it with disconnectFromCurrentAccount.
        bevMyData.setOnRetryListener(this::refreshContent);

        srlMyData = (SwipeRefreshLayout)view.findViewById(R.id.srlMyData);
        // A single accent color, so the refresh spinner does not cycle through colors.
        int[] colors = new int[] {App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)};
        srlMyData.setColorSchemeColors(colors);
        // Pull-to-refresh sends the same requests as refreshContent, but does not show the
        // progress circle or hide the list. The current content stays visible while reloading.
        srlMyData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mUserResponseGet = false;
                mFolders = null;
                mCommunities = null;
                AppDataManager.instance().asyncMyFolders(REQUEST_MY_FOLDERS, STPageInfo.NONE, STSortInfo.NONE, STFilterInfo.NONE);
                if (GLVSityAccountDataManager.instance().hasAccount()) {
                    AppDataManager.instance().asyncMe(REQUEST_MY_INFO, true);
                    AppDataManager.instance().asyncUserPublishingRights(REQUEST_PUBLISHING_RIGHTS);
                } else {
                    displayNoAccount();
                }
            }
        });
        // The spinner starts 200dp down and comes to rest at 240dp, scaling in as it appears.
        srlMyData.setProgressViewOffset(true, DPI.toPixels(200.0f), DPI.toPixels(240.0f));

        prgCircle = (CircularProgressView)view.findViewById(com.fenvelin.universal.R.id.prgCircle);

        return view;
    }

    /**
     * The views are null before onCreateView, so scroll callbacks or other calls made earlier do
     * nothing.
     */
    private void updateParallax () {
        if (rcvMyData == null || parallax == null)
            return;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)parallax.getLayoutParams();
        // The header moves at half the scroll speed. For example, after scrolling 300 px the top
        // margin is -150 px.
        layoutParams.topMargin = -(rcvMyData.computeVerticalScrollOffset() / 2);
        parallax.setLayoutParams(layoutParams);
    }

    /**
     * Builds an adapter with the current user and empty lists; onAllRequestsDone or a failure
     * callback fills them later with setItems. In the shown calls it runs only when the
     * RecyclerView has no adapter yet.
     */
    private void setupAdapter () {
        MyDataRecyclerViewAdapter adapter = new MyDataRecyclerViewAdapter(getActivity(), mUser, new ArrayList<>(), new ArrayList<>());
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                // A folder row opens FolderActivity with the folder's URI and the Folder itself as
                // a parcel.
                if (viewHolder instanceof MyDataRecyclerViewAdapter.FolderViewHolder) {
                    Folder folder = ((MyDataRecyclerViewAdapter.FolderViewHolder)viewHolder).listObject;
                    Intent intent = new Intent(getActivity(), FolderActivity.class);
                    intent.setData(Uri.parse("sitytrail://folders/"+folder.getID()));
                    intent.putExtra("folder", folder);
                    getActivity().startActivity(intent);
                } else if (viewHolder instanceof MyDataRecyclerViewAdapter.CommunityViewHolder) {
                    CommunityRelation relation = ((MyDataRecyclerViewAdapter.CommunityViewHolder)viewHolder).listObject;
                    // A closed community gets a notice dialog and is not opened.
                    if (relation.getCommunity().isClosed()) {
                        new DialogBuilder(getActivity(), DIALOG_DUMMY)
                                .setCaption(R.string.dialog_caption_community_inaccessible)
                                .setButtons(new int[]{android.R.string.ok})
                                .build();
                    } else {
                        // Community 2 opens on the map screen
                        if (relation.getCommunity().getID() == 2) {
                            Intent intent = new Intent(getActivity(), CommunityMapActivity.class);
                            intent.setData(Uri.parse("belveria://community/" + relation.getCommunity().getID()));
                            intent.putExtra("community", relation.getCommunity());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), CommunityActivity.class);
                            intent.setData(Uri.parse("belveria://community/" + relation.getCommunity().getID()));
                            intent.putExtra("community", relation.getCommunity());
                            startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

            }
        });
        adapter.setOnFolderRecyclerViewListener(new MyDataRecyclerViewAdapter.OnFolderRecyclerViewListener() {
            @Override
            public void onMyTrailsClicked() {
                // Both the trails and places entries open the user page on a different tab index,
                // passing mUser, which can be null when there is no account.
                Intent intent = new Intent(getActivity(), UserPageActivity.class);
                intent.setData(Uri.parse("sitytrail://user/me"));
                intent.putExtra("tab", 1);
                intent.putExtra("user", (Parcelable) mUser);
                getActivity().startActivity(intent);
            }

            @Override
            public void onMyPlacesClicked() {
                Intent intent = new Intent(getActivity(), UserPageActivity.class);
                intent.setData(Uri.parse("sitytrail://users/me"));
                intent.putExtra("tab", 2);
                intent.putExtra("user", (Parcelable) mUser);
                getActivity().startActivity(intent);
            }

            @Override
            public void onMyAccountClicked() {
                User user = UserAuth.authenticatedUser();
                Users glvUser = new Users();
                glvUser.setIdUser((int)user.getID());
                glvUser.setLogin(user.getName());
                Intent intent = new Intent(getActivity(), GLVManageSityAccountActivity.class);
                startActivity(intent);
            }

            @Override
            public void onChangeAccountClicked() {
                // With an account, only a confirmation dialog (id -118) is shown here. Without
                // one, an auth token is requested with this fragment's caller id, and the answer
                // comes back through onRequestSuccess in the account manager branch.
                if (GLVSityAccountDataManager.instance().hasAccount()) {
                    new DialogBuilder(getActivity(), -118)
                            .setCaption(R.string.dialog_caption_confirm_remove_account)
                            .setButtons(new int[]{android.R.string.ok, android.R.string.cancel})
                            .build();
                } else {
                    GLVSityAccountDataManager.instance().getAuthToken(getActivity(), new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID));
                }
            }

            @Override
            public void onGPXImportClicked() {
                // Shows the import help dialog under id -100.
                HowToImportDialogFragment dialog = HowToImportDialogFragment.newInstance(-100);
                dialog.show(getActivity());
            }

            @Override
            public void onMoreButtonClicked() {
                // Opens an empty text field with the list-name hint. The result is tagged
                // DIALOG_CREATE_FOLDER.
                EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(DIALOG_CREATE_FOLDER, "", getString(R.string.word_list_name));
                dialog.show (getActivity());
            }

            @Override
            public void onStoredOnDeviceClicked(Folder folder) {
                Intent intent = new Intent(getActivity(), FolderActivity.class);
                intent.setData(Uri.parse("sitytrail://folders/" + folder.getID()));
                intent.putExtra("list", folder);
                getActivity().startActivity(intent);
            }

            @Override
            public void onFolderShareButtonClicked(Folder folder) {
                shareFolder(folder);
            }

            @Override
            public void onSortButtonClicked() {

            }
        });
        // swapAdapter with true removes and recycles any views the old adapter created.
        rcvMyData.swapAdapter(adapter, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added here and removed in onStop, so callbacks only reach a started
        // fragment. The refreshContent call at the end of onStart reloads the data on each return
        // to this screen.
        AppDataManager.instance().addListener(this);
        GLVSityAccountDataManager.instance().addListener(this);
        GLVAboDataManager.instance().addListener(this);
        // A subscription update broadcast triggers a full reload.
        ContextNotificationCenter.instance().addListener(this, "GLVAboDataManagerSubscriptionUpdate", (data) -> {
            refreshContent();
        });
        refreshContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppDataManager.instance().removeListener(this);
        GLVSityAccountDataManager.instance().removeListener(this);
        GLVAboDataManager.instance().removeListener(this);
        ContextNotificationCenter.instance().removeListener(this, "GLVAboDataManagerSubscriptionUpdate");
    }

    private void shareFolder(Folder folder) {
        // A private folder first gets a confirmation that sharing makes it public. The folder
        // travels in the dialog bundle under "target". Any other visibility goes straight to the
        // share-method chooser.
        if (folder.getVisibility().equals("private")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("target", folder);
            new DialogBuilder(getActivity(), CatalogObjectSharer.DIALOG_SHARE_CHANGE_STATUS)
                    .setCaption(R.string.dialog_caption_share_item_becoming_public)
                    .setButtons(new int[]{R.string.word_continue, android.R.string.cancel})
                    .setBundle(bundle)
                    .build();
        } else {
            FolderSharer folderSharer = new FolderSharer(getActivity());
            ShareMethodDialogFragment shareMethodDialogFragment = ShareMethodDialogFragment.newInstance(-508, App.getGlobalResources().getString(R.string.word_folder_share), folderSharer, folder);
            shareMethodDialogFragment.show(getActivity());
        }
    }

    /**
     * Shows the progress circle, hides the list and the error view, and marks all three results as
     * pending. The folders request always goes out. The user and publishing-rights requests go out
     * only with an account; without one, displayNoAccount supplies placeholders at once.
     */
    public void refreshContent () {
        prgCircle.setVisibility(View.VISIBLE);
        rcvMyData.setVisibility(View.GONE);
        bevMyData.hide();
        // Undoes the reconnect label and listener that the session-expired branch of
        // onRequestFailed may have set.
        bevMyData.clearButtonRetryText();
        bevMyData.setOnRetryListener(this::refreshContent);

        // Clearing these makes onAllRequestsDone wait for this round's answers instead of reusing
        // the previous round's.
        mUserResponseGet = false;
        mFolders = null;
        mCommunities = null;
        AppDataManager.instance().asyncMyFolders(REQUEST_MY_FOLDERS, STPageInfo.NONE, STSortInfo.NONE, STFilterInfo.NONE);
        if (GLVSityAccountDataManager.instance().hasAccount()) {
            AppDataManager.instance().asyncMe(REQUEST_MY_INFO, true);
            AppDataManager.instance().asyncUserPublishingRights(REQUEST_PUBLISHING_RIGHTS);
        } else {
            displayNoAccount();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that does not implement the listener. It is rethrown with
            // a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells the host before dropping the reference, so it can forget this fragment.
        mListener.onFragmentDetached(this);
        mListener = null;
    }

    /**
     * Acts as a join point. Each success handler calls it, and it returns early until the user
     * answer has arrived and both lists are set. For example, after folders and publishing rights
     * but before the user answer, it still returns.
     */
    private void onAllRequestsDone () {
        if (!mUserResponseGet) return;
        if (mFolders == null || mCommunities == null) return;
        prgCircle.setVisibility(View.GONE);
        rcvMyData.setVisibility(View.VISIBLE);
        // Clears padding the error view may have received, then hides it.
        bevMyData.setPadding(0, 0, 0, 0);
        bevMyData.hide();
        srlMyData.setRefreshing(false);
        if (rcvMyData.getAdapter() == null)
            setupAdapter();
        MyDataRecyclerViewAdapter adapter = (MyDataRecyclerViewAdapter)rcvMyData.getAdapter();
        adapter.setUser(mUser);
        ArrayList<Folder> folders = new ArrayList<Folder>(mFolders);
        // Without a user, only the offline folder is kept
        if (mUser == null && mUserResponseGet) {
            // Decrementing i after a removal keeps the next element from being skipped. For
            // example, [a, offline, b] becomes [offline]: a is removed at index 0, i goes back to
            // 0, offline is kept at index 0, then b is removed at index 1.
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getAlias() == null || !folders.get(i).getAlias().equals("offline")) {
                    folders.remove(i);
                    i--;
                }
            }
        }
        Folder storedOnDeviceFolder = null;
        // Only the first folder aliased "offline" is taken out and handed to the adapter as its
        // own entry. If no folder matches, null is passed and every folder stays in the list.
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getAlias() != null && folders.get(i).getAlias().equals("offline")) {
                storedOnDeviceFolder = folders.get(i);
                folders.remove(i);
                break;
            }
        }
        adapter.setStoredOnDeviceFolder(storedOnDeviceFolder);
        adapter.setItems(mCommunities, folders);
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestId, Object result) {
        if (requestId == REQUEST_MY_FOLDERS) {
            // Results are cast without checks; the type depends on what the manager returns for
            // each request id.
            mFolders = (ArrayList<Folder>) result;
            onAllRequestsDone();
        } else if (requestId == REQUEST_MY_INFO) {
            mUser = (User) result;
            mUserResponseGet = true;
            onAllRequestsDone();
        } else if (requestId == REQUEST_PUBLISHING_RIGHTS) {
            mCommunities = (ArrayList<CommunityRelation>)result;
            onAllRequestsDone();
        } else if (requestId == 5648) {
            refreshContent();
        } else if (dataManager instanceof GLVSityAccountDataManager) {
            // Account manager results are Bundles whose "caller_request" entry identifies who sent
            // the request.
            Bundle extras = (Bundle)result;
            GLVDataManagerCallerRequest callerRequest = (GLVDataManagerCallerRequest)extras.getSerializable("caller_request");
            if (callerRequest != null && callerRequest.getCaller_id() == DATAMANAGER_CALLER_ID) {
                if (requestId == 1000) {
                    // Request 1000 registers the device under the Firebase installation id, doing
                    // nothing if that lookup fails. It reloads map choices and publishing rights,
                    // checks the subscription group with this caller id, and runs upgradeFlags on
                    // a new thread off the main thread.
                    FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) return;
                        String id = task.getResult();
                        GLVDeviceHelper.asyncRegisterDevice(id);
                    });
                    AppDataManager.instance().asyncMapChoices(0, true);
                    // This updates mCommunities alone. onAllRequestsDone redraws only if the user
                    // answer and the folders are already set.
                    AppDataManager.instance().asyncUserPublishingRights(REQUEST_PUBLISHING_RIGHTS);

                    GLVDataManagerCallerRequest checkCallerRequest = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
                    GLVAboDataManager.instance().checkSubscriptiongroup(checkCallerRequest, "sitytrail_premium_plus", true);
                    new Thread(() -> {
                        UpgradeManager.instance().upgradeFlags();
                    }).start();
                } else if (requestId == 1002) {
                    // Request 1002 asks for a new auth token with this caller id. It registers the
                    // device again, stops the beacon service, reloads map choices and clears the
                    // cached subscription result.
                    GLVDataManagerCallerRequest getTokenCallerRequest = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
                    GLVSityAccountDataManager.instance().getAuthToken(getActivity(), getTokenCallerRequest);

                    FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) return;
                        String id = task.getResult();
                        GLVDeviceHelper.asyncRegisterDevice(id);
                    });
                    BeaconServiceController.instance().stop();
                    AppDataManager.instance().asyncMapChoices(0, true);
                    GLVAboDataManager.instance().clearLastSubscriptionsResult();
                }
            }
        } else if (dataManager instanceof GLVAboDataManager) {
            Bundle bundle = (Bundle)result;
            GLVDataManagerCallerRequest callerRequest = (GLVDataManagerCallerRequest)bundle.getSerializable("caller_request");
            // Subscription request 1005 with this caller id tells the host to update its left pane
            // and redraws every list row.
            if (callerRequest != null && callerRequest.getCaller_id() == DATAMANAGER_CALLER_ID && requestId == 1005) {
                GLog.i("MyDataFragment", "checkSubscriptionGroup succeeded");
                mListener.onFragmentInteraction(this, Uri.parse("event://leftPaneUpdate"), null);
                ((MyDataRecyclerViewAdapter)rcvMyData.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestId, Exception exception) {
        if (requestId == REQUEST_MY_FOLDERS) {
            // When the folders request fails, the list is shown empty in both sections. mFolders
            // stays null, so onAllRequestsDone will not run for this round unless folders later
            // arrive.
            prgCircle.setVisibility(View.GONE);
            rcvMyData.setVisibility(View.VISIBLE);
            srlMyData.setRefreshing(false);
            if (rcvMyData.getAdapter() == null)
                setupAdapter();
            ((MyDataRecyclerViewAdapter)rcvMyData.getAdapter()).setItems(new ArrayList<>(), new ArrayList<>());
        } else if (requestId == REQUEST_MY_INFO) {
            // SityAPIException code 3 with an account shows an error whose button disconnects the
            // account instead of reloading. With code 3 and no account, only the spinners are
            // stopped.
            if (exception instanceof SityAPIException && ((SityAPIException)exception).getErrorCode() == 3) {
                if (GLVSityAccountDataManager.instance().hasAccount()) {
                    rcvMyData.setVisibility(View.GONE);
                    GLVError error = GLVErrorUtils.encapsulate(exception);
                    bevMyData.setError(error, true);
                    bevMyData.setButtonRetryText(com.fenvelin.libs.R.string.word_reconnect_account);
                    bevMyData.setOnRetryListener(this::disconnectFromCurrentAccount);
                }
            } else {
                // Any other user-info failure hides the list behind the error view. Its retry
                // listener is still refreshContent.
                rcvMyData.setVisibility(View.GONE);
                bevMyData.setError(GLVErrorUtils.encapsulate(exception), true);
            }
            prgCircle.setVisibility(View.GONE);
            srlMyData.setRefreshing(false);
        } else if (requestId == REQUEST_PUBLISHING_RIGHTS) {
            // A publishing-rights failure empties both sections but leaves the list's visibility
            // as it was.
            prgCircle.setVisibility(View.GONE);
            srlMyData.setRefreshing(false);
            if (rcvMyData.getAdapter() == null)
                setupAdapter();
            ((MyDataRecyclerViewAdapter)rcvMyData.getAdapter()).setItems(new ArrayList<>(), new ArrayList<>());
        } else if (dataManager instanceof GLVSityAccountDataManager) {
            if (requestId == 1002) {
                // Assumes failures of request 1002 carry their caller request. When that request
                // is this fragment's, a new auth token request is sent.
                GLVDataManagerCallerRequest callerRequest = ((GLVExceptionWithCallerRequest)exception).getCallerRequest();
                if (callerRequest.getCaller_id() == DATAMANAGER_CALLER_ID) {
                    callerRequest = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
                    GLVSityAccountDataManager.instance().getAuthToken(getActivity(), callerRequest);
                }
            }
        }
    }

    /**
     * Marks the user as answered with no user and both lists as empty, so onAllRequestsDone draws
     * at once. A folders answer that arrives later replaces the empty list and is cut down to the
     * offline folder, since mUser is null.
     */
    private void displayNoAccount () {
        mUserResponseGet = true;
        mUser = null;
        mFolders = new ArrayList<>();
        mCommunities = new ArrayList<>();
        onAllRequestsDone();
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestId, Object result) {
        if (requestId == REQUEST_MY_FOLDERS) {
            if (rcvMyData.getAdapter() == null)
                setupAdapter();
            rcvMyData.setVisibility(View.VISIBLE);
            prgCircle.setVisibility(View.GONE);
            srlMyData.setRefreshing(true);
            MyDataRecyclerViewAdapter adapter = (MyDataRecyclerViewAdapter)rcvMyData.getAdapter();
            // The interim folders result is a single Folder, shown as the stored-on-device entry.
            Folder folder = (Folder)result;
            adapter.setStoredOnDeviceFolder(folder);
            adapter.notifyDataSetChanged();
        } else if (requestId == REQUEST_MY_INFO) {
            if (rcvMyData.getAdapter() == null)
                setupAdapter();
            rcvMyData.setVisibility(View.VISIBLE);
            prgCircle.setVisibility(View.GONE);
            srlMyData.setRefreshing(true);
            MyDataRecyclerViewAdapter adapter = (MyDataRecyclerViewAdapter)rcvMyData.getAdapter();
            // The interim user is given to the adapter only; mUser and mUserResponseGet wait for
            // the final answer.
            User user = (User)result;
            adapter.setUser(user);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the account under this caller id, deletes the stored user from preferences and the
     * watch, and resets analytics to the no-user profile.
     */
    public void disconnectFromCurrentAccount () {
        GLVSityAccountDataManager.instance().removeAccount(new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID));
        UserAuth.removeAuthenticatedUserFromPreferences();
        UserAuth.removeUserFromWatch();
        AnalyticsReporter.instance().trackUser(AnalyticsUserInfo.noUserInfo().getProperties());
    }
}
