/*
 * Serves as the app's single asynchronous data gateway: each public async method starts a new
 * Thread that reads from the remote API, the local database or app preferences, converts the
 * entities into app model objects, and reports the outcome through warnSuccess, warnInfo or
 * warnError keyed by the caller's requestCode. Most read methods choose between an online path,
 * taken when FenvelinConnectivityManager reports a connection, and an offline path over
 * DatabaseHelper. Many online paths also write a DataCache file or refresh the local database.
 * Authenticated calls are wrapped in GLVSityAPIExecutor.executeTaskWithAuthentication, and
 * PageInfo arguments are updated in place with the returned pagination. Pending review writes are
 * shared through FutureAPITask rows that the detail and comment methods read back, and across
 * several methods the folder ID -1 stands for content stored on the device.
 */
package com.belveria.data.managers;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.BaseDataManager;
import com.fenvelin.libs.data.SharableWithStatus;
import com.fenvelin.libs.data.api.FilterInfo;
import com.fenvelin.libs.data.api.PageInfo;
import com.fenvelin.libs.data.api.SortInfo;
import com.fenvelin.libs.exceptions.BundleException;
import com.fenvelin.libs.geocoding.Geocoder;
import com.fenvelin.libs.geocoding.GeocoderProviderGoogleAndroid;
import com.fenvelin.libs.geocoding.GeocoderProviderOSM;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.sityapi.SityAPIUnauthorizedAccessException;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.sityapi.filtering.FilterQueryParams;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryResult;
import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.maps.apiclient.GLVMapsApiClient;
import com.fenvelin.maps.entities.MaptypesGroups;
import com.fenvelin.maps.entities.MaptypesGroupsList;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Preferences;
import com.fenvelin.belveria.entities.Reviews;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.UserDetails;
import com.fenvelin.belveria.entities.UsersCriteria;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.AreaDownload;
import com.belveria.data.Beacon;
import com.belveria.data.CatalogObjectContainer;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Category;
import com.belveria.data.Community;
import com.belveria.data.CommunityRelation;
import com.belveria.data.Filter;
import com.belveria.data.Folder;
import com.belveria.data.MapComponent;
import com.belveria.data.NewsfeedArticle;
import com.belveria.data.Notification;
import com.belveria.data.Place;
import com.belveria.data.Review;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Toponym;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.UserProfile;
import com.belveria.data.api.FutureUnresolvableException;
import com.belveria.data.api.GLMapsApiClientFactory;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.converters.AreaDownloadConverter;
import com.belveria.data.converters.CategoryConverter;
import com.belveria.data.converters.CommunityConverter;
import com.belveria.data.converters.CommunityRelationConverter;
import com.belveria.data.converters.FilterConverter;
import com.belveria.data.converters.FolderConverter;
import com.belveria.data.converters.FolderReverser;
import com.belveria.data.converters.MapComponentConverter;
import com.belveria.data.converters.NewsfeedArticleConverter;
import com.belveria.data.converters.NotificationConverter;
import com.belveria.data.converters.PlaceConverter;
import com.belveria.data.converters.ReviewConverter;
import com.belveria.data.converters.ToponymConverter;
import com.belveria.data.converters.TrailConverter;
import com.belveria.data.converters.UserConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.Filters;
import com.belveria.data.entities.FutureAPITask;
import com.belveria.data.entities.MapIndex;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.location.LocationManagerFactory;
import com.belveria.location.LocationReference;
import com.belveria.reporting.AnalyticsUserInfo;
import com.belveria.service.DataDownloadService;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.share.ImportManager;
import com.belveria.share.ImportResult;
import com.belveria.ui.screens.fragments.EditTrailMapFragment;
import com.belveria.utils.DataExpirationChecker;
import com.belveria.utils.SityTripLanguageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extends BaseDataManager, whose warnSuccess, warnInfo and warnError methods every async method
 * here calls with the caller's requestCode. Since the async methods all return void, those calls
 * are the only way results leave the worker threads. The class declares no instance fields, so all
 * the state it touches lives in preferences, the DatabaseHelper databases, DataCache files and the
 * library singletons it queries.
 */
public class AppDataManager extends BaseDataManager {


    /**
     * Single shared instance, created on the first instance() call and never replaced or cleared
     * afterwards.
     */
    private static AppDataManager __INSTANCE;

    /**
     * Returns the shared manager, constructing it on first use. asyncJoinCommunity and
     * asyncLeaveCommunity also go through here to start a publishing-rights refresh.
     */
    public static AppDataManager instance() {
        if (__INSTANCE == null) {
            __INSTANCE = new AppDataManager();
        }
        return __INSTANCE;
    }

    /**
     * Protected, so code outside this package and its subclasses obtains the manager through
     * instance() rather than by construction; the constructor initialises nothing.
     */
    protected AppDataManager() {

    }

    /**
     * Name reported for this manager. It is the same string used as the log tag in most methods
     * below; the offline area methods log under AppDataManager instead.
     */
    @Override
    public String getDataManagerName() {
        return "SityDataManager";
    }

    /**
     * Runs a free-text search for one object type on a worker thread and replies with a Bundle:
     * the data list holds the converted results and timeIdentifier echoes the caller's value.
     * Toponym goes to the geocoder. Trail, Place, Community and User go to the API search in the
     * app language. Any other class raises NotYetSupportedException, which the catch turns into
     * warnInfo rather than warnError.
     */
    public void asyncSearch (final int requestCode, final Class type, final String term, final long timeIdentifier) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The response bundle is created before any work, so the success reply, the
                // offline error and the catch-all path all carry the same timeIdentifier. A
                // receiver that fires several searches can therefore tell which reply belongs to
                // which query.
                Bundle responseBundle = new Bundle();
                responseBundle.putLong("timeIdentifier", timeIdentifier);
                try {
                    // Without a network there is no search at all, geocoding included. The
                    // BundleException wraps the bundle together with the cause, so the error reply
                    // still exposes timeIdentifier.
                    if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        Exception e = new BundleException(responseBundle, new UnsupportedOperationException("Not yet implemented!"));
                        warnError(requestCode, e);
                        return;
                    }

                    // Toponyms are resolved before the language and API client are built, because
                    // geocoding needs neither. The early return keeps execution out of the catalog
                    // branches below.
                    if (type == Toponym.class) {
                        // Providers are added in this order: Google Android first, then OSM. The
                        // geocode result is declared as a List and cast to ArrayList for the
                        // converter, so the cast holds only when geocode hands back an ArrayList.
                        List<GeocodingResult> results = new Geocoder()
                                .addProvider(new GeocoderProviderGoogleAndroid()).addProvider(new GeocoderProviderOSM())
                                .geocode(term);
                        ArrayList<Toponym> toponyms = (ArrayList<Toponym>) new ToponymConverter().convert((ArrayList<GeocodingResult>) results);
                        responseBundle.putParcelableArrayList("data", toponyms);
                        warnSuccess(requestCode, responseBundle);
                        return; // Execution has ended here!
                    }

                    // The language sent with every catalog search comes from the
                    // current_language_code resource string, wrapped in a Locale and read back
                    // with getLanguage().
                    Locale l = new Locale(App.getGlobalResources().getString(R.string.current_language_code));
                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

                    if (type == Trail.class) {
                        // Each catalog branch follows the same recipe. STPageInfo(5) builds the
                        // API paging, client.search queries by term for the matching entity class,
                        // the matching converter maps the entities to parcelable models, and the
                        // list goes under data before warnSuccess.
                        PaginatedQueryParams qparams = new STPageInfo(5).buildObjectForAPI();
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) client.search(term, Trails.class, l.getLanguage(), qparams).getResults();
                        ArrayList<Trail> trails = (ArrayList<Trail>) new TrailConverter().convert(apiresults);
                        responseBundle.putParcelableArrayList("data", trails);
                        warnSuccess(requestCode, responseBundle);
                        return; // Execution has ended here!
                    } else if (type == Place.class) {
                        PaginatedQueryParams qparams = new STPageInfo(5).buildObjectForAPI();
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) client.search(term, Pois.class, l.getLanguage(), qparams).getResults();
                        ArrayList<Place> places = (ArrayList<Place>) new PlaceConverter().convert(apiresults);
                        responseBundle.putParcelableArrayList("data", places);
                        warnSuccess(requestCode, responseBundle);
                        return; // Execution has ended here!
                    } else if (type == Community.class) {
                        PaginatedQueryParams qparams = new STPageInfo(5).buildObjectForAPI();
                        ArrayList<Communities> apiresults = (ArrayList<Communities>) client.search(term, Communities.class, l.getLanguage(), qparams).getResults();
                        ArrayList<Community> communities = (ArrayList<Community>) new CommunityConverter().convert(apiresults);
                        responseBundle.putParcelableArrayList("data", communities);
                        warnSuccess(requestCode, responseBundle);
                        return; // Execution has ended here!
                    } else if (type == User.class) {
                        PaginatedQueryParams qparams = new STPageInfo(5).buildObjectForAPI();
                        // User searches query the STUsers entity and convert it with
                        // UserConverter, the same converter asyncUserDetails applies to a single
                        // user.
                        ArrayList<STUsers> apiresults = (ArrayList<STUsers>) client.search(term, STUsers.class, l.getLanguage(), qparams).getResults();
                        ArrayList<User> users = (ArrayList<User>) new UserConverter().convert(apiresults);
                        responseBundle.putParcelableArrayList("data", users);
                        warnSuccess(requestCode, responseBundle);
                        return; // Execution has ended here!
                    } else {
                        // Types without a branch end here. NotYetSupportedException is caught just
                        // below like any API failure.
                        throw new NotYetSupportedException();
                    }
                } catch (Exception e) {
                    // Failures of any kind are logged and reported through warnInfo, not
                    // warnError: API errors, failed casts and the unsupported-type case alike. The
                    // bundle is attached to the exception so the timeIdentifier survives.
                    GLog.e("SityDataManager", "Fail on asyncSearch", e);
                    Exception ex = new BundleException(responseBundle, e);
                    warnInfo(requestCode, ex);
                }
            }
        };
        // Each call gets a fresh thread with no queue and no cancellation, so concurrent searches
        // can finish in any order. The timeIdentifier in each reply is what lets the receiver tell
        // a stale reply from a current one.
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Shortcut for asyncMe without forcing a refresh, so the server is queried only when the
     * stored profile has expired.
     */
    public void asyncMe (int requestCode) {
        asyncMe(requestCode, false);
    }

    /**
     * Loads the signed-in user. It first replies through warnInfo with the locally stored user.
     * When online and either forced or expired, it then refreshes the user from the server, stores
     * it and replies through warnSuccess. Online without an account, it clears the stored user and
     * the expiry instead. Offline, or online with fresh data, it replies with the stored user.
     */
    public void asyncMe (final int requestCode, final boolean forceCache) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLog.d("SityDataManager", "asyncMyNotifications -- start");

                    // The stored user, possibly null, goes out as warnInfo at once so a screen can
                    // render something before the network round trip. The later warnSuccess
                    // carries the final value.
                    User me = UserAuth.authenticatedUser();
                    warnInfo(requestCode, me);

                    // 60*60*24*7 = 604800 is handed to the checker as the maximum age of the
                    // info.me timestamp. refreshData below resets that timestamp only after a
                    // successful fetch, and expiresData makes the next connected call refetch.
                    boolean isExpired = DataExpirationChecker.isDataExpired("info.me", 60*60*24*7); // Expiration is 7 days.


                    // retrieve from internet if connection is available.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() &&
                            (forceCache || isExpired)) {
                        // Reached only with a connection and with forceCache set or the data
                        // expired. Without an account the fetch is skipped entirely and the stored
                        // state is cleared in the else branch.
                        if (GLVSityAccountDataManager.instance().hasAccount() == true) {
                            try {
                                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                                // getMyDetails runs through the authenticated executor with the
                                // flag true. The result is cast to UserDetails, which carries both
                                // the user entity and its SSO user.
                                UserDetails meDetails = (UserDetails) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getMyDetails();
                                    }
                                }, client, true);

                                // Analytics receive properties built from the full UserDetails
                                // before conversion, so tracking has already happened even if the
                                // local save below fails.
                                AnalyticsReporter.instance().trackUser(AnalyticsUserInfo.fromUser(meDetails).getProperties());

                                // The user is converted, persisted together with the SSO user, and
                                // pushed to the watch under the account-type string. It is then
                                // re-read through authenticatedUser, so the reply matches exactly
                                // what the rest of the app reads from preferences.
                                me = new UserConverter().convert(meDetails.getUser());
                                UserAuth.saveAuthenticatedUserToPreferences(me, meDetails.getSsoUser());
                                UserAuth.sendUserToWatch("com.fenvelin.apps.sitytrail.world.sityaccount", me);
                                me = UserAuth.authenticatedUser();



                                // info.me is marked fresh only after every step above has
                                // succeeded. An exception before this point leaves the data
                                // expired, so the next call retries.
                                DataExpirationChecker.refreshData("info.me");
                            } catch (SityAPIException e) {
                                // Error code 3 is the one API failure treated as final here. It is
                                // reported through warnError and the method ends without a
                                // warnSuccess. Any other SityAPIException falls through to the
                                // stored user.
                                if (e.getErrorCode() == 3) {
                                    warnError(requestCode, e);
                                    return;
                                }



                                // The fallback keeps the last saved user, so a transient server
                                // error still ends in warnSuccess, carrying null when nothing was
                                // ever stored.
                                me = UserAuth.authenticatedUser(); // Get the stored one or null if none.
                            }

                            GLog.d("SityDataManager", "asyncMe -- warn UI");
                            // Reached after either a successful refresh or the fallback, so the
                            // caller gets exactly one warnSuccess on these paths.
                            warnSuccess(requestCode, me);
                        } else {
                            // Online but without an account, the stored user and the info.me
                            // timestamp are cleared. This branch sends no warnSuccess, so the
                            // caller is left with the earlier warnInfo value.
                            UserAuth.removeAuthenticatedUserFromPreferences();
                            DataExpirationChecker.expiresData("info.me");
                        }
                    } else {
                        // Offline, or online with fresh data and no force: the answer comes from
                        // preferences without any network call.
                        me = UserAuth.authenticatedUser();
                        warnSuccess(requestCode, me);
                    }
                } catch (Exception e) {
                    // Unexpected exceptions end here as warnError, for example a failing
                    // conversion or a null meDetails. The initial warnInfo may already have gone
                    // out.
                    GLog.e("SityDataManager", "Fail on asyncMe", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }


    /**
     * Records the user's agreement to the legal documents on the server when online. Every path
     * ends in warnSuccess with null, offline and exceptions included, so the caller never observes
     * a failure of this call.
     */
    public void asyncAgreeLegalDocuments (final int requestCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLog.d("SityDataManager", "asyncAgreeLegalDocuments -- start");

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLog.d("SityDataManager", "asyncAgreeLegalDocuments -- get it from the internet");

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        // The executor body returns null because agreeToLegalDocuments produces no
                        // value. Like the other calls for the current user's own data, it passes
                        // true as the third executor argument.
                        GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                client.agreeToLegalDocuments();
                                return null;
                            }
                        }, client, true);

                        GLog.i("logapi", "warnsuccess");
                        GLog.d("SityDataManager", "asyncAgreeLegalDocuments -- warn UI");
                        warnSuccess(requestCode, null);
                    } else {
                        // Offline the agreement is not sent, yet the caller still receives
                        // success.
                        warnSuccess(requestCode, null);
                    }
                } catch (Exception e) {

                    // The exception is logged under the SityDataManager tag and then swallowed.
                    GLog.e("SityDataManager", "Fail on asyncAgreeLegalDocuments", e);
                    // We consider it a success whatever happens!
                    warnSuccess(requestCode, null);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }


    /**
     * Fetches a page of the user's notifications with the caller's paging and filters, converts
     * them with NotificationConverter, replies with the list, then writes it to a DataCache file.
     * pi, si and fi are all dereferenced without null checks. Offline the reply is an empty list
     * rather than an error.
     */
    public void asyncMyNotifications (final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLog.d("SityDataManager", "asyncMyNotifications -- start");

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLog.d("SityDataManager", "asyncMyNotifications -- get it from the internet");

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        // The paging and filter objects are built once from pi and fi and captured
                        // as finals for the executor body.
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();
                        si.buildObjectForAPI();

                        GLog.i("logapi", "retrieving from API");
                        // getMyNotifications runs through the authenticated executor with the flag
                        // true and returns a PaginatedQueryResult carrying both the results and
                        // the totals.
                        PaginatedQueryResult result = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getMyNotifications(qparams, filters, null);
                            }
                        }, client, true);
                        // mergeWithPaginatedQueryResult writes the server's pagination back into
                        // the caller's PageInfo object, which is how the caller learns the totals
                        // and can ask for the following page. Most paged methods below repeat this
                        // step.
                        pi.mergeWithPaginatedQueryResult(result);

                        // Convert value to component
                        ArrayList apiresults = (ArrayList) result.getResults();
                        GLog.d("SityDataManager", "asyncMyNotifications -- converting entities");
                        GLog.i("logapi", "converting notifications");
                        ArrayList<Notification> notifications = (ArrayList) new NotificationConverter().convert(apiresults);

                        GLog.i("logapi", "warnsuccess");
                        GLog.d("SityDataManager", "asyncMyNotifications -- warn UI");
                        // Success is reported before the cache write, so the caller receives the
                        // list without waiting on disk.
                        warnSuccess(requestCode, notifications);

                        GLog.i("logapi", "saving in cache");
                        // The cache entry is a Bundle holding the notifications list under the
                        // notifications key, handed to DataCache.toCache under a fixed file name.
                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("notifications", notifications);
                        DataCache cache = new DataCache();
                        cache.setBundle(responseBundle);
                        cache.toCache("categories.o");
                    } else {
                        GLog.i("logapi", "retrieving from local store");
                        // Offline this method reads no local copy, so an empty list is returned as
                        // a success.
                        warnSuccess(requestCode, new ArrayList<Notification>());
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMyNotifications", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }
    /**
     * Counts unread notifications. It sends a COUNT_ONLY page, a status criterion for UNREAD and
     * no sorting, and uses only getTotalResults of the reply. Offline the count stays 0 and is
     * still reported as success, so a 0 does not tell "none unread" apart from "no connection".
     */
    public void asyncUnreadNotificationsCount (final int requestCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    int count = 0;
                    GLog.d("SityDataManager", "asyncMyNotifications -- start");

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLog.d("SityDataManager", "asyncMyNotifications -- get it from the internet");

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = STPageInfo.COUNT_ONLY.buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = new ArrayList<FilterCriteria>() ;
                        // A base criterion comparing status with UNREAD through eq. It is built
                        // here rather than taken from a FilterInfo, so the caller has no way to
                        // change it.
                        filters.add(new FilterCriteria("base", "status", "string", "eq", "UNREAD"));
                        final SortParams sorts = STSortInfo.NONE.buildObjectForAPI();

                        GLog.i("logapi", "retrieving from API");
                        PaginatedQueryResult result = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getMyNotifications(qparams, filters, sorts);
                            }
                        }, client, true);
                        // Only the total from the paginated result is read; the result list itself
                        // is not used.
                        count = result.getTotalResults();


                        GLog.i("logapi", "warnsuccess");
                        GLog.d("SityDataManager", "asyncMyNotifications -- warn UI");
                        warnSuccess(requestCode, count);
                    } else {
                        GLog.i("logapi", "retrieving from local store");
                        warnSuccess(requestCode, count);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMyNotifications", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Marks all notifications read with a single server call and no connectivity check, so offline
     * the call fails inside the executor and reaches warnError. new Handler() without arguments
     * binds to the calling thread's Looper, so this method must be called from a thread that has
     * one, such as the main thread.
     */
    public void asyncMarkAllNotificationsAsRead (final int requestCode) {
        final Handler handler = new Handler();
        Runnable task = () -> {
            try {
                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                GLVSityAPIExecutor.executeTaskWithAuthentication((GLVSityAPIExecutor.Executor) tryOccurence -> {
                    // Sends an empty ID array with status READ. asyncMarkNotificationAsRead calls
                    // the same endpoint with explicit IDs.
                    client.markNotification(new String[]{}, "READ");
                    return null;
                }, client, true);
                warnSuccess(requestCode, null);
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncAddObjectToFolder", e);
                warnError(requestCode, e);
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Marks the given notification IDs as READ through the authenticated executor. The array is
     * passed through unchanged, so null or empty input is handled by markNotification. Like the
     * mark-all variant, it needs a Looper on the calling thread for its Handler.
     */
    public void asyncMarkNotificationAsRead (final int requestCode, final String[] notificationIds) {
        final Handler handler = new Handler();
        Runnable task = () -> {
            try {
                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                GLVSityAPIExecutor.executeTaskWithAuthentication((GLVSityAPIExecutor.Executor) tryOccurence -> {
                    client.markNotification(notificationIds, "READ");
                    return null;
                }, client, true);
                warnSuccess(requestCode, null);
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncAddObjectToFolder", e);
                warnError(requestCode, e);
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Default entry point: stored categories are used unless they are missing or expired.
     */
    public void asyncCategories (final int requestCode, final String type) {
        asyncCategories (requestCode, type, false);
    }

    /**
     * Returns the categories of the given type, with the database as the primary source. An empty
     * table forces an online load, which fails offline. A filled table is refreshed only when the
     * connection is sufficient and the data is expired or forceCache is set. A SityAPIException
     * during that refresh falls back to the stored rows, converted in offline mode.
     */
    public void asyncCategories (final int requestCode, final String type, final boolean forceCache) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    ArrayList<Category> results = new ArrayList<Category>();

                    GLog.d("SityDataManager", "asyncCategories -- start");

                    boolean demoEnabled = App.getPreferences().getBoolean("app.demo.enabled", false);
                    boolean devContentEnabled = App.getPreferences().getBoolean("app.debug.devContents.enabled", false);

                    // retrieve from DB
                    ArrayList<Categories> apiresults = DatabaseHelper.getDataDatabase().getCategories(type);

                    // If nothing found, and connection available, request API
                    if (apiresults.isEmpty()) {
                        // An empty table with no connection cannot be recovered from, so a
                        // SityAPIException with code -1 is thrown and reported through warnError.
                        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                            throw new SityAPIException(-1, "You need to be connected to the internet for primordial data");
                        }

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        GLog.i("logapi", "retrieving from API");
                        // The initial load passes 20 as the second argument to getCategories and
                        // the refresh below passes 3. asyncServerPreferences,
                        // asyncUserPublishingRights and asyncMapChoices use the same 20 and 3
                        // pairing for their first and later loads.
                        apiresults = client.getCategories(type, 20);
                        GLog.d("SityDataManager", "asyncCommunities -- converting entities");
                        GLog.i("logapi", "converting communities");
                        results = (ArrayList<Category>) new CategoryConverter().convert(apiresults);

                        // The new rows replace the stored categories, and then the download
                        // service controller is started. asyncUserPublishingRights makes the same
                        // start after its own first load.
                        DatabaseHelper.getDataDatabase().clearAndStoreNewCategories(apiresults);
                        DataDownloadServiceController.instance().start();

                        // The info.categories timestamp is set only after the store, so later
                        // calls within the expiry window take the database branch without any
                        // network call.
                        DataExpirationChecker.refreshData("info.categories");
                    } else {
                        // Same 60*60*24*7 = 604800 maximum age as info.me, checked against the
                        // info.categories timestamp.
                        boolean isExpired = DataExpirationChecker.isDataExpired("info.categories", 60*60*24*7); // Expiration is 7 days.

                        // Otherwise, if connection is good and (forceCache or should update), execute API request
                        if (AppConnectivity.instance().hasSufficientConnection() && (forceCache || isExpired)) {
                            // This refresh is gated by AppConnectivity.hasSufficientConnection, a
                            // different check from the plain connection test used for the first
                            // load. If getCategories throws, apiresults still holds the database
                            // rows, and those are what the catch converts. The timestamp is then
                            // left unchanged, so the next call tries again.
                            try {
                                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                                GLog.i("logapi", "retrieving from API");
                                apiresults = client.getCategories(type, 3);
                                GLog.d("SityDataManager", "asyncCommunities -- converting entities");
                                GLog.i("logapi", "converting communities");
                                // Online conversion uses the converter defaults, while both
                                // database paths call setOffline(true).
                                results = (ArrayList<Category>) new CategoryConverter().convert(apiresults);

                                DatabaseHelper.getDataDatabase().clearAndStoreNewCategories(apiresults);
                                DataExpirationChecker.refreshData("info.categories");
                            } catch (SityAPIException e) {
                                // Case of exception fall back on the database results.
                                results = (ArrayList<Category>) new CategoryConverter().setOffline(true).convert(apiresults);
                            }
                        } else {
                            // Case of no connection or no update needed, use the database results.
                            results = (ArrayList<Category>) new CategoryConverter().setOffline(true).convert(apiresults);
                        }
                    }

                    GLog.d("SityDataManager", "asyncCategories -- warn UI");
                    GLog.i("logapi", "warnsuccess");
                    // Whichever branch ran, the reply is a list of Category models.
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncCategories", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Returns all preferences whose keys start with server. When none exist it loads them from the
     * API into app preferences; otherwise it refreshes them whenever the connection is sufficient.
     * Each server entry is written under its key, with underscores turned into dots, and its
     * default value as a string.
     */
    public void asyncServerPreferences(int requestCode) {
        Runnable task = () -> {
            try {
                GLog.d("SityDataManager", "asyncCategories -- start");

                boolean demoEnabled = App.getPreferences().getBoolean("app.demo.enabled", false);
                boolean devContentEnabled = App.getPreferences().getBoolean("app.debug.devContents.enabled", false);

                // retrieve from stored preferences
                Map<String, Object> preferences = App.getPreferences().getPreferencesWithPrefix("server.");

                // If nothing found, and connection available, request API
                if (preferences.isEmpty()) {
                    // No stored server preferences and no connection: a SityAPIException with code
                    // -1 is reported through warnError.
                    if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        throw new SityAPIException(-1, "You need to be connected to the internet for primordial data");
                    }

                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    List<Preferences> serverPreferences = client.getServerPreferences(20);
                    for (Preferences p : serverPreferences) {
                        // Underscores become dots, so a key sent as a_b_c is stored as a.b.c.
                        // Every entry is written, but only those whose converted key begins with
                        // server. are returned by the prefix read.
                        String key = p.getPrefKey().replace("_", ".");
                        String value = p.getDefaultValue();

                        // This method removes no keys, so entries the server no longer sends stay
                        // in storage with their last value.
                        App.getPreferences().putString(key, value);
                    }
                    // Preferences are re-read after writing, so the reply reflects the stored
                    // values rather than the raw server list.
                    preferences = App.getPreferences().getPreferencesWithPrefix("server.");
                } else {
                    // Otherwise, if connection is good, refresh from the API
                    if (AppConnectivity.instance().hasSufficientConnection()) {
                        // Unlike categories there is no expiry check here: with a sufficient
                        // connection the server is queried on every call. A SityAPIException
                        // leaves the previously read map as the reply, while any entries written
                        // before the failure stay stored.
                        try {
                            GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                            List<Preferences> serverPreferences = client.getServerPreferences(3);
                            for (Preferences p : serverPreferences) {
                                String key = p.getPrefKey().replace("_", ".");
                                String value = p.getDefaultValue();

                                App.getPreferences().putString(key, value);
                            }
                            preferences = App.getPreferences().getPreferencesWithPrefix("server.");
                        } catch (SityAPIException e) {
                            // Case of exception keep the stored preferences.
                        }
                    }
                }

                GLog.d("SityDataManager", "asyncServerPreferences -- warn UI");
                GLog.i("logapi", "warnsuccess");
                // The reply is a Map from full preference key to stored value.
                warnSuccess(requestCode, preferences);
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncServerPreferences", e);
                warnError(requestCode, e);
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Returns the signed-in user's community memberships that carry roles, sorted by their order
     * value. Signed-out users get an empty list at once. While app.logic.userPublishingStored is
     * false, the memberships are fetched from the API and stored. Later calls refresh them from
     * the API when the connection is sufficient, and fall back to the stored rows on
     * SityAPIException or when the connection is insufficient.
     */
    public void asyncUserPublishingRights (final int requestCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    ArrayList<CommunityRelation> results = new ArrayList<CommunityRelation>();

                    // If not connected, do nothing.
                    if (UserAuth.authenticatedUser() == null) {
                        // No authenticated user: the empty list is reported as success without
                        // touching the API or the database.
                        warnSuccess(requestCode, results);
                        return;
                    }

                    // retrieve from DB
                    ArrayList<CommunitiesUsers> apiresults = null;
                    // The preference flag, not the table contents, decides whether a first load is
                    // needed. It is set to true only after the rows are stored and the download
                    // service started, so a failure before that repeats the first load on the next
                    // call.
                    if (!App.getPreferences().getBoolean("app.logic.userPublishingStored", false)) { // CHECK IF STORED
                        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                            throw new SityAPIException(-1, "You need to be connected to the internet for primordial data");
                        }

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        GLog.i("logapi", "retrieving from API");

                        // STPageInfo(1, 2500, 0, null) paging; the refresh branch below builds the
                        // same paging.
                        final PaginatedQueryParams qparams = new STPageInfo(1, 2500, 0, null).buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = new ArrayList<>();
                            // The first load sends a notnull criterion on roles. The refresh
                            // branch sends an empty filter list and drops rows with null roles
                            // itself.
                            filters.add(new FilterCriteria("base", "roles", "string", "notnull", null));

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                // me targets the authenticated user. 20 is passed here and 3 in
                                // the refresh call, as in the other first-load and refresh pairs.
                                return client.getCommunitiesUsers(qparams, filters, null, "me", 20);
                            }
                        }, client, true);

                        apiresults = (ArrayList<CommunitiesUsers>) presults.getResults();

                        // Order matters: the rows are stored, the download service is started, and
                        // only then is the flag set.
                        DatabaseHelper.getDataDatabase().clearAndStoreUserCommunityRoles(apiresults);
                        DataDownloadServiceController.instance().start();
                        App.getPreferences().putBoolean("app.logic.userPublishingStored", true);

                        GLog.d("SityDataManager", "asyncUserPublishingRights -- converting entities");
                        GLog.i("logapi", "converting user communities");
                        results = (ArrayList<CommunityRelation>) new CommunityRelationConverter().convert(apiresults);
                    } else {
                        // Otherwise, if connection is good, execute API request
                        if (AppConnectivity.instance().hasSufficientConnection()) {
                            try {
                                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                                GLog.i("logapi", "retrieving from API");

                                final PaginatedQueryParams qparams = new STPageInfo(1, 2500, 0, null).buildObjectForAPI();
                                final ArrayList<FilterCriteria> filters = new ArrayList<>();

                                // The refresh uses the two-argument executor form, while the first
                                // load passes true as a third argument.
                                PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getCommunitiesUsers(qparams, filters, null, "me", 3);
                                    }
                                }, client);

                                apiresults = (ArrayList<CommunitiesUsers>) presults.getResults();

                                // Elements are removed while iterating by index. After remove(i)
                                // the next element shifts into slot i, so i-- makes the loop check
                                // that slot again. For [A with null roles, B with null roles, C
                                // with roles]: at i=0 A is removed, B moves to slot 0 and is
                                // removed on the recheck, and C remains as the only row.
                                for (int i=0; i<apiresults.size(); i++) {
                                    if (apiresults.get(i).getRoles() == null) {
                                        apiresults.remove(i);
                                        i--;
                                    }
                                }

                                GLog.d("SityDataManager", "asyncUserPublishingRights -- converting entities");
                                GLog.i("logapi", "converting communities");

                                // The filtered rows replace the stored roles before conversion, so
                                // calls that later read the table see the same set.
                                DatabaseHelper.getDataDatabase().clearAndStoreUserCommunityRoles(apiresults);
                                results = (ArrayList<CommunityRelation>) new CommunityRelationConverter().convert(apiresults);
                            } catch (SityAPIException e) {
                                // Case of exception fall back on the database results.
                                apiresults = DatabaseHelper.getDataDatabase().getUserCommunityRoles();
                                results = (ArrayList<CommunityRelation>) new CommunityRelationConverter().convert(apiresults);
                            }
                        } else {
                            // Case of no connection, use the database results.
                            apiresults = DatabaseHelper.getDataDatabase().getUserCommunityRoles();
                            // No sufficient connection: the stored roles are converted without any
                            // network call.
                            results = (ArrayList<CommunityRelation>) new CommunityRelationConverter().convert(apiresults);
                        }
                    }
                    // Ascending by getOrder(): orders 3, 1, 2 come out as 1, 2, 3. The sort
                    // applies to whichever branch filled results.
                    Collections.sort(results, new Comparator<CommunityRelation>() {
                        @Override
                        public int compare(CommunityRelation lhs, CommunityRelation rhs) {
                            return lhs.getOrder()-rhs.getOrder();
                        }
                    });
                    GLog.d("SityDataManager", "asyncUserPublishing -- warn UI");
                    GLog.i("logapi", "warnsuccess");
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncUserPublishing", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists communities for the given paging, sort and filter, after checking that si and fi are
     * valid for Communities. Online it queries the API with the executor flag false, replies with
     * the converted list, then caches it. Offline it reads getCommunitiesPerDistance(baseLocation)
     * from the database.
     */
    public void asyncCommunities(final int requestCode, final Location baseLocation, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // A null baseLocation only triggers a locationIsNull warnInfo. Execution
                    // continues, and the offline branch passes that null straight to the database
                    // query.
                    if (baseLocation == null) {
                        warnInfo(requestCode, "locationIsNull");
                    }

                    // Validation throws IllegalArgumentException inside the try, so an invalid
                    // sort or filter reaches the caller as warnError rather than as an exception
                    // on the calling thread.
                    if (!si.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }


                    GLog.d("SityDataManager", "asyncCommunities -- start");
                    ArrayList<Community> results;

                    // retrieve from internet if connection is available.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLog.d("SityDataManager", "asyncCommunities -- get it from the internet");

                        boolean demoEnabled = App.getPreferences().getBoolean("app.demo.enabled", false);
                        boolean devContentEnabled = App.getPreferences().getBoolean("app.debug.devContents.enabled", false);

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        GLog.i("logapi", "retrieving from API");
                        // getCommunities passes false as the executor flag, whereas calls for the
                        // user's own data, such as getMyNotifications, pass true.
                        PaginatedQueryResult result = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getCommunities(qparams, filters, sorts);
                            }
                        }, client, false);

                        pi.mergeWithPaginatedQueryResult(result);

                        // Convert value to component
                        ArrayList<Communities> apiresults = (ArrayList<Communities>) result.getResults();
                        GLog.d("SityDataManager", "asyncCommunities -- converting entities");
                        GLog.i("logapi", "converting communities");
                        // API entities are converted with the CommunityConverter defaults; the
                        // offline branch adds setOffline(true).
                        results = (ArrayList<Community>) new CommunityConverter().convert(apiresults);

                        GLog.i("logapi", "warnsuccess");
                        GLog.d("SityDataManager", "asyncCommunities -- warn UI");
                        warnSuccess(requestCode, results);

                        GLog.i("logapi", "saving in cache");
                        // The converted list is cached in a Bundle under communities after the
                        // success reply. The file name is fixed, so each online call overwrites
                        // the previous page.
                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("communities", results);
                        DataCache cache = new DataCache();
                        cache.setBundle(responseBundle);
                        cache.toCache("communities.o");
                        GLog.i("logapi", "saved to cache");
                    } else {
                        GLog.i("logapi", "retrieving from local store");
                        // Offline results are not paged: pi, si and fi are neither applied nor
                        // merged here, so pi keeps whatever it held before.
                        ArrayList<Communities> apiresults = DatabaseHelper.getDataDatabase().getCommunitiesPerDistance(baseLocation);

                        GLog.i("logapi", "converting communities");
                        results = (ArrayList<Community>) new CommunityConverter().setOffline(true).convert(apiresults);

                        GLog.d("SityDataManager", "asyncCommunities -- warn UI");
                        GLog.i("logapi", "warnsuccess");
                        warnSuccess(requestCode, results);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncCommunities", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Loads another user's profile details by ID. An ID of -1 is redirected to asyncMe on the
     * calling thread before any worker is started, so asyncMe's warnInfo-then-warnSuccess sequence
     * applies in that case. Offline the method reports NotYetSupportedException.
     */
    public void asyncUserDetails(final int requestCode, long userID) {

        if (userID == -1) {
            asyncMe(requestCode);
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLog.d("SityDataManager", "asyncMyNotifications -- start");
                    User results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLog.d("SityDataManager", "asyncMyNotifications -- get it from the internet");

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        // The numeric ID is turned into a string for getUserDetails, the
                        // two-argument executor form is used, and only getUser() of the reply is
                        // converted.
                        final UserDetails apiUserDetails = (UserDetails) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getUserDetails(""+userID);
                            }
                        }, client);

                        // Convert value
                        results = new UserConverter().convert(apiUserDetails.getUser());

                    } else {
                        // There is no offline source for other users' details. The exception goes
                        // through the catch to warnError.
                        throw new NotYetSupportedException();
                    }

                    GLog.d("SityDataManager", "asyncUserDetails -- warn UI");
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncCategories", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Builds a UserProfile from two server calls: first the profile criteria for catchphrase and
     * presentation, then the user's latest communities. An ID of -1 means the signed-in user and
     * is sent as me. Offline the method fails with UnsupportedOperationException.
     */
    public void asyncUserProfile(final int requestCode, final int userID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // The client is built before the connectivity test, so the offline path
                    // creates it too.
                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    UserProfile resultProfile  = new UserProfile();

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

                        final String usid = ""+userID;
                        // For -1, configuredUserID is me; any other ID is sent as its decimal
                        // string, so 42 becomes 42.
                        final String configuredUserID = (userID == -1 ? "me" : usid);
                        ArrayList<UsersCriteria> ucs = (ArrayList<UsersCriteria>) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                // The alias list holds one element, the single string
                                // catchphrase;user_presentation. The answers are matched by alias
                                // in the loop below.
                                return client.getUsersCriterias(configuredUserID, ArrayUtils.buildArrayList(new String[]{"catchphrase;user_presentation"}));
                            }
                        }, client);
                        String coolPhrase = null;
                        String presentation = null;
                        // Null entries are skipped. For each remaining entry, the criteria alias
                        // decides which field receives its string value; when an alias repeats,
                        // the last occurrence wins, and other aliases are ignored.
                        for (int i = 0; i < ucs.size(); i++) {
                            if (ucs.get(i) == null) continue;
                            if (ucs.get(i).getCriteria().getAlias().equals("catchphrase")) coolPhrase = ucs.get(i).getValueString();
                            else if (ucs.get(i).getCriteria().getAlias().equals("user_presentation")) presentation = ucs.get(i).getValueString();

                        }
                        // Either field stays null when the server returned no matching criterion.
                        resultProfile.setPresentation(presentation);
                        resultProfile.setCatchphrase(coolPhrase);

                        // Get communities
                        final PaginatedQueryParams qparams = new STPageInfo(1, 5, 0, null).buildObjectForAPI();
                        // The user's communities are requested with STPageInfo(1, 5, 0, null)
                        // paging and no filter or sort.
                        PaginatedQueryResult userCommunities = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getUsersCommunities(qparams, null, null, configuredUserID);
                            }
                        }, client);

                        ArrayList<CommunitiesUsers> communities = (ArrayList<CommunitiesUsers>) userCommunities.getResults();
                        // The memberships are converted to CommunityRelation and stored as the
                        // profile's last communities.
                        resultProfile.setLastCommunities((ArrayList<CommunityRelation>) new CommunityRelationConverter().convert(communities));
                    } else {
                        throw new UnsupportedOperationException("Not yet implemented!");
                    }

                    warnSuccess(requestCode, resultProfile);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncUserProfile", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }


    /**
     * Loads one community's details together with the viewer's join state. Online it fetches the
     * details, asks for the join status, sets joined to 0, 1 or 2, updates the stored copy if
     * there is one, replies, then caches. Offline it reads the stored community and derives joined
     * from the stored role rows.
     */
    public void asyncCommunityDetails(final int requestCode, long communityID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Community results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        // Community details are fetched directly on the client, outside the
                        // authenticated executor. A null reply becomes a generic Exception and
                        // thus a warnError.
                        Communities apiUserDetails = client.getCommunityDetails((int)communityID);

                        if (apiUserDetails == null) {
                            throw new Exception("Unable to get information about this community ID !");
                        }

                        // Change JOIN STATUS:
                        CommunitiesUsers join = null;
                        // The join-status request has its own try. A SityAPIException here is
                        // logged and leaves join null, which maps to joined 0 below.
                        try {
                            join = (CommunitiesUsers) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getCommunityJoinStatus((int)communityID);
                                }
                            }, client, true);
                        } catch (SityAPIException e) {
                            GLog.w(this ,"Cannot get community join status", e);
                        }

                        // Convert value
                        results = new CommunityConverter().setCommunityID(communityID).convert(apiUserDetails);

                        // Join mapping: no membership (join null) gives 0, a membership with null
                        // roles gives 2, and a membership with roles gives 1. Nothing is set when
                        // the converted community has no details object.
                        if (results.getDetails() != null) {
                            if (join != null && join.getRoles() == null) results.getDetails().setJoined(2);
                            else if (join != null) results.getDetails().setJoined(1);
                            else results.getDetails().setJoined(0);
                        }

                        // Only a community already stored on the device is updated with the fresh
                        // server copy; communities not stored are not inserted.
                        if (DatabaseHelper.getDataDatabase().getCommunityDetails(communityID) != null) {
                            DatabaseHelper.getDataDatabase().updateCommunities(apiUserDetails);
                        }

                        warnSuccess(requestCode, results);

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelable("community", results);
                        DataCache cache = new DataCache();
                        cache.setBundle(responseBundle);
                        // The cache file name embeds the ID, so community 7 is written as
                        // info_7.o, holding the Community under the community key.
                        cache.toCache("info_" + communityID + ".o");
                    } else {
                        // Offline only stored communities can be shown. A missing row becomes a
                        // generic Exception reported through warnError.
                        Communities apiUserDetails = DatabaseHelper.getDataDatabase().getCommunityDetails(communityID);

                        if (apiUserDetails == null) {
                            throw new Exception("Unable to get information about this community ID !");
                        }

                        // Convert value
                        results = new CommunityConverter().setCommunityID(communityID).convert(apiUserDetails);

                        results.getDetails().setJoined(0);
                        if (results.getDetails() != null) {
                            // Offline, joined is 1 as soon as any stored role row references this
                            // community, and 0 otherwise. The value 2 is never produced on this
                            // path.
                            for (CommunitiesUsers r : DatabaseHelper.getDataDatabase().getUserCommunityRoles()) {
                                if (r.getCommunities().getId() == communityID) {
                                    results.getDetails().setJoined(1);
                                    break;
                                }
                            }
                        }

                        warnSuccess(requestCode, results);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncCommunityDetails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Fetches a folder's details by ID from the API, replies with the converted Folder, and caches
     * it as infof_<ID>.o. Offline it reports NotYetSupportedException directly through warnError,
     * without throwing.
     */
    public void asyncFolderDetails(final int requestCode, int folderID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Folder results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        // getFolderDetails is called directly on the client, outside the
                        // authenticated executor.
                        Folders apiUserDetails = client.getFolderDetails(folderID);

                        if (apiUserDetails == null) {
                            throw new Exception("Unable to get information about this folder ID !");
                        }

                        // Convert value
                        results = new FolderConverter().convert(apiUserDetails);

                        warnSuccess(requestCode, results);

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelable("folder", results);
                        DataCache cache = new DataCache();
                        cache.setBundle(responseBundle);
                        cache.toCache("infof_" + folderID + ".o");
                    } else {
                        warnError(requestCode, new NotYetSupportedException());
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncFolderDetails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Counts trails matching the filter without fetching them. Online it sends COUNT_ONLY paging
     * and, when the filter has no depart criterion, adds one that limits depart to a box around
     * the reference location. Offline it counts in the local database without any location
     * criterion.
     */
    public  void asyncNearMeCount(final int requestCode, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {

                    // Check validity
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    // res is boxed from the total and sent as the success payload; it starts at 0.
                    Integer res = 0;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        // COUNT_ONLY paging and no sort: only getTotalResults of the reply is
                        // read.
                        final PaginatedQueryParams qparams = STPageInfo.COUNT_ONLY.buildObjectForAPI();
                        final FilterQueryParams filters = fi.buildObjectForAPI();
                        final SortParams sorts = STSortInfo.NONE.buildObjectForAPI();

                        // Add location filter if no communities was set up.
                        boolean isAtLeastOneCommunitySelected = filters.hasFilterWithFieldName("depart");
                        // The location criterion is added only when the caller's filter has no
                        // depart field, so a filter that already restricts depart is sent
                        // unchanged. Without a reference location no geographic restriction is
                        // added at all.
                        if (!isAtLeastOneCommunitySelected) {
                            Location dummyLocation = LocationReference.instance().getReference();
                            if (dummyLocation != null) {
                                // The search radius preference is stored as a string and parsed
                                // with Long.parseLong. The default 10000 applies when it is unset,
                                // and a non-numeric stored value throws NumberFormatException into
                                // warnError.
                                long radiusValue = Long.parseLong(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
                                FilterCriteria fc = new FilterCriteria();
                                fc.setFilterType("base");
                                // BBOX.envelope builds the criterion value from the reference
                                // latitude and longitude and the radius. The criterion is of type
                                // base, on the geompoint field depart, with the comparator within.
                                fc.setValue(BBOX.envelope(new  com.fenvelin.libs.maps.Location(dummyLocation.getLatitude(), dummyLocation.getLongitude()), radiusValue));
                                fc.setFieldType("geompoint");
                                fc.setFieldName("depart");
                                fc.setComparator("within");
                                filters.add(fc);
                            }
                        }

                        // The trails endpoint is called directly on the client with forMap true,
                        // outside the executor. No pagination is merged, since this method has no
                        // PageInfo.
                        PaginatedQueryResult presults = client.getTrails(qparams, filters, sorts, true);
                        res = presults.getTotalResults();
                    } else {
                        // STPageInfo(Integer.MAX_VALUE, 1, 1, null) is the local paging for the
                        // count. The database returns a PaginatedQueryResult whose total is read
                        // the same way as online.
                        PageInfo pi = new STPageInfo(Integer.MAX_VALUE, 1, 1, null);
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = STSortInfo.NONE.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getTrails(qparams, filters, sorts);
                        res = presults.getTotalResults();
                    }

                    warnSuccess(requestCode, res);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists what a folder contains as bare Trail and Place objects, trails first. Only Folder
     * containers are queried; any other CatalogObjectContainer produces an empty list reported as
     * success. There is no connectivity check, so offline the calls fail and reach warnError.
     */
    public void asyncObjectsForContainer(final int requestCode, final CatalogObjectContainer container) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {

                    ArrayList res = new ArrayList<>();

                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    // STPageInfo(300) paging without filters or sort is shared by both requests.
                    // No pagination is merged or followed, so only what the server returns for
                    // each single request is listed.
                    final PaginatedQueryParams qparams = new STPageInfo(300).buildObjectForAPI();
                    final ArrayList<FilterCriteria> filters = FilterInfo.NONE.buildObjectForAPI();
                    final SortParams sorts = STSortInfo.NONE.buildObjectForAPI();

                    ArrayList<Trails> resultsTrails = null;
                    ArrayList<Pois> resultsPois = null;

                    if (container instanceof Folder) {
                        final Folder folder = (Folder) container;
                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                // Folder IDs are cast from long to int for the API. The trail and
                                // place requests are separate executor calls made one after the
                                // other.
                                return client.getFolderTrails((int) folder.getID(), qparams, filters, sorts, true);
                            }
                        }, client);
                        resultsTrails = (ArrayList<Trails>) presults.getResults();

                        presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getFolderPois((int) folder.getID(), qparams, filters, sorts, true);
                            }
                        }, client);
                        resultsPois = (ArrayList<Pois>) presults.getResults();
                    }

                    if (resultsTrails != null) {
                        for (Trails t : resultsTrails) {
                            Trail trail = new Trail();
                            // Only the ID is copied from each entity; no other field of Trail or
                            // Place is set.
                            trail.setID(t.getId());
                            res.add(trail);
                        }
                    }

                    if (resultsPois != null) {
                        for (Pois p : resultsPois) {
                            Place place = new Place();
                            place.setID(p.getId());
                            res.add(place);
                        }
                    }

                    warnSuccess(requestCode, res);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists trails for the caller's paging, sort and filter, with si checked against Trails and fi
     * against Communities. Online, the API query gets an added depart-within-box criterion around
     * the reference location when fi has none. Offline, the local database is queried with the
     * same objects built for it, and the trails are converted non-detailed.
     */
    public void asyncTrails(final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                        ArrayList<Trail> results;

                    // The branch is chosen by isConnectionEnabled, and the offline branch reads
                    // every stored trail that the local filter lets through.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final FilterQueryParams filters = fi.buildObjectForAPI();

                        // Add location filter if no communities was set up.
                        boolean isAtLeastOneCommunitySelected = filters.hasFilterWithFieldName("depart");
                        // Same location rule as asyncNearMeCount: an existing depart criterion is
                        // kept; otherwise a box around LocationReference is added when a reference
                        // exists, with the radius preference defaulting to 10000.
                        if (!isAtLeastOneCommunitySelected) {
                            Location dummyLocation = LocationReference.instance().getReference();
                            if (dummyLocation != null) {
                                long radiusValue = Long.parseLong(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
                                FilterCriteria fc = new FilterCriteria();
                                fc.setFilterType("base");
                                fc.setValue(BBOX.envelope(new  com.fenvelin.libs.maps.Location(dummyLocation.getLatitude(), dummyLocation.getLongitude()), radiusValue));
                                fc.setFieldType("geompoint");
                                fc.setFieldName("depart");
                                fc.setComparator("within");
                                filters.add(fc);
                            }
                        }

                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getTrails(qparams, filters, sorts, forMap);
                            }
                        }, client);
                        // Server pagination is merged into pi before conversion, so the caller's
                        // PageInfo is updated even if conversion then fails.
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        results = (ArrayList<Trail>) new TrailConverter()
                                        .convert(apiresults);
                    } else {
                            // Offline paging, filter and sort come from the ForLocalDatabase
                            // builders of the same objects, and the local result is merged into pi
                            // as well.
                            PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                            ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                            SortParams sorts = si.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getTrails(qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        // Offline conversion sets setOffline(true) and setDetailed(false); online
                        // conversion uses the converter defaults.
                        results = (ArrayList<Trail>) new TrailConverter()
                                .setOffline(true)
                                .setDetailed(false)
                                .convert(apiresults);

                    }
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Place counterpart of asyncTrails. The sort is checked against Pois and the filter against
     * Communities, the same depart-within-box rule applies online, and the local POI table is used
     * offline. Results are converted with PlaceConverter; offline only setOffline(true) is set.
     */
    public void asyncPlaces(final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Place> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final FilterQueryParams filters = fi.buildObjectForAPI();

                        // Add location filter if no communities was set up.
                        boolean isAtLeastOneCommunitySelected = filters.hasFilterWithFieldName("depart");
                        // The POI query uses the field name depart for its location criterion,
                        // exactly as the trail queries do.
                        if (!isAtLeastOneCommunitySelected) {
                            Location dummyLocation = LocationReference.instance().getReference();
                            if (dummyLocation != null) {
                                long radiusValue = Long.parseLong(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
                                FilterCriteria fc = new FilterCriteria();
                                fc.setFilterType("base");
                                fc.setValue(BBOX.envelope(new  com.fenvelin.libs.maps.Location(dummyLocation.getLatitude(), dummyLocation.getLongitude()), radiusValue));
                                fc.setFieldType("geompoint");
                                fc.setFieldName("depart");
                                fc.setComparator("within");
                                filters.add(fc);
                            }
                        }

                        final SortParams sorts = si.buildObjectForAPI();

                        // Get current location for location query.
                        Location lastKnownLocation = LocationReference.instance().getReference();

                        // getPois runs through the two-argument executor form with the forMap flag
                        // from the caller.
                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getPois(qparams, filters, sorts, forMap);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);

                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                        .convert(apiresults);

                    } else {
                        // Offline, pi gets the local pagination, just as online it gets the server
                        // pagination.
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getPois(qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .setOffline(true)
                                .convert(apiresults);
                    }
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Returns places for map display from the local database only, whatever the connectivity, with
     * the sort fixed to NONE and the filter checked against Pois.
     */
    public void asyncPlacesForMap(final int requestCode, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    SortInfo si = STSortInfo.NONE;
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Place> results;

                    // We take the latest Pois for map purpose.
                    PageInfo pi = new STPageInfo(200);
                    // A local STPageInfo(200) drives the query. Because it is created here, the
                    // merge below is not visible to the caller.
                    PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                    ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                    SortParams sorts = si.buildObjectForLocalDatabase();

                    PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getPois(qparams, filters, sorts);
                    pi.mergeWithPaginatedQueryResult(presults);
                    ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                    results = (ArrayList<Place>) new PlaceConverter()
                            .setOffline(true)
                            .convert(apiresults);


                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Fetches a page of a community's newsfeed in the app language, adding the last known
     * coordinates when the location manager reports them valid. Offline the method fails with
     * UnsupportedOperationException.
     */
    public void asyncNewsfeedsOfCommunity (final int requestCode, final int communityID, final Date date, final PageInfo pi, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<NewsfeedArticle> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        // Result counting is switched off on the paging object after it is built
                        // from pi, so the request differs from pi's own settings in that one
                        // respect.
                        qparams.setCountResults(false);
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();

                        // Get current location for location query.
                        Location lastKnownLocation = null;
                        // The last location is used only when isLastLocationValid() is true;
                        // otherwise the request carries no coordinates.
                        if (LocationManagerFactory.getLocationManager().isLastLocationValid()) {
                            lastKnownLocation = LocationManagerFactory.getLocationManager().getLastLocation();
                        }
                        PaginatedQueryResult presults;
                        // getCommunityNewsfeed has two overloads, without and with latitude and
                        // longitude. Both send the language code, read inside onExecute at call
                        // time.
                        if (lastKnownLocation == null) {
                            presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getCommunityNewsfeed(qparams, filters, communityID, App.getGlobalResources().getString(R.string.current_language_code));
                                }
                            }, client);
                        } else {
                            // The location is copied into a final local because the anonymous
                            // executor can only capture effectively final variables.
                            final Location lastKnownLocationFinal = lastKnownLocation;
                            presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getCommunityNewsfeed(qparams, filters, communityID, lastKnownLocationFinal.getLatitude(), lastKnownLocationFinal.getLongitude(), App.getGlobalResources().getString(R.string.current_language_code));
                                }
                            }, client);
                        }
                        pi.mergeWithPaginatedQueryResult(presults);

                        ArrayList apiresults = (ArrayList) presults.getResults();
                        // Raw types are used because the NewsfeedArticleConverter output is cast
                        // straight into the ArrayList of NewsfeedArticle.
                        results = (ArrayList) new NewsfeedArticleConverter().convert(apiresults);

                    } else {
                        throw new UnsupportedOperationException("Not yet implemented!");
                    }
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMyNewsfeeds", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the trails of one community and replies with a Bundle: data holds the Trail list and
     * dataID the community ID, which lets a receiver match the reply to its community. Online, the
     * bundle is also cached as trails_c<ID>.o. Offline, the local per-community query is used.
     */
    public void asyncTrailsOfCommunity (final int requestCode, final int communityID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Trail> results;

                    // Both branches validate first: si against Trails and fi against Trails, so
                    // invalid input never reaches the API or the database.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        GLog.i("logapi", "retrieving from API");
                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                // fi.buildObjectForAPI() is called inside onExecute, so every
                                // execution builds a fresh filter list from fi.
                                return client.getTrails(communityID, qparams, fi.buildObjectForAPI(), sorts, forMap);
                            }
                        }, client);

                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();

                        GLog.i("logapi", "converting trails");
                        // setCommunityID gives the converter the community context; the offline
                        // branch converts without it.
                        results = (ArrayList<Trail>) new TrailConverter().setCommunityID(communityID).convert(apiresults);
                        GLog.i("logapi", "trails converted");


                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", communityID);

                        GLog.i("logapi", "warnsuccess");
                        warnSuccess(requestCode, responseBundle);

                        GLog.i("logapi", "saving in cache");
                        // The cache wraps the response bundle as a parcelable under trails, so
                        // community 12 is cached as trails_c12.o.
                        Bundle cacheBundle = new Bundle();
                        cacheBundle.putParcelable("trails", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("trails_c" + communityID + ".o");
                        GLog.i("logapi", "saved");

                        // The online path has already replied, so it returns here and skips the
                        // shared reply block below, which only the offline branch reaches.
                        return;
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getTrailsForCommunity(communityID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        results = (ArrayList<Trail>) new TrailConverter()
                                .setOffline(true)
                                .setDetailed(false)
                                .convert(apiresults);
                    }
                    GLog.i("logapi", "warnsuccess");

                    // The offline reply uses the same data and dataID layout as the online one.
                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", communityID);

                    warnSuccess(requestCode, responseBundle);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrailsOfCommunity", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the places of one community in the best language from SityTripLanguageHelper and
     * replies with a Bundle of data and dataID. Community 0 means all places and uses the executor
     * with the global getPois overload. Any other ID uses the per-community overload directly on
     * the client. Online replies also carry filtersCount and are cached as places_c<ID>.o.
     */
    public void asyncPlacesOfCommunity (final int requestCode, final int communityID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Place> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        String bestLang = SityTripLanguageHelper.getBestLang();

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = null;

                        if (communityID == 0) {
                            // For community 0, the client's API level is set to production unless
                            // app.debug.server is set.
                            if (App.getPreferences().getString("app.debug.server", null) == null) client.setApiLevel(GLVBelveriaApiClient.API_LEVEL_PROD);
                            // bestLang is copied into a final so the anonymous executor can
                            // capture it.
                            final String finalBestLang = bestLang;
                            presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getPois(qparams, fi.buildObjectForAPI(), sorts, forMap, finalBestLang);
                                }
                            }, client);
                        } else {
                            // The per-community call is made directly on the client, outside the
                            // executor.
                            presults = client.getPois(communityID, qparams, fi.buildObjectForAPI(), sorts, forMap, bestLang);
                        }

                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();

                        PlaceConverter placeConverter = new PlaceConverter();
                            placeConverter.setCommunityID(communityID);
                        results = (ArrayList<Place>) placeConverter.convert(apiresults);

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", communityID);
                        // filtersCount is fi.getCriterias().size(), so a filter with two criteria
                        // gives 2. Only online replies include it, so a receiver has to treat it
                        // as optional.
                        responseBundle.putInt("filtersCount", fi.getCriterias().size());


                        warnSuccess(requestCode, responseBundle);

                        Bundle cacheBundle = new Bundle();
                        cacheBundle.putParcelable("places", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("places_c" + communityID + ".o");

                        return;
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        // Offline, the per-community POI table is queried, and conversion sets
                        // both setOffline(true) and setCommunityID.
                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getPoisForCommunity(communityID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .setOffline(true)
                                .setCommunityID(communityID)
                                .convert(apiresults);
                    }

                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", communityID);

                    warnSuccess(requestCode, responseBundle);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncPlacesOfCommunity", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the trails published by one user. The layout is the same as asyncTrailsOfCommunity,
     * with dataID set to the user ID and the cache file named trails_u<ID>.o.
     */
    public void asyncTrailsOfUser (final int requestCode, final int userID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Trail> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        GLog.i("logapi", "retrieving from API");
                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                // The user ID is sent as a decimal string, and the filter is
                                // rebuilt from fi on each execution.
                                return client.getUserTrails(""+userID, qparams, fi.buildObjectForAPI(), sorts, forMap);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();

                        GLog.i("logapi", "converting trails");
                        results = (ArrayList<Trail>) new TrailConverter().convert(apiresults);
                        GLog.i("logapi", "trails converted");

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", userID);

                        GLog.i("logapi", "warnsuccess");
                        warnSuccess(requestCode, responseBundle);

                        GLog.i("logapi", "saving in cache");
                        Bundle cacheBundle = new Bundle();
                        cacheBundle.putParcelable("trails", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("trails_u" + userID + ".o");
                        GLog.i("logapi", "saved");

                        return;
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        // Offline, the user's trails come from getTrailsForUser and are converted
                        // non-detailed.
                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getTrailsForUser(userID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        results = (ArrayList<Trail>) new TrailConverter()
                                .setOffline(true)
                                .setDetailed(false)
                                .convert(apiresults);
                    }
                    GLog.i("logapi", "warnsuccess");

                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", userID);

                    warnSuccess(requestCode, responseBundle);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrailsOfUser", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Place counterpart of asyncTrailsOfUser: validation against Pois, getUserPois online with the
     * reply cached as places_u<ID>.o, getPoisForUser offline, and a data plus dataID Bundle in
     * both cases.
     */
    public void asyncPlacesOfUser (final int requestCode, final int userID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Place> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getUserPois(""+userID, qparams, fi.buildObjectForAPI(), sorts, forMap);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .convert(apiresults);


                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", userID);

                        warnSuccess(requestCode, responseBundle);

                        Bundle cacheBundle = new Bundle();
                        cacheBundle.putParcelable("places", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("places_u" + userID + ".o");

                        return;
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();


                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getPoisForUser(userID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .setOffline(true)
                                .convert(apiresults);
                    }


                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", userID);

                    warnSuccess(requestCode, responseBundle);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncPlacesOfUser", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }



    /**
     * Lists one user's folders. Online, a SityAPIException yields an empty list, and the success
     * payload is the bare list. Offline, the local folders are converted and sent inside a Bundle
     * with data and dataID, so receivers see two payload shapes.
     */
    public void asyncFoldersOfUser (final int requestCode, final int userID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                // si and fi are null-checked only for validation; both branches below call methods
                // on pi, si and fi directly.
                try {
                    // Check validity
                    if (si != null && !si.isValidForObject(Folders.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (fi != null && !fi.isValidForObject(Folders.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Folder> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        try {
                            GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                            final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                            final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();
                            final SortParams sorts = si.buildObjectForAPI();

                            PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getUserFolders("" + userID, qparams, filters, sorts);
                                }
                            }, client);
                            pi.mergeWithPaginatedQueryResult(presults);
                            ArrayList<Folders> apiresults = (ArrayList<Folders>) presults.getResults();
                            results = (ArrayList<Folder>) new FolderConverter().convert(apiresults);
                        } catch (SityAPIException e) {
                            // Online, any API error becomes an empty list reported as success, not
                            // warnError; exceptions of other types still reach the outer catch.
                            results = new ArrayList<Folder>();
                        }
                        warnSuccess(requestCode, results);
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getFoldersForUser(userID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Folders> apiresults = (ArrayList<Folders>) presults.getResults();
                        results = (ArrayList<Folder>) new FolderConverter()
                                .setOffline(true)
                                .convert(apiresults);

                        GLog.i("logapi", "warnsuccess");

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", userID);

                        warnSuccess(requestCode, responseBundle);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncFoldersOfUser", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the trails of a folder in a data plus dataID Bundle, cached online as trails_l<ID>.o.
     * Folder ID -1 is the on-device folder built by asyncMyFolders and is served by
     * asyncOfflineTrails, whose reply is a plain list, not a Bundle.
     */
    public void asyncTrailsOfFolder (final int requestCode, final int folderID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        // The -1 redirect happens on the calling thread before any worker starts;
        // asyncOfflineTrails starts its own thread.
        if (folderID == -1) {
            asyncOfflineTrails(requestCode, pi, si, fi);
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Trail> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        GLog.i("logapi", "retrieving from API");
                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                // getFolderTrails receives the folder ID, the paging, a filter
                                // rebuilt on each execution, the sort and forMap.
                                return client.getFolderTrails(folderID, qparams, fi.buildObjectForAPI(), sorts, forMap);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();

                        GLog.i("logapi", "converting trails");
                        results = (ArrayList<Trail>) new TrailConverter().convert(apiresults);
                        GLog.i("logapi", "trails converted");

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", folderID);

                        GLog.i("logapi", "warnsuccess");
                        warnSuccess(requestCode, responseBundle);

                        GLog.i("logapi", "saving in cache");
                        Bundle cacheBundle = new Bundle();
                        cacheBundle.putParcelable("trails", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("trails_l" + folderID + ".o");
                        GLog.i("logapi", "saved");

                        return;
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        // Offline, the folder's stored trails come from getTrailsForFolder.
                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getTrailsForFolder(folderID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        results = (ArrayList<Trail>) new TrailConverter()
                                .setOffline(true)
                                .setDetailed(false)
                                .convert(apiresults);
                    }
                    GLog.i("logapi", "warnsuccess");

                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", folderID);

                    warnSuccess(requestCode, responseBundle);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrailsOfUser", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Place counterpart of asyncTrailsOfFolder: -1 is delegated to asyncOfflinePlaces, and other
     * folders use getFolderPois online (cached as places_l<ID>.o) or getPoisForFolder offline.
     */
    public void asyncPlacesOfFolder (final int requestCode, final int folderID, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {

        if (folderID == -1) {
            asyncOfflinePlaces(requestCode, pi, si, fi);
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Place> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getFolderPois(folderID, qparams, fi.buildObjectForAPI(), sorts, forMap);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .convert(apiresults);


                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelableArrayList("data", results);
                        responseBundle.putInt("dataID", folderID);

                        warnSuccess(requestCode, responseBundle);

                        Bundle cacheBundle = new Bundle();
                        cacheBundle.putParcelable("places", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("places_l" + folderID + ".o");

                        return;
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();


                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getPoisForFolder(folderID, qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .setOffline(true)
                                .convert(apiresults);
                    }


                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", folderID);

                    warnSuccess(requestCode, responseBundle);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncPlacesOfUser", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the signed-in user's trails: online through getMyTrails with the executor flag true,
     * offline through the local getMyTrails. The reply is the plain list, not a Bundle.
     */
    public void asyncMyTrails (final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Trail> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getMyTrails(qparams, filters, sorts, forMap);
                            }
                        }, client, true);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        results = (ArrayList<Trail>) new TrailConverter()
                                .convert(apiresults);
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getMyTrails(qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                        results = (ArrayList<Trail>) new TrailConverter()
                                .setOffline(true)
                                .setDetailed(false)
                                .convert(apiresults);

                    }

                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the signed-in user's places like asyncMyTrails, with getMyPois online and offline; the
     * reply is the plain list.
     */
    public void asyncMyPlaces (final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi, final boolean forMap) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Place> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getMyPois(qparams, filters, sorts, forMap);
                            }
                        }, client, true);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .convert(apiresults);
                    } else {
                        PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                        ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                        SortParams sorts = si.buildObjectForLocalDatabase();

                        PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getMyPois(qparams, filters, sorts);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                        results = (ArrayList<Place>) new PlaceConverter()
                                .setOffline(true)
                                .convert(apiresults);

                    }

                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the user's folders with a synthetic on-device folder appended. That folder has ID -1,
     * alias offline, is not synced, takes its name from the stored_on_device string, and gets its
     * trail and place counts from the local database; it is first sent alone through warnInfo.
     * Server folders are fetched only when the device is online and an account exists.
     */
    public void asyncMyFolders (final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Folder myFoldersFolder = new Folder();
                    myFoldersFolder.setName(App.getGlobalResources().getString(R.string.stored_on_device));
                    // -1 is the marker the folder methods check. asyncTrailsOfFolder and
                    // asyncPlacesOfFolder redirect it to local storage, asyncAddObjectToFolder and
                    // asyncRemoveObjectToFolder hand it to the download controller, and
                    // asyncChangeSharableStatus refuses to share it.
                    myFoldersFolder.setID(-1);
                    myFoldersFolder.setAlias("offline");
                    myFoldersFolder.setSynced(false);

                    // The counts use COUNT_ONLY local paging with an empty filter list and no
                    // sort, so they cover all stored trails and all stored places.
                    PaginatedQueryParams countParams = STPageInfo.COUNT_ONLY.buildObjectForLocalDatabase();
                    ArrayList<FilterCriteria> countFilters = new ArrayList<>();
                    SortParams countSorts = STSortInfo.NONE.buildObjectForLocalDatabase();
                    myFoldersFolder.setTrailCount(DatabaseHelper.getDataDatabase().getTrails(countParams, countFilters, countSorts).getTotalResults());
                    myFoldersFolder.setPlaceCount(DatabaseHelper.getDataDatabase().getPois(countParams, countFilters, countSorts).getTotalResults());
                    // warnInfo fires before validation, so even a request with an invalid si or fi
                    // delivers the on-device folder before its warnError.
                    warnInfo(requestCode, myFoldersFolder);

                    // Check validity
                    if (!si.isValidForObject(Folders.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Folders.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Folder> results;

                    // Both a connection and an account are required; otherwise the reply is just
                    // the on-device folder, not an error.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() && GLVSityAccountDataManager.instance().hasAccount()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getMyFolders(qparams, filters, sorts);
                            }
                        }, client, true);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Folders> apiresults = (ArrayList<Folders>) presults.getResults();
                        results = (ArrayList<Folder>) new FolderConverter().convert(apiresults);
                        // The on-device folder is appended after the server folders, so it is the
                        // last item on both branches.
                        results.add(myFoldersFolder); // Add locally stored folder.
                    } else {
                        results = new ArrayList<Folder>();
                        results.add(myFoldersFolder); // Add locally stored folder.
                    }

                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMyFolders", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Fetches a page of the newsfeed using one of four calls. With an account it uses the personal
     * getNewsfeed; without one, the community newsfeed for community 1 with the executor flag
     * false. Each is sent with or without coordinates, depending on whether the last location is
     * valid. Offline it reports UnsupportedOperationException directly.
     */
    public void asyncMyNewsfeeds (final int requestCode, final Date date, final PageInfo pi, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<NewsfeedArticle> results;

                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        qparams.setCountResults(false);
                        final ArrayList<FilterCriteria> filters = fi.buildObjectForAPI();

                        // Get current location for location query.
                        Location lastKnownLocation = null;
                        if (LocationManagerFactory.getLocationManager().isLastLocationValid()) {
                            lastKnownLocation = LocationManagerFactory.getLocationManager().getLastLocation();
                        }
                        PaginatedQueryResult presults;
                        if (lastKnownLocation == null) {
                            // With an account the executor flag is true; without one, the feed for
                            // community ID 1 is requested with false.
                            if (GLVSityAccountDataManager.instance().hasAccount()) {
                                presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getNewsfeed(qparams, filters, App.getGlobalResources().getString(R.string.current_language_code));
                                    }
                                }, client, true);
                            } else {
                                presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getCommunityNewsfeed(qparams, filters, 1, App.getGlobalResources().getString(R.string.current_language_code));
                                    }
                                }, client, false);
                            }
                        } else {
                            final Location lastKnownLocationFinal = lastKnownLocation;
                            if (GLVSityAccountDataManager.instance().hasAccount()) {
                                presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getNewsfeed(qparams, filters, lastKnownLocationFinal.getLatitude(), lastKnownLocationFinal.getLongitude(), App.getGlobalResources().getString(R.string.current_language_code));
                                    }
                                }, client, true);
                            } else {
                                presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getCommunityNewsfeed(qparams, filters, 1, lastKnownLocationFinal.getLatitude(), lastKnownLocationFinal.getLongitude(), App.getGlobalResources().getString(R.string.current_language_code));
                                    }
                                }, client, false);
                            }
                        }

                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList apiresults = (ArrayList) presults.getResults();
                        results = (ArrayList) new NewsfeedArticleConverter()
                                .convert(apiresults);


                    } else {
                        // Offline, the error is sent directly and the method returns, skipping the
                        // warnSuccess below.
                        warnError(requestCode, new UnsupportedOperationException());
                        return;
                    }
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMyNewsfeeds", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Loads a trail's full details plus its latest reviews and the viewer's own review. A trail
     * not stored on the device is fetched from the API when online and cached as trail_<ID>.o. A
     * stored trail, or any trail while offline, is read from the database; when online and the ID
     * is positive, its status and reviews are also refreshed from the API. A pending review task
     * takes priority over the server's copy of the viewer's review.
     */
    public void asyncTrailDetails(final int requestCode, final long trailID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Trail trail = null;

                    // If connection, open the information from the internet every time, except if the trail is stored on the device.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() && !DatabaseHelper.getDataDatabase().isTrailExists(trailID)) {
                        // Online and not stored: getTrailDetails goes through the executor with
                        // the flag false, and conversion uses the online converter defaults.
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final Trails entityTrail = (Trails) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getTrailDetails((int)trailID);
                            }
                        }, client, false);
                        trail = new TrailConverter().convert(entityTrail);


                        // Reviews are requested with STPageInfo(1, 4, 0, null) paging, sorted by
                        // dateVote descending.
                        PaginatedQueryParams qp = new STPageInfo(1, 4, 0, null).buildObjectForAPI();
                        SortParams sp = new STSortInfo("dateVote", "desc").buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = new ArrayList<FilterCriteria>();
                        User u = UserAuth.authenticatedUser();
                        // When someone is signed in, their own reviews are excluded through an
                        // idUser neq criterion, because their review is loaded separately below.
                        if (u != null) {
                            int userId = (int) u.getID();
                            filters.add(new FilterCriteria("base", "idUser", "numeric", "neq", new Integer(userId)));
                        }

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getTrailReviews(qp, filters, sp, (int)trailID);
                            }
                        }, client);
                        ArrayList<Reviews> apiresults = (ArrayList<Reviews>) presults.getResults();
                        ReviewConverter reviewConverter = new ReviewConverter();
                        ArrayList<Review> reviews = (ArrayList<Review>) reviewConverter.convert(apiresults);
                        // The reviews are attached to the trail's details object, so this step
                        // relies on conversion having produced non-null details.
                        trail.getDetails().setLastReviews(reviews);


                        // A queued sendReview task for this trail is one that asyncSendComment
                        // stored after a failed send. It is shown as the viewer's review instead
                        // of asking the server.
                        FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                                .getFutureAPITask("sendReview", "trail", "" + trail.getID());
                        if (futureReview != null) {
                            Review userR = new Review();
                            userR.setEditionDate(null);
                            userR.setAuthor(UserAuth.authenticatedUser());
                            // data3 holds the note as text: the literal string null means no note,
                            // and any other value is parsed as an integer, so 4 becomes note 4.
                            // data4 holds the comment.
                            String r = futureReview.getData3();
                            if (r.equals("null")) userR.setNote(null);
                            else userR.setNote(Integer.parseInt(r));
                            userR.setComment(futureReview.getData4());
                            trail.getDetails().setUserReview(userR);

                            // With a pending review, the download service, if it is running, is
                            // asked to run its waiting tasks, which gives the queued review
                            // another chance to be sent.
                            DataDownloadService service = (DataDownloadService) ServiceRunner.getRunner(DataDownloadService.class).getService();
                            if (service != null) {
                                service.startWaitingTasks();
                            }
                        } else {
                            // No pending task: the viewer's review is requested from the server
                            // with the executor flag true.
                            Reviews r = null;
                            try {
                                r = (Reviews) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getMyReviewForObject(entityTrail);
                                    }
                                }, client, true);
                            } catch (SityAPIUnauthorizedAccessException e) {
                                // If we have NOT the correct rights, the get rating API is going to through an unauthorized exception.
                            } catch (SityAPIException e) {
                                // SityAPIUnauthorizedAccessException is ignored. Among other
                                // SityAPIExceptions, only one whose cause is itself a
                                // SityAPIException with an error code other than 3000 is rethrown
                                // to the outer catch; a cause with code 3000, or any other cause,
                                // is ignored and r stays null.
                                if (e.getCause() instanceof SityAPIException) {
                                    if (((SityAPIException)e.getCause()).getErrorCode() != 3000) {
                                        throw e;
                                    }
                                }
                            }
                            // Without a review from either source, the trail's userReview stays as
                            // the converter produced it.
                            if (r != null) {
                                Review userR = reviewConverter.convert(r);
                                trail.getDetails().setUserReview(userR);
                            }
                        }

                        // The reply goes out before the trail is cached as trail_<ID>.o under the
                        // key trail.
                        warnSuccess(requestCode, trail);

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelable("trail", trail);
                        DataCache cache = new DataCache();
                        cache.setBundle(responseBundle);
                        cache.toCache("trail_" + trailID + ".o");
                    } else {
                        // Get details from offline source
                        Trails entityTrail = DatabaseHelper.getDataDatabase().getTrailDetails(trailID);
                        // Stored trail, or no connection: the database copy is converted in
                        // offline mode.
                        trail = new TrailConverter().setOffline(true).convert(entityTrail);

                        ReviewConverter reviewConverter = new ReviewConverter();

                        // Get last reviews
                        if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() && trailID > 0) {

                            // Only a positive trailID triggers these network calls; 0 or a
                            // negative ID uses the stored data alone. The status is refreshed
                            // first, with 3 as the second argument. On success it is written both
                            // to the stored entity and to the trail's visibility; a failure is
                            // ignored and the stored status stays.
                            String status = null;
                            GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                            try {
                                status = (String) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getTrailStatus((int)trailID, 3);
                                    }
                                }, client);
                                entityTrail.setStatus(status);

                                DatabaseHelper.getDataDatabase().updateTrails(entityTrail);
                                trail.setVisibility(status);
                            } catch (SityAPIException e) {

                            }

                            // Review loading has its own try, so a SityAPIException here leaves
                            // lastReviews as converted from the database instead of failing the
                            // whole call.
                            try {
                                PaginatedQueryParams qp = new STPageInfo(1, 4, 0, null).buildObjectForAPI();
                                SortParams sp = new STSortInfo("dateVote", "desc").buildObjectForAPI();
                                final ArrayList<FilterCriteria> filters = new ArrayList<FilterCriteria>();
                                User u = UserAuth.authenticatedUser();
                                if (u != null) {
                                    int userId = (int) u.getID();
                                    filters.add(new FilterCriteria("base", "idUser", "numeric", "neq", new Integer(userId)));
                                }


                                GLVSityAPIExecutor.Executor executor = new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getTrailReviews(qp, filters, sp, (int)trailID);
                                    }
                                };

                                PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(executor, client);
                                ArrayList<Reviews> apiresults = (ArrayList<Reviews>) presults.getResults();
                                ArrayList<Review> reviews = (ArrayList<Review>) reviewConverter.convert(apiresults);
                                trail.getDetails().setLastReviews(reviews);
                            } catch (SityAPIException e) {

                            }

                            // Get current user rating
                            FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                                    .getFutureAPITask("sendReview", "trail", "" + trail.getID());

                            // Same pending-review rule as the online path, including asking the
                            // download service to run its waiting tasks.
                            if (futureReview != null) {
                                Review userR = new Review();
                                userR.setEditionDate(null);
                                userR.setAuthor(UserAuth.authenticatedUser());
                                String r = futureReview.getData3();
                                if (r.equals("null")) userR.setNote(null);
                                else userR.setNote(Integer.parseInt(r));
                                userR.setComment(futureReview.getData4());
                                trail.getDetails().setUserReview(userR);

                                DataDownloadService service = (DataDownloadService) ServiceRunner.getRunner(DataDownloadService.class).getService();
                                if (service != null) {
                                    service.startWaitingTasks();
                                }
                            } else {
                                Reviews r = null;
                                try {
                                    r = (Reviews) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                        @Override
                                        public Object onExecute(int tryOccurence) throws SityAPIException {
                                            return client.getMyReviewForObject(entityTrail);
                                        }
                                    }, client, true);
                                } catch (SityAPIUnauthorizedAccessException e) {
                                    // If we have NOT the correct rights, the get rating API is going to through an unauthorized exception.
                                } catch (SityAPIException e) {
                                    if (e.getCause() instanceof SityAPIException) {
                                        if (((SityAPIException)e.getCause()).getErrorCode() != 3000) {
                                            throw e;
                                        }
                                    }
                                }
                                if (r != null) {
                                    Review userR = reviewConverter.convert(r);
                                    trail.getDetails().setUserReview(userR);
                                }
                            }
                        } else {
                            // Get current user rating
                            FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                                    .getFutureAPITask("sendReview", "trail", "" + trail.getID());

                            // Offline, only a pending review task can supply the viewer's review,
                            // and the download service is not called here.
                            if (futureReview != null) {
                                Review userR = new Review();
                                userR.setEditionDate(null);
                                userR.setAuthor(UserAuth.authenticatedUser());
                                String r = futureReview.getData3();
                                if (r.equals("null")) userR.setNote(null);
                                else userR.setNote(Integer.parseInt(r));
                                userR.setComment(futureReview.getData4());
                                trail.getDetails().setUserReview(userR);
                            }
                        }

                        warnSuccess(requestCode, trail);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrailDetails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Sends a recorded trace to the maps client's snap call, with the engine, accuracy and
     * direction taken from the download behavior. The SSO token is set on the maps client before
     * the request, and whatever snap returns becomes the success payload.
     */
    public void asyncTraceOptimize(int requestCode, Trace trace, TrailDownloadBehavior behavior) {
        Runnable runnable = () -> {
            try {
                GLVMapsApiClient client = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                client.setUserSSOToken(GLVSityAccountDataManager.instance().getAuthTokenSynchronous());
                String engine = TrailDownloadBehavior.engineOf(behavior);
                int accuracy = TrailDownloadBehavior.accuracyOf(behavior);
                boolean reversed = TrailDownloadBehavior.inverseOf(behavior);
                // The uniform interval comes from a debug preference stored as a string,
                // defaulting to 10; a non-numeric value throws into warnError.
                int interval = Integer.parseInt(App.getPreferences().getString("app.debug.snappingEngine.uniform", "10"));
                LocationPath lp = trace.toLocationPath();
                // When the behavior asks for the inverse direction, the path is reversed before
                // sending, so the server receives the trace starting from its end.
                if (reversed) {
                    lp = lp.reversedLocationPath();
                }
                String language = App.getGlobalResources().getString(R.string.current_language_code);
                // The two true arguments and the language code are passed unchanged to snap.
                warnSuccess(requestCode, client.snap(lp, engine, accuracy, interval, true, true, language));
            } catch (Exception e) {
                warnError(requestCode, e);
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Fetches a page of a trail's reviews with the caller's paging, sort and filter. It replies
     * with a Bundle of data and dataID (the trail ID cast to int), then caches it as
     * reviews_trail_<ID>.o. Offline it reports IllegalAccessException.
     */
    public void asyncReviewsOfTrail(final int requestCode, final long trailID, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Reviews.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Reviews.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Review> results;

                    // Request api
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getTrailReviews(qparams, fi.buildObjectForAPI(), sorts, (int)trailID);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Reviews> apiresults = (ArrayList<Reviews>) presults.getResults();
                        ReviewConverter reviewConverter = new ReviewConverter();
                        results = (ArrayList<Review>) reviewConverter.convert(apiresults);
                    } else {
                        // This exception is thrown, so it reaches the caller through the catch as
                        // warnError.
                        throw new IllegalAccessException("Not yet implemented!");
                    }

                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", (int) trailID);

                    warnSuccess(requestCode, responseBundle);

                    // Every successful reply is cached, since this method has no offline path; the
                    // bundle is nested under reviews.
                    Bundle cacheBundle = new Bundle();
                    cacheBundle.putParcelable("reviews", responseBundle);
                    DataCache cache = new DataCache();
                    cache.setBundle(cacheBundle);
                    cache.toCache("reviews_trail_" + trailID + ".o");
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncReviewsOfTrail", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Returns only a trail's trace, together with its ID, in a Bundle. A trail not stored on the
     * device is fetched online and the bundle cached as trail_trace_<ID>.o; otherwise the stored
     * trail is used. A missing trace on the online path produces a NullPointerException sent
     * through warnError.
     */
    public void asyncTrailTrace(final int requestCode, final long trailID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Trail trail = null;

                    // If connection, open the information from the internet, except if the trail is stored on the device.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() && !DatabaseHelper.getDataDatabase().isTrailExists(trailID)) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final Trails entityTrail = (Trails) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getTrailDetails((int)trailID);
                            }
                        }, client);
                        trail = new TrailConverter().convert(entityTrail);

                        // The missing trace is reported and the method returns, so nothing is
                        // cached for that trail.
                        if (trail.getDetails().getTrace() == null) {
                            NullPointerException e = new NullPointerException("Trace is not available");
                            warnError(requestCode, e);
                            return;
                        }


                        // Sending response bundle
                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelable("trace", trail.getDetails().getTrace());
                        responseBundle.putInt("id", (int)trail.getID());

                        // Warning UI
                        warnSuccess(requestCode, responseBundle);


                        Bundle cacheBundle = new Bundle();
                        // The cache holds the response bundle as a nested Bundle under bundle.
                        cacheBundle.putBundle("bundle", responseBundle);
                        DataCache cache = new DataCache();
                        cache.setBundle(cacheBundle);
                        cache.toCache("trail_trace_" + trailID + ".o");
                    } else {
                        // Get details from offline source
                        Trails entityTrail = DatabaseHelper.getDataDatabase().getTrailDetails(trailID);
                        trail = new TrailConverter().setOffline(true).convert(entityTrail);

                        // Sending response bundle
                        Bundle responseBundle = new Bundle();
                        // Offline, the trace is put into the bundle exactly as the stored trail
                        // provides it.
                        responseBundle.putParcelable("trace", trail.getDetails().getTrace());
                        responseBundle.putInt("id", (int)trail.getID());

                        // Warning UI
                        warnSuccess(requestCode, responseBundle);
                    }

                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncTrailTrace", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Place counterpart of asyncTrailDetails. A place not stored on the device is fetched online
     * in the best language, with its latest reviews and the viewer's review, and cached as
     * place_<ID>.o. A stored place, or any place offline, comes from the database and, when
     * online, gets its reviews refreshed.
     */
    public void asyncPlaceDetails(final int requestCode, final long placeID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Place place = null;


                    // Take from the API unless the place is stored on the device.
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled() && !DatabaseHelper.getDataDatabase().isPoiExists(placeID)) {
                        // The best language is resolved before the request and captured by the
                        // executor body.
                        String bestLang = SityTripLanguageHelper.getBestLang();

                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final Pois entityPlace = (Pois) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getPoiDetails((int)placeID, bestLang);
                            }
                        }, client);
                        place = new PlaceConverter().convert(entityPlace);

                        PaginatedQueryParams qp = new STPageInfo(1, 4, 0, null).buildObjectForAPI();
                        SortParams sp = new STSortInfo("dateVote", "desc").buildObjectForAPI();
                        final ArrayList<FilterCriteria> filters = new ArrayList<FilterCriteria>();
                        User u = UserAuth.authenticatedUser();
                        if (u != null) {
                            int userId = (int) u.getID();
                            filters.add(new FilterCriteria("base", "idUser", "numeric", "neq", new Integer(userId)));
                        }

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getPoiReviews(qp, filters, sp, (int)placeID);
                            }
                        }, client);
                        ArrayList<Reviews> apiresults = (ArrayList<Reviews>) presults.getResults();
                        ReviewConverter reviewConverter = new ReviewConverter();
                        ArrayList<Review> reviews = (ArrayList<Review>) reviewConverter.convert(apiresults);
                        // The latest reviews use STPageInfo(1, 4, 0, null) sorted by dateVote
                        // descending, excluding the signed-in user's own through idUser neq.
                        place.getDetails().setLastReviews(reviews);

                        FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                                .getFutureAPITask("sendReview", "place", "" + place.getID());
                        // A pending sendReview task for the place is shown as the viewer's review.
                        // Unlike the trail path, the download service is not called here.
                        if (futureReview != null) {
                            Review userR = new Review();
                            userR.setEditionDate(null);
                            userR.setAuthor(UserAuth.authenticatedUser());
                            String r = futureReview.getData3();
                            if (r.equals("null")) userR.setNote(null);
                            else userR.setNote(Integer.parseInt(r));
                            userR.setComment(futureReview.getData4());
                            place.getDetails().setUserReview(userR);
                        } else {

                            Reviews r = null;
                            try {
                                r = (Reviews) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                    @Override
                                    public Object onExecute(int tryOccurence) throws SityAPIException {
                                        return client.getMyReviewForObject(entityPlace);
                                    }
                                }, client, true);
                            } catch (SityAPIUnauthorizedAccessException e) {
                                // If we have NOT the correct rights, the get rating API is going to through an unauthorized exception.
                            } catch (SityAPIException e) {
                                if (e.getCause() instanceof SityAPIException) {
                                    if (((SityAPIException)e.getCause()).getErrorCode() != 3000) {
                                        throw e;
                                    }
                                }
                            }
                            if (r != null) {
                                Review userR = reviewConverter.convert(r);
                                place.getDetails().setUserReview(userR);
                            }
                        }

                        warnSuccess(requestCode, place);

                        Bundle responseBundle = new Bundle();
                        responseBundle.putParcelable("place", place);
                        DataCache cache = new DataCache();
                        cache.setBundle(responseBundle);
                        cache.toCache("place_" + placeID + ".o");
                    } else {
                        // Get details from offline source
                        Pois entityPlace = DatabaseHelper.getDataDatabase().getPoiDetails(placeID);
                        place = new PlaceConverter().setOffline(true).convert(entityPlace);

                        // When online, the stored place's reviews and the viewer's review are
                        // refreshed. Unlike the trail path, there is no inner try around the
                        // reviews request, so its failure fails the whole call.
                        if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                            GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());



                            PaginatedQueryParams qp = new STPageInfo(1, 4, 0, null).buildObjectForAPI();
                            SortParams sp = new STSortInfo("dateVote", "desc").buildObjectForAPI();
                            final ArrayList<FilterCriteria> filters = new ArrayList<FilterCriteria>();
                            // Here the excluded user ID is read from the app.user.id preference,
                            // defaulting to -2, and the idUser neq criterion is added in every
                            // case.
                            int userId = App.getPreferences().getInt("app.user.id", -2);
                            filters.add(new FilterCriteria("base", "idUser", "numeric", "neq", new Integer(userId)));

                            PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getPoiReviews(qp, filters, sp, (int)placeID);
                                }
                            }, client);
                            ArrayList<Reviews> apiresults = (ArrayList<Reviews>) presults.getResults();
                            ReviewConverter reviewConverter = new ReviewConverter();
                            ArrayList<Review> reviews = (ArrayList<Review>) reviewConverter.convert(apiresults);
                            place.getDetails().setLastReviews(reviews);


                            FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                                    .getFutureAPITask("sendReview", "place", "" + place.getID());
                            if (futureReview != null) {
                                Review userR = new Review();
                                userR.setEditionDate(null);
                                userR.setAuthor(UserAuth.authenticatedUser());
                                String r = futureReview.getData3();
                                if (r.equals("null")) userR.setNote(null);
                                else userR.setNote(Integer.parseInt(r));
                                userR.setComment(futureReview.getData4());
                                place.getDetails().setUserReview(userR);
                            } else {
                                Reviews r = null;
                                try {
                                    r = (Reviews) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                        @Override
                                        public Object onExecute(int tryOccurence) throws SityAPIException {
                                            return client.getMyReviewForObject(entityPlace);
                                        }
                                    }, client, true);
                                } catch (SityAPIUnauthorizedAccessException e) {
                                    // If we have NOT the correct rights, the get rating API is going to through an unauthorized exception.
                                } catch (SityAPIException e) {
                                    if (e.getCause() instanceof SityAPIException) {
                                        if (((SityAPIException)e.getCause()).getErrorCode() != 3000) {
                                            throw e;
                                        }
                                    }
                                }
                                if (r != null) {
                                    Review userR = reviewConverter.convert(r);

                                    place.getDetails().setUserReview(userR);
                                }
                            }
                        } else {
                            // Get current user rating
                            FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                                    .getFutureAPITask("sendReview", "place", "" + place.getID());
                            // Offline, only a pending task can supply the viewer's review.
                            if (futureReview != null) {
                                Review userR = new Review();
                                userR.setEditionDate(null);
                                userR.setAuthor(UserAuth.authenticatedUser());
                                String r = futureReview.getData3();
                                if (r.equals("null")) userR.setNote(null);
                                else userR.setNote(Integer.parseInt(r));
                                userR.setComment(futureReview.getData4());
                                place.getDetails().setUserReview(userR);
                            }
                        }

                        warnSuccess(requestCode, place);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncPlaceDetails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Place counterpart of asyncReviewsOfTrail using getPoiReviews, with the reply bundle cached
     * as reviews_place_<ID>.o. Offline it reports IllegalAccessException.
     */
    public void asyncReviewsOfPlace(final int requestCode, final long placeID, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Reviews.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Reviews.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    ArrayList<Review> results;

                    // Request api
                    if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        final PaginatedQueryParams qparams = pi.buildObjectForAPI();
                        final SortParams sorts = si.buildObjectForAPI();

                        PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                return client.getPoiReviews(qparams, fi.buildObjectForAPI(), sorts, (int)placeID);
                            }
                        }, client);
                        pi.mergeWithPaginatedQueryResult(presults);
                        ArrayList<Reviews> apiresults = (ArrayList<Reviews>) presults.getResults();
                        ReviewConverter reviewConverter = new ReviewConverter();
                        results = (ArrayList<Review>) reviewConverter.convert(apiresults);
                    } else {
                        throw new IllegalAccessException("Not yet implemented!");
                    }


                    Bundle responseBundle = new Bundle();
                    responseBundle.putParcelableArrayList("data", results);
                    responseBundle.putInt("dataID", (int) placeID);

                    // Warning UI
                    warnSuccess(requestCode, responseBundle);

                    Bundle cacheBundle = new Bundle();
                    cacheBundle.putParcelable("reviews", responseBundle);
                    DataCache cache = new DataCache();
                    cache.setBundle(cacheBundle);
                    cache.toCache("reviews_place_" + placeID + ".o");
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncReviewsOfTrail", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }




    /**
     * Lists the trails stored on the device, reading only the local database, and replies with the
     * plain converted list. asyncTrailsOfFolder routes folder -1 here.
     */
    @Deprecated
    public void asyncOfflineTrails(final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Trails.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                    ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                    SortParams sorts = si.buildObjectForLocalDatabase();

                    PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getTrails(qparams, filters, sorts);
                    pi.mergeWithPaginatedQueryResult(presults);
                    ArrayList<Trails> apiresults = (ArrayList<Trails>) presults.getResults();
                    ArrayList<Trail> results = (ArrayList<Trail>) new TrailConverter().setOffline(true).setDetailed(false).convert(apiresults);

                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncOfflineTrails", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lists the places stored on the device from the local database and replies with the plain
     * list. asyncPlacesOfFolder routes folder -1 here. The sort is checked against Pois and the
     * filter against Communities.
     */
    @Deprecated
    public void asyncOfflinePlaces(final int requestCode, final PageInfo pi, final SortInfo si, final FilterInfo fi) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Check validity
                    if (!si.isValidForObject(Pois.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be sorted this way");
                    }
                    if (!fi.isValidForObject(Communities.class)) {
                        throw new IllegalArgumentException("This kind of request cannot be filtered this way");
                    }

                    PaginatedQueryParams qparams = pi.buildObjectForLocalDatabase();
                    ArrayList<FilterCriteria> filters = fi.buildObjectForLocalDatabase();
                    SortParams sorts = si.buildObjectForLocalDatabase();

                    PaginatedQueryResult presults = DatabaseHelper.getDataDatabase().getPois(qparams, filters, sorts);
                    pi.mergeWithPaginatedQueryResult(presults);
                    ArrayList<Pois> apiresults = (ArrayList<Pois>) presults.getResults();
                    ArrayList<Place> results = (ArrayList<Place>) new PlaceConverter().setOffline(true).convert(apiresults);

                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncOfflinePlaces", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Get a list of areas stored for offline use by the application
     * @param requestCode The request code execution
     */
    public void asyncOfflineAreas(final int requestCode) {
        // The offline area methods read the map database rather than the data database, and they
        // log at warning level under the AppDataManager tag.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    List<MapIndex> mapIndices = DatabaseHelper.getMapDatabase().getMapIndices();

                    // Convert to areas
                    AreaDownloadConverter areaDownloadConverter = new AreaDownloadConverter();
                    ArrayList<AreaDownload> areas = new ArrayList<AreaDownload>();
                    for (int i=0; i<mapIndices.size(); i++) {
                        MapIndex mapIndice = mapIndices.get(i);
                        // Entries whose action equals 4 are left out of the list.
                        // asyncOfflineAreaDetails does not apply this check, so an entry skipped
                        // here can still be converted when asked for by its identifier.
                        if (mapIndice.getAction() == 4) continue; // Skip indices marked with action 4.

                        AreaDownload area = areaDownloadConverter.convert(mapIndice);
                        areas.add(area);
                    }

                    warnSuccess(requestCode, areas);
                } catch (Exception e) {
                    GLog.w("AppDataManager", "GLVError on asyncOfflineAreas()", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Get information about one stored area on device.
     * @param requestCode The request code execution
     */
    public void asyncOfflineAreaDetails(final int requestCode, final String areaIdentifier) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Looks up one map index by its string identifier and converts it. What a
                    // missing identifier produces depends on getMapIndex and the converter.
                    MapIndex mapIndice = DatabaseHelper.getMapDatabase().getMapIndex(areaIdentifier);

                    // Convert to areas
                    AreaDownloadConverter areaDownloadConverter = new AreaDownloadConverter();
                    AreaDownload area = areaDownloadConverter.convert(mapIndice);

                    warnSuccess(requestCode, area);
                } catch (Exception e) {
                    GLog.w("AppDataManager", "GLVError on asyncOfflineAreas()", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Default entry point: map choices are refreshed only when they are missing or expired, or
     * when subscriptions changed.
     */
    public void asyncMapChoices(int requestCode) {
        asyncMapChoices(requestCode, false);
    }

    /**
     * Returns the available map choices as MapComponent models, with the map database as the
     * primary source. An empty table forces a load from the maps API, which fails offline. A
     * filled table is refreshed when the connection is sufficient and either subscriptions
     * changed, forceCache is set or the one-day expiry has passed. Any exception during that
     * refresh falls back to the groups held in apiresults.
     */
    public void asyncMapChoices(final int requestCode, final boolean forceCache) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLog.d("SityDataManager", "asyncMapChoices -- start");
                    ArrayList<MapComponent> results = new ArrayList<MapComponent>();

                    // retrieve from DB
                    ArrayList<MaptypesGroups> apiresults = DatabaseHelper.getMapDatabase().getMaptypeGroups();

                    // If nothing found, and connection available, request API
                    if (apiresults.isEmpty()) {
                        // An empty table with no connection gives a SityAPIException with code -1,
                        // which ends in warnError.
                        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                            throw new SityAPIException(-1, "You need to be connected to the internet for primordial data");
                        }

                        GLVMapsApiClient client = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        GLog.d("SityDataManager", "asyncMapChoices -- requesting to client");
                        MaptypesGroupsList maptypesgroupsList = null;
                        // getAuthTokenSynchronous(false) decides how the call is made: with no
                        // token the map groups are requested directly, with a token through the
                        // authenticated executor.
                        if (GLVSityAccountDataManager.instance().getAuthTokenSynchronous(false) == null) {
                            maptypesgroupsList = client.getMapTypesGroups(20);
                        } else {
                            maptypesgroupsList = (MaptypesGroupsList) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getMapTypesGroups(20);
                                }
                            }, client);
                        }
                        GLog.d("SityDataManager", "asyncMapChoices -- converting entities");
                        apiresults = maptypesgroupsList.getMaptypesgroups();
                        // Order of steps: styles are filled into the fetched groups, the groups
                        // are converted, the stored choices are cleared and replaced, and the
                        // info.maps timestamp is refreshed last.
                        DatabaseHelper.getMapDatabase().fillInMaptypesGroupsStyles(apiresults);
                        results = (ArrayList<MapComponent>) new MapComponentConverter().convertGroupArray(apiresults);

                        DatabaseHelper.getMapDatabase().clearMapChoices();
                        DatabaseHelper.getMapDatabase().addIntoMaptypeGroups(apiresults);

                        DataExpirationChecker.refreshData("info.maps");
                    } else {
                        // 60*60*24 = 86400 is the maximum age given for info.maps, a seventh of
                        // the 604800 used for categories and the user.
                        boolean isExpired = DataExpirationChecker.isDataExpired("info.maps", 60*60*24); // Expiration is 1 DAYS.

                        // Otherwise, if connection is good and (forceCache or should update), execute API request
                        if (AppConnectivity.instance().hasSufficientConnection() && (GLVAboDataManager.instance().checkIfSubscriptionsChanged() || forceCache || isExpired)) {
                            // checkIfSubscriptionsChanged is the first operand of the condition,
                            // so it runs whenever the connection is sufficient, even when
                            // forceCache is set.
                            try {
                                GLVMapsApiClient client = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                                GLog.d("SityDataManager", "asyncMapChoices -- requesting to client");
                                MaptypesGroupsList maptypesgroupsList = null;
                                if (GLVSityAccountDataManager.instance().getAuthTokenSynchronous(false) == null) {
                                    maptypesgroupsList = client.getMapTypesGroups(3);
                                } else {
                                    maptypesgroupsList = (MaptypesGroupsList) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                        @Override
                                        public Object onExecute(int tryOccurence) throws SityAPIException {
                                            return client.getMapTypesGroups(3);
                                        }
                                    }, client);
                                }
                                GLog.d("SityDataManager", "asyncMapChoices -- converting entities");
                                // apiresults is replaced at this point, so a failure afterwards
                                // (in styles, conversion or storage) falls back on the fetched
                                // groups rather than the stored ones. The catch converts them
                                // without setOffline.
                                apiresults = maptypesgroupsList.getMaptypesgroups();
                                DatabaseHelper.getMapDatabase().fillInMaptypesGroupsStyles(apiresults);
                                results = (ArrayList<MapComponent>) new MapComponentConverter().convertGroupArray(apiresults);

                                DatabaseHelper.getMapDatabase().clearMapChoices();
                                DatabaseHelper.getMapDatabase().addIntoMaptypeGroups(apiresults);

                                DataExpirationChecker.refreshData("info.maps");
                            } catch (Exception e) {
                                // Case of exception fall back on the available results.
                                results = (ArrayList<MapComponent>) new MapComponentConverter().convertGroupArray(apiresults);
                            }
                        } else {
                            // Case of no connection or no update needed, use the database results.
                            results = (ArrayList<MapComponent>) new MapComponentConverter().setOffline(true).convertGroupArray(apiresults);
                        }
                    }

                    GLog.d("SityDataManager", "asyncMapChoices -- warn UI");
                    GLog.i("logapi", "warnsuccess");
                    // The reply is the converted list from whichever branch ran.
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMapChoices", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Converts the locally stored filters for trails or places. Any other CatalogObjectType yields
     * an empty list, still reported as success.
     */
    @Deprecated
    public void asyncFilters (final int requestCode, final CatalogObjectType kindOfFilters) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    ArrayList<Filter> results;
                    ArrayList<Filters> apiresults = new ArrayList<Filters>();

                    if (kindOfFilters == CatalogObjectType.Trail) {
                        apiresults = DatabaseHelper.getDataDatabase().getFiltersForTrails();
                    } else if (kindOfFilters == CatalogObjectType.Place) {
                        apiresults = DatabaseHelper.getDataDatabase().getFiltersForPlaces();
                    }
                    results = (ArrayList<Filter>) new FilterConverter().convert(apiresults);

                    GLog.d("SityDataManager", "asyncFilters -- warn UI");
                    warnSuccess(requestCode, results);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncMapChoices", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Adds a trail or place to a folder. For the on-device folder (-1), the object is queued with
     * the download controller on the Handler's thread; for any other folder, the API add call runs
     * on the worker thread. The Handler is created on the calling thread, which must therefore
     * have a Looper.
     */
    public void asyncAddObjectToFolder (final int requestCode, final Folder folder, final STCatalogObject data) {
        final Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    if (folder.getID() == -1) {
                        // The download controller call and the success reply are posted to the
                        // caller's thread. Objects other than Trail or Place are ignored there and
                        // still reported as success.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (data instanceof Trail) {
                                    DataDownloadServiceController.instance().addTrailToDownloads((Trail) data);
                                } else if (data instanceof Place) {
                                    DataDownloadServiceController.instance().addPlaceToDownloads((Place) data);
                                }
                                warnSuccess(requestCode, folder);
                            }
                        });
                    } else {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                if (data instanceof Trail) {
                                    // IDs are cast from long to int for the API.
                                    client.addTrailToFolder((int)(data.getID()), (int)(folder.getID()));
                                } else if (data instanceof Place) {
                                    client.addPoiToFolder((int)(data.getID()), (int)(folder.getID()));
                                } else throw new RuntimeException("CatalogObject not managed");
                                return null;
                            }
                        }, client, true);
                        GLog.d("SityDataManager", "asyncAddObjectToFolder -- warn UI");
                        warnSuccess(requestCode, folder);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncAddObjectToFolder", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Mirror of asyncAddObjectToFolder: for -1 the trail or place is removed from the download
     * controller on the Handler's thread, and other folders use the API remove endpoints. Other
     * object types are ignored for -1 and rejected for server folders.
     */
    public void asyncRemoveObjectToFolder (final int requestCode, final Folder folder, final STCatalogObject data) {
        final Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    if (folder.getID() == -1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (data instanceof Trail) {
                                    DataDownloadServiceController.instance().removeTrailToDownloads((Trail) data, true);
                                } else if (data instanceof Place) {
                                    DataDownloadServiceController.instance().removePlaceToDownloads((Place) data);
                                }
                                warnSuccess(requestCode, folder);
                            }
                        });
                    } else {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                        GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                if (data instanceof Trail) {
                                    client.removeTrailFromFolder((int)(data.getID()), (int)(folder.getID()));
                                } else if (data instanceof Place) {
                                    client.removePoiFromFolder((int)(data.getID()), (int)(folder.getID()));
                                } else throw new RuntimeException("CatalogObject not managed");
                                return null;
                            }
                        }, client, true);
                        GLog.d("SityDataManager", "asyncRemoveObjectToFolder -- warn UI");
                        warnSuccess(requestCode, folder);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncRemoveObjectToFolder", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Adds an object to the user's public favorites folder. The user's folders are fetched, the
     * one with alias public_favorites is located, and asyncAddObjectToFolder is posted to the
     * calling thread's Handler; that call sends the final reply under the same requestCode.
     */
    public void asyncFavorite (final int requestCode, final STCatalogObject data) {
        final Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {

                    // Get the public FAVORITES Folder
                    ArrayList<Folder> results;
                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    // Only one STPageInfo(5) request is made, with no filter or sort. If
                    // public_favorites is not among the folders returned, the method fails with
                    // Favorite folder not found.
                    final PaginatedQueryParams qparams = new STPageInfo(5).buildObjectForAPI();
                    final ArrayList<FilterCriteria> filters = FilterInfo.NONE.buildObjectForAPI();
                    final SortParams sorts = STSortInfo.NONE.buildObjectForAPI();
                    PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                        @Override
                        public Object onExecute(int tryOccurence) throws SityAPIException {
                            return client.getMyFolders(qparams, filters, sorts);
                        }
                    }, client);
                    ArrayList<Folders> apiresults = (ArrayList<Folders>) presults.getResults();
                    results = (ArrayList<Folder>) new FolderConverter().convert(apiresults);
                    Folder favoriteFolder = null;
                    for (Folder result : results) {
                        if (result.getAlias().equals("public_favorites")) {
                            favoriteFolder = result;
                            break;
                        }
                    }
                    if (favoriteFolder == null) throw new RuntimeException("Favorite folder not found");

                    final Folder finalFavoriteFolder = favoriteFolder;
                    // asyncAddObjectToFolder creates a Handler and so must start on a thread with
                    // a Looper, which is why it is posted to the calling thread rather than called
                    // from this worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            asyncAddObjectToFolder(requestCode, finalFavoriteFolder, data);
                        }
                    });
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncFavorite", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Mirror of asyncFavorite: it locates public_favorites the same way and posts
     * asyncRemoveObjectToFolder for it.
     */
    public void asyncUnfavorite (final int requestCode, final STCatalogObject data) {
        final Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {

                    // Get the public FAVORITES Folder
                    ArrayList<Folder> results;
                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    final PaginatedQueryParams qparams = new STPageInfo(5).buildObjectForAPI();
                    final ArrayList<FilterCriteria> filters = FilterInfo.NONE.buildObjectForAPI();
                    final SortParams sorts = STSortInfo.NONE.buildObjectForAPI();

                    PaginatedQueryResult presults = (PaginatedQueryResult) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                        @Override
                        public Object onExecute(int tryOccurence) throws SityAPIException {
                            return client.getMyFolders(qparams, filters, sorts);
                        }
                    }, client);
                    ArrayList<Folders> apiresults = (ArrayList<Folders>) presults.getResults();
                    results = (ArrayList<Folder>) new FolderConverter().convert(apiresults);
                    Folder favoriteFolder = null;
                    for (Folder result : results) {
                        if (result.getAlias().equals("public_favorites")) {
                            favoriteFolder = result;
                            break;
                        }
                    }
                    if (favoriteFolder == null) throw new RuntimeException("Favorite folder not found");

                    final Folder finalFavoriteFolder = favoriteFolder;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            asyncRemoveObjectToFolder(requestCode, finalFavoriteFolder, data);
                        }
                    });
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncUnfavorite", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Sends the user's review of a trail or place. A FutureAPITask is built for the send and run
     * once. If it fails with anything other than FutureUnresolvableException, the task is stored
     * with state 1 to be run later and is returned through warnInfo. On success the reply is the
     * server's review, or the submitted one stamped with the current date when the server returned
     * nothing.
     */
    public void asyncSendComment (final int requestCode, final STCatalogObject object, final Review review) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Only the note, the comment and, when present, the progress (as a decimal
                    // string in data1) are copied into the entity.
                    Reviews rev = new Reviews();
                    rev.setNote(review.getNote());
                    rev.setComment(review.getComment());

                    if (review.getProgress() != null) {
                        rev.setData1(""+review.getProgress());
                    }


                    Object entityObject;
                    // The target is represented by a bare Trails or Pois entity holding only its
                    // ID cast to int.
                    if (object instanceof Trail) {
                        entityObject = new Trails();
                        ((Trails) entityObject).setId((int)(object.getID()));
                    } else if (object instanceof Place) {
                        entityObject = new Pois();
                        ((Pois) entityObject).setId((int)(object.getID()));
                    } else {
                        throw new IllegalArgumentException("object to send comment must be trail of place.");
                    }


                    FutureAPITask futureTask = FutureAPITask.buildForSendReview(entityObject, rev);
                    Reviews resultReviews = null;

                    try {
                        // tryRun executes the send immediately; when its result is not null, it is
                        // a Reviews entity.
                        resultReviews = (Reviews) futureTask.tryRun();
                    } catch (FutureUnresolvableException e) {
                        // FutureUnresolvableException is rethrown without queuing the task and
                        // ends in warnError; every other failure queues the task below.
                        throw e;
                    } catch (Exception e) {
                        // Store the task in the database to run it later.
                        futureTask.setState(1);
                        // The queued task is what asyncTrailDetails, asyncPlaceDetails and
                        // asyncUserCommentForCatalogObject read back as the viewer's pending
                        // review, and what asyncRemoveComment deletes.
                        DatabaseHelper.getDataDatabase().addFutureAPITask(futureTask);

                        // warnInfo with the task tells the caller that the review is pending
                        // rather than failed.
                        warnInfo(requestCode, futureTask);
                        return;
                    }

                    if (resultReviews != null) {
                        Review resultReview = new ReviewConverter().convert(resultReviews);
                        warnSuccess(requestCode, resultReview);
                    } else {
                        // When tryRun returns null, the caller's own Review object is stamped with
                        // the current date and sent back.
                        review.setEditionDate(new Date());
                        warnSuccess(requestCode, review);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncSendComment", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Deletes the user's review of a trail or place. A pending sendReview task is removed first,
     * then the server delete is attempted. If the server call fails after a pending task was
     * removed, the call ends in warnInfo with that removed task; without a pending task, the
     * failure goes to warnError.
     */
    public void asyncRemoveComment (final int requestCode, final STCatalogObject co) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Any object that is not a Place is looked up under trail here, while the
                    // entity built below accepts only Trail or Place.
                    String objectType = ((co instanceof Place) ? "poi" : "trail");
                    boolean sendBack = false;


                    // If a future send review is waiting, remove it.
                    FutureAPITask futureTask = DatabaseHelper.getDataDatabase().getFutureAPITask("sendReview", objectType, "" + co.getID());
                    // The pending task is deleted from the database before the server call, so it
                    // is gone even if the rest of the method fails.
                    if (futureTask != null) {
                        DatabaseHelper.getDataDatabase().removeFutureAPITask(futureTask.getId());
                        sendBack = true;
                    }

                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    Object entityObject;
                    if (co instanceof Trail) {
                        entityObject = new Trails();
                        ((Trails) entityObject).setId((int)(co.getID()));
                    } else if (co instanceof Place) {
                        entityObject = new Pois();
                        ((Pois) entityObject).setId((int)(co.getID()));
                    } else {
                        throw new IllegalArgumentException("object to send comment must be trail or place.");
                    }

                    final Object checkingEntity = entityObject;
                    try {
                        GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int tryOccurence) throws SityAPIException {
                                client.removeMyReviewForObject(checkingEntity);
                                return null;
                            }
                        }, client, true);
                    } catch (SityAPIException e) {
                        // sendBack is true when a local pending review was already removed; in
                        // that case the method reports warnInfo instead of an error.
                        if (sendBack == false) {
                            throw e;
                        } else {
                            // I consider execution is postponed here.
                            warnInfo(requestCode, futureTask);
                            return;
                        }
                    }

                    // Success carries no payload.
                    warnSuccess(requestCode, null);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncRemoveComment", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Returns the viewer's review of a trail or place. A pending sendReview task takes priority;
     * otherwise, when online, the server's copy is fetched. When neither gives a review, warnInfo
     * with null is sent.
     */
    public void asyncUserCommentForCatalogObject (final int requestCode, final STCatalogObject object) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    Review rating = null;
                    // Pending tasks are looked up under poi for places and trail for everything
                    // else.
                    String objectType = ((object instanceof Place) ? "poi" : "trail");

                    // Get from the pending tasks
                    FutureAPITask futureReview = DatabaseHelper.getDataDatabase()
                            .getFutureAPITask("sendReview", objectType, "" + object.getID());
                    if (futureReview != null) {
                        rating = new Review();
                        rating.setEditionDate(null);
                        rating.setAuthor(UserAuth.authenticatedUser());
                        String r = futureReview.getData3();
                        if (r.equals("null")) rating.setNote(null);
                        else rating.setNote(Integer.parseInt(r));
                        rating.setComment(futureReview.getData4());
                    }

                    if (rating == null && FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());


                        Object entityObject;
                        // Every object that is not a Trail is sent as a Pois entity.
                        if (object instanceof Trail) {
                            entityObject = new Trails();
                            ((Trails) entityObject).setId((int)(object.getID()));
                        } else {
                            entityObject = new Pois();
                            ((Pois) entityObject).setId((int)(object.getID()));
                        }

                            // This variable is the result of the API request to get the rating of the current user for selected object.
                            final Object target = entityObject;
                            // Unlike the detail methods, exceptions from getMyReviewForObject are
                            // not filtered here; any failure, unauthorized ones included, reaches
                            // warnError.
                            Reviews r = (Reviews) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                                @Override
                                public Object onExecute(int tryOccurence) throws SityAPIException {
                                    return client.getMyReviewForObject(target);
                                }
                            }, client, true);
                            // rating becomes whatever the converter returns for r; a null rating
                            // leads to the warnInfo below.
                            rating = new ReviewConverter().convert(r);
                    }

                    if (rating != null) {
                        warnSuccess(requestCode, rating);
                    } else {
                        warnInfo(requestCode, null); // We were offline there was no values there.
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncUserRatingForCatalogObject", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }


    /**
     * Keeps the stored start-message state in step with a fixed version number. When the stored
     * version differs from 12160202, the message is cleared, display is turned off and that
     * version is stored, so the reset runs once until the number in the code changes. The reply
     * carries no payload.
     */
    public void asyncStartMessage(final int requestCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    if (App.getPreferences().getInt("app.logic.startInformation.version", 0) != 12160202) {
                        App.getPreferences().putString("app.logic.startInformation.message", null);
                        App.getPreferences().putBoolean("app.logic.startInformation.display", false);
                        App.getPreferences().putInt("app.logic.startInformation.version", 12160202);
                    }

                    warnSuccess(requestCode, null);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncStartMessage", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Imports GPX files through ImportManager and reports the ImportResult. A run that neither
     * imported nor failed any file is reported as an error with the message No file to import; a
     * run with only failures is still a success and carries failedFilesCount for the caller.
     */
    public void asyncImportGpxFiles(final int requestCode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    ImportResult result = ImportManager.importGpxFilesFromDedicatedFolder(true);
                    if (result.failedFilesCount == 0 && result.importedFilesCount == 0) {
                        GLog.e("SityDataManager", "Fail on asyncImportGpxFiles - no file to import");
                        warnError(requestCode, new Exception("No file to import"));
                    } else {
                        warnSuccess(requestCode, result);
                    }
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncImportGpxFiles", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Creates a private folder with the given name on the server through FolderReverser and the
     * authenticated executor. The reply carries no payload, so the new folder's ID is not
     * returned.
     */
    public void asyncCreateFolder(final int requestCode, final String folderName) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

                    final Folder folderData = new Folder();
                    folderData.setVisibility("private");
                    folderData.setName(folderName);
                    final Folders folder = new FolderReverser().reverse(folderData);

                    GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                        @Override
                        public Object onExecute(int tryOccurence) throws SityAPIException {
                            client.addFolder(folder);
                            return null;
                        }
                    }, client);

                    warnSuccess(requestCode, null);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncCreateFolder", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Sets a trail, place or folder to public on the server, copies that status into the local row
     * of a stored trail or place, and replies with the same object. The on-device folder -1 is
     * refused with warnError. Other SharableWithStatus types skip the server and still succeed.
     */
    public void asyncChangeSharableStatus(final int requestCode, final SharableWithStatus data) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    if (data instanceof Trail) {
                        GLVSityAPIExecutor.executeTaskWithAuthentication((GLVSityAPIExecutor.Executor) tryOccurence -> {
                            client.setTrailsStatus(new int[]{(int) (data.getID())}, "public");
                            return null;
                        }, client);

                        // Only the ID and the status public are set on the entity passed to
                        // updateTrails, so the effect on other stored columns depends on
                        // updateTrails.
                        if (DatabaseHelper.getDataDatabase().isTrailExists(data.getID())) {
                            Trails entityTrail = new Trails();
                            entityTrail.setId((int) data.getID());
                            entityTrail.setStatus("public");
                            DatabaseHelper.getDataDatabase().updateTrails(entityTrail);
                        }
                    } else if (data instanceof Place) {
                        GLVSityAPIExecutor.executeTaskWithAuthentication((GLVSityAPIExecutor.Executor) tryOccurence -> {
                            client.setPoisStatus(new int[]{(int) (data.getID())}, "public");
                            return null;
                        }, client);

                        if (DatabaseHelper.getDataDatabase().isPoiExists(data.getID())) {
                            Pois entityPoi = new Pois();
                            entityPoi.setId((int) data.getID());
                            entityPoi.setStatus("public");
                            DatabaseHelper.getDataDatabase().updatePois(entityPoi);
                        }
                    } else if (data instanceof Folder) {
                        if (data.getID() == -1) {
                            warnError(requestCode, new RuntimeException("Stored on device folder cannot be shared"));
                            return;
                        }
                        GLVSityAPIExecutor.executeTaskWithAuthentication((GLVSityAPIExecutor.Executor) tryOccurence -> {
                            client.setFoldersStatus(new int[] {(int)(data.getID())}, "public");
                            return null;
                        }, client);
                    }

                    warnSuccess(requestCode, data);
                } catch (Exception e) {
                    GLog.e("SityDataManager", "Fail on asyncChangeCatalogObjectStatus", e);
                    warnError(requestCode, e);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Joins a community. A reply with null roles is sent as warnInfo with null; a reply with roles
     * is sent as warnSuccess with the converted relation. In both cases asyncUserPublishingRights
     * is started with request code 0 to refresh the stored roles. The null-roles case is the same
     * one asyncCommunityDetails maps to joined 2.
     */
    public void asyncJoinCommunity (final int requestCode, final long communityID) {
        Runnable runnable = () -> {
            try {
                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                CommunitiesUsers result = (CommunitiesUsers) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                    @Override
                    public Object onExecute(int tryOccurence) throws SityAPIException {
                        return client.joinCommunity((int)communityID);
                    }
                }, client);

                if (result.getRoles() == null) {
                    // The rights refresh runs on its own thread and reports to request code 0,
                    // separately from this call's requestCode.
                    AppDataManager.instance().asyncUserPublishingRights(0);
                    warnInfo(requestCode, null);
                } else {
                    CommunityRelation relation = new CommunityRelationConverter().convert(result);
                    AppDataManager.instance().asyncUserPublishingRights(0);
                    warnSuccess(requestCode, relation);
                }
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncJoinCommunity", e);
                warnError(requestCode, e);
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Leaves a community, then refreshes the stored publishing rights under request code 0 and
     * replies with no payload.
     */
    public void asyncLeaveCommunity (final int requestCode, final long communityID) {
        Runnable runnable = () -> {
            try {
                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                    @Override
                    public Object onExecute(int tryOccurence) throws SityAPIException {
                        client.leaveCommunity((int)communityID);
                        return null;
                    }
                }, client);

                AppDataManager.instance().asyncUserPublishingRights(0);
                warnSuccess(requestCode, null);
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncLeaveCommunity", e);
                warnError(requestCode, e);
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Builds a trail segment between two points. MANUAL drawing yields a straight two-point path
     * resampled by uniform(20.0, null), with no network use; other modes ask the maps API to route
     * between the points with the given profile and the mode's value.
     */
    public void asyncAutomaticTrace(final int requestCode, final  com.fenvelin.libs.maps.Location startAt, final  com.fenvelin.libs.maps.Location endAt, final EditTrailMapFragment.DrawingMode drawingMode, final String profile) {
        Thread t = new Thread(() -> {
            if (drawingMode == EditTrailMapFragment.DrawingMode.MANUAL) {
                LocationPath locationPath = new LocationPath(2);
                locationPath.addLocation(startAt);
                locationPath.addLocation(endAt);
                // The path holds exactly the start and end points before uniform(20.0, null) fills
                // in points between them; the resampled path is the payload.
                warnSuccess(requestCode, locationPath.uniform(20.0, null));
            } else {
                try {
                    GLVMapsApiClient client = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                    // Only SityAPIException is caught on this path, and the routed result is sent
                    // unchanged.
                    warnSuccess(requestCode, client.route(startAt,endAt, null, profile, drawingMode.getMode(), false));
                } catch (SityAPIException e) {
                    warnError(requestCode, e);
                }
            }
        });
        t.start();
    }


    /**
     * Reads the user's beacon code through getMyBeaconCode(false) and wraps it in a Beacon. A
     * SityAPIException with error code 3000 is reported as success with null; other errors go to
     * warnError.
     */
    public void asyncQueryMyBeacon(final int requestCode) {
        Thread t = new Thread(() -> {
            try {
                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                String beaconCode = (String) GLVSityAPIExecutor.executeTaskWithAuthentication(tryOccurence -> client.getMyBeaconCode(false), client);
                warnSuccess(requestCode, new Beacon(beaconCode));
            } catch (SityAPIException e) {
                if (e.getErrorCode() == 3000) warnSuccess(requestCode, null);
                else warnError(requestCode, e);
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncQueryMyBeacon", e);
                warnError(requestCode, e);
            }
        });
        t.start();
    }

    public void asyncGenerateMyBeacon(final int requestCode, final Beacon beacon) {
        Thread t = new Thread(() -> {
            try {
                GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                // Calls getMyBeaconCode with true, where asyncQueryMyBeacon passes false.
                // Frequency and duration are copied from the caller's Beacon onto the new one, so
                // only the code comes from the server.
                String beaconCode = (String) GLVSityAPIExecutor.executeTaskWithAuthentication(tryOccurence -> client.getMyBeaconCode(true), client);
                Beacon beaconToDisplay = new Beacon(beaconCode);
                beaconToDisplay.setFrequency(beacon.getFrequency());
                beaconToDisplay.setDuration(beacon.getDuration());
                warnSuccess(requestCode, beaconToDisplay);
            } catch (Exception e) {
                GLog.e("SityDataManager", "Fail on asyncQueryMyBeacon", e);
                warnError(requestCode, e);
            }
        });
        t.start();
    }
}
