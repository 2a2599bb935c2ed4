package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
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
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.ui.screens.fragments.CatalogContextFragment;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.UserProfile;
import com.belveria.data.adapters.UserProfileRecyclerViewAdapter;
import com.belveria.data.managers.AppDataManager;
import com.belveria.service.DataDownloadService;
import com.belveria.utils.GLVErrorUtils;

public class UserProfileFragment extends Fragment implements CatalogContextFragment,
        DataManagerListener, ServiceEventListener {
    private static final String ARG_CONTEXT = "context";


    public static final int TYPE_TRAILS = 1;
    public static final int TYPE_PLACES = 2;


    private long mDataID;
    private Uri mContext;


    private OnFragmentInteractionListener mListener;

    private Snackbar mSnackBar = null;
    private static final int DIALOG_DUMMY = -50;


    private CoordinatorLayout clHome;
    private RecyclerView rcvData;
    private CircularProgressView prgCircle;
    private BigErrorView bevData;
    private SwipeRefreshLayout srlData;

    /**
     * The manager reports every request to every registered listener, so this id tells the profile
     * answers apart from others.
     */
    private static final int REQUEST_PROFILE_FOR_CONTEXT = 546524;

    public UserProfileFragment() {
        // Required empty public constructor
    }

    public static UserProfileFragment newInstance(Uri context) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        // The context URI is stored as a string and parsed back in onCreate.
        args.putString(ARG_CONTEXT, context.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mContext = Uri.parse(getArguments().getString(ARG_CONTEXT));
            // The user id is the path of the context URI, without its leading slash
            mDataID = Long.parseLong(mContext.getPath().substring(1));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_catalog_data, container, false);
        clHome = (CoordinatorLayout) result.findViewById(R.id.coordinatorLayout);

        rcvData = (RecyclerView) result.findViewById(R.id.rcvData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvData.setLayoutManager(layoutManager);
        rcvData.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        rcvData.setItemAnimator(new NoFadeItemChangedItemAnimator());

        bevData = (BigErrorView) result.findViewById(R.id.bevData);
        bevData.setOnRetryListener(new BigErrorView.OnRetryListener() {
            @Override
            public void onRetryClicked() {
                // Retrying hides the error and shows the spinner again before the profile is
                // requested once more.
                refreshContent(true, true);
            }
        });

        prgCircle = (CircularProgressView) result.findViewById(com.fenvelin.universal.R.id.prgCircle);
        // The spinner starts visible, so the first load from onStart can pass showProgress as
        // false and still show progress.
        prgCircle.setVisibility(View.VISIBLE);

        srlData = (SwipeRefreshLayout) result.findViewById(R.id.srlData);
        srlData.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        srlData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe-to-refresh is handed to the host activity. The indicator keeps spinning
                // until a later success or failure calls setRefreshing(false).
                mListener.onFragmentInteraction(UserProfileFragment.this, Uri.parse("event://forceRefresh"), null);
            }
        });
        return result;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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
        if (mListener != null) mListener.onFragmentDetached(this);
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        ServiceRunner.getRunner(DataDownloadService.class).addServiceListener(this);
        AppDataManager.instance().addListener(this);
        // The adapter is set only by a successful answer, so a restart after loading does not
        // fetch again. After a failure there is still no adapter, and the next onStart requests
        // again.
        if(rcvData.getAdapter()==null) {
            refreshContent(false, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ServiceRunner.getRunner(DataDownloadService.class).removeServiceListener(this);
        AppDataManager.instance().removeListener(this);
    }


    private void runAsyncRequestAndRefresh(boolean fromCache) {
        // The long user id is narrowed to int for the manager call. The answer comes back through
        // onRequestSuccess or onRequestFailed.
        AppDataManager.instance().asyncUserProfile(REQUEST_PROFILE_FOR_CONTEXT, (int)mDataID);
    }

    @Override
    public void onRequestSuccess(DataManager manager, int requestId, Object requestResult) {
        if (requestId == REQUEST_PROFILE_FOR_CONTEXT) {

            UserProfile data = null;

            // A Bundle answer carries its own "dataID", and one for a different user is dropped.
            // Any other answer is taken to be the UserProfile itself and cast directly.
            if(requestResult instanceof Bundle){
                Bundle bundle = (Bundle) requestResult;

                int dataID = bundle.getInt("dataID");
                if(mDataID != dataID) return;

                data = (UserProfile) bundle.get("data");
            } else {
                data = (UserProfile) requestResult;
            }
            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.VISIBLE);
            bevData.hide();
            srlData.setRefreshing(false);


            // Each success builds a new adapter around the received profile rather than updating
            // the old one. Passing false to swapAdapter keeps the existing views for reuse.
            UserProfileRecyclerViewAdapter adapter = new UserProfileRecyclerViewAdapter(getActivity(), data);
            adapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder vh) {

                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

                }
            });

            rcvData.swapAdapter(adapter, false);
        }
    }

    @Override
    public void onRequestFailed(DataManager manager, int requestId, Exception requestError) {
        if (requestId == REQUEST_PROFILE_FOR_CONTEXT) {
            prgCircle.setVisibility(View.GONE);
            rcvData.setVisibility(View.GONE);

            // Only an UnsupportedOperationException thrown directly gets the offline message; a
            // wrapped cause is not checked. Both branches stop the swipe indicator.
            if (requestError instanceof UnsupportedOperationException) {
                rcvData.setVisibility(View.GONE);
                srlData.setRefreshing(false);
                bevData.setError(getString(R.string.error_not_available_offline), true);
            } else {
                rcvData.setVisibility(View.GONE);
                srlData.setRefreshing(false);
                GLVError error = GLVErrorUtils.encapsulate(requestError);
                bevData.setError(error, true);
            }
        }
    }

    @Override
    public void onRequestInfo(DataManager manager, int requestId, Object requestInfo) {

    }

    @Override
    public void refreshContent(boolean cleared, boolean showProgress) {
        // With showProgress false, the current content stays on screen while the profile is
        // fetched again.
        if(showProgress) {
            prgCircle.setVisibility(View.VISIBLE);
            rcvData.setVisibility(View.GONE);
            bevData.hide();
        }
        runAsyncRequestAndRefresh(true);
    }

    @Override
    public void setFilter(FilterInfo filter) {

    }

    @Override
    public FilterInfo getFilter() {
        return null;
    }

    public CatalogObjectType getType() {
        return null;
    }

    @Override
    public void onServiceConnected(BaseService service) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onEvent(int eventId, Object eventData) {

    }


    public void updateRecyclerView() {
        // Valid only after a successful load has set an adapter. Before that, getAdapter() returns
        // null and this call throws NullPointerException.
        rcvData.getAdapter().notifyDataSetChanged();
    }

    public void clearAndForceRefreshContent() {
        // Always switches to the spinner before requesting again, unlike refreshContent with
        // showProgress false.
        rcvData.setVisibility(View.GONE);
        prgCircle.setVisibility(View.VISIBLE);
        bevData.hide();

        runAsyncRequestAndRefresh(true);
    }

}
