/*
 * Shows the home screen: a paged newsfeed list in an endless RecyclerView, with pull-to-refresh, a
 * full-screen error view and a progress spinner. While the fragment is started it listens to the
 * location reference and three data managers, and it stops listening in onStop.
 * runAsyncRequestAndRefresh asks AppDataManager for the user's own newsfeeds, or for community 1's
 * newsfeeds when there is no account. Results come back through onRequestSuccess and
 * onRequestFailed, keyed by request id, and the adapter is created lazily on the first result.
 * mPageInfo is the paging state they all share: it is reset on forced refresh, advanced by the
 * pager, marked as the last page on an empty result and cancelled when a later page fails.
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVDeviceHelper;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.anim.NoFadeItemChangedItemAnimator;
import com.fenvelin.libs.ui.recyclerview.EndlessRecyclerView;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.belveria.data.Community;
import com.belveria.data.LiveSignal;
import com.belveria.data.NewsfeedAction;
import com.belveria.data.User;
import com.belveria.data.adapters.HomeRecyclerViewAdapter;
import com.belveria.data.adapters.NewsfeedRecyclerViewAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.exceptions.NoAccessException;
import com.belveria.data.managers.AppDataManager;
import com.belveria.location.LocationReference;
import com.belveria.service.LiveSignalService;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.ui.screens.QRCodeReaderActivity;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.upgrade.UpgradeManager;
import com.belveria.utils.AppUriBuilder;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.GLVErrorUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Ce fragment affiche le "Page d'accueill" (ou "Home").
 * Il s'agit plus concrètement d'une vue qui affiche les infos actuelles du fil-actu, les auteurs, ainsi que des indicateurs de lien de raccourci action.
 * Il contient ces infos dans un recycleur view.
 */
public class HomeFragment extends Fragment implements DataManagerListener, LocationReference.LocationReferenceListener, ServiceEventListener {
	/**
	 * Caller id stamped on each GLVDataManagerCallerRequest this fragment sends; the account and
	 * subscription callbacks compare against it so they only act on replies to this fragment's own
	 * requests.
	 */
	private static final int DATAMANAGER_CALLER_ID = 10005;

	/**
	 * Request id passed to both newsfeed calls; the success and failure callbacks use it to
	 * recognise list results.
	 */
	private static final int ASK_NEWSFEEDS = 91;
	/**
	 * The QR reader is started through the host activity's startActivityForResult, so the result
	 * for this code reaches the activity, not this fragment.
	 */
	public static final int REQUEST_BARCODE_ACTIVITY = 2022;
	/**
	 * Id of the silent profile fetch sent after login; when it succeeds, a subscription group
	 * check is triggered.
	 */
	private static final int REQUEST_SILENT_MY_INFO = 2061;
	/**
	 * Id of the publishing-rights fetch sent after login.
	 */
	private static final int REQUEST_SILENT_PUBLISHING_RIGHTS = 213596;

	private OnFragmentInteractionListener mListener;
	private CoordinatorLayout clHome;
	private SwipeRefreshLayout srlNews;
	private EndlessRecyclerView rcvNews;
	private BigErrorView bevNews;
	private CircularProgressView prgCircle;

	/**
	 * Paging state shared by the pager, runAsyncRequestAndRefresh and both request callbacks. It
	 * is created in onCreate with an argument of 10.
	 */
	private STPageInfo mPageInfo;

	/**
	 * Dismissed when the user pulls to refresh; the null check covers the case where no snackbar
	 * was ever shown.
	 */
	private Snackbar mSnackBar = null;

	public HomeFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment HomeFragment.
	 */
	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		// Created here so it already exists when onCreateView installs the pager and when any
		// request is made.
		mPageInfo = new STPageInfo(10);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home, container, false);

		clHome = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);


		rcvNews = (EndlessRecyclerView) v.findViewById(R.id.rcvTO);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		rcvNews.setLayoutManager(llm);

		NoFadeItemChangedItemAnimator itemAnimator = new NoFadeItemChangedItemAnimator();

		rcvNews.setItemAnimator(itemAnimator);
		// The pager only loads while paging is neither cancelled nor past the last page.
		// loadNextPage advances the page without a forced reset, so onRequestSuccess appends the
		// results instead of replacing them.
		rcvNews.setPager(new EndlessRecyclerView.Pager() {
			@Override
			public boolean shouldLoad() {
				if (mPageInfo.isCancelled()) {
					return false;
				}
				return !mPageInfo.isLastPage();
			}

			@Override
			public void loadNextPage() {
				mPageInfo.nextPage();
				runAsyncRequestAndRefresh(false);
			}
		});

		bevNews = (BigErrorView) v.findViewById(R.id.bevTO);
		// Retry restarts from page 1 and keeps the current views; it does not show the spinner the
		// way clearAndForceRefreshContent does.
		bevNews.setOnRetryListener(new BigErrorView.OnRetryListener() {
			@Override
			public void onRetryClicked() {
				forceRefreshContent();
			}
		});

		srlNews = (SwipeRefreshLayout) v.findViewById(R.id.srlTO);
		srlNews.setColorSchemeColors(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
		// Pull-to-refresh drops any visible snackbar and reloads from page 1. setRefreshing(false)
		// in the callbacks stops the indicator.
		srlNews.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if(mSnackBar != null) mSnackBar.dismiss();
				forceRefreshContent();
			}
		});

		prgCircle = (CircularProgressView) v.findViewById(com.fenvelin.universal.R.id.prgCircle);

		return v;
	}

	private void setupAdapter() {
		final HomeRecyclerViewAdapter adapter = new HomeRecyclerViewAdapter(getActivity(), new ArrayList());
		adapter.setDisplayAds(SubscriptionUtils.mustDisplayAds());
		// The fitness tip is shown only when the platform has a fitness provider and the tip has
		// not been dismissed. onFitAppButtonClicked writes that dismissal flag.
		adapter.setDisplayFitAppInfo(PlatformSpecificUtils.getFitnessProvider() != null && !App.getPreferences().getBoolean("app.logic.fitnessAppTipSkipped", false));
		boolean mustFlagSDCard = PlatformSpecificUtils.allowsStorageOnExternalCard()
				&& GLVStorageOptions.shouldRecommendOtherStoragePath()
				;
		// The SD card warning is only set when external storage is allowed and another storage
		// path is recommended. Otherwise the adapter keeps its own default, and the skip flag is
		// not read at all.
		if(mustFlagSDCard) {
			mustFlagSDCard = !App.getPreferences().getBoolean("app.logic.skipSdcardHint", false);
			adapter.setWarnSDCard(mustFlagSDCard);
		}

		adapter.setListener(new OnRecyclerViewItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView.ViewHolder holder) {

			}

			@Override
			public void onItemLongClicked(RecyclerView.ViewHolder holder) {

			}
		});

		// Item taps, action buttons and author taps are all routed through AppUriResolver. Taps on
		// newsfeed options and on expand are ignored.
		adapter.setOnNewsfeedActionListener(new NewsfeedRecyclerViewAdapter.OnNewsfeedActionListener() {
			@Override
			public void onNewsfeedClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
				NewsfeedRecyclerViewAdapter.NewsfeedViewHolder nvh = (NewsfeedRecyclerViewAdapter.NewsfeedViewHolder) holder;
				Uri uri = nvh.listObject.getContentUri();
				if(uri != null) new AppUriResolver(uri).exec(getActivity());
			}

			@Override
			public void onAuthorClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
				NewsfeedRecyclerViewAdapter.NewsfeedViewHolder dvh = (NewsfeedRecyclerViewAdapter.NewsfeedViewHolder) holder;
				// The owner type decides the target: communities and users get their own URI built
				// from the owner's ID, and any other owner type does nothing.
				if(dvh.listObject.getOwner() instanceof Community) {
					Uri u = Uri.parse("sitytrail://communities/"+dvh.listObject.getOwner().getID());
					new AppUriResolver(u).exec(getActivity());
				} else if(dvh.listObject.getOwner() instanceof User) {
					Uri u = Uri.parse("sitytrail://users/"+dvh.listObject.getOwner().getID());
					new AppUriResolver(u).exec(getActivity());
				}
			}

			@Override
			public void onNewsfeedOptionClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {

			}

			@Override
			public void onNewsfeedExpand(NewsfeedRecyclerViewAdapter.ViewHolder holder) {

			}

			@Override
			public void onNewsfeedActionClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder, NewsfeedAction newsfeedAction) {
				new AppUriResolver(newsfeedAction.getUri()).exec(getActivity());
			}
		});

		adapter.setOnHomeEventListener(new HomeRecyclerViewAdapter.OnHomeEventListener() {
			@Override
			public void onLoginButtonClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
				// Asks for an auth token, tagged with this fragment's caller id. When login
				// completes, GLVSityAccountDataManager reports request id 1000 to
				// onRequestSuccess, which then refreshes the list.
				GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
				GLVSityAccountDataManager.instance().getAuthToken(getActivity(), req);
			}

			@Override
			public void onScanQRCodeClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder) {
				// Without camera permission this only asks for it with code 5651. The user has to
				// tap scan again after granting it.
				if(GLVPermissionsManager.checkPermission(Manifest.permission.CAMERA)) {
					Intent intent = new Intent(getActivity(), QRCodeReaderActivity.class);
					getActivity().startActivityForResult(intent, REQUEST_BARCODE_ACTIVITY);
				} else {
					GLVPermissionsManager.askForPermissionIfNeeded(getActivity(), Manifest.permission.CAMERA, 5651);
				}
			}

			@Override
			public void onFitAppButtonClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder, boolean hasClickedLinkButton) {
				if(hasClickedLinkButton) {
					Uri uri = new AppUriBuilder()
							.screen("settings")
							.object(SettingsActivity.DataHealthPreferenceFragment.class.getName())
							.build();
					new AppUriResolver(uri).exec(getContext());
				}
				// The skip flag is written whether or not the link was followed, so either button
				// hides the tip for good.
				App.getPreferences().putBoolean("app.logic.fitnessAppTipSkipped", true);
				adapter.setDisplayFitAppInfo(false);
			}

			@Override
			public void onSDCardChangeClicked(NewsfeedRecyclerViewAdapter.ViewHolder holder, boolean hasClickedLinkButton) {
				if(hasClickedLinkButton) {
					// Only builds the confirmation dialog, with id -103; the skip flag is not
					// written on this path.
					DialogBuilder dbGotoDataHealth = new DialogBuilder(getActivity(), -103);
					dbGotoDataHealth
							.setTitle(getString(R.string.warning))
							.setCaption(com.fenvelin.libs.abo.R.string.dialog_caption_confirm_change_storage_device)
							.setButtons(new int[]{R.string.word_change, android.R.string.cancel})
							.build();
				} else {
					ignoreSDCardWarning();
				}
			}
		});


		rcvNews.setAdapter(adapter);
	}

	/**
	 * Persists the choice, then hides the warning at once if the adapter already exists. If it
	 * does not exist yet, setupAdapter reads the flag when the adapter is built.
	 */
	public void ignoreSDCardWarning() {
		App.getPreferences().putBoolean("app.logic.skipSdcardHint", true);
		if(rcvNews.getAdapter() != null) {
			((HomeRecyclerViewAdapter)rcvNews.getAdapter()).setWarnSDCard(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentInteractionListener; if it does not, the
			// cast fails and is rethrown with a clearer message.
			mListener = (OnFragmentInteractionListener) activity;
			mListener.onFragmentAttached(HomeFragment.this);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mListener != null) {
			mListener.onFragmentDetached(HomeFragment.this);
		}
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// These registrations match the removals in onStop, so data, location and account
		// callbacks only reach the fragment while it is started.
		LocationReference.instance().addListener(this);
		AppDataManager.instance().addListener(this);
		GLVSityAccountDataManager.instance().addListener(this);
		GLVAboDataManager.instance().addListener(this);

		// On n'affiche ici le contenu que si l'accueil est un onglet de départ.
		if(App.getPreferences().getInt("app.logic.lastTab", 2) == 0) {
			clearAndForceRefreshContentIfEmpty();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LocationReference.instance().removeListener(this);
		AppDataManager.instance().removeListener(this);
		GLVSityAccountDataManager.instance().removeListener(this);
		GLVAboDataManager.instance().removeListener(this);
	}

	private void forceRefreshContent() {
		runAsyncRequestAndRefresh(true);
	}

	public void clearAndForceRefreshContentIfEmpty() {
		// On actualise le contenu s'il n'y a aucun résultat et qu'aucune erreur n'est affichée.
		boolean mustRefresh = rcvNews.getAdapter() == null || ((HomeRecyclerViewAdapter)rcvNews.getAdapter()).getItems().isEmpty();
		mustRefresh = mustRefresh && bevNews.getVisibility() != View.VISIBLE;
		if(mustRefresh) {
			clearAndForceRefreshContent();
		}
	}

	public void clearAndForceRefreshContent() {
		// Shows the spinner in place of the list and error, and resets the footer progress view
		// before asking for page 1.
		prgCircle.setVisibility(View.VISIBLE);
		rcvNews.setVisibility(View.GONE);
		bevNews.hide();
		rcvNews.setProgressView(R.layout.item_progress);
		runAsyncRequestAndRefresh(true);
	}

	private void runAsyncRequestAndRefresh(boolean bForceRefresh) {
		if (bForceRefresh) {
			// A forced refresh resets to the first page. Otherwise the page already advanced by
			// loadNextPage is used.
			mPageInfo.firstPage();
		}

		STFilterInfo filterInfo = STFilterInfo.NONE;
		// Signed-in users get their own feed. Without an account, community 1's feed is requested
		// instead.
		if(GLVSityAccountDataManager.instance().hasAccount()) {
			AppDataManager.instance().asyncMyNewsfeeds(ASK_NEWSFEEDS, new Date(), mPageInfo, filterInfo);
		} else {
			AppDataManager.instance().asyncNewsfeedsOfCommunity(ASK_NEWSFEEDS, 1, new Date(), mPageInfo, filterInfo);
		}
	}

	private Runnable mOnLocationRunnable = null;
	private Handler mOnLocationHandler = new Handler();

	@Override
	public void onRequestSuccess(DataManager dataManager, int requestId, Object requestData) {
		// Only list results are handled here; a result under this id with any other payload type
		// falls through unhandled.
		if (requestId == ASK_NEWSFEEDS && requestData instanceof ArrayList) {
			ArrayList newsfeeds = (ArrayList) requestData;
			prgCircle.setVisibility(View.GONE);
			rcvNews.setVisibility(View.VISIBLE);
			bevNews.hide();
			srlNews.setRefreshing(false);

			if (rcvNews.getAdapter() == null) {
				setupAdapter();
			}

			HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter) rcvNews.getAdapter();
			adapter.setNotLoggedOn(!GLVSityAccountDataManager.instance().hasAccount());
			// Page 1 replaces the items and re-evaluates ads, for example after a pull-to-refresh.
			// Page 2 and later, loaded by the pager, are appended.
			if (mPageInfo.getPageNumber() == 1) {
				adapter.setItems(newsfeeds);
				adapter.setDisplayAds(SubscriptionUtils.mustDisplayAds());
			} else {
				adapter.addItems(newsfeeds);
			}

			// An empty page marks the end, so shouldLoad returns false and the pager stops asking.
			if (newsfeeds.isEmpty()) {
				mPageInfo.flagAsLastPage();
			}
			// Swaps in the same adapter with false, so the pool of existing view holders is kept;
			// loading is then cleared so the footer goes away.
			rcvNews.swapAdapter(adapter, false);
			rcvNews.setLoading(false);

			// The "nothing new" or offline message is only for signed-in users. A signed-out user
			// keeps the list visible so the login prompt stays on screen.
			if (adapter.getItems().isEmpty() && GLVSityAccountDataManager.instance().hasAccount()) {
				rcvNews.setVisibility(View.GONE);

				if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
					bevNews.setMessage(App.getGlobalResources().getDrawable(com.fenvelin.libs.ui.R.drawable.ic_search_white_24dp), "Rien de neuf");
				} else {
					bevNews.setMessage(App.getGlobalResources().getDrawable(com.fenvelin.libs.ui.R.drawable.ic_search_white_24dp), "Connectez-vous à Internet pour découvrir les nouveautés !");
					// Retry is offered only in the offline case, and it triggers
					// forceRefreshContent.
					bevNews.setButtonRetryAvailable(true);
				}

			}
		} else if (requestId == REQUEST_SILENT_MY_INFO) {
			GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
			GLVAboDataManager.instance().checkSubscriptiongroup(req, "sitytrail_premium_plus", true);
		} else if (dataManager instanceof GLVSityAccountDataManager && requestId == 1000) {
			GLVDataManagerCallerRequest req = (GLVDataManagerCallerRequest) ((Bundle) requestData).getSerializable("caller_request");
			if(req != null && req.getCaller_id()==DATAMANAGER_CALLER_ID) {
				clearAndForceRefreshContent();

				// The device is registered only after the Firebase installation id task succeeds.
				// On failure, registration is skipped silently.
				FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> { if (task.isSuccessful()) GLVDeviceHelper.asyncRegisterDevice(task.getResult()); });
				AppDataManager.instance().asyncMapChoices(0, true);

				AppDataManager.instance().asyncMe(REQUEST_SILENT_MY_INFO, true);
				AppDataManager.instance().asyncUserPublishingRights(REQUEST_SILENT_PUBLISHING_RIGHTS);
				GLVDataManagerCallerRequest createSubReq = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
				GLVAboDataManager.instance().checkSubscriptiongroup(createSubReq, "sitytrail_premium_plus", true);
				// upgradeFlags runs on a new background thread, off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						UpgradeManager.instance().upgradeFlags();
					}
				}).start();
			}
		} else if(dataManager instanceof GLVAboDataManager) {
			GLVDataManagerCallerRequest req = (GLVDataManagerCallerRequest) ((Bundle) requestData).getSerializable("caller_request");
			if(req != null && req.getCaller_id()==DATAMANAGER_CALLER_ID) {
				// A successful subscription group check (id 1005) from this fragment's request
				// tells the host to refresh its left pane.
				if(requestId == 1005) {
					GLog.i("HomeFragment", "checkSubscriptionGroup succeeded");
					mListener.onFragmentInteraction(this, Uri.parse("event://leftPaneUpdate"), null);
				}
			}
		}
	}

	@Override
	public void onRequestFailed(DataManager dataManager, int requestId, Exception e) {
		if (requestId == ASK_NEWSFEEDS) {
			// A NoAccessException does not count as an error here. The adapter is created if
			// needed and switched to its not-logged-on state, the spinner is hidden and the list
			// is shown.
			if(e instanceof NoAccessException) {
				if (rcvNews.getAdapter() == null) {
					setupAdapter();
				}
				HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter) rcvNews.getAdapter();
				adapter.setNotLoggedOn(true);
				prgCircle.setVisibility(View.GONE);
				rcvNews.setVisibility(View.VISIBLE);
				srlNews.setRefreshing(false);
			} else {

				prgCircle.setVisibility(View.GONE);
				srlNews.setRefreshing(false);

				// If page 1 fails, the error replaces the list. If a later page fails, paging is
				// cancelled so the pager stops retrying, and the items already loaded stay
				// visible.
				if (mPageInfo.getPageNumber() == 1) {
					// UnsupportedOperationException gets the offline-unavailable message. Any
					// other exception is wrapped into a GLVError for display.
					if (e instanceof UnsupportedOperationException) {
						rcvNews.setVisibility(View.GONE);
						bevNews.setError(getString(R.string.error_not_available_offline), true);
					} else {
						rcvNews.setVisibility(View.GONE);
						GLVError err = GLVErrorUtils.encapsulate(e);
						bevNews.setError(err, true);
					}
				} else {
					// The cancel flag stays set until something else clears it; a forced refresh
					// only resets to the first page.
					mPageInfo.setCancelled(true);
					rcvNews.setVisibility(View.VISIBLE);
					rcvNews.setLoading(false);
				}
			}
		}
	}

	/**
	 * Creates the adapter if needed, empties it and switches it to the signed-out state, with the
	 * list shown and the refresh indicator stopped.
	 */
	private void displayNoAccount() {
		if (rcvNews.getAdapter() == null) {
			setupAdapter();
		}

		rcvNews.setVisibility(View.VISIBLE);
		srlNews.setRefreshing(false);

		HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter) rcvNews.getAdapter();
		adapter.setItems(new ArrayList());
		adapter.setNotLoggedOn(true);
	}


	@Override
	public void onRequestInfo(DataManager dataManager, int requestId, Object requestInfo) {
		boolean isAppDM = dataManager instanceof AppDataManager;


	}

	@Override
	public void onEvent(int type, Object data) {
		// 9841: live signal event
		if (type == LiveSignalService.EVENT_SIGNAL_RECEIVED) {
			LiveSignal signal = (LiveSignal) data;
			if (signal.getEvent().equals("newsfeed") && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HomeRecyclerViewAdapter adapter = (HomeRecyclerViewAdapter) rcvNews.getAdapter();
						if (adapter == null) {
							setupAdapter();
							adapter = (HomeRecyclerViewAdapter) rcvNews.getAdapter();
						}
						// This only flags that new data exists; no request is made until the user
						// refreshes.
						adapter.flagNewDataAvailable();
					}
				});
			}

		}
	}

	@Override
	public void onServiceConnected(BaseService baseService) {

	}

	@Override
	public void onLocationReferenceChanged(int reason) {

	}

	@Override
	public void onLocationUpdate(Location location) {

	}

	@Override
	public void onServiceDisconnected() {

	}


}
