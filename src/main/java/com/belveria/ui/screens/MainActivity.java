package com.belveria.ui.screens;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.SharableWithStatus;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.timebomb.RedirectTimeBomb;
import com.fenvelin.libs.timebomb.RedirectTimeBombAppContext;
import com.fenvelin.libs.timebomb.RedirectTimeBombListener;
import com.fenvelin.libs.ui.FenvelinCompatActivityResultCallable;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.fenvelin.belveria.entities.Trails;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;
import com.belveria.PreferenceConstants;
import com.belveria.barcode.ScanResult;
import com.belveria.data.Beacon;
import com.belveria.data.Community;
import com.belveria.data.Folder;
import com.belveria.data.Place;
import com.belveria.data.Toponym;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.adapters.NavigationDrawerMenuAdapter;
import com.belveria.data.adapters.SectionsPageAdapter;
import com.belveria.data.converters.TrailConverter;
import com.belveria.data.measure.ObjectDisplay;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.db.DatabaseHelper;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.sharers.CatalogObjectSharer;
import com.belveria.data.sharers.FolderSharer;
import com.belveria.data.sharers.MediaOfTrailSharer;
import com.belveria.data.sharers.MediaSharer;
import com.belveria.data.sharers.TrailSharer;
import com.belveria.location.LocationManagerFactory;
import com.belveria.media.PhotosCapture;
import com.belveria.media.RecorderPhotosCapture;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.CloudMessagingService;
import com.belveria.service.GPSRecorderServiceController;
import com.belveria.service.GPSTrackerService;
import com.belveria.service.GPSTrackerServiceController;
import com.belveria.service.HomeQuickActionsService;
import com.belveria.share.ImportResult;
import com.belveria.share.SOSPosition;
import com.belveria.storage.StoragePaths;
import com.belveria.ui.screens.dialogs.ActivityEditTextDialogListener;
import com.belveria.ui.screens.dialogs.BeaconSettingsDialogFragment;
import com.belveria.ui.screens.dialogs.CalibrateCompassDialogFragment;
import com.belveria.ui.screens.dialogs.CreatePlaceMethodChooserDialogFragment;
import com.belveria.ui.screens.dialogs.GuideModeDialogFragment;
import com.belveria.ui.screens.dialogs.ImportantMessageDialogFragment;
import com.belveria.ui.screens.dialogs.LocationDialogFragment;
import com.belveria.ui.screens.dialogs.MainActionsDialogFragment;
import com.belveria.ui.screens.dialogs.SelectMeasureDialogFragment;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.screens.fragments.HomeFragment;
import com.belveria.ui.screens.fragments.MapFragment;
import com.belveria.ui.screens.fragments.MyDataFragment;
import com.belveria.ui.screens.fragments.SearchFragment;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.PermissionsRequestResponseHandler;
import com.belveria.utils.PlayStoreReviewHelper;
import com.fenvelin.apps.belveria.BelveriaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Main screen: the five tabs of SectionsPageAdapter (home, discover, map, my data, search) with the
 * floating action button of the current tab. On opening it checks that this build may still be
 * used (RedirectTimeBomb). It answers the fragments' events and the dialogs they
 * open, and forwards to the map the results of the screens the map started.
 */
public class MainActivity extends FenvelinCompatActivityResultCallable implements OnFragmentInteractionListener,
        ActivitySimpleDialogListener, ActivityEditTextDialogListener,
        CreatePlaceMethodChooserDialogFragment.CreatePlaceMethodChooserDialogListener,
        BeaconSettingsDialogFragment.OnBeaconSettingsChosenListener, SelectMeasureDialogFragment.SelectMeasureDialogListener,
        DataManagerListener, RedirectTimeBombListener {

    /**
     * Intents whose action starts with this prefix are shortcut clicks, handed to
     * HomeQuickActionsService in handleIntent.
     */
    private static final String QUICK_ACTION_PREFIX = "HomeQuickActionType";

    // Request codes of the screens started from the tabs (by the fragments, on this activity).
    private static final int REQUEST_CHOOSE_FITNESS = 9001;
    /**
     * Its result carries a "criterias" list that filters the places drawn on the map.
     */
    private static final int REQUEST_PLACES_FILTER = 6598;
    /**
     * Its result's contents are run as an app link by AppUriResolver.
     */
    private static final int REQUEST_BARCODE = 2022;
    /**
     * Its result is forwarded to both media sharers.
     */
    private static final int REQUEST_TUTORIAL = 26589;

    // Dialog tags used by the tabs' fragments.
    private static final int DIALOG_LOCATION = -119;
    /**
     * Dialog tags are negative and distinct from each other; onDialogButtonClick branches on them,
     * so two dialogs sharing a tag would receive each other's answers.
     */
    private static final int DIALOG_CREATE_PLACE_METHOD = -120;
    private static final int DIALOG_COMPASS_CALIBRATION = -104;
    /**
     * Used for the start information message shown from onRequestSuccess.
     */
    private static final int DIALOG_START_INFORMATION = -121;
    /**
     * One tag serves the three location error dialogs; no branch of onDialogButtonClick handles
     * it, so their OK button only closes them.
     */
    private static final int DIALOG_LOCATION_ERROR = -122;
    private static final int DIALOG_SMART_ACTION_LOOP_START = -146;
    // Asked by the map: save, erase or keep the recording; pause the recording; stop the
    // guidance; stop the live beacon; start following the opened trail near the location.
    private static final int DIALOG_RECORDING_WHAT_TO_DO = -108;
    /**
     * Answered at the pause branch: the positive button pauses or resumes the recorder.
     */
    private static final int DIALOG_PAUSE_RECORD = -113;
    private static final int DIALOG_STOP_TRACKING = -110;
    private static final int DIALOG_STOP_BEACON = -144;
    private static final int DIALOG_SMART_ACTION_START_FOLLOW = -116;
    // Asked by the my data tab before signing out.
    private static final int DIALOG_REMOVE_ACCOUNT = -118;
    // The measure shown at a place of the recording page.
    private static final int DIALOG_SELECT_MEASURE = -151;

    // Request codes of this screen's data requests.
    private static final int REQUEST_START_MESSAGE = 7001;
    /**
     * Its answer is an ImportResult; onRequestSuccess moves to the my data tab when at least one
     * file was imported.
     */
    private static final int REQUEST_IMPORT_GPX = 7002;
    private static final int REQUEST_CATEGORIES = 7004;
    // My data tab of SectionsPageAdapter, where imported trails are listed.
    private static final int TAB_MY_DATA = 3;
    // Answer awaited by MyDataFragment once a folder is created.
    private static final int REQUEST_CREATE_FOLDER = 5648;
    // A private trail or folder made public before it is shared.
    private static final int REQUEST_MAKE_PUBLIC_TO_SHARE = 7003;
    // A new link for the live beacon.
    private static final int REQUEST_GENERATE_BEACON = 7005;
    // The camera permission asked for a photo of the record (PermissionsRequestResponseHandler).
    private static final int REQUEST_RECORD_PHOTO_PERMISSION = 101;

    /**
     * Created in onCreate after setupDrawer and the search listener; the listener looks it up only
     * when a query comes, so that order works.
     */
    private SectionsPageAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    // The map tab's buttons, handed to the map by SectionsPageAdapter.handleFloatingActionButton.
    private FloatingActionButton[] mFabs;
    // The search tab's query field (SearchFragment, tab 4 of SectionsPageAdapter, runs the queries).
    private SearchView mSearchView;
    /**
     * Must match the search page's index in SectionsPageAdapter, as the casts to SearchFragment
     * rely on it.
     */
    private static final int TAB_SEARCH = 4;

    /**
     * Set by the fullScreen and guidance-closing events; when true, the tab bar is hidden.
     * Fragments read it through isFullScreen.
     */
    private boolean mFullScreen = false;

    // The navigation drawer: premium, create, notifications, offline maps, SOS, rate app, settings.
    private DrawerLayout mDrawerLayout;
    /**
     * Rebuilt on every drawer opening, and it receives the unread notification count from
     * onRequestSuccess.
     */
    private NavigationDrawerMenuAdapter mDrawerAdapter;
    /**
     * Used both by the drawer's MainActionsDialogFragment and by the recording page's photo
     * dialog; onDialogButtonClick tells them apart by class first.
     */
    private static final int DIALOG_MAIN_ACTIONS = -149;
    /**
     * No branch handles it, so its OK button only closes the message.
     */
    private static final int DIALOG_NOT_PREMIUM = -150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_main);

        mViewPager = findViewById(R.id.viewPager);
        mTabLayout = findViewById(R.id.tabLayout);
        // Each of these five buttons is shown, hidden or set up by the adapter for every tab
        // change.
        mFabs = new FloatingActionButton[]{findViewById(R.id.fabActions), findViewById(R.id.fabGPS),
                findViewById(R.id.fabRecord0), findViewById(R.id.fabRecord1), findViewById(R.id.fabRecord2)};
        mSearchView = findViewById(R.id.edtSearch);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The cast relies on TAB_SEARCH holding a SearchFragment; with every page kept
                // alive, the page exists once the pager has laid out.
                return ((SearchFragment) mSectionsPagerAdapter.getFragment(TAB_SEARCH)).onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return ((SearchFragment) mSectionsPagerAdapter.getFragment(TAB_SEARCH)).onQueryTextChange(query);
            }
        });

        setupDrawer();

        mSectionsPagerAdapter = new SectionsPageAdapter(this);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // All tabs stay alive: the map keeps its state while another tab is shown.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        // Tabs take their titles and count from the adapter set just above.
        mTabLayout.setupWithViewPager(mViewPager);

        // Example: the saved tab is 2 and the intent asks for "main?tab=7". The intent wins with
        // 7, which is out of range for five tabs, so the map index is used.
        int initialTab = App.getPreferences().getInt(PreferenceConstants.APP_LOGIC_LAST_TAB, mSectionsPagerAdapter.getMapIndex());
        Integer tabFromIntent = getTabFromIntent(getIntent());
        if (tabFromIntent != null) initialTab = tabFromIntent;
        if (initialTab < 0 || initialTab >= mSectionsPagerAdapter.getCount()) initialTab = mSectionsPagerAdapter.getMapIndex();
        // false: no scroll animation on the first display.
        mViewPager.setCurrentItem(initialTab, false);
        // Runs before the page listener is added, so the initial choice is not written back to the
        // preferences.
        updateTabViews(initialTab);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Persisted on every change, so the next launch without a tab in the intent
                // reopens this tab.
                App.getPreferences().putInt(PreferenceConstants.APP_LOGIC_LAST_TAB, position);
                updateTabViews(position);
                handleFloatingActionButtons(position, true);
                Fragment page = mSectionsPagerAdapter.getFragment(position);
                if (page instanceof HomeFragment) ((HomeFragment) page).clearAndForceRefreshContentIfEmpty();
            }
        });
        // The buttons are set without animation for the first tab; later changes animate.
        handleFloatingActionButtons(initialTab, false);

        // The launcher shortcuts act on this screen.
        HomeQuickActionsService.instance().setupHomeQuickActions(this);

        // Added on every creation and removed in onDestroy, matching one registration per
        // instance.
        AppDataManager.instance().addListener(this);
        // Skipped when recreated from saved state, so a configuration change doesn't repeat the
        // version check, the requests, or an import or screen opened by the same intent.
        if (savedInstanceState == null) {
            // Is this build still allowed? A mandatory update closes the app from its dialog.
            String lang = App.getGlobalResources().getString(R.string.current_language_code);
            // The check's own dialog handles the outcome, which is why timeBombResponse and
            // timeBombBypassed are empty.
            new RedirectTimeBomb(this, new RedirectTimeBombAppContext(lang), this).checkAndDisplay();

            // Its answer is not read from the result: onRequestSuccess reads the message and its
            // display flag from the preferences.
            AppDataManager.instance().asyncStartMessage(REQUEST_START_MESSAGE);
            // The categories that the editors' choosers and the filters read on the device; all
            // types at once, since each load replaces the stored ones.
            AppDataManager.instance().asyncCategories(REQUEST_CATEGORIES, null);
            // Runs after the pager is set up, since links and imports may change the current tab.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in line with the newest intent, which the activity reads again later.
        setIntent(intent);
        Integer tab = getTabFromIntent(intent);
        // Unlike onCreate, this switch is animated because the screen is already showing.
        if (tab != null) setCurrentTab(tab);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // My position, while the main screen shows.
        LocationManagerFactory.getLocationManager().startIfNeeded(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with startIfNeeded in onStart, so location updates run only while the screen is
        // visible.
        LocationManagerFactory.getLocationManager().stopIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared only in onDestroy, not on pause, so after the first resume it stays true for as
        // long as this screen exists.
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_APP_READY, true);
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_APP_READY, false);
        super.onDestroy();
    }

    /**
     * "sitytrail://main?tab=N" selects a tab; null when the intent names none.
     */
    private Integer getTabFromIntent(Intent intent) {
        // Only the host is checked here, not the scheme. For example, a host of "main" with
        // tab=abc hits the NumberFormatException and returns null, so the saved tab is kept.
        if (intent == null || intent.getData() == null) return null;
        Uri data = intent.getData();
        if (!"main".equals(data.getHost())) return null;
        String tab = data.getQueryParameter("tab");
        if (tab == null) return null;
        try {
            return Integer.parseInt(tab);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Launcher shortcuts (passed on by SplashActivity), the "give a comment" notification, GPX
     * files opened or sent to the app, and app links other than the main screen itself.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        // Shortcut handling doesn't end the method; the other checks below still run on the same
        // intent.
        if (intent.getAction() != null && intent.getAction().startsWith(QUICK_ACTION_PREFIX)) {
            HomeQuickActionsService.instance().handleShortcutClicked(intent);
        }

        String giveCommentId = intent.getStringExtra("giveCommentId");
        if (giveCommentId != null) {
            // Removed so that the same intent, read again later through getIntent, doesn't open
            // the comment screen a second time. The value must be a number for Long.parseLong.
            intent.removeExtra("giveCommentId");
            Intent trailDone = new Intent(this, TrailDoneActivity.class);
            trailDone.putExtra("trailID", Long.parseLong(giveCommentId));
            startActivity(trailDone);
        }

        // A file takes priority: once it is imported, link handling is skipped for this intent.
        Uri file = getOpenedFile(intent);
        if (file != null) {
            importGpxFile(file);
            return;
        }

        Uri data = intent.getData();
        // The main screen's own link is left out because getTabFromIntent already handled its tab.
        // Any other data URI is tried as an app link.
        if (data != null && !("sitytrail".equals(data.getScheme()) && "main".equals(data.getHost()))) {
            try {
                AppUriResolver resolver = new AppUriResolver(data);
                boolean webLink = "http".equals(data.getScheme()) || "https".equals(data.getScheme());
                // Web links are run even when the resolver doesn't mark them correct. A resolver
                // that throws IllegalArgumentException is logged and ignored.
                if (resolver.isCorrect() || webLink) {
                    resolver.exec(this);
                }
            } catch (IllegalArgumentException e) {
                GLog.w("MainActivity", "Link not handled: " + data);
            }
        }
    }

    /**
     * The file of a VIEW or SEND intent (a GPX file opened or sent to the app), null for links.
     */
    private Uri getOpenedFile(Intent intent) {
        Uri uri = null;
        // For SEND, the stream extra comes first and the data URI is the fallback.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) uri = intent.getData();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        }
        if (uri == null) return null;
        // Only content and file URIs count as files, so an http link in a VIEW intent returns null
        // here and goes on to link handling.
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri : null;
    }

    /**
     * Copies the file into the GPX import folder, whose files are then imported into the device
     * database; the imported trail is then found in the my data tab.
     */
    private void importGpxFile(Uri file) {
        // Name examples: "track" becomes "track.gpx", "Route.GPX" stays as is, and a missing
        // segment gives "import.gpx".
        String name = file.getLastPathSegment();
        if (name == null || !name.toLowerCase().endsWith(".gpx")) name = (name == null ? "import" : name) + ".gpx";
        // new File(name).getName() keeps only the last path part, so a segment such as "a/b.gpx"
        // is written as "b.gpx" directly inside the import folder.
        File target = new File(StoragePaths.getGpxImportStoragePath(), new File(name).getName());
        // FileOutputStream truncates an existing file of the same name, so a new import replaces
        // it. Both streams are closed by try-with-resources.
        try (InputStream in = getContentResolver().openInputStream(file); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } catch (IOException | SecurityException e) {
            GLog.w("MainActivity", "GPX file not read: " + file);
            return;
        }
        // The request imports every file in the import folder, not only the one just copied.
        AppDataManager.instance().asyncImportGpxFiles(REQUEST_IMPORT_GPX);
    }

    private void setupDrawer() {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        RecyclerView rcvDrawer = findViewById(R.id.rcvDrawer);
        rcvDrawer.setLayoutManager(new LinearLayoutManager(this));
        // MenuBuilder serves only as a container for the inflated menu items, which the adapter
        // renders as list rows.
        Menu menu = new MenuBuilder(this);
        getMenuInflater().inflate(R.menu.menu_navigation_drawer, menu);
        mDrawerAdapter = new NavigationDrawerMenuAdapter(this, menu);
        mDrawerAdapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                // The drawer is closed before the action, so a screen or dialog it opens is not
                // covered by it.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                onDrawerItemClicked(((NavigationDrawerMenuAdapter.ViewHolder) viewHolder).listObject.getItemId());
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {
            }
        });
        rcvDrawer.setAdapter(mDrawerAdapter);
        // Premium status and the signed-in user may have changed since the last opening.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerAdapter.update();
            }
        });
    }

    /**
     * Offline maps and SOS are premium features (locked in the drawer for other users), and so is
     * creation, as for the launcher shortcuts.
     */
    private void onDrawerItemClicked(int itemId) {
        if (itemId == R.id.action_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else if ((itemId == R.id.action_offline_maps || itemId == R.id.action_sos || itemId == R.id.action_create) && !SubscriptionUtils.isPremium()) {
            new DialogBuilder(this, DIALOG_NOT_PREMIUM).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
        } else if (itemId == R.id.action_offline_maps) {
            startActivity(new Intent(this, OfflineAreasActivity.class));
        } else if (itemId == R.id.action_sos) {
            Location location = LocationManagerFactory.getLocationManager().getLocation();
            // SOS shares the last known location; without one, the location warning is shown
            // instead.
            if (location == null) presentWarningAboutLocationMissing();
            else new SOSPosition(location, getString(R.string.nav_drawer_sos), getString(R.string.nav_drawer_sos_message)).share(this);
        } else if (itemId == R.id.action_premium) {
            SubscriptionUtils.presentSubscriptionInformation(this, "MOBILE", null);
        } else if (itemId == R.id.action_rate_app) {
            PlayStoreReviewHelper.rateAppManually(this);
        } else if (itemId == R.id.action_create) {
            MainActionsDialogFragment.newInstance(DIALOG_MAIN_ACTIONS).show(this);
        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.action_share) {
            ((BelveriaApp) getApplication()).share(this);
        }
    }

    private void updateTabViews(int selected) {
        // The search field shows only on the search tab.
        mSearchView.setVisibility(selected == TAB_SEARCH ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab == null) continue;
            // Each tab's custom view is rebuilt with its selected state; the current view is
            // passed in, so the adapter can reuse it.
            tab.setCustomView(mSectionsPagerAdapter.getCustomView(i, tab.getCustomView(), i == selected));
        }
    }

    /* Members used by the tabs' fragments */

    public MapFragment getMapFragment() {
        // Null before onCreate has created the adapter; every caller here checks for null.
        if (mSectionsPagerAdapter == null) return null;
        // The cast relies on the adapter's map index holding a MapFragment.
        return (MapFragment) mSectionsPagerAdapter.getFragment(mSectionsPagerAdapter.getMapIndex());
    }

    public void setCurrentTab(int tab) {
        // Ignored until onCreate has found the pager.
        if (mViewPager != null) mViewPager.setCurrentItem(tab, true);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    /**
     * Navigation mode: the guidance service runs with a trail opened.
     */
    public boolean isInNavigationMode() {
        GPSTrackerService tracker = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        // Both are required: the guidance service running and a trail opened in its controller.
        return tracker != null && GPSTrackerServiceController.instance().getOpenedTrail() != null;
    }

    /**
     * Opens the route drawing screen towards the location, to be guided there.
     */
    public void navToPoint(Location location, boolean animated) {
        if (location == null) return;
        // The destination is written to the preferences as strings as well as passed in the intent
        // extra.
        App.getPreferences().putString(PreferenceConstants.APP_LOGIC_NAV_TO_POINT_LATITUDE, String.valueOf(location.getLatitude()));
        App.getPreferences().putString(PreferenceConstants.APP_LOGIC_NAV_TO_POINT_LONGITUDE, String.valueOf(location.getLongitude()));
        Intent intent = new Intent(this, EditCatalogObjectDetailsActivity.class);
        intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.NAV_TO_POINT.name());
        intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_DESTINATION, location);
        startActivity(intent);
        // Fades replace the default transition, and only when the caller asks for animation.
        if (animated) overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The compass calibration hint is shown once.
     */
    public void presentCompassHintForUserIfNeeded() {
        // The flag is written before the dialog is shown, so the hint never comes back, even if it
        // is dismissed at once.
        if (!App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_COMPASS_CALIBRATION_DISPLAYED, false)) {
            App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_COMPASS_CALIBRATION_DISPLAYED, true);
            CalibrateCompassDialogFragment.newInstance(DIALOG_COMPASS_CALIBRATION).show(this);
        }
    }

    public void presentNoGPSError() {
        new DialogBuilder(this, DIALOG_LOCATION_ERROR)
                .setCaption(R.string.error_no_gps_found)
                .setButtons(new int[]{android.R.string.ok})
                .build();
    }

    public void presentNoGPSPermissionError() {
        new DialogBuilder(this, DIALOG_LOCATION_ERROR)
                .setCaption(com.fenvelin.libfusedlocation.R.string.message_location_provider_missing_permission)
                .setButtons(new int[]{android.R.string.ok})
                .build();
    }

    public void presentWarningAboutLocationMissing() {
        new DialogBuilder(this, DIALOG_LOCATION_ERROR)
                .setCaption(com.fenvelin.libs.R.string.message_location_provider_unavailable)
                .setButtons(new int[]{android.R.string.ok})
                .build();
    }

    /**
     * Launcher shortcut "create a trail" (premium, checked by the caller).
     */
    public void createTrail() {
        Intent intent = new Intent(this, EditCatalogObjectDetailsActivity.class);
        intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.EDIT_TRAIL_TRACE.name());
        startActivity(intent);
    }

    /**
     * Launcher shortcut "create a place": the user first chooses how to place it.
     */
    public void createPlace() {
        // The chosen method comes back through onMethodChosen, which opens the place editor.
        CreatePlaceMethodChooserDialogFragment.newInstance(DIALOG_CREATE_PLACE_METHOD).show(this);
    }

    /* OnFragmentInteractionListener */

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
    }

    private void handleFloatingActionButtons(int tabPosition, boolean animated) {
        for (FloatingActionButton fab : mFabs) {
            // The adapter decides each button's state for the given tab.
            mSectionsPagerAdapter.handleFloatingActionButton(fab, tabPosition, animated);
        }
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
        if (uri == null || !"event".equals(uri.getScheme()) || uri.getHost() == null) return;
        switch (uri.getHost()) {
            case "fullScreenOpen":
                setFullScreen(true);
                break;
            case "fullScreenClose":
                setFullScreen(false);
                break;
            case "navigationClose":
            case "trailClose":
                // Leaving the guidance shows the tabs again.
                setFullScreen(false);
                // The buttons are refreshed for the current tab because guidance may have changed
                // what the map shows.
                handleFloatingActionButtons(mViewPager.getCurrentItem(), true);
                break;
            case "paneCollapsed":
            case "leftPaneUpdate":
            case "bottomSheetPageChanged":
                handleFloatingActionButtons(mViewPager.getCurrentItem(), true);
                break;
            case "objectSelected":
                openSelectedObject(data);
                break;
            case "navToPoint":
                if (data instanceof Location) navToPoint((Location) data, true);
                break;
            case "changeDisplay":
                // The pos query parameter must be an integer and data an ObjectDisplay. The choice
                // comes back in onDialogSelectedMeasure, which sends the same event to the map's
                // bottom sheet.
                SelectMeasureDialogFragment.newInstance(DIALOG_SELECT_MEASURE, Integer.parseInt(uri.getQueryParameter("pos")), ((ObjectDisplay) data).getIdentifier()).show(this);
                break;
        }
    }

    private void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        // Full screen only hides the tab bar; the pager and its pages stay as they are.
        mTabLayout.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }

    /**
     * A search result: places on the map for a toponym, else the object's own screen.
     */
    private void openSelectedObject(Object object) {
        if (object instanceof Toponym) {
            // The map tab is selected first, and then the map fragment is moved, if it exists.
            setCurrentTab(mSectionsPagerAdapter.getMapIndex());
            MapFragment mapFragment = getMapFragment();
            if (mapFragment != null) mapFragment.moveMapToToponym((Toponym) object);
        } else if (object instanceof Trail) {
            Intent intent = new Intent(this, CatalogObjectDetailsActivity.class);
            // Each screen gets both a data URI with the ID and the parcel; FolderActivity, for
            // one, reads the "folder" parcel first and uses the URI only without it.
            intent.setData(Uri.parse("trail://" + ((Trail) object).getID()));
            intent.putExtra("trail", (Trail) object);
            startActivity(intent);
        } else if (object instanceof Place) {
            Intent intent = new Intent(this, CatalogObjectDetailsActivity.class);
            intent.setData(Uri.parse("place://" + ((Place) object).getID()));
            intent.putExtra("place", (Place) object);
            startActivity(intent);
        } else if (object instanceof Community) {
            Intent intent = new Intent(this, CommunityActivity.class);
            intent.setData(Uri.parse("belveria://community/" + ((Community) object).getID()));
            intent.putExtra("community", (Community) object);
            startActivity(intent);
        } else if (object instanceof User) {
            Intent intent = new Intent(this, UserPageActivity.class);
            intent.setData(Uri.parse("belveria://users/" + ((User) object).getID()));
            // The user is put in as a Parcelable.
            intent.putExtra("user", (Parcelable) object);
            startActivity(intent);
        } else if (object instanceof Folder) {
            Intent intent = new Intent(this, FolderActivity.class);
            intent.setData(Uri.parse("sitytrail://folders/" + ((Folder) object).getID()));
            intent.putExtra("folder", (Folder) object);
            startActivity(intent);
        }
    }

    /* Results of the screens started by the tabs */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read once for all cases; it is null only before onCreate has built the adapter.
        MapFragment mapFragment = getMapFragment();
        switch (requestCode) {
            case REQUEST_CHOOSE_FITNESS:
                // The fitness result goes to the map unchanged, whatever its result code.
                if (mapFragment != null) mapFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_PLACES_FILTER:
                if (resultCode == Activity.RESULT_OK && data != null && mapFragment != null) {
                    ArrayList<FilterCriteriaElement> criterias = data.getParcelableArrayListExtra("criterias");
                    mapFragment.updatePlacesOnMapWithFilter(criterias);
                }
                break;
            case REQUEST_BARCODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A scan without contents is ignored.
                    ScanResult result = PlatformSpecificUtils.parseScanResult(data);
                    if (result.getContents() != null) {
                        try {
                            new AppUriResolver(Uri.parse(result.getContents())).exec(this);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            // Not a link of the app (or no link at all).
                            GLog.w("MainActivity", "QR code not handled: " + result.getContents());
                        }
                    }
                }
                break;
            case REQUEST_TUTORIAL:
                // Both sharers receive the same result and act on it themselves.
                MediaSharer.onActivityResult(requestCode, resultCode, data);
                MediaOfTrailSharer.onActivityResult(requestCode, resultCode, data);
                break;
            case PhotosCapture.RESULT_TAKE_PICTURE:
                // The photo is processed for the recording only when the camera screen returned
                // RESULT_OK.
                if (resultCode == Activity.RESULT_OK) RecorderPhotosCapture.processPhotoForRecord();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes the camera permission asked for a record photo, among other results, to the
        // shared handler.
        PermissionsRequestResponseHandler.handlePermissionsRequestResult(this, requestCode, permissions, grantResults);
    }

    /* Dialogs */

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // ScreenDialogs gets the first chance; when it reports the click as handled, nothing below
        // runs.
        if (ScreenDialogs.onDialogButtonClick(this, dialog, buttonCode)) return;

        // The class is tested before the tag. The drawer's dialog, created with
        // DIALOG_MAIN_ACTIONS, is therefore handled here, and only other dialogs with that tag
        // reach the recording branch.
        if (dialog instanceof MainActionsDialogFragment) {
            if (buttonCode == R.id.action_create_trail) createTrail();
            else if (buttonCode == R.id.action_create_place) createPlace();
        } else if (dialog.getDialogTag() == DIALOG_MAIN_ACTIONS) {
            // The recording page's photo button: 0 a photo added to the record, 1 a place (premium,
            // as the drawer's create).
            if (buttonCode == 0 && GLVPermissionsManager.checkPermission(Manifest.permission.CAMERA)) RecorderPhotosCapture.takePhoto(this);
            else if (buttonCode == 0) GLVPermissionsManager.askForPermissionIfNeeded(this, Manifest.permission.CAMERA, REQUEST_RECORD_PHOTO_PERMISSION);
            else if (buttonCode == 1 && SubscriptionUtils.isPremium()) createPlace();
            else if (buttonCode == 1) onDrawerItemClicked(R.id.action_create);
        } else if (dialog.getDialogTag() == DIALOG_REMOVE_ACCOUNT) {
            // The cast relies on TAB_MY_DATA holding a MyDataFragment.
            MyDataFragment myData = (MyDataFragment) mSectionsPagerAdapter.getFragment(TAB_MY_DATA);
            if (buttonCode == BUTTON_POSITIVE && myData != null) myData.disconnectFromCurrentAccount();
        } else if (dialog instanceof GuideModeDialogFragment) {
            // 0: roadbook (smart) guidance, 1: compass guidance.
            App.getPreferences().putInt(PreferenceConstants.APP_LOGIC_CURRENT_GUIDE_MODE, buttonCode);
            // The map redraws with the guide mode just stored.
            MapFragment mapFragment = getMapFragment();
            if (mapFragment != null) mapFragment.updateUI(true);
        } else if (dialog.getDialogTag() == DIALOG_SMART_ACTION_LOOP_START) {
            // Asked by the map before starting a loop away from its start: "yes" moves the start
            // of the loop to the current location; either way the guidance then starts.
            if (buttonCode == BUTTON_POSITIVE) changeLoopStart(LocationManagerFactory.getLocationManager().getLocation());
            // Guidance starts in both cases, after any change of the loop's start.
            MapFragment mapFragment = getMapFragment();
            if (mapFragment != null) mapFragment.prepareStartTracker(false);
        } else if (dialog.getDialogTag() == DIALOG_RECORDING_WHAT_TO_DO) {
            // Buttons: save (a trail named after its date), erase, cancel.
            if (buttonCode == BUTTON_POSITIVE) GPSRecorderServiceController.instance().save(null);
            else if (buttonCode == BUTTON_NEGATIVE) GPSRecorderServiceController.instance().clear();
            // The map refreshes after every choice, cancel included.
            MapFragment mapFragment = getMapFragment();
            if (mapFragment != null) mapFragment.updateUI(true);
        } else if (dialog.getDialogTag() == DIALOG_PAUSE_RECORD) {
            MapFragment mapFragment = getMapFragment();
            if (buttonCode == BUTTON_POSITIVE && mapFragment != null) mapFragment.pauseOrResumeRecorder();
        } else if (dialog.getDialogTag() == DIALOG_STOP_TRACKING) {
            MapFragment mapFragment = getMapFragment();
            if (buttonCode == BUTTON_POSITIVE && mapFragment != null) mapFragment.stopGPSTracker();
        } else if (dialog.getDialogTag() == DIALOG_STOP_BEACON) {
            MapFragment mapFragment = getMapFragment();
            if (buttonCode == BUTTON_POSITIVE && mapFragment != null) mapFragment.stopBeacon();
        } else if (dialog.getDialogTag() == DIALOG_SMART_ACTION_START_FOLLOW) {
            MapFragment mapFragment = getMapFragment();
            if (buttonCode == BUTTON_POSITIVE && mapFragment != null) mapFragment.prepareStartTracker();
        } else if (dialog.getDialogTag() == CatalogObjectSharer.DIALOG_SHARE_CHANGE_STATUS) {
            // Asked before sharing a private trail or folder: "continue" makes it public, then
            // its share methods are offered.
            if (buttonCode == BUTTON_POSITIVE) AppDataManager.instance().asyncChangeSharableStatus(REQUEST_MAKE_PUBLIC_TO_SHARE, (SharableWithStatus) dialog.getBundle().getParcelable("target"));
        } else if (dialog instanceof LocationDialogFragment) {
            // The location the dialog was opened for; it serves each of the three actions below.
            Location location = ((LocationDialogFragment) dialog).getLocation();
            if (buttonCode == LocationDialogFragment.BUTTON_NAV_TO_POINT) {
                navToPoint(location, true);
            } else if (buttonCode == LocationDialogFragment.BUTTON_CHANGE_LOOP_START) {
                changeLoopStart(location);
            } else if (buttonCode == BUTTON_NEGATIVE) {
                // "Create place" at the chosen location.
                Intent intent = new Intent(this, EditCatalogObjectDetailsActivity.class);
                intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.CREATE_PLACE.name());
                                // The place editor opens with the dialog's location as its
                                // destination.
                                intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_DESTINATION, location);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
    }

    private void changeLoopStart(Location location) {
        // Needs an opened trail and a location, and the trail must be stored on the device;
        // otherwise nothing changes.
        Trail opened = GPSTrackerServiceController.instance().getOpenedTrail();
        if (opened == null || location == null) return;
        DataDatabase db = DatabaseHelper.getDataDatabase();
        Trails trails = db.getTrailDetails(opened.getID());
        if (trails == null) return;
        try {
            // JTS coordinates are x then y, so longitude comes first.
            Point newStart = new GeometryFactory().createPoint(new Coordinate(location.getLongitude(), location.getLatitude()));
            // The device's trail holds its trace as WKT only.
            trails.setTrace((LineString) new WKTReader().read(trails.getTrace_wkt()));
            // Works on the trace just parsed from the stored WKT.
            trails.changeLoopStartPoint(newStart);
            // The guidance follows the opened trail from its new start (the device keeps the trail as stored).
            TrailConverter converter = new TrailConverter();
            // The opened trail is converted in offline mode.
            converter.setOffline(true);
            GPSTrackerServiceController.instance().setOpenedTrail(converter.convert(trails), false);
        } catch (Exception e) {
            GLog.w("MainActivity", "Loop start not changed: " + e.getMessage());
        }
    }

    @Override
    public void onTextEntered(GLVDialog dialog, String text) {
        // Blank names are ignored, and others are trimmed: "  Hikes " creates "Hikes". The answer
        // is awaited by MyDataFragment.
        if (dialog.getDialogTag() == MyDataFragment.DIALOG_CREATE_FOLDER && text != null && !text.trim().isEmpty()) {
            AppDataManager.instance().asyncCreateFolder(REQUEST_CREATE_FOLDER, text.trim());
        }
    }

    @Override
    public void onMethodChosen(GLVDialog dialog, int method) {
        Intent intent = new Intent(this, EditCatalogObjectDetailsActivity.class);
        intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.CREATE_PLACE.name());
        // The method chosen in the dialog tells the editor how to place the new place.
        intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_POSITION_METHOD, method);
        startActivity(intent);
    }

    @Override
    public void onBeaconSettingsChosen(GLVDialog dialog, Beacon beacon) {
        // A flagged beacon first gets a new link. onRequestSuccess then stores its share ID and
        // calls this method again with the returned beacon and a null dialog, which is why the
        // dialog isn't read here.
        if (beacon.isFlaggedForNewGeneration()) {
            AppDataManager.instance().asyncGenerateMyBeacon(REQUEST_GENERATE_BEACON, beacon);
            return;
        }
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.startBeacon(beacon);
    }

    @Override
    public void onDialogSelectedMeasure(GLVDialog dialog, int position, String measureIdentifier) {
        MapFragment mapFragment = getMapFragment();
        // Passes the chosen identifier to the bottom sheet, the same way the map's own events
        // reach it.
        if (mapFragment != null) mapFragment.getBottomSheetFragment().onFragmentInteraction(mapFragment, Uri.parse("event://changeDisplay?pos=" + position), measureIdentifier);
    }

    /* Version check: its dialog does what is needed. */

    @Override
    public void timeBombResponse(int response) {
    }

    @Override
    public void timeBombBypassed() {
    }

    /* Data requests: start message, new beacon link, unread notifications, ... */

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, Object result) {
        if (requestCode == REQUEST_GENERATE_BEACON) {
            // The new share ID is kept in the preferences before the beacon starts.
            App.getPreferences().putString(PreferenceConstants.APP_USER_BEACON_CODE, ((Beacon) result).getShareID());
            onBeaconSettingsChosen(null, (Beacon) result);
        }
        // This code belongs to CloudMessagingService; answers to requests this screen didn't send
        // also arrive here and are told apart by their code.
        if (requestCode == CloudMessagingService.GLOBAL_REQUEST_UNREAD_NOTIFS) {
            mDrawerAdapter.setNotifCount((Integer) result);
        }
        if (requestCode == REQUEST_MAKE_PUBLIC_TO_SHARE) {
            // Once the trail or folder is public, its share dialog is opened, chosen by the
            // result's type.
            runOnUiThread(() -> {
                if (result instanceof Trail) ShareMethodDialogFragment.newInstance(ScreenDialogs.DIALOG_SHARE_METHOD, getString(R.string.word_trail_share), new TrailSharer(this), (Trail) result).show(this);
                else if (result instanceof Folder) ShareMethodDialogFragment.newInstance(ScreenDialogs.DIALOG_SHARE_METHOD, getString(R.string.word_folder_share), new FolderSharer(this), (Folder) result).show(this);
            });
        }
        // The tab changes only when at least one file was imported.
        if (requestCode == REQUEST_IMPORT_GPX && result instanceof ImportResult && ((ImportResult) result).importedFilesCount > 0) {
            runOnUiThread(() -> setCurrentTab(TAB_MY_DATA));
        }
        if (requestCode == REQUEST_START_MESSAGE) {
            // The result is not read: the message and its display flag come from the preferences.
            // The isFinishing check avoids showing the dialog on a closing screen.
            final String message = App.getPreferences().getString(PreferenceConstants.APP_LOGIC_START_INFORMATION_MESSAGE, null);
            if (message != null && App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_START_INFORMATION_DISPLAY, false)) {
                runOnUiThread(() -> {
                    if (!isFinishing()) ImportantMessageDialogFragment.newInstance(DIALOG_START_INFORMATION, message).show(this);
                });
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }
}
