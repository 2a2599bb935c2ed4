/*
 * Drives a map-screen bottom sheet that has three displays, all chosen by forceUpdate: navigation
 * along an opened trail, a summary of an opened trail outside navigation, and a discover mode with
 * no trail. The small view holds the summary row, progress bar, popup menu and close button. The
 * expanded view hosts one child fragment tagged "do", which is a CatalogObjectDetailsFragment
 * while mTrail is set and a ClusterFragmentTemporary otherwise. mTrail and mParentFragment, both
 * written by forceUpdate, are read by the click handlers, share and the child swap. Between
 * onStartDisplay and onStopDisplay a once-per-second timer refreshes the navigation layouts, and
 * between onStart and onStop the fragment listens to AppDataManager for the nearby-trails count it
 * requests in discover mode.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfoTextFormatter;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.belveria.entities.Trails;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belveria.data.Trail;
import com.belveria.data.adapters.PopupMenuAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.converters.TrailConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.data.filters.FilterCriteriaElementProximity;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.sharers.CatalogObjectSharer;
import com.belveria.data.sharers.TrailSharer;
import com.belveria.location.LocationReference;
import com.belveria.service.GPSTrackerService;
import com.belveria.service.GPSTrackerServiceController;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.DiscoverMapActivity;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.TrailDoneActivity;
import com.belveria.ui.screens.dialogs.GuideModeDialogFragment;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.screens.fragments.layouts.AndyBottomNavigationViewWrapper;
import com.belveria.ui.screens.fragments.layouts.PrecomputedBottomNavigationViewWrapper;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TrailExpandableFragment extends ExpandableFragment implements DataManagerListener {

    /**
     * Request code passed to asyncNearMeCount. onRequestSuccess and onRequestFailed match it to
     * pick the nearby-count answer out of every AppDataManager result this listener receives.
     */
    private static final int ASK_NEAR_ME_COUNT = 28;

    private TextView txtNavigation;
    private Toolbar toolbar;
    private ImageButton btnClose;
    private float mLastRotation;
    private FloatingActionButton fabShare;

    /**
     * Stores the flag under the "factice" key, and onCreate reads it back into mFactice. When the
     * flag is true, setupTrailDetailsFragment returns at once, so no child details fragment is
     * ever added.
     */
    public static TrailExpandableFragment newInstance(boolean factice) {
        TrailExpandableFragment fragment = new TrailExpandableFragment();
        Bundle args = new Bundle();
        args.putBoolean("factice", factice);
        fragment.setArguments(args);
        return fragment;
    }

    private Handler mHandler = new Handler();
    private Trail mTrail;
    private FrameLayout containerTrailDetails;
    /**
     * The current child in containerTrailDetails under tag "do". setupTrailDetailsFragment tests
     * its type to decide whether it must be replaced, and getScrollableView and expand delegate to
     * it.
     */
    private Fragment mDetailsFragment;
    private boolean mFactice;

    public TrailExpandableFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the public constructor instead of
        // newInstance; mFactice then keeps its default of false.
        if (getArguments() != null) {
            mFactice = getArguments().getBoolean("factice", false);
        }
    }


    // Taille bigger
    @Override
    public View getExpandedView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot true, so v is the container itself and the lookups below
        // search the whole container.
        View v = inflater.inflate(R.layout.fragment_trail_expandable_expanded, container, true);

        toolbar = v.findViewById(com.fenvelin.libs.abo.R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's down arrow collapses the bottom sheet through the map fragment.
                // The cast requires the host activity to be MainActivity.
                MapFragment mapFragment = ((MainActivity)getActivity()).getMapFragment();
                if (mapFragment != null) {
                    mapFragment.collapseBottomSheetFragment();
                }
            }
        });

        fabShare = v.findViewById(R.id.fabShare);
        // Starts hidden; setupTrailDetailsFragment makes it visible only while mTrail is set.
        fabShare.setVisibility(View.GONE);
        fabShare.setOnClickListener(v1 -> share());

        containerTrailDetails = v.findViewById(R.id.containerTrailDetails);

        // find the details fragment if there
        if (this.getChildFragmentManager().findFragmentByTag("do") != null) mDetailsFragment = this.getChildFragmentManager().findFragmentByTag("do");

        // mutate gives this drawable its own state, so the white SRC_ATOP filter does not tint
        // other users of the same resource.
        Drawable arrowDown = App.getGlobalResources().getDrawable(R.drawable.ic_arrow_down_black_24dp).mutate();
        arrowDown.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(arrowDown);

        // Must run after fabShare is bound, because it sets that button's visibility. With force
        // false, a child already found under "do" is kept when its type matches the current mTrail
        // and replaced otherwise.
        setupTrailDetailsFragment(false);

        return v;
    }



    // Navigation Panel
    private ImageView imgIcon;
    private TextView txtTitle;
    private ImageView imgDetails;
    private FrameLayout llDetails;
    private TextView txtDistance;
    private TextView txtTrailsCount;
    private ProgressBar prgTracker;
    private FrameLayout cvPremium;
    private FrameLayout cvNearby;
    private LinearLayout llInverse;
    private ImageButton imbComment;
    private ImageButton imbMore;
    private ImageButton imbMoreNav;
    private LinearLayout llDiscover;
    private LinearLayout llNavigation;
    private LinearLayout llOpenedTrail;
    private AndyBottomNavigationViewWrapper andyNavigationLayout;
    private PrecomputedBottomNavigationViewWrapper precomputedNavigationLayout;


    /**
     * llNavigation is not null-checked, so this must only be called after getSmallView has bound
     * it. The two wrappers are checked because they are also created there.
     */
    public void hideNavigationPanel() {
        llNavigation.setVisibility(View.GONE);

        if (andyNavigationLayout != null) andyNavigationLayout.hide();

        if (precomputedNavigationLayout != null) precomputedNavigationLayout.hide();
    }

    /**
     * Guide mode 0, which is also the default when the preference is unset, shows the precomputed
     * layout. Any other value shows the andy layout. In both cases the other layout is hidden
     * before llNavigation is shown.
     */
    public void showNavigationPanel() {

        // Display the correct layout
        if (App.getPreferences().getInt("app.logic.currentGuideMode", 0) == 0) {
            if (andyNavigationLayout != null) andyNavigationLayout.hide();
            if (precomputedNavigationLayout != null) precomputedNavigationLayout.show();
        } else {
            if (andyNavigationLayout != null) andyNavigationLayout.show();
            if (precomputedNavigationLayout != null) precomputedNavigationLayout.hide();
        }

        llNavigation.setVisibility(View.VISIBLE);
    }

    @Override
    public View getSmallView(LayoutInflater inflater, ViewGroup container) {
        // Binds every small-view field that forceUpdate later fills. forceUpdate uses txtTitle
        // being null as its sign that this method has not run yet.
        View v = inflater.inflate(R.layout.fragment_trail_expandable_small, container, true);

        llOpenedTrail = v.findViewById(R.id.llOpenedTrail);
        llOpenedTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performOpenedTrailClick();
            }
        });

        imgIcon = v.findViewById(R.id.imgIcon);
        txtTitle = v.findViewById(R.id.txtTitle);
        btnClose = v.findViewById(com.fenvelin.universal.R.id.btnClose);
        // Opens a close confirmation with request code -102. The popup menu's Close entry builds
        // the same dialog with the same code, so both paths lead to one confirmation.
        btnClose.setOnClickListener(view -> new DialogBuilder(getActivity(), -102)
                .setTitle(R.string.dialog_title_close_trail)
                .setCaption(R.string.dialog_caption_close_trail)
                .setButtons(new String[]{getString(com.fenvelin.libs.R.string.close), getString(android.R.string.cancel)})
                .build());
        llDetails = v.findViewById(R.id.llDetails);
        imgDetails = v.findViewById(R.id.imgDetails);
        txtDistance = v.findViewById(R.id.txtDistance);
        llDiscover = v.findViewById(R.id.llDiscover);
        txtTrailsCount = v.findViewById(R.id.txtTrailsCount);
        txtNavigation = v.findViewById(R.id.txtNavigation);
        prgTracker = v.findViewById(R.id.prgTracker);
        cvPremium = v.findViewById(R.id.cvPremium);
        cvPremium.setOnClickListener(v1 -> goToDiscoverTab());
        cvNearby = v.findViewById(R.id.cvNearby);
        cvNearby.setOnClickListener(v1 -> displayCatalogMapActivity());
        llInverse = v.findViewById(R.id.llInverse);
        llNavigation = v.findViewById(R.id.llNavigation);
        // Both wrappers receive this fragment and the whole small view. showNavigationPanel
        // decides which of them is visible.
        andyNavigationLayout = new AndyBottomNavigationViewWrapper(this, (ViewGroup) v);
        precomputedNavigationLayout = new PrecomputedBottomNavigationViewWrapper(this, (ViewGroup) v);

        imbMore = v.findViewById(R.id.imbMore);
        // Both More buttons open the same popup, which is always anchored to imbMore.
        imbMore.setOnClickListener(v1 -> displayPopup());

        imbComment = v.findViewById(R.id.imbComment);
        imbComment.setOnClickListener(view -> {
            // Does nothing without an account. With an account it opens TrailDoneActivity for
            // mTrail's ID, which requires a trail to be set.
            if (GLVSityAccountDataManager.instance().hasAccount()) {
                Intent intent = new Intent(getActivity(), TrailDoneActivity.class);
                intent.putExtra("trailID", mTrail.getID());
                startActivity(intent);
            }
        });
        imbMoreNav = v.findViewById(R.id.imbMoreNav);
        imbMoreNav.setOnClickListener(v1 -> displayPopup());

        return v;
    }



    /**
     * Switches MainActivity to tab index 1; the premium card is wired to this.
     */
    public void goToDiscoverTab() {
        ((MainActivity)getActivity()).setCurrentTab(1);
    }

    public void displayCatalogMapActivity() {
        Intent intent = new Intent(getActivity(), DiscoverMapActivity.class);
        startActivity(intent);
    }

    @Override
    public int getNavigationIndex() {
        return 0;
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object result) {

    }

    @Override
    public boolean isFactice() {
        return mFactice;
    }

    @Override
    public View getScrollableView() {
        // Hands the bottom sheet the scrolling view of whichever child is current. It returns null
        // when there is no child, for example when factice is set.
        if (mDetailsFragment != null) {
            if (mDetailsFragment instanceof CatalogObjectDetailsFragment) {
                return ((CatalogObjectDetailsFragment) mDetailsFragment).getScrollableView();
            } else if (mDetailsFragment instanceof ClusterFragmentTemporary) {
                return ((ClusterFragmentTemporary) mDetailsFragment).getScrollableView();
            }
        }
        return null;
    }

    @Override
    public String getInitials() {
        return "TRAIL";
    }

    @Override
    public void onStartDisplay() {
        // The null check keeps a single timer when onStartDisplay is called more than once.
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer("refreshtimertrail");
            // The Timer thread fires first at delay 0 and then every 1000 ms. View work is posted
            // to the UI thread, and ticks that arrive while no activity is attached are dropped by
            // the getActivity check.
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (andyNavigationLayout != null) {
                                andyNavigationLayout.refreshRoadbook();
                                andyNavigationLayout.refreshTimeRemaining();
                            }
                            if (precomputedNavigationLayout != null) {
                                precomputedNavigationLayout.refreshTimeRemaining();
                            }
                        });
                    }
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onStopDisplay() {
        if (mRefreshTimer != null) {
            // A cancelled java.util.Timer cannot be scheduled again. Clearing the field lets the
            // next onStartDisplay build a fresh one, and purge drops the cancelled task.
            mRefreshTimer.cancel();
            mRefreshTimer.purge();
            mRefreshTimer = null;
        }
    }

    @Override
    public void expand() {
        super.expand();
        // On expand, the current mTrail is pushed into a trail details child so it shows the
        // latest trail; a cluster child receives nothing.
        if (mDetailsFragment != null && mTrail != null) {
            if (mDetailsFragment instanceof CatalogObjectDetailsFragment) {
                ((CatalogObjectDetailsFragment) mDetailsFragment).onCatalogObjectRefreshed(this.mTrail);
            }
        }
    }

    /**
     * A non-null mTrail calls for a CatalogObjectDetailsFragment, and a null mTrail calls for a
     * ClusterFragmentTemporary. A missing child is added. An existing child is replaced when it
     * has the wrong type or force is true. Example: the child shows details of trail 12, mTrail is
     * now trail 15 and force is false, so nothing changes; with force true, a new details fragment
     * for trail 15 replaces it.
     */
    private void setupTrailDetailsFragment(boolean force) {
        if (isFactice()) return;

        boolean alsoTransaction = force;
        boolean alsoClusterTransaction = force;

        // The two flags start as force and become true when the current child, null included, is
        // not of the matching type. Each flag is only consulted in the branch for its own type.
        if (!(mDetailsFragment instanceof CatalogObjectDetailsFragment)) {
            alsoTransaction = true;
        }
        if (!(mDetailsFragment instanceof ClusterFragmentTemporary)) {
            alsoClusterTransaction = true;
        }

        if (mDetailsFragment != null && mTrail != null && alsoTransaction) {
            // Replace with details of trail
            mDetailsFragment = CatalogObjectDetailsFragment.newInstance(mTrail);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.containerTrailDetails, mDetailsFragment, "do");
            // commitAllowingStateLoss keeps the swap from throwing when it runs after the host has
            // saved its state, which can happen from data callbacks. In that case the change is
            // not kept in the saved state.
            ft.commitAllowingStateLoss();

        } else if (mDetailsFragment == null && mTrail != null) {
            // Insert
            mDetailsFragment = CatalogObjectDetailsFragment.newInstance(mTrail);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.containerTrailDetails, mDetailsFragment, "do");
            ft.commitAllowingStateLoss();

        } else if (mDetailsFragment != null && mTrail == null && alsoClusterTransaction) {
            // Replace with cluster
            mDetailsFragment = ClusterFragmentTemporary.newInstance();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.containerTrailDetails, mDetailsFragment, "do");
            ft.commitAllowingStateLoss();

        } else if (mDetailsFragment == null && mTrail == null) {
            // Insert
            mDetailsFragment = ClusterFragmentTemporary.newInstance();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.containerTrailDetails, mDetailsFragment, "do");
            ft.commitAllowingStateLoss();
        }

        // Runs even when no transaction happened, so the bottom sheet re-reads getScrollableView
        // after any possible change of child.
        getBottomSheetFragment().updateScrollViewComponent(0);

        // The share button tracks mTrail, since share dereferences it.
        if (mTrail != null) {
            fabShare.setVisibility(View.VISIBLE);
        } else {
            fabShare.setVisibility(View.GONE);
        }
    }

    public void share() {
        // Reloads the trail row by ID from the local database and converts it, so the visibility
        // test uses stored data. A "private" trail first gets a dialog asking to make it public,
        // with mTrail in the bundle under "target". Any other visibility opens the share-method
        // chooser backed by TrailSharer.
        Trails trailDetails = DatabaseHelper.getDataDatabase().getTrail(mTrail.getID());
        Trail trail = new TrailConverter().convert(trailDetails);
        if (trail.getVisibility().equals("private")) {
            Bundle data = new Bundle();
            data.putParcelable("target", mTrail);
            new DialogBuilder(getActivity(), CatalogObjectSharer.DIALOG_SHARE_CHANGE_STATUS)
                    .setCaption(R.string.dialog_caption_share_item_becoming_public)
                    .setButtons(new int[]{R.string.word_continue, android.R.string.cancel})
                    .setBundle(data)
                    .build();

        } else {
            TrailSharer trailSharer = new TrailSharer(getActivity());
            ShareMethodDialogFragment.newInstance(-508,
                    App.getGlobalResources().getString(R.string.word_trail_share), trailSharer, trail)
                    .show(getActivity());
        }
    }

    public Fragment getDetailsFragment() {
        return mDetailsFragment;
    }

    /**
     * Inflates popup_navigation into a standalone menu, sets each check mark from the same
     * preference and default the click handler reads, and shows the menu in a ListPopupWindow
     * through PopupMenuAdapter. Switching auto voice, watch notifications or
     * shake-for-instructions on shows a warning dialog and returns without changing anything here.
     * Switching them off is done directly.
     */
    private void displayPopup() {
        final ListPopupWindow window = new ListPopupWindow(getContext());
        window.setAnchorView(imbMore);
        window.setDropDownGravity(Gravity.BOTTOM);
        MenuInflater inflater = new MenuInflater(getContext());
        // MenuBuilder supplies a Menu object outside any activity options menu, so MenuInflater
        // has something to fill.
        Menu menu = new MenuBuilder(getContext()).getRootMenu();
        inflater.inflate(R.menu.popup_navigation, menu);
        // On Android 8.0 (API 26) and newer, the out-of-trail entry is removed. Below that it
        // stays, checked from its preference with a default of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menu.removeItem(R.id.action_outside_trail);
        } else {
            menu.findItem(R.id.action_outside_trail).setChecked(App.getPreferences().getBoolean("app.notifications.alerts.outOfTrail.enabled2", true));
        }
        menu.findItem(R.id.action_triggerpoi).setChecked(App.getPreferences().getBoolean("app.notifications.notifications.nearPlace.enabled", true));
        // When speech is off, the voice and shake entries are disabled and unchecked. The click
        // handler returns early on disabled items, so tapping them keeps the popup open.
        if (App.getPreferences().getBoolean("app.speech.enabled", true)) {
            menu.findItem(R.id.action_autovoice).setChecked(App.getPreferences().getBoolean("app.navigation.autoVoice", true));
            menu.findItem(R.id.action_shake_for_instructions).setChecked(App.getPreferences().getBoolean("app.navigation.triggerVoiceOnShake", false));
        } else {
            menu.findItem(R.id.action_autovoice).setEnabled(false).setChecked(false);
            menu.findItem(R.id.action_shake_for_instructions).setEnabled(false).setChecked(false);
        }
        menu.findItem(R.id.action_watch_notifications).setChecked(App.getPreferences().getBoolean("app.watch.notifications_enabled", false));
        window.setAdapter(new PopupMenuAdapter(getActivity(), menu));
        // 280 dp converted to pixels for the current screen density.
        window.setContentWidth(DPI.toPixels(280.0F));
        window.setOnItemClickListener((parent, view1, position, id) -> {
            // position indexes the menu directly, which works because the adapter was built from
            // this same menu.
            if (!menu.getItem(position).isEnabled()) return;

            if (menu.getItem(position).getItemId() == R.id.action_change_guide_mode) {
                GuideModeDialogFragment.newInstance(-148).show(getActivity());
            }
            else if (menu.getItem(position).getItemId() == R.id.action_outside_trail) {
                // Flips the preference, using the same default of true that set the check mark. An
                // unset preference therefore becomes false on the first tap.
                boolean alertEnabled = App.getPreferences().getBoolean("app.notifications.alerts.outOfTrail.enabled2", true);
                App.getPreferences().putBoolean("app.notifications.alerts.outOfTrail.enabled2", !alertEnabled);
            }
            else if (menu.getItem(position).getItemId() == R.id.action_triggerpoi) {
                boolean alertEnabled = App.getPreferences().getBoolean("app.notifications.notifications.nearPlace.enabled", true);
                App.getPreferences().putBoolean("app.notifications.notifications.nearPlace.enabled", !alertEnabled);
            }
            else if (menu.getItem(position).getItemId() == R.id.action_trail_details) {
                if (mTrail != null) {
                    Intent intent = new Intent(getActivity(), CatalogObjectDetailsActivity.class);
                    intent.setData(Uri.parse("trail://" + mTrail.getID()));
                    intent.putExtra("trail", mTrail);
                    startActivity(intent);
                }
            }
            else if (menu.getItem(position).getItemId() == R.id.action_autovoice) {
                // Auto voice counts as on when unset, because the default is true. Switching it on
                // leaves through the -115 warning. Past that return autoVoice is true, so all
                // three watch preferences below are sent as false and the tracker controller then
                // switches auto voice off.
                boolean autoVoice = App.getPreferences().getBoolean("app.navigation.autoVoice", true);
                if (!autoVoice) {
                    new DialogBuilder(getActivity(), -115)
                            .setCaption(R.string.message_warning_auto_voice)
                            .setButtons(new int[]{android.R.string.ok, android.R.string.cancel})
                            .build();
                    window.dismiss();
                    return;
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("preference", "app.watch.voice_enabled");
                map.put("value", !autoVoice);
                WearableCommunicator.instance().sendEventAsync("MODIFY_PREFERENCE", map);
                map = new HashMap<>();
                map.put("preference", "app.watch.vibrations_enabled");
                map.put("value", !autoVoice);
                WearableCommunicator.instance().sendEventAsync("MODIFY_PREFERENCE", map);
                map = new HashMap<>();
                map.put("preference", "app.watch.phone_voice_enabled");
                map.put("value", !autoVoice);
                WearableCommunicator.instance().sendEventAsync("MODIFY_PREFERENCE", map);
                setAutoVoice(!autoVoice);
            }
            else if (menu.getItem(position).getItemId() == R.id.action_watch_notifications) {
                // With watch notifications off, warning -141 is shown and nothing else happens.
                // With them on, the preference is simply set to false.
                boolean wnEnabled = App.getPreferences().getBoolean("app.watch.notifications_enabled", false);
                if (!wnEnabled) {
                    new DialogBuilder(getActivity(), -141)
                            .setCaption(R.string.message_warning_notifications_guidance)
                            .setButtons(new int[]{android.R.string.ok, android.R.string.cancel})
                            .build();
                    window.dismiss();
                    return;
                }
                App.getPreferences().putBoolean("app.watch.notifications_enabled", false);
            }
            else if (menu.getItem(position).getItemId() == R.id.action_shake_for_instructions) {
                // With shake off (the default false), warning -112 is shown, reusing the
                // auto-voice caption. With it on, the tracker controller is told to switch it off;
                // no preference is written here.
                boolean shakeEnabled = App.getPreferences().getBoolean("app.navigation.triggerVoiceOnShake", false);
                if (!shakeEnabled) {
                    new DialogBuilder(getActivity(), -112)
                            .setCaption(R.string.message_warning_auto_voice)
                            .setButtons(new int[]{android.R.string.ok, android.R.string.cancel})
                            .build();
                    window.dismiss();
                    return;
                }
                setShakeForInstructions(!shakeEnabled);
            }
            else if (menu.getItem(position).getItemId() == R.id.action_close) {
                // The same -102 close confirmation that btnClose opens.
                new DialogBuilder(getActivity(), -102)
                        .setTitle(R.string.dialog_title_close_trail)
                        .setCaption(R.string.dialog_caption_close_trail)
                        .setButtons(new String[]{getString(com.fenvelin.libs.R.string.close), getString(android.R.string.cancel)})
                        .build();
            }

            // Every enabled item that does not return early ends here, including ids not matched
            // above. The warning branches dismiss before returning, and disabled items leave the
            // popup open.
            window.dismiss();
        });
        window.show();
    }

    private void setShakeForInstructions(boolean shouldTriggerInstructions) {
        // Passes the setting through the tracker service controller singleton rather than writing
        // a preference here.
        GPSTrackerServiceController.instance().setShakeForInstructions(shouldTriggerInstructions);
    }

    private void setAutoVoice(boolean autoVoice) {
        GPSTrackerServiceController.instance().setAutoVoice(autoVoice);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof OnFragmentInteractionListener)) {
            // Fails at attach time if the host cannot receive callbacks. The listener is then told
            // of attach here and of detach in onDetach.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        mListener = (OnFragmentInteractionListener)context;
        mListener.onFragmentAttached(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mListener != null) {
            mListener.onFragmentDetached(this);
        }

        mListener = null;
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered with AppDataManager only between onStart and onStop, which
        // bounds when the near-me result callbacks can reach it.
        AppDataManager.instance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppDataManager.instance().removeListener(this);
    }

    /**
     * Written by forceUpdate and null before its first call. isInNavigation, isReadyForNavigation
     * and performOpenedTrailClick all treat null as having no map.
     */
    private MapFragment mParentFragment;
    private Timer mRefreshTimer;

    public boolean isInNavigation() {
        if (mParentFragment != null) {
            return mParentFragment.isInNavigationMode();
        } else return false;
    }

    public void setTrackerProgress(int progress) {
        // The maximum is fixed at 100, so callers pass a percentage; forceUpdate turns a fraction
        // of 0.425 into 42.
        prgTracker.setMax(100); // 100 maximum value for the progress value
        prgTracker.setProgress(progress);
    }

    public void setNavigationText(String text) {
        txtNavigation.setText(text);
    }

    public void forceUpdate() {
        // Shortcut for callers without the map fragment at hand. It assumes the host is
        // MainActivity.
        forceUpdate(((MainActivity)getActivity()).getMapFragment());
    }

    @Override
    public void forceUpdate(MapFragment parentFragment) {
        mParentFragment = parentFragment;
        // mParentFragment is still recorded, so a later forceUpdate after getSmallView has run can
        // proceed.
        if (txtTitle == null) return; // Means view not bound

        // Null when the tracker service is not running; the progress and messages below are then
        // left unchanged.
        GPSTrackerService trackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();

        if (isReadyForNavigation()) {
            boolean set = false;

            // Forces a new details child only when both trails exist and their IDs differ.
            // Otherwise an existing details child keeps its trail.
            if (parentFragment.getOpenedTrail() != null &&
                    mTrail != null &&
                    parentFragment.getOpenedTrail().getID() != mTrail.getID()) set = true;
            mTrail = parentFragment.getOpenedTrail();
            setupTrailDetailsFragment(set);

            showNavigationPanel();
            llOpenedTrail.setVisibility(View.GONE);
            llDiscover.setVisibility(View.GONE);
            if (trackerService != null && trackerService.getTrailFollowingChecker() != null) {
                // Alarm state 0 shows progress text and GPS or join-trail messages. Any other
                // state shows only the out-of-trail message and leaves the progress untouched.
                if (trackerService.getOutsideAlarmState() == 0) {
                    ProgressInfo info = trackerService.getTrailFollowingChecker().getNavInfo();
                    ProgressInfoTextFormatter formatter = new ProgressInfoTextFormatter(info);
                    formatter.appendSuffix(App.getGlobalResources().getString(R.string.word_covered));
                    // The percentage is read as a fraction and truncated by the cast, so 0.999
                    // gives 99.
                    setTrackerProgress((int) (info.getCurrentPercentage() * 100f));
                    setNavigationText(formatter.getTextInfo(DistanceFormatterFactory.getDistanceFormatter(2)));

                    if (formatter.getStateInfo() == ProgressInfo.STATE_WAITING_FOR_GPS) {
                        if (andyNavigationLayout != null) andyNavigationLayout.displaySearchGPS();
                    } else if (formatter.getStateInfo() == ProgressInfo.STATE_JOIN_TRAIL_TO_BEGIN) {
                        if (andyNavigationLayout != null) andyNavigationLayout.displayJoinTrail();
                    } else {
                        if (andyNavigationLayout != null) andyNavigationLayout.hideMessages();
                    }
                } else {
                    // Display alarm message
                    if (andyNavigationLayout != null) andyNavigationLayout.displayOutOfTrail();
                }
            }
        }
        else if (parentFragment.isTrailOpened() && parentFragment.getOpenedTrail() != null) {

            int id = -1;

            if (parentFragment.getOpenedTrail() != null &&
                    mTrail != null) {

                long newID = parentFragment.getOpenedTrail().getID();
                long oldID = mTrail.getID();

                id = newID < oldID ? -1 : newID == oldID ? 0 : 1;
            }

            // Unlike the navigation branch, force is false here, so an existing trail details
            // child is kept; expand later pushes the current mTrail into it.
            mTrail = parentFragment.getOpenedTrail();
            setupTrailDetailsFragment(false);

            hideNavigationPanel();
            llOpenedTrail.setVisibility(View.VISIBLE);
            llDiscover.setVisibility(View.GONE);
            txtTitle.setText(mTrail.getTitle());
            toolbar.setTitle(mTrail.getTitle());
            // Copies the icon background from its constant state and mutates the copy, so the
            // accent color does not change other views sharing that drawable. This requires the
            // background to be a GradientDrawable.
            GradientDrawable gd = (GradientDrawable) ((GradientDrawable)imgIcon.getBackground()).getConstantState().newDrawable().mutate();
            gd.setColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            imgIcon.setBackground(gd);
            // Calculate distance to trail
            Location reference = LocationReference.instance().getReference();
            if (reference != null && mTrail.getLocation() != null) {
                // The distance is truncated to an int before formatting. Without a reference fix
                // or a trail location the row becomes INVISIBLE and keeps its space.
                int distanceToTrail = (int) GeoUtils.distanceBetween(reference, mTrail.getLocation());
                DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(2);
                llDetails.setVisibility(View.VISIBLE);
                txtDistance.setText(formatter.format(distanceToTrail));
            } else {
                llDetails.setVisibility(View.INVISIBLE);
            }

            // The inverse row is shown only when the trail's local index has a behavior text whose
            // parsed value satisfies inverseOf. A missing index or a missing behavior hides the
            // row.
            ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(mTrail.getID(), "trail");
            if (index != null && index.getObjectBehavior() != null) {
                TrailDownloadBehavior behavior = TrailDownloadBehavior.fromText(index.getObjectBehavior());
                if (TrailDownloadBehavior.inverseOf(behavior)) {
                    llInverse.setVisibility(View.VISIBLE);
                } else {
                    llInverse.setVisibility(View.INVISIBLE);
                }
            } else {
                llInverse.setVisibility(View.INVISIBLE);
            }
        } else {
            // Clearing mTrail makes setupTrailDetailsFragment switch to the cluster child and hide
            // the share button.
            mTrail = null;
            toolbar.setTitle(R.string.word_discover_catalog);
            // Discover mode
            hideNavigationPanel();
            llOpenedTrail.setVisibility(View.GONE);
            llDiscover.setVisibility(View.VISIBLE);
            llInverse.setVisibility(View.INVISIBLE);
            // The count request runs before the child swap. Its answer arrives later through
            // onRequestSuccess or onRequestFailed, which also feed the cluster child.
            queryNearMeCountIfNeeded();
            setupTrailDetailsFragment(false);
        }
    }

    /**
     * All four conditions are required, so navigation mode on the map alone is not enough before
     * mTrail has been set.
     */
    public boolean isReadyForNavigation() {
        return mParentFragment != null &&
                mParentFragment.isTrailOpened() &&
                mTrail != null &&
                mParentFragment.isInNavigationMode();
    }


    /**
     * Reference location of the last near-me request, used to throttle repeat requests.
     */
    private Location mOldLocation;

    /**
     * Skips the request while the reference is within 2000 of the last queried location, as
     * measured by GeoUtils. Example: a distance of 1500 returns early, and 2500 sends a new
     * request. If either location is null the request is sent. A null reference is stored as
     * mOldLocation, so the next call queries again.
     */
    private void queryNearMeCountIfNeeded() {
        Location reference = LocationReference.instance().getReference();

        // Skip the query while the reference stayed within 2 km of the last queried location
        if (mOldLocation != null && reference != null) {
            float distance = GeoUtils.distanceBetween(mOldLocation.getLatitude(), mOldLocation.getLongitude(),
                    reference.getLatitude(), reference.getLongitude());
            if (distance <= 2000) {
                return;
            }
        }

        STFilterInfo filterInfo = new STFilterInfo();

        // The radius preference is stored as a string with a default of "10000" and divided by
        // 1000 for the proximity filter, so "10000" becomes 10. A non-numeric stored value makes
        // parseFloat throw NumberFormatException.
        float searchRadius = Float.parseFloat(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
        FilterCriteriaElement distanceFilter = new FilterCriteriaElementProximity(searchRadius / 1000f, 0);
        ArrayList<FilterCriteriaElement> elements = new ArrayList<>();
        elements.add(distanceFilter);
        filterInfo.setCriterias(elements);
        AppDataManager.instance().asyncNearMeCount(ASK_NEAR_ME_COUNT, filterInfo);
        // Saved after the request is issued, so the next call measures movement from this point.
        mOldLocation = reference;
    }


    /**
     * Moves the map to the bounding box of the trail's trace. It does nothing without a map
     * fragment, a trail or a trace.
     */
    private void performOpenedTrailClick() {
        if (mParentFragment == null) return;
        if (mTrail == null) return;

        if (mTrail.getDetails().getTrace() != null) {
            mParentFragment.moveMapToBBOX(mTrail.getDetails().getTrace().getBBOX());
        }
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, Object result) {
        // result is cast to Integer as the count and formatted together with the search radius.
        // The text goes through Html.fromHtml, so the string resource can carry markup.
        if (requestCode == ASK_NEAR_ME_COUNT) {
            if (txtTrailsCount != null) {
                DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(1);
                long size = Long.parseLong(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
                String distance = formatter.format(size);
                txtTrailsCount.setText(Html.fromHtml(getString(R.string.word_near_trails_with_count, (Integer) result, distance)));
            }

            // A cluster child gets the same text the small view shows, so both agree.
            if (getDetailsFragment() instanceof ClusterFragmentTemporary) {
                if (txtTrailsCount != null) {
                    ((ClusterFragmentTemporary) getDetailsFragment()).updateTrailsCount(txtTrailsCount.getText());
                }
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
        // On failure the same radius text is shown using word_near_trails, which takes no count,
        // and a cluster child still receives it.
        if (requestCode == ASK_NEAR_ME_COUNT) {
            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(1);
            long size = Long.parseLong(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
            String distance = formatter.format(size);
            if (txtTrailsCount != null) {
                txtTrailsCount.setText(Html.fromHtml(getString(R.string.word_near_trails, distance)));
            }
            if (getDetailsFragment() instanceof ClusterFragmentTemporary) {
                if (txtTrailsCount != null) {
                    ((ClusterFragmentTemporary) getDetailsFragment()).updateTrailsCount(txtTrailsCount.getText());
                }
            }
        }
    }
}
