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
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.ui.recyclerview.EndlessRecyclerView;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Filter;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.managers.AppDataManager;
import com.belveria.location.LocationReference;
import com.belveria.service.DataDownloadService;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.ui.ContextualActionWrapper;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.utils.AppUriBuilder;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class CatalogListDataFragment extends Fragment implements DataManagerListener, LocationReference.LocationReferenceListener, DataDownloadServiceController.DataDownloadManagerListener {

    /**
     * Request id prefixes. generateRandomRequestId adds 0 to 99 to one of them, so the thousands
     * digit of an id (1, 2 or 3) tells the response handlers which branch may handle it.
     */
    private static final int REQUEST_TRAILS = 1000;
    private static final int REQUEST_PLACES = 2000;
    private static final int REQUEST_LIST = 3000;

    /**
     * Passed as the dialog id to every DialogBuilder this fragment opens.
     */
    private static final int DIALOG_DUMMY   = -50;

    /**
     * Values for mListIndex. LIST_NONE loads the catalog of mType. The two negative values load
     * through asyncMyTrails or asyncMyPlaces using REQUEST_LIST ids.
     */
    public static final int LIST_NONE = 0;
    public static final int LIST_MY_TRAILS = -1;
    public static final int LIST_MY_PLACES = -2;

    /**
     * Read from ARG_LIST in onCreate. It selects which request runAsyncRequestAndRefresh sends and
     * which empty-list message the list branch shows.
     */
    private int mListIndex;

    private CatalogObjectType mType;
    /**
     * Only the first factory can set this to true. In catalog mode it switches the AppDataManager
     * call to its offline variant and selects the offline empty messages.
     */
    private boolean mIsOffline;

    /**
     * Id of the most recent request sent. Responses with any other id are ignored, which drops
     * answers to pages or refreshes that a newer request has replaced.
     */
    private int mCurrentRequest;

    private Snackbar mSnackBar = null;

    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private CoordinatorLayout clHome;
    /**
     * These views are package-private and bound in onCreateView. Only updateRecyclerView checks
     * them for null, so other methods that use them expect the view to exist.
     */
    EndlessRecyclerView rcvData;
    SwipeRefreshLayout srlData;
    BigErrorView bevData;
    CircularProgressView prgCircle;

    /**
     * Shared with the pager. onCreate creates it, runAsyncRequestAndRefresh rewinds it when
     * replacing, loadNextPage advances it, and onRequestFailed cancels it after a failure on a
     * later page.
     */
    private STPageInfo mPageInfo;
    /**
     * Given a default per type in onCreate. setSorter replaces it, and the change applies from the
     * next request sent.
     */
    private STSortInfo mSortInfo;

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructs the fragment. Its only use is the delayed first load in refreshContent.
     */
    private Handler mOnLocationHandler = new Handler();
    /**
     * Non-null only while a delayed load is pending. onLocationUpdate checks it to cancel that
     * delay and load at once.
     */
    private Runnable mOnLocationRunnable = null;
    /**
     * Set to false after the first onStart, so later restarts of the same instance never reload on
     * their own.
     */
    private boolean mRunAtLaunch = true;

    /**
     * Optional. When it is null, requests use STFilterInfo.NONE.
     */
    private Filter mFilter = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CatalogListDataFragment.
     */
    public static CatalogListDataFragment newInstance(CatalogObjectType type, boolean offline, boolean runAtLaunch) {
        // Arguments go into a Bundle so the system can rebuild the fragment with the same settings
        // through the empty constructor. This factory always uses LIST_NONE, so the fragment shows
        // the catalog of the given type.
        CatalogListDataFragment fragment = new CatalogListDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putBoolean(ARG_OFFLINE, offline);
        args.putInt(ARG_LIST, LIST_NONE);
        args.putBoolean(ARG_RUN_AT_LAUNCH, runAtLaunch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * List-mode factory. The offline flag is forced to false, and the list request paths never
     * read it anyway.
     */
    public static CatalogListDataFragment newInstance(CatalogObjectType type, int list, boolean runAtLaunch) {
        CatalogListDataFragment fragment = new CatalogListDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putBoolean(ARG_OFFLINE, false);
        args.putInt(ARG_LIST, list);
        args.putBoolean(ARG_RUN_AT_LAUNCH, runAtLaunch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CatalogListDataFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments the fields keep their defaults: mType null, offline false,
        // mRunAtLaunch true and mListIndex 0, which is LIST_NONE. With a null type in catalog
        // mode, no request is ever sent.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = (CatalogObjectType) getArguments().get(ARG_TYPE);
            mIsOffline = getArguments().getBoolean(ARG_OFFLINE);
            mRunAtLaunch = getArguments().getBoolean(ARG_RUN_AT_LAUNCH);
            mListIndex = getArguments().getInt(ARG_LIST, LIST_NONE);
        }

        // Page state is rebuilt on every onCreate, so a recreated fragment starts again from the
        // first page.
        mPageInfo = new STPageInfo(10);
        // Types other than Trail and Place leave mSortInfo null unless setSorter is called.
        if(mType == CatalogObjectType.Trail) {
            mSortInfo = STSortInfo.PER_PROXIMITY_DEPART;
        }
        else if(mType == CatalogObjectType.Place) {
            mSortInfo = STSortInfo.PER_PROXIMITY_LOCATION;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_catalog_data, container, false);

        clHome             = (CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);
        rcvData            = (EndlessRecyclerView)view.findViewById(R.id.rcvData);

        // Set the layout manager
        LinearLayoutManager llmPlaces = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        // Vertical, non-reversed layout. Endless paging loads more rows as the user scrolls down
        // this axis.
        rcvData.setLayoutManager(llmPlaces);

        // Add dividers to our list view
        rcvData.addItemDecoration(new DividerItemDecoration(getActivity(), null));

        // Set no fade items animations
        RecyclerView.ItemAnimator animator = new NoFadeItemChangedItemAnimator();
        // Swaps the default item animator for NoFadeItemChangedItemAnimator. This matters because
        // rows are refreshed often through updateProgress and notifyDataSetChanged.
        rcvData.setItemAnimator(animator);

        // Add the pager
        rcvData.setPager(new EndlessRecyclerView.Pager(){
            // Cancellation takes priority over page count. For example, page 3 of 5 allows
            // loading, while page 5 of 5 returns false because 5 < 5 fails.
            @Override
            public boolean shouldLoad() {
                if(mPageInfo.isCancelled())
                    return false;
                else
                    return  mPageInfo.getPageNumber() < mPageInfo.getMaxPages();
            }

            @Override
            public void loadNextPage() {
                // Advances the page first, then sends with onReplace false so firstPage() is
                // skipped. onRequestSuccess then sees a page number above 1 and appends with
                // addItems.
                mPageInfo.nextPage();
                runAsyncRequestAndRefresh(false);
            }
        });

        srlData = (SwipeRefreshLayout)view.findViewById(R.id.srlData);
        // Colours the spinner with the shared accent colour from the UI library resources.
        srlData.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        srlData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe sends the request directly. Unlike refreshContent, it neither shows the
                // central spinner nor waits for a location. The response handlers stop the swipe
                // indicator.
                forceRefreshContent();
            }
        });

        bevData = (BigErrorView)view.findViewById(R.id.bevData);
        bevData.setOnRetryListener(new BigErrorView.OnRetryListener() {
            @Override
            public void onRetryClicked() {
                // Retry clears back to the spinner and goes through the same location wait as the
                // first load.
                refreshContent(true, true);
            }
        });

        prgCircle = (CircularProgressView)view.findViewById(com.fenvelin.universal.R.id.prgCircle);
        // The spinner is visible from the start, so isLoading reports true until the first
        // matching response hides it.
        prgCircle.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the listener, this cast fails and is rethrown with a
            // readable message, which aborts the attach.
            mListener = (OnFragmentInteractionListener) activity;
            // The host is told about the fragment only after the cast succeeds.
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onFragmentDetached(this);
        }
        // Cleared after notifying, so no callback reaches a detached host.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onStop limits event delivery to the started period.
        // Events sent while stopped never reach this fragment, and rows are not reconciled
        // afterwards.
        DataDownloadServiceController.instance().addListener(this);
        LocationReference.instance().addListener(this);
        AppDataManager.instance().addListener(this);
        // Loads only on a start where no response has produced an adapter yet and the launch flag
        // is still set.
        if(rcvData.getAdapter() == null && mRunAtLaunch)
            refreshContent(false, true);
        mRunAtLaunch = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the three registrations made in onStart.
        DataDownloadServiceController.instance().removeListener(this);
        LocationReference.instance().removeListener(this);
        AppDataManager.instance().removeListener(this);
    }

    public CatalogObjectType getType() {
        return mType;
    }

    /**
     * Only stores the filter. It applies when the next request is built, for example through
     * clearAndForceRefreshContent.
     */
    public void setFilter(Filter filter) {
        mFilter = filter;
    }

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Only stores the sort. It applies to the next request sent.
     */
    public void setSorter(STSortInfo sort) {
        mSortInfo = sort;
    }

    public STSortInfo getSorter() {
        return mSortInfo;
    }

    /**
     * With clear set, the spinner replaces both the list and the error view. In both cases the
     * endless list is reset, and the first page is loaded either now or after the location wait.
     */
    private void refreshContent(boolean reload, boolean clear) {
        if(clear) {
            prgCircle.setVisibility(View.VISIBLE);
            rcvData.setVisibility(View.GONE);
            bevData.hide();
        }
        // Resets the endless list's loading flag and footer progress row before a new first page
        // is requested.
        rcvData.setLoading(false);
        rcvData.setProgressView(R.layout.item_progress);


        // Without a known location, wait a few seconds for one before requesting
        if(LocationReference.instance().getReference() == null && LocationReference.instance().getLocationReference() == 0) {
            // The runnable clears its own field before loading. A later onLocationUpdate then
            // finds null and does not send a second request.
            mOnLocationRunnable = new Runnable() {
                @Override
                public void run() {
                    mOnLocationRunnable = null;
                    runAsyncRequestAndRefresh(true);
                }
            };
            // Delay of 5000 ms. If a location arrives first, onLocationUpdate removes this
            // callback and loads immediately instead.
            mOnLocationHandler.postDelayed(mOnLocationRunnable, 5000);
        }
        else {
            // A location, or a chosen location reference, is already known, so there is nothing to
            // wait for.
            runAsyncRequestAndRefresh(true);
        }
    }

    /**
     * Sends one asynchronous request. Its result arrives later through onRequestSuccess or
     * onRequestFailed, matched by the id stored here.
     */
    private void runAsyncRequestAndRefresh(boolean onReplace) {
        // Replacing loads rewind to the first page, so the success handler replaces items instead
        // of appending them.
        if(onReplace)
            mPageInfo.firstPage();

        // Generate the filter
        STFilterInfo filterInfo = STFilterInfo.NONE;
        if(mFilter != null) {
            // Builds the query filter on every request, so changes made through setFilter are
            // picked up on the next load.
            filterInfo = mFilter.buildForQueryFilter();
        }

        // Call the adequate request
        if(mListIndex == LIST_NONE) {
            // Catalog mode. The type selects the place or trail call, and mIsOffline selects the
            // offline variant. Any other type sends nothing and leaves mCurrentRequest unchanged.
            if (mType == CatalogObjectType.Place) {
                // For example, prefix 2000 plus suffix 56 gives 2056. onRequestSuccess maps it
                // back to the place branch because 2056 / 1000 == 2 in integer division.
                mCurrentRequest = generateRandomRequestId(REQUEST_PLACES);
                if (mIsOffline)
                    AppDataManager.instance().asyncOfflinePlaces(mCurrentRequest, mPageInfo, mSortInfo, filterInfo);
                else
                    AppDataManager.instance().asyncPlaces(mCurrentRequest, mPageInfo, mSortInfo, filterInfo, false);
            } else if (mType == CatalogObjectType.Trail) {
                // A trail id falls in 1000 to 1099, which gives a thousands digit of 1 for the
                // trail branch.
                mCurrentRequest = generateRandomRequestId(REQUEST_TRAILS);
                if (mIsOffline)
                    AppDataManager.instance().asyncOfflineTrails(mCurrentRequest, mPageInfo, mSortInfo, filterInfo);
                else
                    AppDataManager.instance().asyncTrails(mCurrentRequest, mPageInfo, mSortInfo, filterInfo, false);
            }
        }
        else if(mListIndex == LIST_MY_TRAILS) {
            // Both list modes share the REQUEST_LIST prefix. Their responses go through the mixed
            // branch, which checks each item's class.
            mCurrentRequest = generateRandomRequestId(REQUEST_LIST);
            AppDataManager.instance().asyncMyTrails(mCurrentRequest, mPageInfo, mSortInfo, filterInfo, false);
        }
        else if(mListIndex == LIST_MY_PLACES) {
            mCurrentRequest = generateRandomRequestId(REQUEST_LIST);
            AppDataManager.instance().asyncMyPlaces(mCurrentRequest, mPageInfo, mSortInfo, filterInfo, false);
        }
    }

    /**
     * Math.random() returns a value in [0,1). Multiplying by 1000 gives [0,1000), % 100 gives
     * [0,100), and the int cast truncates, so the result is prefix plus 0 to 99. Example: 0.4567
     * gives 456.7, then 56.7, then 56.
     */
    private int generateRandomRequestId(int prefix) {
        return prefix + (int)(Math.random() * 1000 % 100);
    }

    private void forceRefreshContent() {
        // Goes straight to page one with no UI reset, which leaves the swipe indicator as the only
        // progress sign.
        runAsyncRequestAndRefresh(true);
    }

    /**
     * Public entry for callers that changed the filter or sort. It shows the spinner but does not
     * wait for a location or reset the list's loading flag, unlike refreshContent.
     */
    public void clearAndForceRefreshContent() {
        // SHOW LOADING
        rcvData.setVisibility(View.GONE);
        prgCircle.setVisibility(View.VISIBLE);
        bevData.hide();
        // Restores the footer progress row used by the endless list for later pages.
        rcvData.setProgressView(R.layout.item_progress);

        // RUN REQUEST (SHOWING ERROR OR ITEMS AFTER)
        runAsyncRequestAndRefresh(true);
    }

    /**
     * DataManagerListener methods
     */
    @Override
    public void onRequestSuccess(DataManager caller, int requestId, Object result) {
        // Refresh data only if the request succeed and is the current one
        if(mCurrentRequest / 1000 == 1 && mCurrentRequest == requestId && mType == CatalogObjectType.Trail) {
            // Matching trail response: the spinner and error view are hidden, the list is shown
            // and the swipe indicator stops.
            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);

            // Refresh the adapter
            ArrayList trails = (ArrayList) result;
            // The existing adapter is reused so later pages extend the same item list. The first
            // response creates it with the result already passed in.
            STCatalogObjectRecyclerViewAdapter adapter;
            if (rcvData.getAdapter() != null) {
                adapter = (STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter();
            } else {
                adapter = new STCatalogObjectRecyclerViewAdapter(getActivity(), trails, true);
            }

            // Page 1 replaces the items, even on a just-created adapter that already received
            // them; later pages append.
            if (mPageInfo.getPageNumber() == 1)
                adapter.setItems(trails);
            else
                adapter.addItems(trails);

            // Click and button listeners are set again on every response, replacing the previous
            // ones.
            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder clickedViewHolder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) clickedViewHolder;
                    Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                    // The details screen receives the trail twice: as a URI built for the "trails"
                    // screen with the object id, and as the serialized "trail" extra.
                    intent.setData(new AppUriBuilder().screen("trails").object(holder.listObject.getID()).build());
                    intent.putExtra("trail", (Trail) holder.listObject);
                    startActivity(intent);
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder clickedViewHolder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) clickedViewHolder;
                    // A long press opens the same contextual action dialog as the option button.
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject);
                }
            });
            // Row buttons route to the transfer helpers. Those helpers run connectivity checks and
            // return early with a dialog when offline.
            adapter.setDownloadButtonListener(new STCatalogObjectRecyclerViewAdapter.OnDownloadButtonClickListener() {
                @Override
                public void onDownload(RecyclerView.ViewHolder holder) {
                    // Download the object
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    // Dialogs aside, this only queues work with DataDownloadServiceController.
                    // Progress comes back later through onDataManagerEvent.
                    runDownloadOfTrail((Trail)objectHolder.listObject);
                }

                @Override
                public void onInfo(RecyclerView.ViewHolder holder) {
                }

                @Override
                public void onOption(RecyclerView.ViewHolder holder) {
                    // Display the option modal
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), objectHolder.listObject);
                }

                @Override
                public void onDelete(RecyclerView.ViewHolder holder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;

                    // Removal is asynchronous. EVENT_CLEAR_TRAIL_SUCCEEDED updates the row, and
                    // onTrailRemovedToDownloads reloads the list.
                    runClearOfTrail((Trail) objectHolder.listObject);
                }

                @Override
                public void onUpload(RecyclerView.ViewHolder holder) {
                    // Upload the object
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    // Depending on the stored state, this either only restarts the controller or
                    // re-queues the trail first.
                    runUploadOfTrail((Trail)objectHolder.listObject);
                }

                @Override
                public void onPurchase(RecyclerView.ViewHolder holder) {
                }
            });

            // With false, swapAdapter does not remove and recycle existing views, so rows already
            // on screen stay in place when the same adapter comes back.
            rcvData.swapAdapter(adapter, false);
            // Ends the endless list's loading state so the pager can ask for the next page when
            // the user scrolls further.
            rcvData.setLoading(false);


            // Is list empty?
            if (adapter.getItems().isEmpty()) {

                // Display help message
                if(mIsOffline)
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_trail_sity_black_24dp), getString(R.string.message_no_offline_trails));
                else
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_trail_sity_black_24dp), getString(R.string.message_no_nearest_trails));
            }
        }
        // Place branch. It mirrors the trail branch, but matches a thousands digit of 2 and mType
        // Place.
        if(mCurrentRequest / 1000 == 2 && mCurrentRequest == requestId && mType == CatalogObjectType.Place) {
            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);

            // Refresh the adapter
            ArrayList places = (ArrayList) result;
            STCatalogObjectRecyclerViewAdapter adapter;
            if (rcvData.getAdapter() != null) {
                adapter = (STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter();
            } else {
                // Created with true as its third argument, as in the trail branch. The list branch
                // passes false instead.
                adapter = new STCatalogObjectRecyclerViewAdapter(getActivity(), places, true);
            }
            // Same rule as for trails: page 1 replaces the items and later pages append.
            if (mPageInfo.getPageNumber() == 1)
                adapter.setItems(places);
            else
                adapter.addItems(places);

            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder clickedViewHolder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) clickedViewHolder;
                    Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                    // Place details use the "pois" screen in the app URI and the "place" extra.
                    intent.setData(new AppUriBuilder().screen("pois").object(holder.listObject.getID()).build());
                    intent.putExtra("place", (Place) holder.listObject);
                    startActivity(intent);
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder clickedViewHolder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) clickedViewHolder;
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject);
                }
            });
            adapter.setDownloadButtonListener(new STCatalogObjectRecyclerViewAdapter.OnDownloadButtonClickListener() {
                @Override
                public void onDownload(RecyclerView.ViewHolder holder) {
                    // Download the object
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    // Any listObject in this branch is cast to Place, because only place requests
                    // reach it.
                    runDownloadOfPlace((Place)objectHolder.listObject);
                }

                @Override
                public void onInfo(RecyclerView.ViewHolder holder) {
                }

                @Override
                public void onOption(RecyclerView.ViewHolder holder) {
                    // Display the option modal
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), objectHolder.listObject);
                }

                @Override
                public void onDelete(RecyclerView.ViewHolder holder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;

                    // Queues the place's removal. The outcome arrives as
                    // EVENT_CLEAR_PLACE_SUCCEEDED or EVENT_CLEAR_PLACE_FAILED_ORPHAN_TRAILS.
                    runClearOfPlace((Place) objectHolder.listObject);
                }

                @Override
                public void onUpload(RecyclerView.ViewHolder holder) {
                    // Upload the object
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    // Chooses between retrying and adding the place to uploads based on its stored
                    // state.
                    runUploadOfPlace((Place)objectHolder.listObject);
                }

                @Override
                public void onPurchase(RecyclerView.ViewHolder holder) {
                }
            });

            // Swaps the adapter without recycling the existing views, as in the trail branch.
            rcvData.swapAdapter(adapter, false);
            rcvData.setLoading(false);


            // Is list empty?
            if (adapter.getItems().isEmpty()) {

                // Display help message
                if(mIsOffline)
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_black_48dp), getString(R.string.message_no_offline_places));
                else
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_black_48dp), "");
            }
        }
        // List-mode branch. It does not check mType because a list may hold both trails and
        // places.
        if(mCurrentRequest / 1000 == 3 && mCurrentRequest == requestId) {
            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);

            // Refresh the adapter
            ArrayList objects = (ArrayList) result;
            STCatalogObjectRecyclerViewAdapter adapter;
            if (rcvData.getAdapter() != null) {
                adapter = (STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter();
            } else {
                // Unlike the catalog branches, this adapter is created with false as its third
                // argument.
                adapter = new STCatalogObjectRecyclerViewAdapter(getActivity(), objects, false);
            }
            if (mPageInfo.getPageNumber() == 1)
                adapter.setItems(objects);
            else
                adapter.addItems(objects);

            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder clickedViewHolder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) clickedViewHolder;

                    if (holder.listObject instanceof Trail) {
                        Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                        // Builds the data URI by appending the id to a raw scheme string instead
                        // of using AppUriBuilder as the catalog branches do.
                        intent.setData(Uri.parse("trail://" + holder.listObject.getID()));
                        intent.putExtra("trail", (Trail) holder.listObject);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                        intent.setData(Uri.parse("place://" + holder.listObject.getID()));
                        intent.putExtra("place", (Place) holder.listObject);
                        startActivity(intent);
                    }
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder clickedViewHolder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) clickedViewHolder;
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), holder.listObject);
                }
            });
            adapter.setDownloadButtonListener(new STCatalogObjectRecyclerViewAdapter.OnDownloadButtonClickListener() {
                @Override
                public void onDownload(RecyclerView.ViewHolder holder) {
                    // Download the object
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    // Dispatches on the row's runtime class, as the click handler does.
                    if (objectHolder.listObject instanceof Trail)
                        runDownloadOfTrail((Trail)objectHolder.listObject);
                    else
                        runDownloadOfPlace((Place)objectHolder.listObject);
                }

                @Override
                public void onInfo(RecyclerView.ViewHolder holder) {
                }

                @Override
                public void onOption(RecyclerView.ViewHolder holder) {
                    // Display the option modal
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    ContextualActionWrapper.presentContextualActionDialog(getActivity(), objectHolder.listObject);

                }

                @Override
                public void onDelete(RecyclerView.ViewHolder holder) {
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;

                    // Removal also dispatches by class. Each helper queues its removal with
                    // DataDownloadServiceController.
                    if (objectHolder.listObject instanceof Trail)
                        runClearOfTrail((Trail) objectHolder.listObject);
                    else
                        runClearOfPlace((Place) objectHolder.listObject);
                }

                @Override
                public void onUpload(RecyclerView.ViewHolder holder) {
                    // Upload the object
                    STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder objectHolder = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
                    // Upload dispatch by class. Each helper checks connectivity and the stored
                    // state before touching the queue.
                    if (objectHolder.listObject instanceof Trail)
                        runUploadOfTrail((Trail)objectHolder.listObject);
                    else
                        runUploadOfPlace((Place)objectHolder.listObject);
                }

                @Override
                public void onPurchase(RecyclerView.ViewHolder holder) {
                }
            });

            // Same swap and end of loading as the catalog branches.
            rcvData.swapAdapter(adapter, false);
            rcvData.setLoading(false);


            // Is list empty?
            if (adapter.getItems().isEmpty()) {
                // The empty-state text and icon depend on mListIndex. Each list kind has its own
                // message.
                if(mListIndex == LIST_NONE) {
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_black_48dp), getString(R.string.message_empty_catalog));
                }
                else if(mListIndex == LIST_MY_TRAILS)
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_trail_sity_black_24dp), getString(R.string.message_no_trails_in_account));
                else if(mListIndex == LIST_MY_PLACES)
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_24dp), getString(R.string.message_no_places_in_account));
                else
                    bevData.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_place_black_48dp), getString(R.string.message_empty_list));
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager caller, int requestId, Exception error) {
        // Display error
        if(mCurrentRequest / 1000 == 1 && mCurrentRequest == requestId && mType == CatalogObjectType.Trail) {
            // Failure of the current trail request: both the central spinner and the swipe
            // indicator stop.
            prgCircle.setVisibility(View.GONE);
            srlData.setRefreshing(false);

            // On page 1 the list is hidden and bevData shows the error with its retry button. On a
            // later page, paging is cancelled so shouldLoad returns false and rows already loaded
            // stay visible.
            if(mPageInfo.getPageNumber() == 1) {
                rcvData.setVisibility(View.GONE);
                // GLVErrorUtils.encapsulate wraps the raw exception into the GLVError type that
                // BigErrorView displays.
                GLVError encapsulatedError = GLVErrorUtils.encapsulate(error);
                bevData.setError(encapsulatedError, true);
            }
            else
                mPageInfo.setCancelled(true);
        }
        // Place failures follow the same page-1 versus later-page rule.
        if(mCurrentRequest / 1000 == 2 && mCurrentRequest == requestId && mType == CatalogObjectType.Place) {
            prgCircle.setVisibility(View.GONE);
            srlData.setRefreshing(false);

            if(mPageInfo.getPageNumber() == 1) {
                rcvData.setVisibility(View.GONE);
                GLVError encapsulatedError = GLVErrorUtils.encapsulate(error);
                bevData.setError(encapsulatedError, true);
            }
            else
                mPageInfo.setCancelled(true);
        }
        // List-mode failures follow the same rule without a type check.
        if(mCurrentRequest / 1000 == 3 && mCurrentRequest == requestId) {
            prgCircle.setVisibility(View.GONE);
            srlData.setRefreshing(false);

            if(mPageInfo.getPageNumber() == 1) {
                rcvData.setVisibility(View.GONE);
                GLVError encapsulatedError = GLVErrorUtils.encapsulate(error);
                bevData.setError(encapsulatedError, true);
            }
            else
                mPageInfo.setCancelled(true);
        }
    }

    @Override
    public void onRequestInfo(DataManager caller, int requestId, Object info) {
        if(caller instanceof AppDataManager && (requestId == REQUEST_PLACES && mType == CatalogObjectType.Trail || requestId == REQUEST_TRAILS && mType == CatalogObjectType.Trail))
            displayNoLocationWarning();
    }

    @Override
    public void onDataManagerEvent(int eventKey, final Object data) {
        if(eventKey == DataDownloadService.EVENT_STORE_TRAIL_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_TRAIL_SUCCEEDED");
            // With no adapter yet there are no rows to update, so the event is dropped.
            if(rcvData.getAdapter() == null)
                return;
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it there. The adapter is fetched again inside the block.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                    // The id is read by casting data to int here, while the failure events below
                    // cast it to long.
                    adapter.updateProgress("trail://" + (int)data, 101);
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_STORE_PLACE_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PLACE_SUCCEEDED");
            if(rcvData.getAdapter() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                    adapter.updateProgress("place://" + (int)data, 101);
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_STORE_PROGRESS_UPDATED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PROGRESS_UPDATED");
            // Progress events carry a Bundle with an "address" string, which is already the row
            // key, and a "progress" int.
            final Bundle bundle = (Bundle)data;
            GLog.v("CommunityDataFragment", "address: " + bundle.getString("address"));
            GLog.v("CommunityDataFragment", "progress: " + bundle.getInt("progress"));

            if(rcvData.getAdapter() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                    adapter.updateProgress(bundle.getString("address"), bundle.getInt("progress"));
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_STORE_PROGRESS_ERROR) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PROGRESS_ERROR");
            // Error events carry the same Bundle keys, and the progress value is passed to the row
            // unchanged.
            final Bundle bundle = (Bundle)data;
            GLog.v("CommunityDataFragment", "address: " + bundle.getString("address"));
            GLog.v("CommunityDataFragment", "progress: " + bundle.getInt("progress"));

            if(rcvData.getAdapter() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                    adapter.updateProgress(bundle.getString("address"), bundle.getInt("progress"));
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_CLEAR_TRAIL_SUCCEEDED) {
            // Refresh the row
            STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
            // Both clear events read the id from the Trail or Place object passed as data, and
            // call the adapter on the calling thread without runOnUiThread.
            if(adapter != null)
                adapter.updateProgress("trail://" + ((Trail) data).getID(), -3);
        }
        else if(eventKey == DataDownloadService.EVENT_CLEAR_PLACE_SUCCEEDED) {
            // Refresh the row
            STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
            if(adapter != null)
                adapter.updateProgress("place://" + ((Place) data).getID(), -3);
        }
        else if(eventKey == DataDownloadService.EVENT_CLEAR_PLACE_FAILED_ORPHAN_TRAILS) {
            // Display error message
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                .setTitle(R.string.error_unable_to_delete)
                .setCaption(R.string.dialog_caption_delete_trails_of_places_before)
                .setButtons(new int[]{android.R.string.ok})
                .build();
        }
        else if(eventKey == DataDownloadService.EVENT_STORE_TRAIL_FAILED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_TRAIL_FAILED");
            // The failure events expect data to be a boxed Long; it is unboxed and appended to
            // build the row address.
            String address = "trail://" + ((long)data);

            if(rcvData.getAdapter() == null)
                return;
            // Copied into a final local so the anonymous Runnable can capture it.
            final String uri = address;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                    adapter.updateProgress(uri.toString(), -2);
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_STORE_PLACE_FAILED) {
            GLog.v("CommunityDataFragment", "EVENT_STORE_PLACE_FAILED");
            String address = "place://" + ((long)data);

            if(rcvData.getAdapter() == null)
                return;
            final String uri = address;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                    adapter.updateProgress(uri.toString(), -2);
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_UPLOAD_TRAIL_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_UPLOAD_TRAIL_SUCCEEDED");

            if(rcvData.getAdapter() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The instanceof test also returns false for a null adapter, so the block is
                    // skipped if the adapter went away before it ran.
                    if(rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        // Get the old id and the new id from data
                        Bundle bundle = (Bundle) data;
                        // The upload success Bundle carries the local id under "old" and the
                        // server-side id under "new".
                        long oldID = bundle.getLong("old");
                        long newID = bundle.getLong("new");

                        // Change the ID in the list to display the right data
                        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter();
                        // Re-keys the row from the old address to the new id, so later events that
                        // use the new id find it.
                        adapter.changeID("trail://" + oldID, newID);
                    }
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_UPLOAD_TRAIL_FAILED) {
            if(rcvData.getAdapter() == null)
                return;
            // The upload failure event carries the trail id as a Long, and the row gets the value
            // -8.
            final String uri = "trail://" + ((long)data);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                        adapter.updateProgress(uri, -8);
                    }
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_UPLOAD_TRAIL_MEDIA_FAILED) {
            if(rcvData.getAdapter() == null)
                return;
            // A media upload failure marks the row with -12, a different value from the plain
            // upload failure.
            final String uri = "trail://" + ((long)data);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                        adapter.updateProgress(uri, -12);
                    }
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_UPLOAD_PLACE_SUCCEEDED) {
            GLog.v("CommunityDataFragment", "EVENT_UPLOAD_PLACE_SUCCEEDED");

            if(rcvData.getAdapter() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        // Get the old id and the new id from data
                        Bundle bundle = (Bundle) data;
                        long oldID = bundle.getLong("old");
                        long newID = bundle.getLong("new");

                        // Change the ID in the list to display the right data
                        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter) rcvData.getAdapter();
                        adapter.changeID("place://" + oldID, newID);
                    }
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_UPLOAD_PLACE_FAILED) {
            if(rcvData.getAdapter() == null)
                return;
            // Place upload failures use the same -8 value as trails.
            final String uri = "place://" + ((long)data);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                        adapter.updateProgress(uri, -8);
                    }
                }
            });
        }
        else if(eventKey == DataDownloadService.EVENT_UPLOAD_PLACE_MEDIA_FAILED) {
            if(rcvData.getAdapter() == null)
                return;
            // Place media failures use the same -12 value as trails.
            final String uri = "place://" + ((long)data);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(rcvData.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter) {
                        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter)rcvData.getAdapter();
                        adapter.updateProgress(uri, -12);
                    }
                }
            });
        }
    }

    /**
     * Static variables for arguments
     */
    private static final String ARG_TYPE = "type";
    /**
     * Argument keys. Because they are static constants, declaring them after the factories that
     * use them has no effect on behaviour.
     */
    private static final String ARG_OFFLINE = "offline";
    private static final String ARG_LIST = "list";
    private static final String ARG_RUN_AT_LAUNCH = "runAtLaunch";


    /**
     * Rebinds every row whenever a new location arrives, then checks for a pending delayed load.
     */
    @Override
    public void onLocationUpdate(Location location) {
        // Refresh the data if there is any adapter
        if(rcvData.getAdapter() != null)
            rcvData.getAdapter().notifyDataSetChanged();

        // Cancel the fast request timeout
        if(mOnLocationRunnable != null) {
            // The pending delayed load is cancelled and run now, so the first page loads without
            // waiting out the rest of the 5000 ms.
            mOnLocationHandler.removeCallbacks(mOnLocationRunnable);
            mOnLocationRunnable = null;
            // Run the request
            runAsyncRequestAndRefresh(true);
        }
    }

    @Override
    public void onLocationReferenceChanged(int locationReference) {

    }

    /**
     * DataDownloadService handler methods
     */
    @Override
    public void onStartDownload() {

    }

    @Override
    public void onStopDownload() {

    }

    @Override
    public void onTrailAddedToDownloads(Trail trail) {
    }

    @Override
    public void onTrailRemovedToDownloads(Trail trail) {
        // Reloads page one without clearing to the spinner. If no location is known yet, it goes
        // through the same delay.
        refreshContent(true, false);
    }

    @Override
    public void onTrailRetryToDownloads(Trail trail) {

    }

    @Override
    public void onPlaceAddedToDownloads(Place place) {
    }

    @Override
    public void onPlaceRemovedToDownloads(Place place) {
        // Places are reloaded the same way after one is removed from downloads.
        refreshContent(true, false);
    }

    @Override
    public void onPlaceRetryToDownloads(Place place) {

    }

    @Override
    public void onTrailAddedToUploads(Trail trail) {

    }

    @Override
    public void onPlaceAddedToUploads(Place place) {

    }

    @Override
    public void onTrailReplacedToDownloads(Trail trail) {

    }

    @Override
    public void onTrailRetryToUploads(Trail trail) {

    }

    @Override
    public void onPlaceRetryToUploads(Place place) {

    }

    /**
     * Two connectivity checks come first, each showing a dialog and returning when it fails. Then
     * the stored database state of the trail, looked up with its id cast to int, selects retry or
     * add.
     */
    private void runDownloadOfTrail(Trail trail) {
        // Check connection
        if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            // A dialog with only an OK button. No download is queued.
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                .setCaption(R.string.no_internet_connection)
                .setButtons(new int[]{android.R.string.ok})
                .build();
            return;
        }
        // A second check through AppConnectivity. The device can be connected but still have too
        // weak a connection for this to pass.
        if(!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }

        // Get the state of the object
        int state = DatabaseHelper.getDataDatabase().getObjectState("trail", (int)trail.getID());
        // A stored state of -2 re-queues the trail with retryTrailToDownloads; any other state
        // adds it.
        if(state == -2) {
            DataDownloadServiceController.instance().retryTrailToDownloads(trail);
        }
        else {
            DataDownloadServiceController.instance().addTrailToDownloads(trail);
        }
        // The controller is started after either choice, so queued work begins right away.
        DataDownloadServiceController.instance().start();
    }

    /**
     * Same checks and state-based choice as runDownloadOfTrail, applied to the "place" entries.
     */
    private void runDownloadOfPlace(Place place) {
        // Check connection
        if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if(!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }

        // Get the state of the object
        int state = DatabaseHelper.getDataDatabase().getObjectState("place", (int)place.getID());
        // State -2 retries the place; any other state adds it to downloads.
        if(state == -2) {
            DataDownloadServiceController.instance().retryPlaceToDownloads(place);
        }
        else {
            DataDownloadServiceController.instance().addPlaceToDownloads(place);
        }
        DataDownloadServiceController.instance().start();
    }

    /**
     * Connectivity is checked as for downloads. The trail's stored state then decides whether it
     * has to be re-queued before the controller starts.
     */
    private void runUploadOfTrail(Trail trail) {
        // Check connection
        if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if(!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }

        // Get the state of the object
        int state = DatabaseHelper.getDataDatabase().getObjectState("trail", (int)trail.getID());
        // For states -7 to -4 (for example -6), or any state ObjectIndex.isWaitingForMediaUpload
        // accepts, the controller is only started. Any other state first goes through
        // retryTrailToUploads.
        if((state <= -4 && state > -8) || ObjectIndex.isWaitingForMediaUpload(state)) {
            DataDownloadServiceController.instance().start();
        }
        else {
            DataDownloadServiceController.instance().retryTrailToUploads(trail);
            DataDownloadServiceController.instance().start();
        }
    }

    /**
     * Place uploads use a single state test instead of the range used for trails.
     */
    private void runUploadOfPlace(Place place) {
        // Check connection
        if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }
        if(!AppConnectivity.instance().hasSufficientConnection()) {
            new DialogBuilder(getActivity(), DIALOG_DUMMY)
                    .setCaption(R.string.no_sufficient_internet_connection)
                    .setButtons(new int[]{android.R.string.ok})
                    .build();
            return;
        }

        // Get the state of the object
        int state = DatabaseHelper.getDataDatabase().getObjectState("place", (int)place.getID());
        // State -5 retries the place's upload. Any other state adds it with false as the second
        // argument. The controller starts in both cases.
        if(state == -5) {
            DataDownloadServiceController.instance().retryPlaceToUploads(place);
        }
        else {
            DataDownloadServiceController.instance().addPlaceToUploads(place, false);
        }
        DataDownloadServiceController.instance().start();
    }

    public void runClearOfTrail(Trail trail) {
        // Public, so callers outside the list rows can request the removal. The result arrives
        // through onDataManagerEvent and onTrailRemovedToDownloads.
        DataDownloadServiceController.instance().removeTrailToDownloads(trail, true);
    }

    public void runClearOfPlace(Place place) {
        // Unlike the trail version, this call takes no extra flag. A refusal arrives as
        // EVENT_CLEAR_PLACE_FAILED_ORPHAN_TRAILS.
        DataDownloadServiceController.instance().removePlaceToDownloads(place);
    }

    private void displayNoLocationWarning() {
    }

    public void updateRecyclerView() {
        // Safe to call before onCreateView or after the view is gone, because rcvData may still be
        // null.
        if(rcvData != null) {
            if(rcvData.getAdapter() != null)
                rcvData.getAdapter().notifyDataSetChanged();
        }
    }

    public boolean isLoading() {
        // Reflects only the central spinner. It is true from onCreateView until the first matching
        // response or failure, and again after a clearing refresh. Swipe refreshes and page loads
        // do not show the spinner, so they do not count.
        return prgCircle.getVisibility() == View.VISIBLE;
    }
}
