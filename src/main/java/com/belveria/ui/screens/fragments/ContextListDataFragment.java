package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.api.FilterInfo;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.ui.recyclerview.EndlessRecyclerView;
import com.fenvelin.libs.ui.screens.fragments.CatalogContextFragment;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.adapters.FolderRecyclerViewAdapter;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.filters.FilterCriteriaElementBBOX;
import com.belveria.data.managers.AppDataManager;
import com.belveria.location.LocationReference;
import com.belveria.service.DataDownloadService;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.ui.ContextualActionWrapper;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;

/**
 * The host activity is kept as mListener and gets attach, detach and forced-refresh events. The
 * other three interfaces are callbacks from the shared data manager, the location source and the
 * download controller, and they are only registered between onStart and onStop.
 */
public class ContextListDataFragment extends Fragment implements CatalogContextFragment, DataManagerListener, LocationReference.LocationReferenceListener, DataDownloadServiceController.DataDownloadManagerListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate and getType. Both sides must
     * use the same key.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_CONTEXT = "context";
    private static final String ARG_FILTER = "fi";

    /**
     * Selects which request runAsyncRequestAndRefresh sends and which branch of onRequestSuccess
     * or onRequestFailed accepts the answer. A null value means no request is sent.
     */
    private CatalogObjectType mType;
    /**
     * Its host (communities, users or folders) selects the request, and its path carries the
     * numeric id parsed into mDataID.
     */
    private Uri mContext;
    /**
     * For example a path of "/42" gives 42. Under the users host, -1 selects the signed-in user's
     * own data, and result bundles are only accepted when their "dataID" equals this value.
     */
    private long mDataID;
    /**
     * When this is null, runAsyncRequestAndRefresh returns without sending anything.
     */
    private FilterInfo mFilterInfo;
    private STSortInfo mSortInfo;
    /**
     * Created in onCreate with a page size of 10. The pager advances it, and a full refresh resets
     * it to the first page. Its page number tells the success callbacks whether to replace the
     * list or append to it.
     */
    private STPageInfo mPageInfo;

    private Snackbar mSnackBar = null;
    /**
     * Posts the delayed first load used when no location is known yet. mOnLocationRunnable is
     * non-null only while such a load is waiting, which lets onLocationUpdate cancel it and run
     * the load at once.
     */
    private Handler mOnLocationHandler = new Handler();
    private Runnable mOnLocationRunnable = null;

    /**
     * Set in onAttach and cleared in onDetach. The pull-to-refresh callback and the folder-owner
     * checks read it.
     */
    private OnFragmentInteractionListener mListener;

    private CoordinatorLayout clHome;
    private EndlessRecyclerView rcvData;
    private BigErrorView bevData;
    private CircularProgressView prgCircle;
    private SwipeRefreshLayout srlData;

    public static final int TYPE_TRAILS = 1;
    public static final int TYPE_PLACES = 2;
    public static final int TYPE_LISTS = 3;
    /**
     * Codes passed to AppDataManager and handed back as the command argument of the callbacks. The
     * callbacks use them to pick out answers to this fragment's requests. Only the trail, place
     * and folder codes are sent from this class.
     */
    private static final int REQUEST_OPERATOR_DETAILS = 2;
    private static final int REQUEST_TRAILS_FOR_CONTEXT = 3;
    private static final int REQUEST_PLACES_FOR_CONTEXT = 4;
    private static final int REQUEST_FOLDERS_FOR_CONTEXT = 56;
    private static final int REQUEST_TICKETS_FOR_CONTEXT = 68;

    /**
     * Dialog id passed to every message dialog this fragment builds.
     */
    private static final int DIALOG_DUMMY = -50;

    /**
     * The framework can re-create the fragment through this constructor, so all of its state comes
     * from the arguments set by newInstance.
     */
    public ContextListDataFragment() {
        // Required empty public constructor
    }

    /**
     * type and context must be non-null, because name() and toString() are called on them. The
     * context path must be "/" followed by a number, or onCreate will throw when it parses the id.
     */
    public static ContextListDataFragment newInstance(CatalogObjectType type, Uri context, STFilterInfo filterInfo) {
        ContextListDataFragment fragment = new ContextListDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.name());
        args.putString(ARG_CONTEXT, context.toString());
        args.putParcelable(ARG_FILTER, filterInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreateView. After it, mType, mContext, mDataID and mFilterInfo are filled from
     * the arguments, paging starts at size 10, and a sort is chosen. Trails and places of the
     * signed-in user's own users context sort by date. Other trails sort by proximity to their
     * start and other places by proximity to their location. Folders sort alphabetically.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = CatalogObjectType.valueOf(getArguments().getString(ARG_TYPE));
            mContext = Uri.parse(getArguments().getString(ARG_CONTEXT));
            // Removes the leading slash before parsing. For example "/-1" becomes -1. A
            // non-numeric path throws NumberFormatException here.
            String id = mContext.getPath().substring(1);
            mDataID = Long.parseLong(id);
            mFilterInfo = getArguments().getParcelable(ARG_FILTER);
        }
        this.mPageInfo = new STPageInfo(10);
        if (mType == CatalogObjectType.Trail) {
            AppUriResolver resolver = new AppUriResolver(mContext);
            // The signed-in user is checked for null before its id is read. The resolver id must
            // equal that id for date sorting to apply.
            if (UserAuth.authenticatedUser() != null && resolver.getResolverType().equals("users") && resolver.getResolverID() == UserAuth.authenticatedUser().getID()) {
                this.mSortInfo = STSortInfo.PER_DATE;
            } else {
                this.mSortInfo = STSortInfo.PER_PROXIMITY_DEPART;
            }
        } else if (mType == CatalogObjectType.Place) {
            AppUriResolver resolver = new AppUriResolver(mContext);
            if (UserAuth.authenticatedUser() != null && resolver.getResolverType().equals("users") && resolver.getResolverID() == UserAuth.authenticatedUser().getID()) {
                this.mSortInfo = STSortInfo.PER_DATE;
            } else {
                this.mSortInfo = STSortInfo.PER_PROXIMITY_LOCATION;
            }
        } else if (mType == CatalogObjectType.Folder) {
            this.mSortInfo = STSortInfo.ALPHABETIC;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_catalog_data, container, false);

        // Assigns the container view; nothing else in this class reads it.
        clHome = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);

        this.rcvData = (EndlessRecyclerView) rootView.findViewById(R.id.rcvData);
        // The pager below keeps this same layout manager to count the items already shown.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvData.setLayoutManager(llm);
        rcvData.setProgressView(R.layout.item_progress);
        rcvData.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        rcvData.setItemAnimator(new NoFadeItemChangedItemAnimator());
        // More pages are requested while fewer items are shown than the total the last answer
        // reported. For example, with 10 of 23 loaded it loads again, and with 23 of 23 it stops.
        // loadNextPage advances the page but does not reset it, so onRequestSuccess appends the
        // new results.
        rcvData.setPager(new EndlessRecyclerView.Pager() {
            final LinearLayoutManager manager = llm;
            public boolean shouldLoad() {
                return manager.getItemCount() < mPageInfo.getTotalResultsCount();
            }

            public void loadNextPage() {
                ContextListDataFragment.this.mPageInfo.nextPage();
                runAsyncRequestAndRefresh(false);
            }
        });

        this.bevData = (BigErrorView) rootView.findViewById(R.id.bevData);
        // Retry reloads from the first page at once, with the spinner shown.
        bevData.setOnRetryListener(new BigErrorView.OnRetryListener() {
            @Override
            public void onRetryClicked() {
                ContextListDataFragment.this.refreshContent(true, true);
            }
        });
        this.prgCircle = (CircularProgressView) rootView.findViewById(com.fenvelin.universal.R.id.prgCircle);
        // The spinner stays up until onRequestSuccess or onRequestFailed hides it.
        this.prgCircle.setVisibility(View.VISIBLE);

        this.srlData = rootView.findViewById(R.id.srlData);
        this.srlData.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        // A swipe does not reload here. It sends a forceRefresh event URI to the host, which
        // decides what to do. The refresh indicator is stopped in onRequestSuccess.
        this.srlData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                              @Override
                                              public void onRefresh() {
                                                  mListener.onFragmentInteraction(ContextListDataFragment.this, Uri.parse("event://forceRefresh"), null);
                                              }
                                          }
        );
        return rootView;
    }

    /**
     * The host must implement OnFragmentInteractionListener. Otherwise the cast fails and a
     * ClassCastException with the host's name is thrown. The host is told about the attach as soon
     * as the cast succeeds.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContextDataFragmentHost");
        }
    }


    /**
     * The host is told about the detach before the reference is cleared. After this, mListener is
     * null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (this.mListener != null) {
            mListener.onFragmentDetached(this);
        }
        this.mListener = null;
    }

    /**
     * Listeners are added here and removed in onStop, so events sent while the fragment is stopped
     * never reach it. Only the first start with no adapter triggers a load, so coming back to the
     * screen keeps the list already shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        DataDownloadServiceController.instance().addListener(this);
        LocationReference.instance().addListener(this);
        AppDataManager.instance().addListener(this);

        // After X seconds, the data will start with an appropriate reference or a default one.
        if (rcvData.getAdapter() == null) {
            // The load is not immediate and shows the spinner. refreshContent may therefore hold
            // it back for five seconds while no location is known.
            refreshContent(false, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DataDownloadServiceController.instance().removeListener(this);
        LocationReference.instance().removeListener(this);
        AppDataManager.instance().removeListener(this);
    }

    /**
     * The new order only takes effect on the next request. Nothing is reloaded here.
     */
    public void setSorter(STSortInfo sortInfo) {
        this.mSortInfo = sortInfo;
    }

    /**
     * With loader set, the spinner replaces the list and any error view. With immediate false and
     * no location (a null reference and a reference value of 0), the load is posted to run after 5
     * * 1000 ms, unless onLocationUpdate runs it sooner. In every other case it runs now. Every
     * path loads from page one.
     */
    @Override
    public void refreshContent(boolean immediate, boolean loader) {
        if (loader) {
            prgCircle.setVisibility(View.VISIBLE);
            rcvData.setVisibility(View.GONE);
            bevData.hide();
        }

        if (!immediate) {
            if (LocationReference.instance().getReference() == null && LocationReference.instance().getLocationReference() == 0) {
                this.mOnLocationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mOnLocationRunnable = null;
                        runAsyncRequestAndRefresh(true);
                    }
                };
                mOnLocationHandler.postDelayed(this.mOnLocationRunnable, 5 * 1000);
            } else {
                runAsyncRequestAndRefresh(true);
            }
        } else {
            runAsyncRequestAndRefresh(true);
        }
    }

    /**
     * fromPageOne resets paging before the null-filter check, so the page goes back to one even
     * when nothing is sent. The request is then chosen by type and host. A host that matches no
     * branch, and folders of a community, send no request, so a spinner that is showing stays
     * visible.
     */
    private void runAsyncRequestAndRefresh(boolean fromPageOne) {
        if (fromPageOne) {
            this.mPageInfo.firstPage();
        }
        if (this.mFilterInfo == null) return;
        if (this.mType == CatalogObjectType.Place) {
            if (mContext.getHost().equals("communities")) {
                // For community 2 only, the saved map bounding box is added as an extra criterion
                // on a copy of the filter. The stored filter is left unchanged. The extra
                // criterion is why the matching check in onRequestSuccess subtracts one when a
                // bbox is saved.
                if (mDataID == 2L) {
                    STFilterInfo plus = new STFilterInfo(this.mFilterInfo);
                    // The saved box is read from preferences and may be absent. When it is missing
                    // or parseBBOX returns null, the copy carries the same criteria as the stored
                    // filter.
                    BBOX bbox = BBOX.parseBBOX(App.getPreferences().getString("app.map.bbox", null));
                    if (bbox != null) {
                        plus.getCriterias().add(new FilterCriteriaElementBBOX(CatalogObjectType.Place, bbox));
                    }
                    // The long id is narrowed to int for every AppDataManager call in this method.
                    AppDataManager.instance().asyncPlacesOfCommunity(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, plus, false);
                } else {
                    AppDataManager.instance().asyncPlacesOfCommunity(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
                }
            } else if (mContext.getHost().equals("users")) {
                // -1 means the signed-in user's own places. Any other id asks for places of that
                // user.
                if (this.mDataID == -1) {
                    AppDataManager.instance().asyncMyPlaces(REQUEST_PLACES_FOR_CONTEXT, mPageInfo, mSortInfo, mFilterInfo, false);
                } else {
                    AppDataManager.instance().asyncPlacesOfUser(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
                }
            } else if (mContext.getHost().equals("folders")) {
                AppDataManager.instance().asyncPlacesOfFolder(REQUEST_PLACES_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
            }
        } else if (this.mType == CatalogObjectType.Trail) {
            if (mContext.getHost().equals("communities")) {
                AppDataManager.instance().asyncTrailsOfCommunity(REQUEST_TRAILS_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
            } else if (mContext.getHost().equals("users")) {
                if (this.mDataID == -1) {
                    AppDataManager.instance().asyncMyTrails(REQUEST_TRAILS_FOR_CONTEXT, mPageInfo, mSortInfo, mFilterInfo, false);
                } else {
                    AppDataManager.instance().asyncTrailsOfUser(REQUEST_TRAILS_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
                }
            } else if (mContext.getHost().equals("folders")) {
                AppDataManager.instance().asyncTrailsOfFolder(REQUEST_TRAILS_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
            }
        } else if (this.mType == CatalogObjectType.Folder) {
            if (mContext.getHost().equals("communities")) {
                // No folders for a community.
            } else if (mContext.getHost().equals("users")) {
                if (this.mDataID == -1) {
                    // The own-folders request is the only one here that takes no trailing boolean
                    // argument.
                    AppDataManager.instance().asyncMyFolders(REQUEST_FOLDERS_FOR_CONTEXT, mPageInfo, mSortInfo, mFilterInfo);
                } else {
                    AppDataManager.instance().asyncFoldersOfUser(REQUEST_FOLDERS_FOR_CONTEXT, (int) mDataID, mPageInfo, mSortInfo, mFilterInfo, false);
                }
            }
        }
    }

    /**
     * Each branch requires both the command and the current type to match, so answers meant for
     * other listeners of the shared AppDataManager fall through with no effect. A Bundle result
     * carries "dataID" and "data" and is dropped when its id differs, while a bare list is used as
     * it is. The adapter is created on the first answer and reused after that. Page 1 replaces its
     * items and later pages append to them.
     */
    @Override
    public void onRequestSuccess(final DataManager origin, final int command, Object result) {
        if (command == REQUEST_TRAILS_FOR_CONTEXT && this.mType == CatalogObjectType.Trail) {
            ArrayList dataList;
            if (result instanceof Bundle) {
                Bundle data = (Bundle) result;
                // getInt gives an int, which is widened to long for this comparison. A bundle for
                // user 7 reaching the fragment for user 5 returns here without touching the view.
                if (mDataID != data.getInt("dataID")) return;
                dataList = (ArrayList) data.get("data");
            } else {
                dataList = (ArrayList) result;
            }

            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);

            boolean displayAuthor = !(mContext.getHost().equals("user") || mContext.getHost().equals("community"));
            final STCatalogObjectRecyclerViewAdapter adapter;
            // On a reused adapter the new list still goes through setItems or addItems below, so
            // the constructor's list only matters on the first answer.
            if (rcvData.getAdapter() != null) {
                adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
            } else {
                adapter = new STCatalogObjectRecyclerViewAdapter(getActivity(), dataList, displayAuthor);
            }
            // Page 1 comes from a full refresh and replaces the items. Any higher page comes from
            // the pager and is appended after the rows already loaded.
            if (mPageInfo.getPageNumber() == 1) {
                adapter.setItems(dataList);
            } else {
                adapter.addItems(dataList);
            }

            // The click listeners are set again on every answer, so a reused adapter always calls
            // into this fragment.
            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(final RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                    // The details screen gets both a URI carrying the id and the trail object as
                    // an extra.
                    intent.setData(Uri.parse("traill://" + holder.listObject.getID()));
                    intent.putExtra("trail", (Trail) holder.listObject);
                    startActivity(intent);
                }

                @Override
                public void onItemLongClicked(final RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    String context = "default";
                    if (mListener instanceof FolderActivity) {
                        FolderActivity folderActivity = (FolderActivity) mListener;
                        if (folderActivity.getFolder() != null && folderActivity.getFolder().getOwner() != null) {
                            // The "inFolder" action set is offered only when the hosting folder is
                            // owned by the signed-in user. It first checks that a user is
                            // signed in.
                            if (folderActivity.getFolder().getOwner() instanceof User && UserAuth.authenticatedUser() != null && folderActivity.getFolder().getOwner().getID() == UserAuth.authenticatedUser().getID()) {
                                context = "inFolder";
                            }
                        }
                    }
                    // The context string is "default" or "inFolder", and it selects which action
                    // set the dialog offers.
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject, context);
                }
            });

            // Maps the row's buttons: download queues a download, delete clears the stored copy,
            // upload sends the trail, and option opens the same dialog as a long press. Info and
            // purchase have no action.
            adapter.setDownloadButtonListener(new STCatalogObjectRecyclerViewAdapter.OnDownloadButtonClickListener() {
                @Override
                public void onDownload(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    runDownloadOfTrail((Trail)holder.listObject);
                }

                @Override
                public void onOption(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    String context = "default";
                    if (mListener instanceof FolderActivity) {
                        FolderActivity folderActivity = (FolderActivity) mListener;
                        if (folderActivity.getFolder() != null && folderActivity.getFolder().getOwner() != null) {
                            // This is the same owner rule as the long-press handler above. Only a
                            // folder owned by the signed-in user gives the "inFolder" action set.
                            if (folderActivity.getFolder().getOwner() instanceof User && UserAuth.authenticatedUser() != null && folderActivity.getFolder().getOwner().getID() == UserAuth.authenticatedUser().getID()) {
                                context = "inFolder";
                            }
                        }
                    }
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject, context);
                }

                @Override
                public void onInfo(RecyclerView.ViewHolder vh) {
                }

                @Override
                public void onPurchase(RecyclerView.ViewHolder vh) {
                }

                @Override
                public void onDelete(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                            runClearOfTrail(((Trail) holder.listObject));
                }

                @Override
                public void onUpload(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    runUploadOfTrail(((Trail) holder.listObject));

                }
            });

            // swapAdapter runs even when the adapter is reused. With false, the existing item
            // views are not removed and recycled first.
            rcvData.swapAdapter(adapter, false);
            // Clears the endless list's loading state, so the pager can ask for the next page
            // again.
            rcvData.setLoading(false);

            // Counts every item in the adapter, so once any page held results, an empty later page
            // does not show the message. The text depends on whether a connection is enabled.
            if (adapter.getItems().isEmpty()) {
                if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                    bevData.setHTMLAllowed(false);
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_trail_sity_black_24dp), getString(R.string.message_no_trails), true);
                } else {
                    bevData.setHTMLAllowed(false);
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_trail_sity_black_24dp), getString(R.string.message_no_offline_trails), true);
                }
            }
        }
        if (command == REQUEST_PLACES_FOR_CONTEXT && this.mType == CatalogObjectType.Place) {
            ArrayList dataList;
            if (result instanceof Bundle) {
                Bundle data = (Bundle) result;
                // Lets show only possible searches
                if (mDataID != data.getInt("dataID")) return;
                if (mDataID == 2L && mContext.getHost().equals("communities")) {
                    // For community 2, the result is kept only if its filter count equals this
                    // fragment's criteria plus the bbox criterion, if one was added in
                    // runAsyncRequestAndRefresh. Stale results from an earlier filter are thrown
                    // away.
                    if (mFilterInfo.getCriterias().size() != data.getInt("filtersCount") - (BBOX.parseBBOX(App.getPreferences().getString("app.map.bbox", null)) != null ? 1 : 0)) return;
                }
                // Reached only after the id check and, for community 2, the filter-count check
                // above.
                dataList = (ArrayList) data.get("data");
            } else {
                dataList = (ArrayList) result;
            }

            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);

            boolean displayAuthor = !(mContext.getHost().equals("user") || mContext.getHost().equals("community"));
            final STCatalogObjectRecyclerViewAdapter adapter;
            if (rcvData.getAdapter() != null) {
                adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
            } else {
                adapter = new STCatalogObjectRecyclerViewAdapter(getActivity(), dataList, displayAuthor);
            }
            if (mPageInfo.getPageNumber() == 1) {
                adapter.setItems(dataList);
            } else {
                adapter.addItems(dataList);
            }

            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(final RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                    // As with trails, the details screen gets a URI carrying the id and the place
                    // object itself.
                    intent.setData(Uri.parse("place://" + holder.listObject.getID()));
                    intent.putExtra("place", (Place)holder.listObject);
                    startActivity(intent);
                }

                @Override
                public void onItemLongClicked(final RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    if (mListener instanceof FolderActivity) {
                        FolderActivity folderActivity = (FolderActivity) mListener;
                        if (folderActivity.getFolder() != null && folderActivity.getFolder().getOwner() != null) {
                            if (folderActivity.getFolder().getOwner() instanceof User && UserAuth.authenticatedUser() != null && folderActivity.getFolder().getOwner().getID() == UserAuth.authenticatedUser().getID()) {
                                // The owner check does not change the dialog shown for places.
                            }
                        }
                    }
                    // The long-press dialog for a place is opened without a context string.
                    // onOption below passes one.
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject);
                }
            });
            // Button mapping for places: download, delete and upload call the place variants, and
            // option opens the dialog with the owner-dependent context.
            adapter.setDownloadButtonListener(new STCatalogObjectRecyclerViewAdapter.OnDownloadButtonClickListener() {
                @Override
                public void onDownload(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    runDownloadOfPlace((Place)holder.listObject);
                }

                @Override
                public void onInfo(RecyclerView.ViewHolder vh) {
                }

                @Override
                public void onPurchase(RecyclerView.ViewHolder vh) {
                }

                @Override
                public void onDelete(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                            runClearOfPlace((Place)holder.listObject);
                }

                @Override
                public void onOption(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    String context = "default";
                    if (mListener instanceof FolderActivity) {
                        FolderActivity folderActivity = (FolderActivity) mListener;
                        if (folderActivity.getFolder() != null && folderActivity.getFolder().getOwner() != null) {
                            if (folderActivity.getFolder().getOwner() instanceof User && UserAuth.authenticatedUser() != null && folderActivity.getFolder().getOwner().getID() == UserAuth.authenticatedUser().getID()) {
                                context = "inFolder";
                            }
                        }
                    }
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject, context);
                }

                @Override
                public void onUpload(RecyclerView.ViewHolder vh) {
                    final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) vh;
                    runUploadOfPlace(((Place) holder.listObject));

                }
            });

            rcvData.swapAdapter(adapter, false);
            rcvData.setLoading(false);

            if (adapter.getItems().isEmpty()) {
                if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                    bevData.setHTMLAllowed(false);
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_24dp), getString(R.string.message_no_places), true);
                } else {
                    bevData.setHTMLAllowed(false);
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_24dp), getString(R.string.message_no_offline_places), true);
                }
            }
        }
        // Folder answers use their own adapter, and no download button listener is attached.
        if (command == REQUEST_FOLDERS_FOR_CONTEXT && this.mType == CatalogObjectType.Folder) {
            ArrayList dataList;
            if (result instanceof Bundle) {
                Bundle data = (Bundle) result;
                // Lets show only possible searches
                if (mDataID != data.getInt("dataID")) return;
                dataList = (ArrayList) data.get("data");
            } else {
                dataList = (ArrayList) result;
            }

            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);

            // The adapter from the first folder answer is cast and reused for later pages in the
            // same way as the catalog adapter.
            final FolderRecyclerViewAdapter adapter;
            if (rcvData.getAdapter() != null) {
                adapter = (FolderRecyclerViewAdapter)rcvData.getAdapter();
            } else {
                adapter = new FolderRecyclerViewAdapter(getActivity(), dataList);
            }
            if (mPageInfo.getPageNumber() == 1) {
                adapter.setItems(dataList);
            } else {
                adapter.addItems(dataList);
            }

            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(final RecyclerView.ViewHolder vh) {
                    final FolderRecyclerViewAdapter.ViewHolder holder = (FolderRecyclerViewAdapter.ViewHolder) vh;
                    Intent intent = new Intent(getActivity(), FolderActivity.class);
                    // The folder screen gets a folders URI with the id, plus the folder object as
                    // an extra.
                    intent.setData(Uri.parse("sitytrail://folders/" + holder.listObject.getID()));
                    intent.putExtra("folder", holder.listObject);
                    startActivity(intent);
                }

                // A long press on a folder has no action.
                @Override
                public void onItemLongClicked(final RecyclerView.ViewHolder vh) {
                }
            });
            rcvData.swapAdapter(adapter, false);
            rcvData.setLoading(false);

            // The folder list shows its own empty message, again chosen by whether a connection is
            // enabled.
            if (adapter.getItems().isEmpty()) {
                if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                    bevData.setHTMLAllowed(false);
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_24dp), getString(R.string.message_no_lists), true);
                } else {
                    bevData.setHTMLAllowed(false);
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_24dp), getString(R.string.message_no_offline_lists), true);
                }
            }
        }
    }

    /**
     * Handles only the code and type pairs that onRequestSuccess accepts. The spinner and the
     * whole list are hidden, even when a later page failed. The wrapped error is shown with retry,
     * and retry reloads from page one.
     */
    @Override
    public void onRequestFailed(final DataManager origin, final int command, Exception ex) {

        if (command == REQUEST_TRAILS_FOR_CONTEXT && this.mType == CatalogObjectType.Trail) {

            this.prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.GONE);
            // GLVErrorUtils wraps the exception in the app's error type that BigErrorView
            // displays.
            final GLVError error = GLVErrorUtils.encapsulate(ex);
            bevData.setError(error, true);
        }
        if (command == REQUEST_PLACES_FOR_CONTEXT && this.mType == CatalogObjectType.Place) {

            this.prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.GONE);
            final GLVError error = GLVErrorUtils.encapsulate(ex);
            bevData.setError(error, true);
        }
        if (command == REQUEST_FOLDERS_FOR_CONTEXT && this.mType == CatalogObjectType.Folder) {

            this.prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.GONE);
            final GLVError error = GLVErrorUtils.encapsulate(ex);
            bevData.setError(error, true);
        }
    }

    /**
     * Info answers count only when they come from AppDataManager for this fragment's place or
     * trail request. Other origins and codes are ignored.
     */
    @Override
    public void onRequestInfo(final DataManager origin, final int command, Object result) {
        if (origin instanceof AppDataManager) {
            if (command == REQUEST_PLACES_FOR_CONTEXT && this.mType == CatalogObjectType.Place || command == REQUEST_TRAILS_FOR_CONTEXT && this.mType == CatalogObjectType.Trail) {
                displayNoLocationWarning();
            }
        }
    }

    private void displayNoLocationWarning() {
    }

    /**
     * Turns download-service events into per-row updates keyed by address. Store success writes
     * 101, store failure -2, a clear -3, an upload failure -8 and an upload media failure -12.
     * Most branches return while there is no adapter yet and post the update to the UI thread. The
     * clear branches update on the calling thread.
     */
    @Override
    public void onDataManagerEvent(final int type, Object data) {
        if (type == DataDownloadService.EVENT_STORE_TRAIL_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_TRAIL_SUCCEEDED");

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The (int) cast on the Object payload unboxes an Integer. The store-failure
                    // and upload-failure branches below cast to long instead and need a Long.
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress("trail://"+(int)data, 101);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_STORE_PLACE_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PLACE_SUCCEEDED");

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress("place://"+(int)data, 101);
                    }
                }
            });
        }else if (type == DataDownloadService.EVENT_STORE_PROGRESS_UPDATED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PROGRESS_UPDATED");
            // Progress events carry the row address and the current progress in a Bundle, and both
            // are passed on unchanged.
            final Bundle bundle = (Bundle) data;
            GLog.v("CommunityDataFragment", "address: " + bundle.getString("address"));
            GLog.v("CommunityDataFragment", "progress: " + bundle.getInt("progress"));

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(bundle.getString("address"), bundle.getInt("progress"));
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_STORE_PROGRESS_ERROR) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PROGRESS_ERROR");
            // The error event uses the same address and progress keys as the progress event and is
            // applied the same way.
            final Bundle bundle = (Bundle) data;
            GLog.v("CommunityDataFragment", "address: " + bundle.getString("address"));
            GLog.v("CommunityDataFragment", "progress: " + bundle.getInt("progress"));

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(bundle.getString("address"), bundle.getInt("progress"));
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_CLEAR_TRAIL_SUCCEEDED) {
            // instanceof is false for a null adapter, so this branch only runs once an adapter
            // exists. The payload here is the whole Trail, not an id.
            if (this.rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                final Trail trail = (Trail) data;
                STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter) this.rcvData.getAdapter();
                if (adapter == null) return;
                adapter.updateProgress("trail://" + trail.getID(), -3);
            }
        } else if (type == DataDownloadService.EVENT_CLEAR_PLACE_SUCCEEDED) {
            if (this.rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                final Place place = (Place) data;
                STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter) this.rcvData.getAdapter();
                if (adapter == null) return;
                adapter.updateProgress("place://" + place.getID(), -3);
            }
        } else if (type == DataDownloadService.EVENT_CLEAR_PLACE_FAILED_ORPHAN_TRAILS) {
            // Trail lists ignore this event. Other lists show a dialog whose caption asks the user
            // to delete the place's trails first.
            if (mType == CatalogObjectType.Trail) {
                return;
            } else {
                new DialogBuilder(getActivity(), DIALOG_DUMMY)
                        .setTitle(R.string.error_unable_to_delete)
                        .setCaption(R.string.dialog_caption_delete_trails_of_places_before)
                        .setButtons(new int[]{android.R.string.ok})
                        .build();
            }
        } else if (type == DataDownloadService.EVENT_STORE_TRAIL_FAILED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_TRAIL_FAILED");
            // Built on the calling thread before posting, so the runnable only reads the finished
            // string.
            final String address = "trail://"+ (long) data;

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(address.toString(), -2);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_STORE_PLACE_FAILED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PLACE_FAILED");
            final String address = "place://"+ (long) data;

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(address.toString(), -2);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_UPLOAD_TRAIL_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_UPLOAD_TRAIL_SUCCEEDED");

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        final Bundle bundle = (Bundle) data;
                        long oldID = bundle.getLong("old");
                        long newID = bundle.getLong("new");
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).changeID("trail://" + oldID, newID);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_UPLOAD_TRAIL_FAILED) {
            if (rcvData.getAdapter() == null) return;
            // The payload must be a Long trail id, and the row at that address gets -8.
            final String address = "trail://"+ (long) data;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(address, -8);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_UPLOAD_TRAIL_MEDIA_FAILED) {
            if (rcvData.getAdapter() == null) return;
            // Same payload as an upload failure, but the row gets -12.
            final String address = "trail://"+ (long) data;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(address, -12);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_UPLOAD_PLACE_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_UPLOAD_PLACE_SUCCEEDED");

            if (rcvData.getAdapter() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        final Bundle bundle = (Bundle) data;
                        long oldID = bundle.getLong("old");
                        long newID = bundle.getLong("new");
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).changeID("place://" + oldID, newID);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_UPLOAD_PLACE_FAILED) {
            if (rcvData.getAdapter() == null) return;
            // The payload must be a Long place id, and the row gets -8.
            final String address = "place://" + (long) data;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(address, -8);
                    }
                }
            });
        } else if (type == DataDownloadService.EVENT_UPLOAD_PLACE_MEDIA_FAILED) {
            if (rcvData.getAdapter() == null) return;
            // Same payload as a place upload failure, but the row gets -12.
            final String address = "place://" + (long) data;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        ((STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter()).updateProgress(address, -12);
                    }
                }
            });
        }
    }

    @Override
    public void onLocationReferenceChanged(final int locationReference) {

    }

    @Override
    public void onLocationUpdate(Location location) {
        // Every location fix rebinds all rows of the current adapter.
        if (rcvData.getAdapter() != null) rcvData.getAdapter().notifyDataSetChanged();
        // if a delayed request is still waiting for a location, run it now
        if (this.mOnLocationRunnable != null) {
            this.mOnLocationHandler.removeCallbacks(this.mOnLocationRunnable);
            this.mOnLocationRunnable = null;
            // Paging restarts from the first page, as the delayed load would have done.
            runAsyncRequestAndRefresh(true);
        }
    }

    /**
     * Each connectivity check shows its own dialog and stops. The queue work then runs on a new
     * thread, so the database state read stays off the calling thread. A stored state of -2 goes
     * through the retry call, and any other state is added as a new download. The controller is
     * started in both cases.
     */
    public void runDownloadOfTrail(final Trail trail) {
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if (!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int state = DatabaseHelper.getDataDatabase().getObjectState("trail", (int) trail.getID());
                if (state == -2) {
                    DataDownloadServiceController.instance().retryTrailToDownloads(trail);
                } else {
                    DataDownloadServiceController.instance().addTrailToDownloads(trail);
                }
                DataDownloadServiceController.instance().start();
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    @Override
    public void onTrailAddedToDownloads(final Trail trail) {
    }

    @Override
    public void onTrailReplacedToDownloads(final Trail trail) {
    }

    @Override
    public void onTrailRetryToDownloads(final Trail trail) {
    }

    @Override
    public void onTrailAddedToUploads(final Trail trail) {
    }

    @Override
    public void onTrailRetryToUploads(final Trail trail) {
    }

    /**
     * A removal reloads from page one without the spinner, so the list stays visible while the new
     * answer is on its way.
     */
    @Override
    public void onTrailRemovedToDownloads(final Trail trail) {
        refreshContent(true, false);
    }

    @Override
    public void onPlaceAddedToDownloads(final Place place) {
    }

    @Override
    public void onPlaceRetryToDownloads(final Place place) {
    }

    @Override
    public void onPlaceAddedToUploads(final Place place) {
    }

    @Override
    public void onPlaceRetryToUploads(final Place place) {
    }

    /**
     * Same as for trails: the list reloads from page one without the spinner.
     */
    @Override
    public void onPlaceRemovedToDownloads(final Place place) {
        refreshContent(true, false);
    }

    @Override
    public void onStartDownload() {

    }

    @Override
    public void onStopDownload() {

    }

    /**
     * Same flow as runDownloadOfTrail: the two connectivity checks, then a background thread that
     * retries on state -2 or adds otherwise, then starts the controller.
     */
    public void runDownloadOfPlace(final Place place) {
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if (!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int state = DatabaseHelper.getDataDatabase().getObjectState("place", (int) place.getID());
                if (state == -2) {
                    DataDownloadServiceController.instance().retryPlaceToDownloads(place);
                } else {
                    DataDownloadServiceController.instance().addPlaceToDownloads(place);
                }
                DataDownloadServiceController.instance().start();
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Unlike the download methods, the state read and the queue calls run on the calling thread.
     */
    public void runUploadOfTrail(final Trail trail) {
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if (!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        // States from -4 down to -7, or waiting for media: just restart the service
        int state = DatabaseHelper.getDataDatabase().getObjectState("trail", (int) trail.getID());
        // For example, -6 only restarts the service. -8 falls outside the range and, unless it
        // counts as waiting for media, is queued again with retryTrailToUploads before the
        // restart.
        if ((state <= -4 && state > -8) || ObjectIndex.isWaitingForMediaUpload(state)) {
            DataDownloadServiceController.instance().start();
        } else {
            DataDownloadServiceController.instance().retryTrailToUploads(trail);
            DataDownloadServiceController.instance().start();
        }

    }

    /**
     * Places follow a different rule from trails. Only state -5 is retried, and any other state is
     * added to the uploads with false as its second argument. The service is started either way.
     */
    public void runUploadOfPlace(final Place place) {
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if (!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        int state = DatabaseHelper.getDataDatabase().getObjectState("place", (int) place.getID());
        if (state == -5) {
            DataDownloadServiceController.instance().retryPlaceToUploads(place);
        } else {
            DataDownloadServiceController.instance().addPlaceToUploads(place, false);
        }
        DataDownloadServiceController.instance().start();

    }

    /**
     * The controller is asked to remove the trail with true as its flag. The view then updates
     * through the clear event and onTrailRemovedToDownloads.
     */
    public void runClearOfTrail(final Trail trail) {
        DataDownloadServiceController.instance().removeTrailToDownloads(trail, true);
    }

    /**
     * The place variant takes no flag. The list reacts through the clear event and
     * onPlaceRemovedToDownloads.
     */
    public void runClearOfPlace(final Place place) {
        DataDownloadServiceController.instance().removePlaceToDownloads(place);
    }

    /**
     * Parses the type from the arguments when called before onCreate has set it. In that case
     * getArguments must not be null.
     */
    public CatalogObjectType getType() {
        if (this.mType == null)
            this.mType = CatalogObjectType.valueOf(getArguments().getString(ARG_TYPE));
        return mType;
    }

    @Override
    public FilterInfo getFilter() {
        // Folder lists report no filter, even when one is stored.
        if (getType() == CatalogObjectType.Folder) return null;
        return mFilterInfo;
    }

    @Override
    public void setFilter(FilterInfo filter) {
        // The argument's static type is STFilterInfo, so this calls the overload below and does
        // not recurse. The generic filter is wrapped in a new STFilterInfo first.
        setFilter(new STFilterInfo(filter));
    }

    public void setFilter(STFilterInfo filter) {
        // Only stores the filter, which is used on the next request. Nothing is reloaded here.
        this.mFilterInfo = filter;
    }

    public STSortInfo getSorter() {
        return mSortInfo;
    }

    /**
     * Rebinds the current rows without loading anything. It has no effect before the first answer
     * creates an adapter.
     */
    public void updateRecyclerView() {
        if (this.rcvData.getAdapter() != null) {
            this.rcvData.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Has no effect before onCreateView has created the views. Otherwise it shows the spinner,
     * sets the list's progress view again and reloads from page one. It does not wait for a
     * location the way refreshContent can.
     */
    public void clearAndForceRefreshContent() {
        if (rcvData != null) {
            rcvData.setVisibility(View.GONE);
            prgCircle.setVisibility(View.VISIBLE);
            bevData.hide();
            rcvData.setProgressView(R.layout.item_progress);
            runAsyncRequestAndRefresh(true);
        }
    }
}
