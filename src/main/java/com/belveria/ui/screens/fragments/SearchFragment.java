/*
 * Live search screen that queries toponyms, trails, places, communities and users in parallel
 * through AppDataManager and merges the answers into one SearchResultRecyclerViewAdapter. Typed or
 * submitted text goes through runQuery, which waits one second before effectivelyRunQuery stamps
 * all five requests with one shared time identifier. onRequestSuccess and onRequestFailed match
 * each answer to its type by request id and drop answers whose identifier is stale. They then
 * switch the visible panel between help, URI hint, spinner, results and error view. The host
 * activity is told to show or hide its progress bar, and it receives the object the user picks,
 * through OnFragmentInteractionListener.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.exceptions.BundleException;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.Community;
import com.belveria.data.Place;
import com.belveria.data.Toponym;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.adapters.SearchResultRecyclerViewAdapter;
import com.belveria.data.managers.AppDataManager;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;
import java.util.Date;

public class SearchFragment extends Fragment implements DataManagerListener, SearchView.OnQueryTextListener {
    public static final int REQUEST_BARCODE_ACTIVITY = 2022;


    /**
     * The five search request ids must stay consecutive, because the result callbacks accept an id
     * only when it lies between REQUEST_SEARCH_TOPONYMS and REQUEST_SEARCH_USERS.
     */
    private static final int REQUEST_SEARCH_TOPONYMS = 2011;
    private static final int REQUEST_SEARCH_TRAILS = 2012;
    private static final int REQUEST_SEARCH_POIS = 2013;
    private static final int REQUEST_SEARCH_COMMUNITIES = 2014;
    private static final int REQUEST_SEARCH_USERS = 2015;

    /**
     * Created in onCreate on the UI thread, so the delayed search runnable posted by runQuery also
     * runs on the UI thread.
     */
    private Handler mHandler;
    private OnFragmentInteractionListener mListener;

    private RecyclerView rcvSearch;
    private BigErrorView bevSearch;

    private CircularProgressView prgCircle;
    private LinearLayout llHelp;
    private LinearLayout llURI;


    private ProgressBar prgSearching;

    /**
     * Time in milliseconds at which the latest batch of five searches was sent. Each answer
     * carries it back as "timeIdentifier", and answers with another value are ignored.
     */
    private long mCurrentRequestIdentifier;

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_search, container, false);
        llHelp = (LinearLayout) result.findViewById(R.id.llHelp);
        llURI = (LinearLayout) result.findViewById(R.id.llURI);


        rcvSearch = (RecyclerView) result.findViewById(R.id.rcvSearch);
        // setupAdapter below replaces this layout manager with a default LinearLayoutManager,
        // which is also vertical and not reversed.
        rcvSearch.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rcvSearch.setItemAnimator(new NoFadeItemChangedItemAnimator());
        if(rcvSearch.getAdapter()==null){
            setupAdapter();
        }
        bevSearch = (BigErrorView) result.findViewById(R.id.bevSearch);

        prgCircle = (CircularProgressView) result.findViewById(com.fenvelin.universal.R.id.prgCircle);

        prgSearching = (ProgressBar) result.findViewById(R.id.prgSearching);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Search results reach this fragment through these DataManagerListener callbacks only
        // while it is registered, from onStart until the matching removeListener in onStop.
        AppDataManager.instance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppDataManager.instance().removeListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener. Otherwise the
            // ClassCastException is rethrown with a message naming the activity.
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
        if(mListener!=null) mListener.onFragmentDetached(this);
        // Cleared so the detached activity is no longer referenced. The search and result methods
        // call mListener without a null check.
        mListener = null;
    }

    private void runQuery(final String query){
        // Debounce: only the last query typed within one second is sent
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                effectivelyRunQuery(query);
            }
        },1000);

        // The UI switches to the loading state at once, without waiting for the delay, so the
        // screen responds while the user is still typing.
        prgCircle.setVisibility(View.VISIBLE);
        llHelp.setVisibility(View.GONE);
        llURI.setVisibility(View.GONE);
        rcvSearch.setVisibility(View.GONE);
        bevSearch.hide();
        mListener.onFragmentInteraction(this,
                Uri.parse("event://showProgressBar"),
                null);

        prgSearching.setVisibility(View.VISIBLE);

        if(rcvSearch.getAdapter()==null){
            setupAdapter();
        }
        ((SearchResultRecyclerViewAdapter)rcvSearch.getAdapter()).clear();
    }

    private void effectivelyRunQuery(final String query) {
        // One identifier is shared by all five requests, so the callbacks can tell which answers
        // belong to the current query.
        mCurrentRequestIdentifier = new Date().getTime();
        AppDataManager.instance().asyncSearch(REQUEST_SEARCH_TOPONYMS, Toponym.class, query, mCurrentRequestIdentifier);
        AppDataManager.instance().asyncSearch(REQUEST_SEARCH_TRAILS, Trail.class, query, mCurrentRequestIdentifier);
        AppDataManager.instance().asyncSearch(REQUEST_SEARCH_POIS, Place.class, query, mCurrentRequestIdentifier);
        AppDataManager.instance().asyncSearch(REQUEST_SEARCH_COMMUNITIES, Community.class, query, mCurrentRequestIdentifier);
        AppDataManager.instance().asyncSearch(REQUEST_SEARCH_USERS, User.class, query, mCurrentRequestIdentifier);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Text shorter than three characters is consumed without searching. Returning true here
        // and below tells SearchView that the submit was handled, so it performs no default
        // action.
        if(query.length() < 3) return true;
        // Text starting with the app's URI scheme is resolved and opened instead of searched. Any
        // exception from parsing or executing the URI shows a long French toast that says the link
        // is unavailable.
        if(query.startsWith("belveria://")){
            try {
                AppUriResolver resolver = new AppUriResolver(Uri.parse(query));
                resolver.exec(getActivity());
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Désolé, ce lien n'est pas disponible", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Submitting goes through the same one-second delay as typing. If the text was also typed
        // within the last second, the two calls collapse into one search.
        runQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Below three characters the help panel replaces results, spinner and error view, and no
        // search is started.
        if(query.length() < 3) {
            llHelp.setVisibility(View.VISIBLE);
            llURI.setVisibility(View.GONE);
            prgCircle.setVisibility(View.GONE);
            rcvSearch.setVisibility(View.GONE);
            bevSearch.hide();
            return true;
        }
        // A URI prefix only shows the URI hint panel. The link itself is resolved on submit by
        // onQueryTextSubmit.
        if(query.startsWith("belveria://")){
            llHelp.setVisibility(View.GONE);
            llURI.setVisibility(View.VISIBLE);
            prgCircle.setVisibility(View.GONE);
            rcvSearch.setVisibility(View.GONE);
            bevSearch.hide();
            return true;
        }

        llHelp.setVisibility(View.GONE);
        llURI.setVisibility(View.GONE);
        prgCircle.setVisibility(View.VISIBLE);
        runQuery(query);
        return true;
    }

    private void setupAdapter(){
        SearchResultRecyclerViewAdapter adapter = new SearchResultRecyclerViewAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rcvSearch.setLayoutManager(layoutManager);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder vh) {
                SearchResultRecyclerViewAdapter.SearchResultViewHolder holder = (SearchResultRecyclerViewAdapter.SearchResultViewHolder) vh;
                mListener.onFragmentInteraction(SearchFragment.this, Uri.parse("event://objectSelected"), holder.listObject);
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

            }
        });
        // Passing true removes and recycles the views of any previous adapter instead of keeping
        // them for reuse.
        rcvSearch.swapAdapter(adapter, true);
    }

    @Override
    public void onRequestSuccess(DataManager manager, int requestId, Object requestResult) {
        // Listeners are shared across managers and request ids, so only AppDataManager answers
        // with one of the five search ids are handled here.
        if(!(manager instanceof AppDataManager)) return;
        if(requestId < REQUEST_SEARCH_TOPONYMS || requestId > REQUEST_SEARCH_USERS) return;

        Bundle results = (Bundle)requestResult;
        // A bundle that lacks the identifier yields -1, which cannot match a millisecond
        // timestamp, so that answer is ignored.
        long timeIdentifier = results.getLong("timeIdentifier", -1);
        // Ignore results of an outdated query
        if(mCurrentRequestIdentifier != timeIdentifier) return;

        ArrayList data = results.getParcelableArrayList("data");
        if(rcvSearch.getAdapter()==null){
            setupAdapter();
        }
        SearchResultRecyclerViewAdapter adapter = (SearchResultRecyclerViewAdapter) rcvSearch.getAdapter();
        // Each answer clears its own type's error flag before its items are stored, so a type that
        // failed on an earlier query no longer counts as failed.
        if(requestId == REQUEST_SEARCH_TOPONYMS){
            adapter.flagToponymsAsError(false);
            adapter.setToponyms(data);
        } else if(requestId == REQUEST_SEARCH_TRAILS){
            adapter.flagTrailsAsError(false);
            adapter.setTrails(data);
        } else if(requestId == REQUEST_SEARCH_POIS){
            adapter.flagPlacesAsError(false);
            adapter.setPlaces(data);
        } else if(requestId == REQUEST_SEARCH_COMMUNITIES){
            adapter.flagCommunitiesAsError(false);
            adapter.setCommunities(data);
        } else if(requestId == REQUEST_SEARCH_USERS){
            adapter.flagUsersAsError(false);
            adapter.setUsers(data);
        }

        // The "no result" message is shown only once every type has answered. While the spinner is
        // still up, an empty answer from the first type to return does not end the wait.
        if(adapter.isAllEmpty()){
            if(adapter.isAllDone()){
                rcvSearch.setVisibility(View.GONE);
                prgCircle.setVisibility(View.GONE);
                bevSearch.setMessage(App.getGlobalResources().getDrawable(com.fenvelin.libs.ui.R.drawable.ic_search_white_24dp), getString(R.string.message_no_search_result));
            }
        } else {
            // Only the first non-empty answer swaps the spinner for the list. Later answers just
            // add rows to the list that is already visible.
            if(prgCircle.getVisibility() == View.VISIBLE) {
                rcvSearch.setVisibility(View.VISIBLE);
                prgCircle.setVisibility(View.GONE);

            }
        }
        // Once every type has answered, the host progress bar is hidden and prgSearching becomes
        // INVISIBLE, which keeps its layout space rather than collapsing it.
        if(adapter.isAllDone()) {
            mListener.onFragmentInteraction(this,
                    Uri.parse("event://hideProgressBar"), null);
            prgSearching.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onRequestInfo(DataManager manager, int requestId, Object requestInfo) {

    }

    @Override
    public void onRequestFailed(DataManager manager, int requestId, Exception requestError) {
        if(!(manager instanceof AppDataManager)) return;
        if(requestId < REQUEST_SEARCH_TOPONYMS || requestId > REQUEST_SEARCH_USERS) return;

        // Failures for the search ids must arrive as a BundleException carrying the same
        // "timeIdentifier" bundle as successes. Any other exception type throws ClassCastException
        // here.
        Bundle results = ((BundleException)requestError).getBundle();
        long timeIdentifier = results.getLong("timeIdentifier", -1);
        if(mCurrentRequestIdentifier != timeIdentifier) return;

        if(rcvSearch.getAdapter()==null){
            setupAdapter();
        }
        SearchResultRecyclerViewAdapter adapter = (SearchResultRecyclerViewAdapter) rcvSearch.getAdapter();

        if(requestId == REQUEST_SEARCH_TOPONYMS){
            adapter.flagToponymsAsError(true);
        } else if(requestId == REQUEST_SEARCH_TRAILS){
            adapter.flagTrailsAsError(true);
        } else if(requestId == REQUEST_SEARCH_POIS){
            adapter.flagPlacesAsError(true);
        } else if(requestId == REQUEST_SEARCH_COMMUNITIES){
            adapter.flagCommunitiesAsError(true);
        } else if(requestId == REQUEST_SEARCH_USERS){
            adapter.flagUsersAsError(true);
        }

        if(adapter.isInError()) {
            // An UnsupportedOperationException, thrown directly or wrapped as the cause, is shown
            // as the offline-unavailable message. Any other error is wrapped into a GLVError and
            // shown with the retry button turned off.
            if((requestError instanceof UnsupportedOperationException) || (requestError.getCause() instanceof UnsupportedOperationException)){
                rcvSearch.setVisibility(View.GONE);
                bevSearch.setError(getString(R.string.error_not_available_offline),true);
            } else {
                GLVError glvError = GLVErrorUtils.encapsulate(requestError);
                bevSearch.setButtonRetryAvailable(false);
                bevSearch.setError(glvError);
            }

            // The list is hidden only while the spinner is still up, meaning no type has returned
            // results yet. Rows that are already shown stay visible beside the error.
            if(prgCircle.getVisibility() == View.VISIBLE) {
                prgCircle.setVisibility(View.GONE);
                rcvSearch.setVisibility(View.GONE);
            }
            mListener.onFragmentInteraction(this,
                    Uri.parse("event://hideProgressBar"), null);
            prgSearching.setVisibility(View.INVISIBLE);

        }


    }
}
