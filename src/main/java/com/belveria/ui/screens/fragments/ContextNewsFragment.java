/*
 * Fragment that shows a paged newsfeed for one community, whose numeric id comes from the path of
 * the context Uri passed to newInstance. In onStart it registers with the download service runner,
 * LocationReference and AppDataManager, and it starts the first load only while no adapter exists
 * yet. Every load goes through runAsyncRequestAndRefresh, which sends the shared mPageInfo and
 * mFilterInfo to AppDataManager. Results come back through onRequestSuccess or onRequestFailed,
 * which switch between the progress circle, the list and the error view. The endless pager moves
 * to the next page until an empty page marks the last one. Without a location reference, the first
 * load waits up to five seconds or until the first location update.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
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
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.recyclerview.EndlessRecyclerView;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Community;
import com.belveria.data.NewsfeedAction;
import com.belveria.data.User;
import com.belveria.data.adapters.NewsfeedRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.managers.AppDataManager;
import com.belveria.location.LocationReference;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.DataDownloadService;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment is its own data, service and location listener, so every callback is shared with
 * other requests and must filter by request code or data id.
 */
public class ContextNewsFragment extends Fragment implements STCatalogContextFragment, DataManagerListener, ServiceEventListener, LocationReference.LocationReferenceListener {
    // the fragment initialization parameter
    private static final String ARG_CONTEXT = "context";

    private static final int DIALOG_DUMMY = -50;

    public static final int TYPE_NEWS = 3;

    /**
     * This code tags each request made here, so onRequestSuccess, onRequestFailed and
     * onRequestInfo can ignore answers to other requests that reach the same listener.
     */
    private static final int REQUEST_NEWS_FOR_CONTEXT = 73;

    private Snackbar mSnackBar = null;
    private OnFragmentInteractionListener mListener;

    private CircularProgressView prgCircle;
    private CoordinatorLayout clHome;
    private EndlessRecyclerView rcvNews;
    private SwipeRefreshLayout srlNews;
    private BigErrorView bevNews;

    /**
     * A deferred first load is posted on this handler; mOnLocationRunnable is non-null only while
     * that load is still waiting, which lets onLocationUpdate cancel it and run the load at once.
     */
    private Handler mOnLocationHandler = new Handler();
    private Runnable mOnLocationRunnable = null;

    /**
     * This filter is sent with every request; onCreate replaces it and setFilter can swap it, and
     * the change applies from the next request on.
     */
    private FilterInfo mFilterInfo = new STFilterInfo();
    private STSortInfo mSortInfo;
    /**
     * This page cursor is shared by the pager, runAsyncRequestAndRefresh and onRequestSuccess;
     * page number 1 decides whether results replace or extend the list.
     */
    private STPageInfo mPageInfo;

    /**
     * The id is sent to the data manager cast to int, and Bundle results whose "dataID" differs
     * from it are dropped.
     */
    private long mDataID;
    private Uri mContext;

    public ContextNewsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ContextNewsFragment.
     */
    public static ContextNewsFragment newInstance(Uri context) {
        ContextNewsFragment fragment = new ContextNewsFragment();
        Bundle args = new Bundle();
        // The Uri is stored as text because the arguments survive fragment recreation; onCreate
        // parses it back.
        args.putString(ARG_CONTEXT, context.toString());


        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mContext = Uri.parse(getArguments().getString(ARG_CONTEXT));
            // The path must be a slash followed only by digits: "/42" gives substring "42" and id
            // 42, while any other form makes parseLong throw. Without arguments the id stays 0.
            mDataID = Long.parseLong(mContext.getPath().substring(1));
        }

        // Ten items per page.
        mPageInfo = new STPageInfo(10);
        mFilterInfo = new STFilterInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_catalog_data, container, false);

        clHome = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);
        rcvNews = (EndlessRecyclerView) v.findViewById(R.id.rcvData);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvNews.setLayoutManager(llm);

        rcvNews.setProgressView(R.layout.item_progress);
        rcvNews.setItemAnimator(new NoFadeItemChangedItemAnimator());
        // Loading stops once the cursor is cancelled or onRequestSuccess has flagged the last page
        // after an empty result. Each further page moves the cursor forward and requests without
        // resetting it to page 1.
        EndlessRecyclerView.Pager pager = new EndlessRecyclerView.Pager() {
            @Override
            public boolean shouldLoad() {
                if (mPageInfo.isCancelled())
                    return false;

                return !mPageInfo.isLastPage();
            }

            @Override
            public void loadNextPage() {
                mPageInfo.nextPage();
                runAsyncRequestAndRefresh(false);
            }
        };
        rcvNews.setPager(pager);

        bevNews = (BigErrorView) v.findViewById(R.id.bevData);
        bevNews.setOnRetryListener(new BigErrorView.OnRetryListener() {
            @Override
            public void onRetryClicked() {
                // Retry skips the location wait and shows the progress circle again.
                refreshContent(true,true);
            }
        });

        prgCircle = (CircularProgressView) v.findViewById(com.fenvelin.universal.R.id.prgCircle);
        // The circle stays visible until the first result or failure hides it.
        prgCircle.setVisibility(View.VISIBLE);

        srlNews = (SwipeRefreshLayout) v.findViewById(R.id.srlData);
        srlNews.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));

        srlNews.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull does not reload here; the host decides what a forced refresh means, and
                // only a later successful result stops the spinner.
                mListener.onFragmentInteraction(ContextNewsFragment.this,Uri.parse("event://forceRefresh"),null);
            }
        });
        return v;
    }

    private void setupAdapter() {
        // The adapter starts empty and is created only when the first result arrives, so a null
        // adapter means no page has loaded yet.
        NewsfeedRecyclerViewAdapter adapter = new NewsfeedRecyclerViewAdapter(getActivity(), new ArrayList<>());
        adapter.setDisplayAds(SubscriptionUtils.mustDisplayAds());

        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder holder) {
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder holder) {
            }
        });
        adapter.setOnNewsfeedActionListener(new NewsfeedRecyclerViewAdapter.OnNewsfeedActionListener() {
            @Override
            public void onNewsfeedOptionClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
            }

            @Override
            public void onNewsfeedExpand(NewsfeedRecyclerViewAdapter.ViewHolder holder) {

            }

            // Opens the owner's screen through an app Uri built from its id; owners that are
            // neither a Community nor a User are ignored.
            @Override
            public void onAuthorClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
                NewsfeedRecyclerViewAdapter.NewsfeedViewHolder vh = (NewsfeedRecyclerViewAdapter.NewsfeedViewHolder)holder;
                if (vh.listObject.getOwner() instanceof Community) {
                    Uri context = Uri.parse("sitytrail://communities/"+vh.listObject.getOwner().getID());
                    new AppUriResolver(context).exec(getActivity());
                } else if (vh.listObject.getOwner() instanceof User) {
                    Uri context = Uri.parse("sitytrail://users/"+vh.listObject.getOwner().getID());
                    new AppUriResolver(context).exec(getActivity());
                }

            }

            @Override
            public void onNewsfeedClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
                // A row without a content Uri does nothing when clicked.
                NewsfeedRecyclerViewAdapter.NewsfeedViewHolder vh = (NewsfeedRecyclerViewAdapter.NewsfeedViewHolder)holder;
                Uri content = vh.listObject.getContentUri();
                if (content != null) {
                    new AppUriResolver(content).exec(getActivity());
                }
            }

            @Override
            public void onNewsfeedActionClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder, NewsfeedAction action) {
            }
        });
        rcvNews.setAdapter(adapter);

    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener; otherwise the cast fails
        // and a ClassCastException is thrown again with the host named in its message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContextDataFragmentHost");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told of the detach before the reference is dropped.
        if (mListener != null)
            mListener.onFragmentDetached(this);
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        ServiceRunner runner = ServiceRunner.getRunner(DataDownloadService.class);
        // Listeners are registered here and removed in onStop, so results and location updates
        // reach the fragment only while it is started.
        runner.addServiceListener(this);

        LocationReference.instance().addListener(this);
        AppDataManager.instance().addListener(this);

        // A started fragment that already shows data keeps it; after a failure the adapter is
        // still null, so the next start loads again.
        if (rcvNews.getAdapter() == null) {
            refreshContent(false,true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ServiceRunner runner = ServiceRunner.getRunner(DataDownloadService.class);
        runner.removeServiceListener(this);

        LocationReference.instance().removeListener(this);
        AppDataManager.instance().removeListener(this);
    }



    /**
     * When snackBarIfError is true the list and error view are hidden behind the progress circle.
     * For example, refreshContent(false, true) with no location reference shows the circle and
     * sends the request after 5000 ms, or earlier at the first location update.
     */
    public void refreshContent(final boolean forceSkipLocationWaiting,final boolean snackBarIfError) {
        if (snackBarIfError) {
            prgCircle.setVisibility(View.VISIBLE);
            rcvNews.setVisibility(View.GONE);
            bevNews.hide();
        }

        if (!forceSkipLocationWaiting) {
            if (LocationReference.instance().getReference() == null && LocationReference.instance().getLocationReference()==0) {
                //Location reference not available => wait for gps location fix...
                mOnLocationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mOnLocationRunnable = null;
                        runAsyncRequestAndRefresh(true);
                    }
                };
                mOnLocationHandler.postDelayed(mOnLocationRunnable,5000);
            } else {
                runAsyncRequestAndRefresh(true);
            }
        } else {
            runAsyncRequestAndRefresh(true);
        }


    }

    /**
     * A new request resets paging to the first page; the current time is sent with the page, the
     * filter and the id as an int.
     */
    private void runAsyncRequestAndRefresh(boolean newRequest) {
        if (newRequest)
            mPageInfo.firstPage();

        AppDataManager.instance().asyncNewsfeedsOfCommunity(REQUEST_NEWS_FOR_CONTEXT,(int)mDataID,new Date(),mPageInfo,mFilterInfo);
    }


    @Override
    public void onEvent(int subject, Object arg) {

    }

    @Override
    public void onServiceConnected(BaseService service) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onRequestSuccess(DataManager source, int requestCode, Object output) {
        if (requestCode == REQUEST_NEWS_FOR_CONTEXT) {

            ArrayList newsfeeds;

            if (output instanceof Bundle) {
                // Answers in a Bundle carry the community id they were loaded for, which guards
                // against a reply for another community filling this list.
                if (mDataID != ((Bundle) output).getInt("dataID"))
                    return;

                newsfeeds = (ArrayList) ((Bundle) output).get("data");

            } else {
                newsfeeds = (ArrayList) output;
            }

            prgCircle.setVisibility(View.GONE);
            rcvNews.setVisibility(View.VISIBLE);
            bevNews.hide();
            srlNews.setRefreshing(false);

            NewsfeedRecyclerViewAdapter adapter;
            if (rcvNews.getAdapter() != null)
                adapter = (NewsfeedRecyclerViewAdapter) rcvNews.getAdapter();
            else {
                setupAdapter();
                adapter = (NewsfeedRecyclerViewAdapter) rcvNews.getAdapter();
            }

            // Example: pages 1 and 2 of ten items each give twenty rows; an empty page 3 flags the
            // last page and the pager stops asking.
            if (mPageInfo.getPageNumber()==1)
                adapter.setItems(newsfeeds);
            else
                adapter.addItems(newsfeeds);

            if (newsfeeds.isEmpty())
                mPageInfo.flagAsLastPage();

            // Reattaching the same adapter without recycling keeps the existing views; clearing
            // the loading state lets the endless list ask for more.
            rcvNews.swapAdapter(adapter, false);
            rcvNews.setLoading(false);

            // An empty list gets a connectivity-dependent message in the error view, while the now
            // empty list stays visible.
            if (adapter.getItems().isEmpty()) {
                if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                    bevNews.setHTMLAllowed(false);
                    bevNews.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_info_black_24dp), getString(R.string.message_no_news), true);
                } else {
                    bevNews.setHTMLAllowed(false);
                    bevNews.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_info_black_24dp), getString(R.string.message_no_offline_news), true);
                }
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager source, int requestCode, Exception e) {
        if (requestCode == REQUEST_NEWS_FOR_CONTEXT) {
            // On failure both the circle and the list are hidden and the exception is wrapped into
            // a GLVError for the error view.
            prgCircle.setVisibility(View.GONE);
            rcvNews.setVisibility(View.GONE);

            GLVError error = GLVErrorUtils.encapsulate(e);
            bevNews.setError(error,true);
        }
    }

    @Override
    public void onRequestInfo(DataManager source, int requestCode, Object data) {
        // Only info from AppDataManager about this fragment's request is handled.
        if (source instanceof AppDataManager) {
            if (requestCode == REQUEST_NEWS_FOR_CONTEXT) {
                displayNoLocationWarning();
            }
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Each location update rebinds the visible rows.
        if (rcvNews.getAdapter()!=null)
            rcvNews.getAdapter().notifyDataSetChanged();

        // Only a load still deferred by refreshContent is started early, and removing the callback
        // keeps it from running twice.
        if (mOnLocationRunnable != null) {
            mOnLocationHandler.removeCallbacks(mOnLocationRunnable);
            mOnLocationRunnable = null;
            // Paging restarts from the first page, as the delayed runnable would have done.
            runAsyncRequestAndRefresh(true);
        }
    }

    @Override
    public void onLocationReferenceChanged(int reference)  {
    }

    @Override
    public FilterInfo getFilter() {
        return mFilterInfo;
    }

    @Override
    public void setFilter(FilterInfo filter) {
        mFilterInfo = filter;
    }

    public STSortInfo getSorter() {
        return mSortInfo;
    }

    @Override
    public CatalogObjectType getType() {
        return null;
    }

    public void updateRecyclerView() {
        // Call only after a first result has created the adapter, since getAdapter is null before
        // that.
        rcvNews.getAdapter().notifyDataSetChanged();
    }

    private void displayNoLocationWarning() {
    }

    /**
     * The location wait is skipped and the list is hidden behind the circle; its items stay until
     * a page-1 result replaces them.
     */
    public void clearAndForceRefreshContent() {
        rcvNews.setVisibility(View.GONE);
        prgCircle.setVisibility(View.VISIBLE);
        bevNews.hide();
        rcvNews.setProgressView(R.layout.item_progress);
        runAsyncRequestAndRefresh(true);


    }
}
