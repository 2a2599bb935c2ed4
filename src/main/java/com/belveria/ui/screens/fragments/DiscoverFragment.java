/*
 * Shows a two-column grid of communities loaded through AppDataManager, sorted by proximity to the
 * reference location from LocationReference, along with a separate "near me" count that is pushed
 * to the adapter as its trail count. onStart registers the fragment as a listener with both
 * singletons and starts a load, and onStop unregisters it. Results come back through
 * onRequestSuccess and onRequestFailed, routed by the request IDs ASK_DISCOVER and
 * ASK_NEAR_ME_COUNT. Location callbacks either flag a pending reload after a move of more than
 * 2000 m, or cut short a 5-second wait started when no reference location exists yet.
 */
package com.belveria.ui.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;
import com.belveria.data.Community;
import com.belveria.data.adapters.DiscoverRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.managers.AppDataManager;
import com.belveria.location.LocationReference;
import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.CommunityMapActivity;
import com.belveria.ui.screens.DiscoverActivity;
import com.belveria.ui.screens.FilterActivity;
import com.belveria.ui.screens.QRCodeReaderActivity;
import com.belveria.utils.FilterSerializer;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;

public class DiscoverFragment extends Fragment implements LocationReference.LocationReferenceListener, DataManagerListener {
    /**
     * Request ID passed to asyncCommunities; the result callbacks compare readID against it to
     * route the community list.
     */
    private static final int ASK_DISCOVER = 16;
    /**
     * Request ID passed to asyncNearMeCount; its int result is stored in mNearMeCount and handed
     * to the adapter.
     */
    private static final int ASK_NEAR_ME_COUNT = 29;
    private static final int DIALOG_LOCATION_REFERENCE = -10;
    /**
     * The QR reader is started through getActivity(), so its result for this code reaches the host
     * activity's onActivityResult, not this fragment.
     */
    public static final int REQUEST_BARCODE_ACTIVITY = 2022;

    private BigErrorView bevDiscover;
    private RecyclerView rcvDiscover;
    private FrameLayout parallax;

    private OnFragmentInteractionListener mListener;
    private Snackbar mSnackBar = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * only runs the delayed fallback load.
     */
    private Handler mOnLocationHandler = new Handler();
    /**
     * Non-null only while a fallback load is waiting; onLocationUpdate uses it to cancel the wait
     * and load immediately.
     */
    private Runnable mOnLocationRunnable = null;
    private CircularProgressView prgCircle;
    /**
     * True after a successful community load and false after a failure; onStart skips its first
     * load only when this is true.
     */
    private boolean mDataAlreadyGet = false;
    /**
     * -1 means no known count, both initially and after a failed count request.
     */
    private int mNearMeCount = -1;
    /**
     * Reference location sent with the last community request; onLocationUpdate measures movement
     * from it.
     */
    private Location mOldLocation;
    private ArrayList<Community> mData = new ArrayList<>();
    /**
     * Set when the user moves more than 2000 m from mOldLocation and cleared at the start of every
     * refreshContent call.
     */
    private boolean mMustRefresh = false;
    /**
     * Filters seen at the last onStart; compared with the ones stored under "filters_discover" to
     * detect edits made while the fragment was stopped.
     */
    private ArrayList<FilterCriteriaElement> mLastFilters = null;
    private SwipeRefreshLayout srllDiscover;

    /**
     * An empty Bundle is attached so getArguments() returns non-null.
     */
    public static DiscoverFragment newInstance() {
        DiscoverFragment fragment = new DiscoverFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_discover, container, false);

        parallax = v.findViewById(com.fenvelin.libs.ui.R.id.parallax);
        rcvDiscover = v.findViewById(R.id.rcvTO);
        rcvDiscover.setItemAnimator(new NoFadeItemChangedItemAnimator());
        rcvDiscover.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll so the header tracks the list offset.
                updateParallax();
            }
        });
        // Must follow the rcvDiscover lookup, because setupAdapter installs the layout manager and
        // adapter on it.
        setupAdapter();
        bevDiscover = v.findViewById(R.id.bevTO);
        bevDiscover.setOnRetryListener(new BigErrorView.OnRetryListener() {
            @Override
            public void onRetryClicked() {
                // The no-argument overload shows the spinner and clears the list before reloading.
                refreshContent();
            }
        });

        srllDiscover = v.findViewById(R.id.srlTO);
        srllDiscover.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        srllDiscover.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mSnackBar != null) mSnackBar.dismiss();
                // Passing false keeps the current items on screen; the swipe indicator keeps
                // spinning until a result callback calls setRefreshing(false).
                refreshContent(false);
            }
        });
        // The pull indicator starts 260 dp from the top and settles 25 dp lower, at 285 dp.
        srllDiscover.setProgressViewOffset(true, DPI.toPixels(260), DPI.toPixels(260+25));
        prgCircle = v.findViewById(com.fenvelin.universal.R.id.prgCircle);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateParallax() {
        if (rcvDiscover != null && parallax != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) parallax.getLayoutParams();
            // Moves the header at half the scroll speed, e.g. a scroll offset of 300 px gives a
            // topMargin of -150 px.
            lp.topMargin = -(rcvDiscover.computeVerticalScrollOffset()/2);
            parallax.setLayoutParams(lp);
        }
    }

    private void setupAdapter() {
        // Built from the current mData and mNearMeCount, so an adapter rebuilt later starts with
        // the latest list and count.
        DiscoverRecyclerViewAdapter adapter = new DiscoverRecyclerViewAdapter(getActivity(), mData, mNearMeCount);
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        final DiscoverRecyclerViewAdapter discoverRecyclerViewAdapter = adapter;
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 2 and 3 take half a row, everything else the full row
                int type = discoverRecyclerViewAdapter.getItemViewType(position);
                // With a span count of 2, a span size of 1 lets two such cells share one row.
                if (type == 2 || type == 3)
                    return 1;
                return 2;
            }
        });

        rcvDiscover.setLayoutManager(manager);
        adapter.setOnDiscoverListener(new DiscoverRecyclerViewAdapter.onDiscoverListener() {
            @Override
            public void onEditFilterClicked(DiscoverRecyclerViewAdapter.ViewHolder vh) {
                // Reads the same "filters_discover" key as onStart and queryNearMeCount, so
                // filters saved there by the filter screen are detected at the next onStart.
                ArrayList<FilterCriteriaElement> presetFilters = FilterSerializer.restoreFilters("filters_discover");
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                intent.putExtra("elementFilterType", 0);
                intent.putExtra("filtersIdentifier", "filters_discover");
                intent.putExtra("proximityMandatory", 1);
                intent.putParcelableArrayListExtra("criterias", presetFilters);
                getActivity().startActivityForResult(intent, 59845);
            }

            @Override
            public void onBrowseTrailsClicked(DiscoverRecyclerViewAdapter.ViewHolder vh) {
                Intent discoverActivity = new Intent(getActivity(), DiscoverActivity.class);
                discoverActivity.putExtra("type", "trail");
                startActivity(discoverActivity);
            }

            @Override
            public void onScanQRCodeClicked(DiscoverRecyclerViewAdapter.ViewHolder vh) {
                // When the camera permission is missing it is only requested; the scanner does not
                // open here after the user grants it.
                if(GLVPermissionsManager.checkPermission(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(getActivity(), QRCodeReaderActivity.class);
                    getActivity().startActivityForResult(intent, REQUEST_BARCODE_ACTIVITY);
                } else {
                    GLVPermissionsManager.askForPermissionIfNeeded(getActivity(), Manifest.permission.CAMERA, 5651);
                }
            }

            @Override
            public void onOptionButtonClicked(DiscoverRecyclerViewAdapter.ViewHolder vh) {

            }
        });
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder vh) {
                DiscoverRecyclerViewAdapter.CommunityViewHolder holder = (DiscoverRecyclerViewAdapter.CommunityViewHolder)vh;
                // Rows whose holder carries no community do nothing when clicked.
                if(holder.listObject == null)
                    return;
                // The community with ID 2 opens the map screen and every other one opens the
                // community screen; both intents carry a community URI with the ID and the
                // community object as an extra.
                if(holder.listObject.getID() == 2) {
                    Intent communityMapActivity = new Intent(getActivity(), CommunityMapActivity.class);
                    communityMapActivity.setData(Uri.parse("belveria://community/"+holder.listObject.getID()));
                    communityMapActivity.putExtra("community", holder.listObject);
                    startActivity(communityMapActivity);
                } else {
                    Intent communityActivity = new Intent(getActivity(), CommunityActivity.class);
                    communityActivity.setData(Uri.parse("belveria://community/"+holder.listObject.getID()));
                    communityActivity.putExtra("community", holder.listObject);
                    startActivity(communityActivity);
                }
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder vh) {

            }
        });
        // Passing true makes RecyclerView remove and recycle the views already bound to the
        // previous adapter.
        rcvDiscover.swapAdapter(adapter, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise the cast
            // fails and is rethrown with a message naming the activity.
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
        if (mListener != null) {
            // The host is told about the detach before the reference is cleared.
            mListener.onFragmentDetached(this);
        }
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location and data callbacks reach this fragment only between onStart and onStop.
        LocationReference.instance().addListener(this);
        AppDataManager.instance().addListener(this);
        updateParallax();
        // A load starts on the first start and again after any failed load.
        if(!mDataAlreadyGet) {
            refreshContent();
        } else {
            prgCircle.setVisibility(View.GONE);
        }
        ArrayList<FilterCriteriaElement> filters = FilterSerializer.restoreFilters("filters_discover");
        boolean different = false;
        // A change in the stored filters since the last start, or a pending flag from a long move,
        // forces a reload with the spinner.
        if(!FilterCriteriaElement.compareFilters(mLastFilters, filters)) {
            mLastFilters = filters;
            different = true;
        }
        if(mMustRefresh || different) {
            refreshContent(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationReference.instance().removeListener(this);
        AppDataManager.instance().removeListener(this);
    }

    /**
     * Si l'utilisateur a modifié la position de référence de recherche,
     * on lance une mise à jour
     */
    public void forceContentRefreshIfLocationObsolete() {
        // Called from outside; it reloads only if onLocationUpdate flagged a move of more than
        // 2000 m.
        if(mMustRefresh)
            refreshContent(true);
    }

    public void refreshContent() {
        refreshContent(true);
    }

    private void refreshContent(boolean showPgr) {
        //On récupère la position actuelle => Ca sera la position de référence
        mOldLocation = LocationReference.instance().getReference();
        mMustRefresh = false;
        // With showPgr true the list is emptied and the error view hidden; with false the current
        // items stay visible during the reload.
        if (showPgr) {
            prgCircle.setVisibility(View.VISIBLE);
            ((DiscoverRecyclerViewAdapter) rcvDiscover.getAdapter()).setItems(new ArrayList<Community>());
            bevDiscover.hide();
        }
        // Si on a aucune position, on attend 5 secondes ou que la position soit fixée
        if (LocationReference.instance().getReference() == null && LocationReference.instance().getLocationReference() == 0) {
            mOnLocationRunnable = new Runnable() {
                @Override
                public void run() {
                    mOnLocationRunnable = null;
                    // The fallback sorts alphabetically with locale rules instead of by proximity,
                    // because no reference location arrived within the wait.
                    AppDataManager.instance().asyncCommunities(ASK_DISCOVER, mOldLocation, STPageInfo.NONE, STSortInfo.ALPHABETIC_LOCALIZED, STFilterInfo.NONE);
                    queryNearMeCount();
                }
            };
            // The 5000 ms wait is cancelled early by onLocationUpdate whenever mOnLocationRunnable
            // is still set.
            mOnLocationHandler.postDelayed(mOnLocationRunnable, 5000);
        } else {
            AppDataManager.instance().asyncCommunities(ASK_DISCOVER, mOldLocation, STPageInfo.NONE, STSortInfo.PER_PROXIMITY_LOCATION, STFilterInfo.NONE);
            queryNearMeCount();
        }
    }

    private void queryNearMeCount() {
        // The radius preference is stored as a string with default "10000"; Float.parseFloat
        // throws NumberFormatException on a non-numeric value.
        float nearMeDistanceInMeters = Float.parseFloat(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
        ArrayList<FilterCriteriaElement> presetFilters = FilterSerializer.restoreFilters("filters_discover");
        STFilterInfo filterInfo = new STFilterInfo();
        // The count request carries the stored discover filters, whereas the community request
        // uses STFilterInfo.NONE.
        filterInfo.setCriterias(presetFilters);
        AppDataManager.instance().asyncNearMeCount(ASK_NEAR_ME_COUNT, filterInfo);
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int readID, Object dataInfo) {

    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int readID, Object result) {
        if(readID == ASK_DISCOVER) {
            mDataAlreadyGet = true;
            ArrayList<Community> data = (ArrayList<Community>)result;
            // mData is replaced so that an adapter rebuilt by setupAdapter starts from this list.
            mData = data;
            prgCircle.setVisibility(View.GONE);
            rcvDiscover.setVisibility(View.VISIBLE);
            bevDiscover.setPadding(0,0,0,0);
            bevDiscover.hide();
            srllDiscover.setRefreshing(false);
            // If no adapter is set, one is rebuilt before the items are assigned.
            if(rcvDiscover.getAdapter() == null)
                setupAdapter();
            DiscoverRecyclerViewAdapter adapterTO = (DiscoverRecyclerViewAdapter) rcvDiscover.getAdapter();
            adapterTO.setItems(data);

            // With no communities and a trail count of exactly 0 the list is hidden, and only the
            // offline message offers a retry button.
            if(adapterTO.getItems().isEmpty() && adapterTO.getCountOfTrails() == 0) {
                rcvDiscover.setVisibility(View.GONE);
                if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
                    bevDiscover.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_discover_white_24dp), getString(R.string.message_nothing_to_discover));
                else {
                    bevDiscover.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_discover_white_24dp), getString(R.string.message_nothing_to_discover_offline));
                    bevDiscover.setButtonRetryAvailable(true);
                }
            } else if(adapterTO.getItems().isEmpty()) {
                rcvDiscover.setVisibility(View.VISIBLE);
                if(FenvelinConnectivityManager.getInstance().isConnectionEnabled())
                    bevDiscover.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_discover_white_24dp), getString(R.string.message_no_communities_near));
                else {
                    bevDiscover.setMessage(App.getGlobalResources().getDrawable(R.drawable.ic_discover_white_24dp), getString(R.string.message_no_communities_near_offline));
                    bevDiscover.setButtonRetryAvailable(true);
                }
            }
        } else if(readID == ASK_NEAR_ME_COUNT) {
            // The result is unboxed to int, so a null result would throw NullPointerException.
            mNearMeCount = (int)result;
            updateNearMeCount();
        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int readID, Exception dataInfo) {
        if(readID == ASK_DISCOVER) {
            // Cleared so that the next onStart tries the load again.
            mDataAlreadyGet = false;
            prgCircle.setVisibility(View.GONE);
            rcvDiscover.setVisibility(View.GONE);
            GLVError glvError = GLVErrorUtils.encapsulate(dataInfo);
            // The raw exception is wrapped into a GLVError before the error view displays it.
            bevDiscover.setError(glvError, true);
            prgCircle.setVisibility(View.GONE);
            srllDiscover.setRefreshing(false);
        } else if(readID == ASK_NEAR_ME_COUNT) {
            // A failed count resets the adapter to the unknown value -1.
            mNearMeCount = -1;
            updateNearMeCount();
        }
    }

    private void updateNearMeCount() {
        ((DiscoverRecyclerViewAdapter)rcvDiscover.getAdapter()).setCountOfTrails(mNearMeCount);
    }

    @Override
    public void onLocationUpdate(Location location) {
        //Si le déplacement est supérieur à 2km, on recharge les content
        if(mOldLocation != null && location != null)  {
            // Only sets a flag, e.g. a move of 2500 m sets mMustRefresh, and the reload waits for
            // the next onStart or forceContentRefreshIfLocationObsolete.
            if(GeoUtils.distanceBetween(mOldLocation.getLatitude(), mOldLocation.getLongitude(), location.getLatitude(), location.getLongitude()) > 2000) {
                mMustRefresh = true;
            }
        }
        if(rcvDiscover.getAdapter() != null)
            ((DiscoverRecyclerViewAdapter)rcvDiscover.getAdapter()).notifyDataSetChanged();
        // A pending fallback means the first load is still waiting, so it is cancelled and
        // replaced by a proximity-sorted load for the new reference.
        if(mOnLocationRunnable != null) {
            mOnLocationHandler.removeCallbacks(mOnLocationRunnable);
            mOnLocationRunnable = null;
            mOldLocation = LocationReference.instance().getReference();
            AppDataManager.instance().asyncCommunities(ASK_DISCOVER, mOldLocation, STPageInfo.NONE, STSortInfo.PER_PROXIMITY_LOCATION, STFilterInfo.NONE);
            queryNearMeCount();
        }
    }

    @Override
    public void onLocationReferenceChanged(int locationReference) {
        // Any change of the reference mode triggers a full reload with the spinner.
        refreshContent();
    }
}
