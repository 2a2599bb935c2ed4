/*
 * Wraps the belveria REST endpoints for trails, points of interest, communities, folders, reviews,
 * users, media, statuses and beacons, and also runs a background long-poll loop for asynchronous
 * signals. Most request methods build a query string in a fixed order (base arguments, then
 * pagination, filters, sort and a min_details flag) and pass it to the inherited getDataREST,
 * postDataREST, deleteDataREST or uploadFileREST. They then map one named key of the returned map
 * onto entity classes with the shared Jackson ObjectMapper. Many public overloads only fill in
 * defaults and funnel into one worker per resource. The signal loop keeps its own state in
 * volatile fields and a private cookie store that the REST calls do not touch. Signals that arrive
 * while no listener is set are dropped.
 */
package com.fenvelin.belveria.apiclient;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.cluster.ClusterModel;
import com.fenvelin.libs.sityapi.AbstractSityAPIClient;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.sityapi.json.JSONResponse;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryResult;
import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.UrlUtils;
import com.fenvelin.belveria.asyncclient.AsyncSignal;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.LinkPreview;
import com.fenvelin.belveria.entities.Medias;
import com.fenvelin.belveria.entities.Newsfeed;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Preferences;
import com.fenvelin.belveria.entities.Reviews;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.UserDetails;
import com.fenvelin.belveria.entities.UsersCriteria;
import com.fenvelin.belveria.entities.UsersNotifications;
import com.fenvelin.belveria.entities.UsersPerformances;
import com.fenvelin.belveria.entities.UsersPreferences;
import com.fenvelin.ssoclient.entities.Users;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

/**
 * Client for the belveria REST service, layered on AbstractSityAPIClient. Each request method
 * follows one pattern: a SityAPIException from the base class is rethrown unchanged, and any other
 * exception is printed and replaced by a SityAPIException carrying a fixed message. Callers
 * therefore only ever see SityAPIException, except where noted.
 */
public class GLVBelveriaApiClient extends AbstractSityAPIClient {

    /**
     * Accepted values for the type argument of getCategories; any other non-null string is
     * rejected there with IllegalArgumentException before any request is made.
     */
    public static final String CATEGORY_TYPE_TRAILS = "trails";
    public static final String CATEGORY_TYPE_POIS = "pois";
    /**
     * Timeout passed to the inherited request methods by most calls here. It fills the same
     * argument that some methods expose as configuredTimeoutInSeconds, while uploads with a trail
     * or POI and the location update pass 30 instead.
     */
    protected static final int DEFAULT_TIMEOUT = 10;

    /**
     * The apiLevel argument reaches the base constructor, but the level is then overwritten with
     * API_LEVEL_PROD, so a caller that needs another level has to call setApiLevel after
     * construction.
     */
    public GLVBelveriaApiClient(String apiLevel) {
        super(apiLevel);

        // Set by default the level at PROD
        setApiLevel(API_LEVEL_PROD);
    }

    /**
     * Service name the base class uses to build URLs; the minimap URLs of trail and POI details
     * also pass it explicitly to getAPIURLREST.
     */
    @Override
    protected String getService() {
        return "belveria";
    }

    /**
     * Host and port handed to the base class for internal cluster access; no method in this class
     * reads it directly.
     */
    @Override
    protected String getCloudInternalURL() {
        return "site-api-service.cluster.example:8080/";
    }

//region Asynchronous signals

    public interface OnSignalListener {
        /**
         * Called on the background signal thread, not on the thread that started listening, once
         * for each successfully parsed signal taken from the asyncMessage entry of the response
         * data.
         */
        public void onSignalReceived(AsyncSignal signal);
        /**
         * Called on the same background thread for every failed round: a 403, any other non-200
         * code, a non-SUCCESS status, or an exception. The failure counter still advances, and the
         * loop may stop itself afterwards.
         */
        public void onError(SityAPIException e);
    }

    /**
     * True between start and stop. The worker loop and both guards in waitForResponse read it, and
     * it is volatile so that a stop made on one thread is seen by the worker.
     */
    private volatile boolean mListening = false;
    /**
     * The long-poll connection currently open, replaced on each round; stopListeningForSignals
     * disconnects whichever connection is stored here at that moment.
     */
    private volatile HttpURLConnection mSignalConnection;
    /**
     * Single listener; both callbacks are skipped while it is null, so signals and errors from
     * that period are lost.
     */
    private OnSignalListener mSignalListener;
    /**
     * Counts consecutive failed rounds. startListeningForSignals and each SUCCESS response reset
     * it to 0, and once it exceeds 3 the next round stops listening.
     */
    private int mErrorLoop = 0;
    /**
     * The thread that owns the loop. Worker threads compare themselves with this field, so
     * clearing or replacing it retires an older thread at its next check.
     */
    private volatile Thread mThread = null;
    /**
     * Cookie store used only by retreiveCookies and storeCookies, so cookies received from the
     * signal endpoint are replayed on later signal requests only, never on REST calls.
     */
    private CookieManager mCookieManager = new CookieManager();

    /**
     * Starts listening to asynchronous signals. Events are then sent to the
     * listener that has been set with {@link #setOnSignalListener(OnSignalListener)}.
     */
    public void startListeningForSignals() {

        // Already listening ...
        if (mListening) return;

        mListening = true;
        // A restart, including one after the loop stopped itself, gets a fresh budget of four
        // failed rounds before it stops again.
        mErrorLoop = 0;

        // A new thread is created only when none is recorded. stopListeningForSignals clears the
        // reference, so starting again after a stop always creates a fresh thread. An older thread
        // leaves its loop once it sees mListening false or is no longer the recorded thread.
        if (mThread == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Each pass runs one long-poll round. The identity test ends this thread as
                    // soon as stop clears mThread or a restart records a newer thread, even if
                    // mListening has become true again.
                    while (mListening && mThread == Thread.currentThread()) {
                        waitForResponse();
                    }
                }
            };
            mThread = new Thread(r);
            mThread.start();
        }
    }

    /**
     * Stops listening to asynchronous signals.
     */
    public void stopListeningForSignals() {


        // Already stopped ...
        if (!mListening) return;

        // Cleared before the connection is torn down so that the worker loop and the guards in
        // waitForResponse already see the stop when the disconnect takes effect.
        mListening = false;

        if (mThread != null) {
            try {
                // Closing the current connection ends the worker's wait on it. The empty catch
                // also absorbs the case where no round has opened a connection yet and the field
                // is still null.
                mSignalConnection.disconnect();
            } catch (Exception e) {

            }
            // Clearing the reference makes the current worker fail its identity check and lets the
            // next startListeningForSignals create a new thread.
            mThread = null;
        }

    }

    /**
     * Method to set the unique signal listener.
     * @param listener that will receive the events.
     */
    public void setOnSignalListener(OnSignalListener listener){
        // Can be called before or after starting; passing null silences both callbacks without
        // stopping the loop.
        mSignalListener = listener;
    }

    /**
     * One long-poll round. It builds the URL for the current API level and opens a GET carrying
     * the SSO token and the stored cookies. The outcome then goes to the listener: a success
     * resets the failure counter, an HTTP failure raises it and returns to the worker loop, and an
     * exception raises it and retries at once through recursion.
     */
    private void waitForResponse() {

        try {

            // A thread that is no longer the recorded worker does nothing, which also ends any
            // recursive retry chain once a stop or restart has happened.
            if (mThread != Thread.currentThread()) return;

            // If there are errors, stop after more than 3 failed loops ...
            if (mErrorLoop > 3){
                // Example: four failed rounds in a row take the counter from 0 to 4. The fifth
                // call sees 4 > 3, stops listening from inside the worker and returns, and the
                // worker loop then exits because mListening is false.
                stopListeningForSignals();
                return;
            }

            // Make the URL
            String time = (new Date().getTime())+"";
            // The token is read from the inherited userSSOToken at each round, so a token changed
            // between rounds is used on the next request. The current time in milliseconds goes in
            // as t, so consecutive request URLs differ.
            String ssotoken = userSSOToken;
            URL url = null;
            // Four levels are handled. The local level uses the development host and port from the
            // base class, and DEV reads its base from the app preference app.debug.server with a
            // default. For any other level url stays null, openConnection then throws, and the
            // round is handled as an exception.
            if (getApiLevel() == API_LEVEL_DEV_LOCAL) {
                url = new URL("http://"+getDevelopmentServerHost()+":"+getDevelopmentServerPort()+"/asyncSignals?source=android&asyncssotoken=" + ssotoken + "&t=" + time);
            } else if (getApiLevel() == API_LEVEL_DEV) {
                url = new URL(App.getPreferences().getString("app.debug.server", "https://beta.signals.example/") + "asyncSignals?source=android&asyncssotoken=" + ssotoken + "&t=" + time);
            } else if (getApiLevel() == API_LEVEL_PROD) {
                url = new URL("https://beta.signals.example/asyncSignals?source=android&asyncssotoken=" + ssotoken + "&t=" + time);
            } else if (getApiLevel() == API_LEVEL_PROD_CDN) {
                url = new URL("https://beta.signals.example/asyncSignals?source=android&asyncssotoken=" + ssotoken + "&t=" + time);
            }

            // Checked again after the URL is built, so a stop that arrived in the meantime
            // prevents a new connection from being opened.
            if (!mListening || mThread != Thread.currentThread()) return;

            // Make the connection
            mSignalConnection = (HttpURLConnection)url.openConnection();
            mSignalConnection.setChunkedStreamingMode(8);
            mSignalConnection.setRequestMethod("GET");
            mSignalConnection.addRequestProperty("Connection", "close");
            // Stored cookies are attached before connect, because request headers can no longer be
            // changed once the connection is open.
            retreiveCookies(mSignalConnection);
            // The connect phase gives up after one second, which turns an unreachable server into
            // an exception round and an immediate retry.
            mSignalConnection.setConnectTimeout(1000);
            mSignalConnection.connect();

            ObjectMapper mapper = JsonUtils.getObjectMapper();

            // Get errors
            if (mSignalConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // Store the received cookies
                storeCookies(mSignalConnection);

                // Parse the result
                JSONResponse jsonresults = mapper.readValue(mSignalConnection.getInputStream(), JSONResponse.class);
                // The body is read as a JSONResponse. A status other than SUCCESS is thrown as a
                // SityAPIException and lands in the catch block below, so it is counted and
                // retried like any other exception.
                if (jsonresults.getStatus().equals("SUCCESS")) {
                    // Only a SUCCESS response resets the failure counter; 403s and other codes
                    // keep accumulating toward the stop at more than 3.
                    mErrorLoop = 0;
                    // Get the signal
                    AsyncSignal signal = mapper.convertValue(jsonresults.getData().get("asyncMessage"), AsyncSignal.class);

                    if (mSignalListener != null) {
                        mSignalListener.onSignalReceived(signal);
                    }
                } else {
                    throw new SityAPIException("Status code " + jsonresults.getStatus());
                }


            } else if (mSignalConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 is reported without reading any body and counts as one failed round;
                // control then returns to the worker loop, which starts the next round.
                if (mSignalListener != null) mSignalListener.onError(new SityAPIException("Wrong response code: " + mSignalConnection.getResponseCode()));
                mErrorLoop++;
            } else {
                // For other codes the error stream is parsed as a JSONResponse first. If that body
                // cannot be parsed, readValue throws and the round is handled by the catch block
                // instead, with an immediate retry.
                JSONResponse jsonresults = mapper.readValue(mSignalConnection.getErrorStream(), JSONResponse.class);
                if (mSignalListener != null) mSignalListener.onError(new SityAPIException("Wrong response code: " + mSignalConnection.getResponseCode()));
                mErrorLoop++;
            }

        } catch (Exception e) {
            // Every exception, including one raised while a stop is disconnecting the connection,
            // is reported through onError before the retry.
            if (mSignalListener != null) mSignalListener.onError(new SityAPIException(e.toString(), e));
            e.printStackTrace();
            mErrorLoop++;
            // The retry calls this method directly instead of returning to the worker loop. The
            // guards at the top end the chain once the counter exceeds 3 or this thread is no
            // longer the worker.
            waitForResponse(); // restart the loop ...
        }

    }

    /**
     * Builds the Cookie header from every cookie in the private store, joined by semicolons.
     * Example: two cookies whose string forms are a=1 and b=2 give "a=1;b=2". With an empty store
     * no header is set.
     */
    private void retreiveCookies(HttpURLConnection connection) {
        List<HttpCookie> cookieList = mCookieManager.getCookieStore().getCookies();
        if (cookieList.size() > 0) {
            StringBuilder cookiesString = new StringBuilder();
            for (HttpCookie cookie : cookieList) {
                cookiesString.append(cookie);
                cookiesString.append(";");
            }
            // Removes the separator appended after the last cookie, so the header does not end
            // with a semicolon.
            cookiesString.deleteCharAt(cookiesString.length() - 1);
            connection.setRequestProperty("Cookie", cookiesString.toString());
        }
    }

    /**
     * Called only after a 200 response, so cookies sent with error responses are not kept. Each
     * Set-Cookie value is parsed, and only the first cookie of each parse result is added.
     */
    private void storeCookies(HttpURLConnection connection) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        List<String> setCookiesList = headerFields.get("Set-Cookie");
        if (setCookiesList != null) {
            for (String cookieString : setCookiesList) {
                // Cookies are stored without a URI; retreiveCookies sends the whole store, so each
                // one goes out on every later signal request.
                mCookieManager.getCookieStore().add(null,
                        HttpCookie.parse(cookieString).get(0));
            }
        }
    }

//endregion

//region Get urls

    public String getApiUrl() throws SityAPIException {
        // Delegates to the base class with the service name and an empty path and query, giving
        // the service's REST root as the base class builds it.
        return getAPIURLREST("belveria", "", "");
    }

//endregion

//region Trails



    @Deprecated
    public ArrayList<Trails> getTrails() throws SityAPIException {
        // Get results
        return (ArrayList<Trails>)getTrails(null, null, null, false).getResults();
    }

    /**
     * No base arguments are passed, so the query holds only pagination, filters, sort and the
     * min_details flag.
     */
    public PaginatedQueryResult getTrails(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        return getTrailsWithParameters(null, pagination, filters, sort, minimumDetails);
    }


    /**
     * The cluster size is used only to build the returned ClusterModel and is not part of the
     * query; no base arguments are sent.
     */
    public ClusterModel getClusterTrails(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, int clusterSizeInMeters) throws SityAPIException {
        return getClusterTrailsWithParameters(null, pagination, filters, sort, clusterSizeInMeters);
    }

    @Deprecated
    public ArrayList<Trails> getTrails(Double latitude, Double longitude) throws SityAPIException {
        // Deprecated list form: it sends no pagination, filters or sort, and unwraps the page into
        // an ArrayList by cast.
        return (ArrayList<Trails>)getTrails(latitude, longitude, null, null, null, false).getResults();
    }

    /**
     * A location is added only when both coordinates are non-null. Example: 45.5 and 6.2 give
     * "lat=45.5&lng=6.2"; if either coordinate is missing, no location is sent at all.
     */
    public PaginatedQueryResult getTrails(Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        String argumentString = null;

        if (latitude != null && longitude != null) {
            argumentString = "lat=" + latitude + "&lng=" + longitude;
        }
        return getTrailsWithParameters(argumentString, pagination, filters, sort, minimumDetails);
    }

    @Deprecated
    public ArrayList<Trails> getTrails(Integer communityId) throws SityAPIException {
        // With three arguments this resolves to the (Integer, Double, Double) overload, so only
        // the community filter is sent, without a location.
        return getTrails(communityId, null, null);
    }

    public PaginatedQueryResult getTrails(Integer communityId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        // Delegates with null coordinates and minimum details off.
        return getTrails(communityId, null, null, pagination, filters, sort, false);
    }

    public PaginatedQueryResult getTrails(Integer communityId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        return getTrails(communityId, null, null, pagination, filters, sort, minimumDetails);
    }

    @Deprecated
    public ArrayList<Trails> getTrails(Integer communityId, Double latitude, Double longitude) throws SityAPIException {
        return (ArrayList<Trails>)getTrails(communityId, latitude, longitude, null, null, null, false).getResults();
    }

    public PaginatedQueryResult getTrails(Integer communityId, Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        // The community id is always sent, so a null id gives "id_community=null". Coordinates are
        // appended only in pairs, for example "id_community=7&lat=45.5&lng=6.2".
        String argumentString = "id_community=" + communityId;

        if (latitude != null && longitude != null) {
            argumentString += "&lat=" + latitude + "&lng=" + longitude;
        }

        return getTrailsWithParameters(argumentString, pagination, filters, sort, minimumDetails);
    }

    private ArrayList<Trails> getTrailsWithParameters(String parameters) throws SityAPIException {
        return (ArrayList<Trails>)getTrailsWithParameters(parameters, null, null, null, false).getResults();
    }

    /**
     * Shared worker for trail lists. Parts are joined with UrlUtils.concatParams in a fixed order:
     * base parameters, pagination, filters, sort, then min_details=1. Sort is added only when it
     * names a field. The response map is wrapped as a PaginatedQueryResult that reads the trails
     * key into Trails objects.
     */
    private PaginatedQueryResult getTrailsWithParameters(String parameters, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        try {

            // Get data
            GLog.v("getting trails data ");
            String parametersString = parameters;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            if (sort != null && sort.getFieldName() != null) parametersString = UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString());
            String finalParams = minimumDetails ? UrlUtils.concatParams(parametersString, "min_details=1") : parametersString;
            Map<String, Object> result = getDataREST("trails", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "trails", Trails.class);
            // getResults is called just below, inside the try, so any failure it raises is
            // converted by the catch blocks; the object returned afterwards is the same one.
            GLog.v("trails data obtained ");

            // Parse data
            paginatedQueryResult.getResults();

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            // A SityAPIException from the base request methods passes through with its own code
            // and message; only other exceptions get the fixed message.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining trails");
        }
    }

    private ClusterModel getClusterTrailsWithParameters(String parameters, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, int clusterSizeInMeters) throws SityAPIException {
        try {

            // Get data
            GLog.v("getting trails data ");
            String parametersString = parameters;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            // Sort is added only when it names a field; cluster requests have no min_details step.
            String finalParams = sort != null && sort.getFieldName() != null ? UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString()) : parametersString;
            getDataREST("cluster/trails", finalParams, DEFAULT_TIMEOUT);

            // Build the (empty) cluster model
            ClusterModel clusters = new ClusterModel(clusterSizeInMeters);

            // Return results
            return clusters;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining trails");
        }
    }


    @Deprecated
    public ArrayList<Pois> getPois() throws SityAPIException {
        // Get results
        return (ArrayList<Pois>)getPois(null, null, null, false).getResults();
    }

    /**
     * Minimum details default to off, and no language is sent.
     */
    public PaginatedQueryResult getPois(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getPois(pagination, filters, sort, false);
    }

    public PaginatedQueryResult getPois(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        return getPois(pagination, filters, sort, minimumDetails, null);
    }

    /**
     * A language is sent as lang=<code> only when non-null; a null language leaves no base
     * arguments at all.
     */
    public PaginatedQueryResult getPois(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails, String lang) throws SityAPIException {
        String argumentString = lang == null ? null : "lang=" + lang;
        return getPoisWithParameters(argumentString, pagination, filters, sort, minimumDetails);
    }

    @Deprecated
    public ArrayList<Pois> getPois(Double latitude, Double longitude) throws SityAPIException {
        return (ArrayList<Pois>)getPois(latitude, longitude, null, null, null, false).getResults();
    }

    public PaginatedQueryResult getPois(Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getPois(latitude, longitude, pagination, filters, sort, false);
    }

    /**
     * Same location rule as for trails: both coordinates or none.
     */
    public PaginatedQueryResult getPois(Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        String argumentString = null;

        if (latitude != null && longitude != null) {
            argumentString = "lat=" + latitude + "&lng=" + longitude;
        }
        return getPoisWithParameters(argumentString, pagination, filters, sort, minimumDetails);
    }

    @Deprecated
    public ArrayList<Pois> getPois(Integer communityId) throws SityAPIException {
        // Resolves to the (Integer, Double, Double) overload, so only the community filter is
        // sent.
        return getPois(communityId, null, null);
    }

    public PaginatedQueryResult getPois(Integer communityId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails, String lang) throws SityAPIException {
        return getPois(communityId, null, null, pagination, filters, sort, minimumDetails, lang);
    }

    public PaginatedQueryResult getPois(Integer communityId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        return getPois(communityId, null, null, pagination, filters, sort, minimumDetails);
    }

    @Deprecated
    public ArrayList<Pois> getPois(Integer communityId, Double latitude, Double longitude) throws SityAPIException {
        return (ArrayList<Pois>)getPois(communityId, latitude, longitude, null, null, null, false).getResults();
    }

    public PaginatedQueryResult getPois(Integer communityId, Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getPois(communityId, latitude, longitude, pagination, filters, sort, false);
    }

    public PaginatedQueryResult getPois(Integer communityId, Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        return getPois(communityId, latitude, longitude, pagination, filters, sort, minimumDetails, null);
    }

    /**
     * The base string is built in this order: id_community (always, so null becomes the text
     * null), then lat and lng when both are present, then lang when non-null. Example: community
     * 7, no coordinates and lang "fr" give "id_community=7&lang=fr".
     */
    public PaginatedQueryResult getPois(Integer communityId, Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails, String lang) throws SityAPIException {
        String argumentString = "id_community=" + communityId;

        if (latitude != null && longitude != null) {
            argumentString += "&lat=" + latitude + "&lng=" + longitude;
        }

        if (lang != null){
            argumentString += "&lang=" + lang;
        }

        return getPoisWithParameters(argumentString, pagination, filters, sort, minimumDetails);
    }

    /**
     * Protected list form: no pagination, filters or sort, minimum details off, and the page is
     * unwrapped into an ArrayList by cast.
     */
    protected ArrayList<Pois> getPoisWithParameters(String parameters) throws SityAPIException {
        return (ArrayList<Pois>) getPoisWithParameters(parameters, null, null, null, false).getResults();
    }

    /**
     * Same assembly as the trail worker, reading the pois key into Pois objects. Sort is added
     * only when it names a field, and min_details=1 comes last when requested.
     */
    private PaginatedQueryResult getPoisWithParameters(String parameters, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minimumDetails) throws SityAPIException {
        try {

            // Get data
            GLog.v("getting pois data ");
            String parametersString = parameters;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            if (sort != null && sort.getFieldName() != null) parametersString = UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString());
            String finalParams = minimumDetails ? UrlUtils.concatParams(parametersString, "min_details=1") : parametersString;
            Map<String, Object> result = getDataREST("pois", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "pois", Pois.class);
            GLog.v("pois data obtained ");

            // Parse data
            paginatedQueryResult.getResults();

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining pois");
        }
    }

    @Deprecated
    public Trails getTrailDetails(Integer communityId, int trailId) throws SityAPIException {
        // Deprecated: the community id is sent as a base argument, and both detail flags are off.
        return getTrailDetailsWithParameters("id_community=" + communityId, trailId, false, false);
    }

    @Deprecated
    public Trails getTrailDetails(Integer communityId, int trailId, boolean details) throws SityAPIException {
        return getTrailDetailsWithParameters("id_community=" + communityId,
                trailId,
                details,
                false);
    }

    /**
     * Detail calls without a community send only the two flags; for example trail 12 queries
     * trails/12 with "full_details=0&export_times=0".
     */
    public Trails getTrailDetails(int trailId) throws SityAPIException {
        return getTrailDetailsWithParameters(null, trailId, false, false);
    }

    public Trails getTrailDetails(int trailId, boolean fullDetails) throws SityAPIException {
        return getTrailDetailsWithParameters(null, trailId, fullDetails, false);
    }

    public Trails getTrailDetails(int trailId, boolean fullDetails, boolean exportTimes) throws SityAPIException {
        return getTrailDetailsWithParameters(null, trailId, fullDetails, exportTimes);
    }

    /**
     * Sends full_details and export_times as 0 or 1 and puts any base parameters in front with an
     * ampersand. Example: parameters "id_community=5", trail 12, full details on and export off
     * give "id_community=5&full_details=1&export_times=0" on path trails/12. The trail is read
     * from the trail key.
     */
    protected Trails getTrailDetailsWithParameters(String parameters, int trailId, boolean fullDetails, boolean exportTime) throws SityAPIException {
        try {
            // Get data
            Map<String, Object> result = getDataREST("trails/" + trailId,
                    (parameters != null ? parameters + "&" : "") + "full_details=" + (fullDetails ? 1 : 0) + "&export_times=" + (exportTime ? 1 : 0),
                    DEFAULT_TIMEOUT);
            LinkedHashMap tempResult = (LinkedHashMap)result.get("trail");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            Trails trailsDetail = objectMapper.convertValue(tempResult, Trails.class);

            // The minimap URL is computed locally from the service name and trails/<id>/map, with
            // no request made for it. If the response had no trail entry, convertValue yields
            // null, this call throws, and the caller gets "Error obtaining trail".
            trailsDetail.setMinimapUrl(getAPIURLREST(getService(), "trails/" + trailId + "/map", null));

            return trailsDetail;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining trail");
        }
    }

    /**
     * Without a language no query arguments are sent.
     */
    public Pois getPoiDetails(int poiId) throws SityAPIException {
        return getPoiDetails(poiId, null);
    }

    public Pois getPoiDetails(int poiId, String lang) throws SityAPIException {
        String parameter = lang == null ? null : "lang=" + lang;
        return getPoiDetailsWithParameters(parameter, poiId);
    }

    public Communities getCommunityDetails() throws SityAPIException {
        return getCommunityDetails(null);
    }

    /**
     * A null id requests the communities collection path instead of a single community. This call
     * uses the base overload without a timeout argument, and the result is read from the community
     * key.
     */
    public Communities getCommunityDetails(Integer communityId) throws SityAPIException {

        try {
            // Get data
            Map<String, Object> result = getDataREST(
                    communityId != null ? "communities/" + communityId : "communities",
                    null);
            LinkedHashMap tempResult = (LinkedHashMap)result.get("community");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            Communities community = objectMapper.convertValue(tempResult, Communities.class);

            return community;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining community");
        }

    }

    /**
     * Sends the community id as the only argument; a null id is sent as the text null.
     */
    public Pois getPoiDetails(Integer communityId, int poiId) throws SityAPIException {
        return this.getPoiDetailsWithParameters("id_community=" + communityId, poiId);
    }

    /**
     * Public worker for POI details. Parameters pass through unchanged, the poi key is mapped to
     * Pois, and the minimap URL is derived locally from pois/<id>/map. A missing poi entry makes
     * the minimap call throw, which reaches the caller as "Error obtaining poi".
     */
    public Pois getPoiDetailsWithParameters(String parameters, int poiId) throws SityAPIException {
        try {

            // Get data
            Map<String, Object> result = getDataREST("pois/" + poiId, parameters, DEFAULT_TIMEOUT);
            LinkedHashMap tempResult = (LinkedHashMap)result.get("poi");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            Pois pois = objectMapper.convertValue(tempResult, Pois.class);
            pois.setMinimapUrl(getAPIURLREST(getService(), "pois/" + poiId + "/map", null));
            return pois;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining poi");
        }
    }

    //endregion

//region Communities

    public PaginatedQueryResult getCommunities(Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        // A location is sent only when both coordinates are non-null; otherwise there are no base
        // arguments.
        String argumentString = null;

        if (latitude != null && longitude != null) {
            argumentString = "lat=" + latitude + "&lng=" + longitude;
        }
        return getCommunitiesWithParameters(argumentString, pagination, filters, sort);
    }

    /**
     * Defaults: demo and development communities excluded, and no location.
     */
    public ArrayList<Communities> getCommunities(String type) throws SityAPIException{
        return getCommunities(type, false, false, null, null);
    }

    public ArrayList<Communities> getCommunities(String type, Double latitude, Double longitude) throws SityAPIException {
        return getCommunities(type, false, false, latitude, longitude);
    }

    /**
     * Unlike the paginated forms, this returns a plain list and uses the base request overload
     * without a timeout. Example: type "trails", demo on, dev off and coordinates 45.5 and 6.2
     * give "type=trails&include_demo=1&include_dev=0&lat=45.5&lng=6.2". A null type is sent as
     * "type=null".
     */
    public ArrayList<Communities> getCommunities(String type, boolean includeDemo, boolean includeDev, Double latitude, Double longitude) throws SityAPIException{
        try{
            // Make the argument string
            String arguments = "type=" + type + "&include_demo=" + (includeDemo ? 1 : 0) + "&include_dev=" + (includeDev ? 1 : 0);
            if (latitude != null && longitude != null) {
                arguments += "&lat=" + latitude + "&lng=" + longitude;
            }

            // Get data
            GLog.v("getting communities data");
            Map<String, Object> result = getDataREST("communities", arguments);
            GLog.v("communities data obtained ");
            // The communities key must hold a list. If it is missing, tempResult.size() throws and
            // the caller gets "Error obtaining communities"; the order of the server's list is
            // kept.
            ArrayList<Map> tempResult = (ArrayList<Map>)result.get("communities");

            // Map the result
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            ArrayList<Communities> communities = new ArrayList<>(tempResult.size());
            for (Map r : tempResult) {
                Communities c = objectMapper.convertValue(r, Communities.class);
                communities.add(c);
            }
            GLog.v("communities processed ");

            return communities;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining communities");
        }
    }

    public ArrayList<Communities> getCommunities() throws SityAPIException{
        // The casts select the paginated overload; with bare nulls the call would be ambiguous
        // between the three-argument overloads that take a String, an Integer or a
        // PaginatedQueryParams first.
        return (ArrayList<Communities>)getCommunities((PaginatedQueryParams)null, (ArrayList<FilterCriteria>)null, (SortParams)null).getResults();
    }

    public PaginatedQueryResult getCommunities(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        return getCommunitiesWithParameters(null, pagination, filters, sort);
    }

    public ArrayList<Communities> getCommunities(Double latitude, Double longitude) throws SityAPIException{
        return (ArrayList<Communities>)getCommunities(latitude, longitude, null, null, null).getResults();
    }

    public ArrayList<Communities> getCommunities(Integer communityId) throws SityAPIException{
        // Resolves to the (Integer, Double, Double) overload, sending only the community id.
        return getCommunities(communityId, null, null);
    }

    public PaginatedQueryResult getCommunities(Integer communityId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        return getCommunities(communityId, null, null, pagination, filters, sort);
    }

    public ArrayList<Communities> getCommunities(Integer communityId, Double latitude, Double longitude) throws SityAPIException{
        return (ArrayList<Communities>)getCommunities(communityId, latitude, longitude, null, null, null).getResults();
    }

    public PaginatedQueryResult getCommunities(Integer communityId, Double latitude, Double longitude, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        // Same rule as the trail and POI community forms: the id is always sent, and coordinates
        // only in pairs.
        String argumentString = "id_community=" + communityId;

        if (latitude != null && longitude != null) {
            argumentString += "&lat=" + latitude + "&lng=" + longitude;
        }

        return getCommunitiesWithParameters(argumentString, pagination, filters, sort);
    }

    private ArrayList<Trails> getCommunitiesWithParameters(String parameters) throws SityAPIException {
        return (ArrayList<Trails>)getCommunitiesWithParameters(parameters, null, null, null).getResults();
    }

    /**
     * Paginated worker for communities: base arguments, pagination, filters, then sort when it
     * names a field, with no min_details option. Results come from the communities key as
     * Communities objects and are read once inside the try before returning.
     */
    private PaginatedQueryResult getCommunitiesWithParameters(String arguments, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        try {

            // Get data
            GLog.v("getting communities data ");
            String parametersString = arguments;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            String finalParams = sort != null && sort.getFieldName() != null ? UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString()) : parametersString;
            Map<String, Object> result = getDataREST("communities", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "communities", Communities.class);
            GLog.v("communities data obtained ");

            // Parse data
            paginatedQueryResult.getResults();

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining communities");
        }
    }
//endregion

//region Add usersperformances

    public void addUsersPerformance(UsersPerformances usersPerformance) throws SityAPIException {
        try {
            // The entity is posted as the data part of the body through the base postDataREST
            // overload that takes a key and an object.
            postDataREST("usersperformances", null,
                    "data", usersPerformance, DEFAULT_TIMEOUT);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding usersperformance");
        }
    }
    public void addUsersPerformance(ArrayList<UsersPerformances> usersPerformances) throws SityAPIException {
        try {
            // Posts the whole list under the same data key in a single request, to the same path
            // as the single-entity form.
            postDataREST("usersperformances", null,
                    "data", usersPerformances, DEFAULT_TIMEOUT);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding ArrayList<usersperformances>");
        }
    }
//endregion

//region Add trailsdetails
    public Trails addTrail(Trails trailsDetails) throws SityAPIException {
        try {
            // The returned Trails is built from the response's trail entry, not from the argument;
            // a missing entry yields null.
            Map<String, Object> result = postDataREST("trails", null, "data", trailsDetails, DEFAULT_TIMEOUT);
            LinkedHashMap resultMap = (LinkedHashMap)result.get("trail");

            return JsonUtils.getObjectMapper().convertValue(resultMap, Trails.class);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding trail");
        }
    }

    public void finalizeTrail(Integer trailId) throws SityAPIException {
        try {
            Map<String, Object> datas = new HashMap<>();
            // An empty map is posted under data, so the request still has a data part even though
            // no fields are sent.
            postDataREST("trails/" + trailId + "/finalize", null, "data", datas, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error finalizing trail");
        }
    }

    public void editTrail(Integer trailId, Trails trailsDetails) throws SityAPIException {
        try {
            // Posts the full entity with no query flags; the flagged overload below sends
            // edit_geometry and edit_metadata explicitly.
            postDataREST("trails/" + trailId, null, "data", trailsDetails, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing trail");
        }
    }


    public void editTrail(Integer trailId, Trails trailsDetails, boolean editGeometry, boolean editMetadata) throws SityAPIException {
        try {
            // The flags go in the query string, not in the body. Example: geometry on and metadata
            // off give "edit_geometry=1&edit_metadata=0".
            StringBuilder query = new StringBuilder("edit_geometry=");
            if (editGeometry) query.append("1");
            else query.append("0");

            query.append("&edit_metadata=");
            if (editMetadata) query.append("1");
            else query.append("0");

            postDataREST("trails/" + trailId, query.toString(), "data", trailsDetails, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing trail");
        }
    }
//endregion

//region ------ Add pois
    public Pois addPoi(Pois poisDetails) throws SityAPIException {
        try {
            // As in addTrail, the result is mapped from the response's poi entry and is null when
            // that entry is absent.
            Map<String, Object> result = postDataREST("pois", null, "data", poisDetails, DEFAULT_TIMEOUT);
            LinkedHashMap objectMap = (LinkedHashMap)result.get("poi");

            return JsonUtils.getObjectMapper().convertValue(objectMap, Pois.class);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding poi");
        }
    }

    public void finalizePoi(Integer poiId) throws SityAPIException {
        try {
            Map<String, Object> datas = new HashMap<>();
            // Same empty data body as finalizeTrail, on the POI path.
            postDataREST("pois/" + poiId + "/finalize", null, "data", datas, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error finalizing poi");
        }
    }

    public void editPoi(Integer poiId, Pois poisDetails) throws SityAPIException {

        try {
            // No query flags are sent with this form.
            postDataREST("pois/" + poiId, null, "data", poisDetails, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing POI");
        }
    }
//endregion

//region editPoi

    public void editPoi(Integer poiId, Pois poisDetails, boolean editGeometry, boolean editMetadata, Integer trailId) throws SityAPIException {

        try {
            // Query flags as in editTrail, plus trail_id when a trail is given. Example: geometry
            // off, metadata on and trail 7 give "edit_geometry=0&edit_metadata=1&trail_id=7".
            StringBuilder query = new StringBuilder("edit_geometry=");
            if (editGeometry) query.append("1");
            else query.append("0");

            query.append("&edit_metadata=");
            if (editMetadata) query.append("1");
            else query.append("0");

            if(trailId != null){
                query.append("&trail_id=");
                query.append(trailId);
            }

            postDataREST("pois/" + poiId, query.toString(), "data", poisDetails, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing POI");
        }
    }




    @Deprecated
    public void editPoi(Integer poiId, Pois poisDetails, boolean editGeometry, boolean editMetadata, List<String> notify) throws SityAPIException {

        try {
            StringBuilder query = new StringBuilder("edit_geometry=");
            if (editGeometry) query.append("1");
            else query.append("0");

            query.append("&edit_metadata=");
            if (editMetadata) query.append("1");
            else query.append("0");

            // Any non-null list, including an empty one, adds notify=all to the query.
            if(notify != null){
                query.append("&notify=all");
            }

            postDataREST("pois/" + poiId, query.toString(), "data", poisDetails, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing POI");
        }
    }
//endregion

//region Categories
    public ArrayList<Categories> getCategories() throws SityAPIException{
        // A null type requests every category with the default timeout.
        return getCategories(null, DEFAULT_TIMEOUT);
    }

    public ArrayList<Categories> getCategories(int timeout) throws SityAPIException{
        return getCategories(null, timeout);
    }

    public ArrayList<Categories> getCategories(String type, int timeout) throws SityAPIException{
        // The check runs before any try block, so a bad type reaches the caller as an
        // IllegalArgumentException rather than a SityAPIException. A null type is allowed and
        // sends an empty argument string instead of null.
        if (type != null && !type.equals(CATEGORY_TYPE_TRAILS) && !type.equals(CATEGORY_TYPE_POIS)) throw new IllegalArgumentException("Please use CATEGORY_TYPE_TRAILS or CATEGORY_TYPE_POIS");
        String arguments = type != null ? "type=" + type : "";
        return getCategoriesWithParameters(arguments, timeout);
    }

    /**
     * The categories key must hold a list of maps, and each map is converted separately to
     * Categories in server order. A missing list throws on size() and reaches the caller as "Error
     * obtaining categories".
     */
    private ArrayList<Categories> getCategoriesWithParameters(String parameters, int timeout) throws SityAPIException {
        try {

            // Get data

            Map<String, Object> result = getDataREST("categories", parameters, timeout);
            ArrayList<LinkedHashMap> resultMap = (ArrayList<LinkedHashMap>)result.get("categories");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();

            // Map data
            ArrayList<Categories> categories = new ArrayList<>(resultMap.size());
            for (LinkedHashMap categoryMap : resultMap){
                categories.add(objectMapper.convertValue(categoryMap, Categories.class));
            }

            return categories;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining categories");
        }
    }
//endregion

//region import trail
     public void importTrail(int trailId, String oldSityTrailServerToLine, int idCommunityDest) throws SityAPIException{
        try {
            // The import is a GET through the overload without a timeout, and its response is not
            // read. The source value goes into the query unencoded. Example: trail 42 and
            // destination community 3 give "trail_id=42&source=<source>&id_community_dest=3".
            String args = "trail_id=" + trailId + "&source=" + oldSityTrailServerToLine + "&id_community_dest=" + idCommunityDest;
            getDataREST("trails/import", args);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error importing trail");
        }
     }

    public void importTrail(int trailId, String oldSityTrailServerToLine, String oldSityTralUsernameOwner) throws SityAPIException{
        try {
            // Same import call, naming the owner by username instead of a destination community;
            // neither string is URL-encoded here.
            String args = "trail_id=" + trailId + "&source=" + oldSityTrailServerToLine + "&username_user_owner=" + oldSityTralUsernameOwner;
            getDataREST("trails/import", args);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error importing trail");
        }
    }
//endregion

//region get Details
    public UserDetails getMyDetails() throws SityAPIException{
        // Passes the literal id me as the username, like the other my* methods.
        return getUserDetails("me");
    }
//endregion

//region Criterias
    public ArrayList<UsersCriteria> getMyCriterias(ArrayList<String> criteria) throws SityAPIException{
        // Same as getUsersCriterias with the literal id me.
        return getUsersCriterias("me", criteria);
    }
//endregion

//region Medals

    @Deprecated
    public PaginatedQueryResult getMyMedals(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        return getUsersMedals(pagination, filters, sort, "me");
    }
    @Deprecated
    public PaginatedQueryResult getMyFriends(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        return getUsersFriends(pagination, filters, sort, "me");
    }
//endregion

//region my Communities
    public PaginatedQueryResult getMyCommunities(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        // Delegates with the literal id me; getUsersCommunities builds the query.
        return getUsersCommunities(pagination, filters, sort, "me");
    }
//endregion

//region get users details, status, criterias, medals, friends, communities



    public UserDetails getUserDetails(String username) throws SityAPIException{
        try {
            GLVBelveriaApiClient apiClient = this;

            // Get data
            Map<String, Object> result = apiClient.getDataREST("users/" + username, null, DEFAULT_TIMEOUT);
            // The username goes into the path unencoded. The belveria user comes from the user
            // key, and a missing key gives a null user inside the returned UserDetails rather than
            // an error.
            LinkedHashMap tempResultSTUsers = (LinkedHashMap)result.get("user");
            LinkedHashMap tempResultSSOUsers = (LinkedHashMap)result.get("ssouser");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            STUsers stUsers = objectMapper.convertValue(tempResultSTUsers, STUsers.class);
            // The "ssouser" part is optional. When it is absent, the SSO user is left null while
            // the belveria user is still mapped.
            Users users = tempResultSSOUsers != null ? objectMapper.convertValue(tempResultSSOUsers, Users.class) : null;

            UserDetails userDetails = new UserDetails();
            userDetails.setUser(stUsers);
            userDetails.setSsoUser(users);
            return userDetails;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining user details");
        }

    }

    public ArrayList<UsersCriteria> getUsersCriterias(String userId, ArrayList<String> criteria) throws SityAPIException{
        try {
            GLVBelveriaApiClient apiClient = this;

            // Get data
            StringBuilder criteriaBuilder = new StringBuilder("");
            // Appends a semicolon after every name and strips the last one below. Example: ["km",
            // "elevation"] gives "criteria=km;elevation".
            for (String c : criteria) {
                criteriaBuilder.append(c).append(";");
            }
            String arguments = criteriaBuilder.toString();
            // With an empty list, arguments is empty and substring(0, -1) throws; a null list
            // already throws at the loop. Both reach the caller as "Error obtaining user
            // criterias".
            arguments = arguments.substring(0, arguments.length()-1);
            arguments = "criteria=" + arguments;

            Map<String, Object> result = apiClient.getDataREST("users/" + userId + "/criteria", arguments, DEFAULT_TIMEOUT);
            // Values come from the criteriavalues key and are converted one by one, in server
            // order.
            ArrayList<LinkedHashMap> tempResult = (ArrayList<LinkedHashMap>)result.get("criteriavalues");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();

            // Map data
            ArrayList<UsersCriteria> criterias = new ArrayList<>(tempResult.size());
            for (LinkedHashMap criteriaMap : tempResult){
                criterias.add(objectMapper.convertValue(criteriaMap, UsersCriteria.class));
            }

            return criterias;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining user criterias");
        }
    }
    /* - get users criterias */

    @Deprecated
    public PaginatedQueryResult  getUsersMedals(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String username) throws SityAPIException {
        throw new RuntimeException("Not yet implemented!");
    }
    /* - get users medals */
    @Deprecated
    public PaginatedQueryResult  getUsersFriends(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String username) throws SityAPIException {
        throw new RuntimeException("Not yet implemented!");
    }
    /* - get users Friends */

    public PaginatedQueryResult  getUsersCommunities(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String username) throws SityAPIException {
        // Sort is added whenever it is non-null, even without a field name, unlike the trail and
        // POI workers. The page reads the communities key as CommunitiesUsers and is returned
        // without calling getResults first.
        String argumentString = null; // create argument string

        try {
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if (sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            // Get the communities
            GLVBelveriaApiClient apiClient = this;
            Map<String, Object> result = apiClient.getDataREST("users/" + username + "/communities", argumentString, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "communities", CommunitiesUsers.class);

            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining reviews for poi");
        }
    }
    /* - get users/<username>/communities */



    /* - Get preferences */
    public List<UsersPreferences> getMyPreferences() throws  SityAPIException{

        // There is no try block here. Failures other than SityAPIException, such as a
        // ClassCastException when userpreferences is not a list, reach the caller unconverted. The
        // TypeReference converts the whole list in one call, and a missing key gives null.
        ArrayList<LinkedHashMap> tempResult = (ArrayList<LinkedHashMap>)getDataREST("users/me/preferences", null, DEFAULT_TIMEOUT).get("userpreferences");
        ArrayList<UsersPreferences> preferences = JsonUtils.getObjectMapper().convertValue(tempResult, new TypeReference<ArrayList<UsersPreferences>>(){});
        return preferences;
    }

    /* - Get server preferences */
    public List<Preferences> getServerPreferences(int timeout) throws  SityAPIException{

        // Same pattern as getMyPreferences on the server-wide preferences path, using the caller's
        // timeout and the preferences key.
        ArrayList<LinkedHashMap> tempResult = (ArrayList<LinkedHashMap>)getDataREST("preferences", null, timeout).get("preferences");
        ArrayList<Preferences> preferences = JsonUtils.getObjectMapper().convertValue(tempResult, new TypeReference<ArrayList<Preferences>>(){});
        return preferences;
    }

    //region Folder details
    public Folders getFolderDetails(int folderId) throws SityAPIException {
        try {

            // Get data
            Map<String, Object> result = getDataREST("folders/" + folderId, null, DEFAULT_TIMEOUT);
            // The folder is read from the folder key; a missing entry returns null rather than
            // raising an error.
            LinkedHashMap tempResult = (LinkedHashMap)result.get("folder");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            Folders folder = objectMapper.convertValue(tempResult, Folders.class);

            return folder;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining folder details");
        }
    }
//endregion

//region newsfeed

    public PaginatedQueryResult getNewsfeed(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, String lang) throws SityAPIException {
        // lang is always sent, so a null language becomes "lang=null".
        String arguments = "lang=" + lang;
        return getNewsfeedWithAdditionalParams(pagination, filters, arguments);
    }

    public PaginatedQueryResult getNewsfeed(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, double latitude, double longitude, String lang) throws SityAPIException {
        // The coordinates are primitives and are always sent. Example: 45.5, 6.2 and "en" give
        // "lat=45.5&lng=6.2&lang=en".
        String arguments = "lat=" + latitude + "&lng=" + longitude + "&lang=" + lang;
        return getNewsfeedWithAdditionalParams(pagination, filters, arguments);
    }

    /**
     * Query order: pagination, filters, then the caller's arguments, with no sort option. Results
     * come from the newsfeed key as Newsfeed objects and are read once inside the try.
     */
    public PaginatedQueryResult getNewsfeedWithAdditionalParams(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, String arguments) throws SityAPIException {
        try {

            // Get data
            GLog.v("getting news data ");
            String parametersString = null;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            String finalParams = arguments != null ? UrlUtils.concatParams(parametersString, arguments) : parametersString;
            Map<String, Object> result = getDataREST("newsfeed", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "newsfeed", Newsfeed.class);
            GLog.v("news data obtained ");

            // Parse data
            paginatedQueryResult.getResults();

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining news");
        }
    }

//endregion

//region community newsfeed

    public PaginatedQueryResult getCommunityNewsfeed(PaginatedQueryParams pagination,
                                                     ArrayList<FilterCriteria> filters,
                                                     Integer communityId,
                                                     String lang) throws SityAPIException {
        // No extra arguments; only the optional language is sent.
        return getCommunityNewsfeedWithAdditionalParams(pagination, filters, communityId, lang, null);
    }

    public PaginatedQueryResult getCommunityNewsfeed(PaginatedQueryParams pagination,
                                                     ArrayList<FilterCriteria> filters,
                                                     Integer communityId,
                                                     double latitude, double longitude,
                                                     String lang) throws SityAPIException {
        // Coordinates travel as extra arguments while the worker handles lang separately, so a
        // null language is simply omitted here.
        String arguments = "lat=" + latitude + "&lng=" + longitude;
        return getCommunityNewsfeedWithAdditionalParams(pagination, filters, communityId, lang, arguments);
    }

    /**
     * Query order: pagination, filters, lang when non-null, then the extra arguments. Results use
     * the same newsfeed key and Newsfeed type as the global feed.
     */
    public PaginatedQueryResult getCommunityNewsfeedWithAdditionalParams(PaginatedQueryParams pagination,
                                                                         ArrayList<FilterCriteria> filters,
                                                                         Integer communityId,
                                                                         String lang, String arguments) throws SityAPIException {
        try {

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting news data for community");
            String parametersString = null;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            if (lang != null) parametersString = UrlUtils.concatParams(parametersString, "lang=" + lang);
            String finalParams = arguments != null ? UrlUtils.concatParams(parametersString, arguments) : parametersString;
            // The community id goes into the path, so a null id gives communities/null/newsfeed.
            Map<String, Object> result = apiClient.getDataREST("communities/" + communityId + "/newsfeed", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "newsfeed", Newsfeed.class);
            GLog.v("news data obtained for community");

            // Parse data
            paginatedQueryResult.getResults();

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining news for community");
        }
    }

//endregion

//region communities members
    public PaginatedQueryResult getCommunityMembers(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, Integer communityId) throws SityAPIException {
        // Sort is added whenever it is non-null. Members are read from the members key as
        // CommunitiesUsers and read once before returning.
        String argumentString = null; // create argument string

        try {
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if(sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            GLVBelveriaApiClient apiClient = this;
            Map<String, Object> result = apiClient.getDataREST("communities/" + communityId + "/members", argumentString, DEFAULT_TIMEOUT);

            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "members", CommunitiesUsers.class);
            paginatedQueryResult.getResults();
            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining members for community");
        }
    }
//endregion

//region Trails & pois
    public PaginatedQueryResult getMyTrails(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        // Literal id me, with minimum details off.
        return getUserTrails("me", pagination, filters, sort);
    }

    public PaginatedQueryResult getMyTrails(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minDetails) throws SityAPIException {
        return getUserTrails("me", pagination, filters, sort, minDetails);
    }

    public PaginatedQueryResult getUserTrails(String userId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getUserTrails(userId, pagination, filters, sort, false);
    }

    /**
     * Query order: pagination, filters, sort when it names a field, and min_details=1 last. The
     * user id goes into the path unencoded.
     */
    public PaginatedQueryResult getUserTrails(String userId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minDetails) throws SityAPIException {
        try {

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting userTrails data ");
            String parametersString = null;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            if (sort != null && sort.getFieldName() != null) parametersString = UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString());
            String finalParams = minDetails ? UrlUtils.concatParams(parametersString, "min_details=1") : parametersString;
            Map<String, Object> result = apiClient.getDataREST("users/" + userId + "/trails", finalParams, DEFAULT_TIMEOUT);
            // Returned without calling getResults, so anything getResults does first happens in
            // the caller, outside this method's exception conversion.
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "trails", Trails.class);
            GLog.v("user trails data obtained ");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining trails");
        }
    }


    public PaginatedQueryResult getMyPois(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getUserPois("me", pagination, filters, sort);
    }

    public PaginatedQueryResult getMyPois(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minDetails) throws SityAPIException {
        return getUserPois("me", pagination, filters, sort, minDetails);
    }

    public PaginatedQueryResult getUserPois(String userId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getUserPois(userId, pagination, filters, sort, false);
    }

    /**
     * Same assembly as getUserTrails on users/<id>/pois, reading the pois key as Pois; getResults
     * is likewise left to the caller.
     */
    public PaginatedQueryResult getUserPois(String userId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minDetails) throws SityAPIException {
        try {

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting userPois data ");
            String parametersString = null;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            if (sort != null && sort.getFieldName() != null) parametersString = UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString());
            String finalParams = minDetails ? UrlUtils.concatParams(parametersString, "min_details=1") : parametersString;
            Map<String, Object> result = apiClient.getDataREST("users/" + userId + "/pois", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "pois", Pois.class);
            GLog.v("user pois data obtained ");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining pois");
        }
    }
//endregion

//region notification
    public PaginatedQueryResult getMyNotifications(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        try{

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting userFolders data ");
            String parametersString = null;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            String finalParams = sort != null && sort.getFieldName() != null ? UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString()) : parametersString;
            // Always the current user's notifications through the literal me path. Sort is added
            // only when it names a field, and the page reads the notifications key as
            // UsersNotifications without calling getResults.
            Map<String, Object> result = apiClient.getDataREST("users/me/notifications", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "notifications", UsersNotifications.class);
            GLog.v("user notifications data obtained ");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining notifications");
        }
    }

    public void markNotification(String[] notificationsIds, String status) throws SityAPIException {
        try {
            // Builds a semicolon-separated id list and sends it with the status as GET query
            // arguments. Example: ids {"3", "8"} with status "read" give
            // "notifications_ids=3;8&status=read". A null array throws at the loop, and the
            // resulting message includes the status.
            String arguments = "notifications_ids=";
            for (int i=0; i < notificationsIds.length; i++){
                arguments += notificationsIds[i]+";";
            }

            // Only the trailing separator is stripped; an empty array leaves "notifications_ids="
            // and then "&status=..." is appended. The ids themselves are sent unencoded.
            if (arguments.endsWith(";")) arguments = arguments.substring(0, arguments.lastIndexOf(";"));
            arguments += "&status=" + status;

            getDataREST("users/me/notifications/changestatus", arguments, DEFAULT_TIMEOUT);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error marking notifications as " + status);
        }
    }
//endregion

//region folder
    public PaginatedQueryResult getMyFolders(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        // Literal id me.
        return getUserFolders("me", pagination, filters, sort);
    }

    /**
     * Sort is added only when it names a field. The folders key is read as Folders, and getResults
     * is left to the caller.
     */
    public PaginatedQueryResult getUserFolders(String userId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        try{

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting userFolders data ");
            String parametersString = null;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            if (filters != null) parametersString = UrlUtils.concatParams(parametersString, FilterCriteria.getQueryString(filters));
            String finalParams = sort != null && sort.getFieldName() != null ? UrlUtils.concatParams(parametersString, "sort=" + sort.getParamForQueryString()) : parametersString;
            Map<String, Object> result = apiClient.getDataREST("users/" + userId + "/folders", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "folders", Folders.class);
            GLog.v("user folders data obtained ");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining folders");
        }
    }

    public PaginatedQueryResult getFolderTrails(int folderId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getFolderTrails(folderId, pagination, filters, sort, false);
    }

    /**
     * Same assembly as getUserTrails on folders/<id>/trails, reading the trails key.
     */
    public PaginatedQueryResult getFolderTrails(int folderId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minDetails) throws SityAPIException {
        try {

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting folderTrails data");
            String parameters = null;
            if (pagination != null) parameters = UrlUtils.concatParams(parameters, pagination.getParamsQueryString());
            if (filters != null) parameters = UrlUtils.concatParams(parameters, FilterCriteria.getQueryString(filters));
            if (sort != null && sort.getFieldName() != null) parameters = UrlUtils.concatParams(parameters, "sort=" + sort.getParamForQueryString());
            String finalParams = minDetails ? UrlUtils.concatParams(parameters, "min_details=1") : parameters;
            Map<String, Object> result = apiClient.getDataREST("folders/" + folderId + "/trails", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "trails", Trails.class);
            GLog.v("folder trails data obtained");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining folder trails");
        }
    }

    public PaginatedQueryResult getFolderPois(int folderId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException {
        return getFolderPois(folderId, pagination, filters, sort, false);
    }

    /**
     * Same assembly on folders/<id>/pois, reading the pois key as Pois.
     */
    public PaginatedQueryResult getFolderPois(int folderId, PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, boolean minDetails) throws SityAPIException {
        try {

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting folderPois data");
            String parameters = null;
            if (pagination != null) parameters = UrlUtils.concatParams(parameters, pagination.getParamsQueryString());
            if (filters != null) parameters = UrlUtils.concatParams(parameters, FilterCriteria.getQueryString(filters));
            if (sort != null && sort.getFieldName() != null) parameters = UrlUtils.concatParams(parameters, "sort=" + sort.getParamForQueryString());
            String finalParams = minDetails ? UrlUtils.concatParams(parameters, "min_details=1") : parameters;
            Map<String, Object> result = apiClient.getDataREST("folders/" + folderId + "/pois", finalParams, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "pois", Pois.class);
            GLog.v("folder pois data obtained");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining folder pois");
        }
    }

    public void addTrailToFolder(int trailId, int folderId) throws SityAPIException {
        try {
            String argumentString = "folders/" + folderId + "/trails";
            Map<String, String> datas = new HashMap<>();
            datas.put("trail_id", trailId+"");
            // The trail id is sent twice: as the trail_id query argument and as a form field of
            // the same name in the posted map. This uses the base overload that takes a plain map
            // instead of a data key.
            postDataREST(argumentString, "trail_id=" + trailId, datas, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding trail to folder");
        }
    }

    public void addPoiToFolder(int poiId, int folderId) throws SityAPIException {
        try {
            String argumentString = "folders/" + folderId + "/pois";
            Map<String, String> datas = new HashMap<>();
            datas.put("poi_id", poiId+"");
            // Sends poi_id twice in the same way as addTrailToFolder.
            postDataREST(argumentString, "poi_id=" + poiId, datas, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding poi to folder");
        }
    }

    public void removeTrail(int trailId) throws SityAPIException{
        try{

            GLVBelveriaApiClient apiClient = this;
            // DELETE on the trail's own path, with the id repeated as trail_id in the query.
            apiClient.deleteDataREST("trails/" + trailId, "trail_id=" + trailId, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error removing trail");
        }
    }

    @Deprecated
    public void removePOI(int poiId) throws SityAPIException{
        // Deprecated spelling; it forwards unchanged.
        removePoi(poiId);
    }

    public void removePoi(int poiId) throws SityAPIException{
        try{

            GLVBelveriaApiClient apiClient = this;
            // Same shape as removeTrail, for POIs.
            apiClient.deleteDataREST("pois/" + poiId, "poi_id=" + poiId, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error removing POI");
        }
    }

    public void removeTrailFromFolder(int trailId, int folderId) throws SityAPIException {
        try {
            // Removal from a folder deletes on the folder's trails collection and names the trail
            // only in the query.
            deleteDataREST("folders/" + folderId + "/trails", "trail_id=" + trailId, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error removing trail to folder");
        }
    }

    public void removePoiFromFolder(int poiId, int folderId) throws SityAPIException {
        try {
            String argumentString = "folders/" + folderId + "/pois";
            Map<String, Object> datas = new HashMap<>();
            datas.put("poi_id", poiId+"");
            // Only the poi_id query argument identifies the POI in the delete request.
            deleteDataREST(argumentString, "poi_id=" + poiId, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error removing poi to folder");
        }
    }

    public void addFolder(Folders foldersResponse) throws SityAPIException {
        try {
            // Build the post data
            Map<String, String> postData = new HashMap<>();
            // folder_name is always put, even when the name is null; folder_status is added only
            // when it is set. The map is posted as form data, not under a data key.
            postData.put("folder_name", foldersResponse.getName());
            if (foldersResponse.getStatus() != null) postData.put("folder_status", foldersResponse.getStatus());
            postDataREST("folders", null, postData, DEFAULT_TIMEOUT);

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding folder");
        }
    }

    public void editFolder(Integer folderId, Folders newFolder) throws SityAPIException {
        try {
            // Unlike addFolder, the whole entity is posted under data.
            postDataREST("folders/" + folderId, null, "data", newFolder, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing folder");
        }
    }
//endregion

//region Search & upload

    public PaginatedQueryResult search(String query, Class objectClass, String lang, PaginatedQueryParams pagination) throws SityAPIException {
        try {

            // Get data
            GLVBelveriaApiClient apiClient = this;
            GLog.v("getting search results");
            // The query text is URL-encoded, lang is appended as is, and pagination follows.
            String parametersString = "q=" + UrlUtils.encode(query);
            if (lang != null) parametersString = parametersString + "&lang=" + lang;
            if (pagination != null) parametersString = UrlUtils.concatParams(parametersString, pagination.getParamsQueryString());
            // The endpoint is the class's simple name in lower case, for example Trails gives
            // search/trails and Pois gives search/pois, with STUsers mapped to search/users.
            // Results are read from the results key into objectClass. A null class throws here and
            // becomes "Error obtaining search results".
            String className = objectClass.getSimpleName().toLowerCase();
            if (className.equals("stusers")) className = "users";
            Map<String, Object> result = apiClient.getDataREST("search/" + className, parametersString, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "results", objectClass);
            GLog.v("search results obtained");

            // Return results
            return paginatedQueryResult;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining search results");
        }
    }

    /**
     * Uploads a new media file.
     *
     * @param mediaFileToUpload The file to upload
     * @throws SityAPIException If something goes wrong
     */
    public void uploadMedia(File mediaFileToUpload) throws SityAPIException {
        // No trail, POI or media details are attached.
        uploadMedia(mediaFileToUpload, null, null, null);
    }

    public void uploadMedia(File mediaFileToUpload, Integer idTrail, Integer idPoi, Medias mediaDetails) throws SityAPIException {
        try {
            GLVBelveriaApiClient apiClient = this;

            // The arguments combine in order: trail_id when given, then poi_id. Example: trail 4
            // and POI 9 give concatParams("trail_id=4", "poi_id=9"); with neither, the argument
            // string stays null.
            String arguments = idTrail != null ? "trail_id=" + idTrail : null;
            arguments = idPoi != null ? UrlUtils.concatParams(arguments, "poi_id=" + idPoi) : arguments;
            // Without details the plain upload overload is used; with details they are attached
            // under the media part name. Both calls pass a timeout of 30 instead of
            // DEFAULT_TIMEOUT.
            if (mediaDetails == null)
                apiClient.uploadFileREST("medias/upload", arguments, mediaFileToUpload, 30);
            else // with data
                apiClient.uploadFileREST("medias/upload", arguments, mediaFileToUpload, "media", mediaDetails, 30);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error uploading record log");
        }
    }

    public void uploadOldFlags(File folderFile, String folderDestName) throws SityAPIException {
        try {
            // id_folder=new asks the server to create a folder named folderDestName. The name is
            // URL-encoded.
            String param = "status=private&id_folder=new&new_folder_name=" + UrlUtils.encode(folderDestName);
            // The file goes to the GPX import path with the default timeout.
            uploadFileREST("trails/import/gpx", param, folderFile, DEFAULT_TIMEOUT);
        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error uploading old flags");
        }
    }

    public void uploadRecordLog(File recordLogFile) throws SityAPIException {
        try {
            GLVBelveriaApiClient apiClient = this;
            // No query arguments are sent with the record log.
            apiClient.uploadFileREST("trails/uploadrecordlog", null, recordLogFile, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error uploading record log");
        }
    }
//endregion

//region Join community

    public CommunitiesUsers getCommunityJoinStatus(Integer communityId) throws SityAPIException {
        try {
            // Reads the status map of the join resource. This method never returns null: a missing
            // or empty map yields a blank CommunitiesUsers, and a non-empty one yields an object
            // with only roles copied.
            Map<String, Object> result = getDataREST("communities/" + communityId + "/join", null, DEFAULT_TIMEOUT);

            LinkedHashMap objectMap = (LinkedHashMap)result.get("status");

            // Check if empty map
            if (objectMap != null && !objectMap.isEmpty()){
                ObjectMapper objectMapper = JsonUtils.getObjectMapper();
                CommunitiesUsers communityUser = new CommunitiesUsers();
                // roles must be a string in the response; otherwise the cast throws and the caller
                // gets the join-status error.
                communityUser.setRoles((String)objectMap.get("roles"));
                return communityUser;

            } else {
                return new CommunitiesUsers();
            }

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining your community join status details");
        }
    }

    public CommunitiesUsers joinCommunity(Integer communityId) throws SityAPIException {

        try {
            // Posts an empty map. Unlike getCommunityJoinStatus, the whole status map is
            // converted, and a missing status returns null.
            Map<String, Object> result = postDataREST("communities/" + communityId + "/join", null, new HashMap(), DEFAULT_TIMEOUT);
            LinkedHashMap objectMap = (LinkedHashMap)result.get("status");

            return JsonUtils.getObjectMapper().convertValue(objectMap, CommunitiesUsers.class);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error joining community");
        }
    }

    public void leaveCommunity(Integer communityId) throws SityAPIException{
        try {

            // Leaving deletes the same join resource that joinCommunity posts to, with no
            // arguments.
            deleteDataREST("communities/" + communityId + "/join", null, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error leaving community");
        }
    }
//endregion

//region reviews requests
    public PaginatedQueryResult getMyReviews(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        // Literal id me.
        return getUsersReviews(pagination, filters, sort, "me");
    }


    public PaginatedQueryResult getUsersReviews(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String username) throws SityAPIException {
        // Sort is added whenever it is non-null. The username goes into the path unencoded, and
        // the reviews key is read as Reviews once before returning.
        String argumentString = null; // create argument string

        try {
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if (sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            // Get the reviews
            GLVBelveriaApiClient apiClient = this;
            Map<String, Object> result = apiClient.getDataREST("users/" + username + "/reviews", argumentString, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "reviews", Reviews.class);
            paginatedQueryResult.getResults();
            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining reviews for user");
        }
    }
//endregion

//region get reviews
    public PaginatedQueryResult getReviews(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) throws SityAPIException{
        String argumentString = null; // create argument string

        try {
            // Same assembly as getUsersReviews on the global reviews collection.
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if (sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            // Get the reviews
            Map<String, Object> result = getDataREST("reviews", argumentString, DEFAULT_TIMEOUT);
			PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "reviews", Reviews.class);
			paginatedQueryResult.getResults();
            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining reviews");
        }
    }
//endregion

//region get trails & pois reviews

    public PaginatedQueryResult getTrailReviews(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, Integer trailId) throws SityAPIException{
        String argumentString = null; // create argument string

        try {
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if (sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            // Get the reviews
            GLVBelveriaApiClient apiClient = this;
            // The trail id goes into the path, so a null id gives trails/null/reviews.
            Map<String, Object> result = apiClient.getDataREST("trails/" + trailId + "/reviews", argumentString, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "reviews", Reviews.class);
            paginatedQueryResult.getResults();
            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining reviews for trail");
        }
    }

    public PaginatedQueryResult getPoiReviews(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, Integer poiId) throws SityAPIException{
        String argumentString = null; // create argument string

        try {
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if (sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            // Get the reviews
            GLVBelveriaApiClient apiClient = this;
            // POI counterpart of getTrailReviews; a null id gives pois/null/reviews.
            Map<String, Object> result = apiClient.getDataREST("pois/" + poiId + "/reviews", argumentString, DEFAULT_TIMEOUT);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "reviews", Reviews.class);
            paginatedQueryResult.getResults();
            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining reviews for poi");
        }
    }
//endregion

//region Get review details
    public Reviews getReviewDetails(int reviewId) throws SityAPIException {

        try {
            // Here the single review is read from the reviews key, while the per-object mine
            // endpoints below use review. A missing entry returns null.
            Map<String, Object> result = getDataREST("reviews/" + reviewId, null, DEFAULT_TIMEOUT);

            // Get the user review
            LinkedHashMap tempResult = (LinkedHashMap) result.get("reviews");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            Reviews reviewsDetails = objectMapper.convertValue(tempResult, Reviews.class);

            return reviewsDetails;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining review details");
        }

    }
//endregion

//region Reviews add/edit/remove

    public Reviews addReview(Reviews reviewDetails) throws SityAPIException{
        try {
            // Posted under data; the created review is read back from the reviews key and is null
            // when absent.
            Map<String, Object> result = postDataREST("reviews", null, "data", reviewDetails, DEFAULT_TIMEOUT);
            LinkedHashMap tempResult = (LinkedHashMap) result.get("reviews");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            Reviews reviewsDetails = objectMapper.convertValue(tempResult, Reviews.class);

            return reviewsDetails;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding review");
        }
    }

    public void editReview(Integer reviewId, Reviews reviewDetails) throws SityAPIException{
        try {
            // An edit posts the full entity under data to the review's own path.
            postDataREST("reviews/" + reviewId, null, "data", reviewDetails, DEFAULT_TIMEOUT);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error editing review");
        }
    }

    public void removeReview(Integer reviewId) throws SityAPIException{
        try {
            // DELETE with the id repeated as review_id in the query.
            deleteDataREST("reviews/" + reviewId, "review_id=" + reviewId, DEFAULT_TIMEOUT);
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error removing review");
        }
    }

    @Deprecated
    public void moderateReview(Integer reviewId, boolean hide) throws SityAPIException, OperationNotSupportedException {
        throw new OperationNotSupportedException("Not yet implemented!");
    }
//endregion

//region reviews -- get/add/edit/remove my reviews for object
    public Reviews getMyReviewForObject(Object object) throws SityAPIException{

        try {
            // Dispatches on the runtime type: Trails and Pois put their getId into the path, and
            // anything else, null included, gets a SityAPIException with HTTP 400 and code
            // error_request. The generic catch in this method does not print the stack trace.
            if (object instanceof Trails){
                // Get data
                Map<String, Object> result = getDataREST("trails/" + ((Trails)object).getId() + "/reviews/mine", null, DEFAULT_TIMEOUT);

                // Map result
                Reviews review = JsonUtils.getObjectMapper().convertValue((LinkedHashMap)result.get("review"), Reviews.class);
                return review;

            } else if (object instanceof Pois){

                // Get data
                Map<String, Object> result = getDataREST("pois/" + ((Pois)object).getId() + "/reviews/mine", null, DEFAULT_TIMEOUT);

                // Map result
                Reviews review = JsonUtils.getObjectMapper().convertValue((LinkedHashMap)result.get("review"), Reviews.class);
                return review;
            } else {
                // Thrown inside the try but rethrown unchanged by the first catch, so the caller
                // sees the 400 error exactly as built here.
                throw new SityAPIException(HttpURLConnection.HTTP_BAD_REQUEST, "error_request", "Bad request");
            }
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            throw new SityAPIException("Error getting review for object");
        }
    }

    public Reviews addMyReviewForObject(Object object, Reviews reviewDetails) throws SityAPIException{
        try {
            // Same dispatch as getMyReviewForObject, posting the review under data to the mine
            // path and mapping the review entry of the response.
            if (object instanceof Trails){
                Map<String, Object> result = postDataREST("trails/" + ((Trails)object).getId() + "/reviews/mine", null, "data", reviewDetails, DEFAULT_TIMEOUT);

                // Map result
                Reviews review = JsonUtils.getObjectMapper().convertValue((LinkedHashMap)result.get("review"), Reviews.class);
                return review;

            } else if (object instanceof Pois){

                Map<String, Object> result = postDataREST("pois/" + ((Pois)object).getId() + "/reviews/mine", null, "data", reviewDetails, DEFAULT_TIMEOUT);

                // Map result
                Reviews review = JsonUtils.getObjectMapper().convertValue((LinkedHashMap)result.get("review"), Reviews.class);
                return review;

            } else {
                throw new SityAPIException(HttpURLConnection.HTTP_BAD_REQUEST, "error_request", "Bad request");
            }
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            throw new SityAPIException("Error adding review for object");
        }
    }

    /**
     * The review returned by addMyReviewForObject is discarded, so an edit reports only failures.
     */
    public void editMyReviewForObject(Object object, Reviews reviewDetails) throws SityAPIException{
        // add == edit
        addMyReviewForObject(object, reviewDetails);
    }

    public void removeMyReviewForObject(Object object) throws SityAPIException{
        try {
            // Same dispatch, deleting the mine resource of the trail or POI; other types get the
            // same 400 error.
            if (object instanceof Trails){
                deleteDataREST("trails/" + ((Trails)object).getId() + "/reviews/mine", null, DEFAULT_TIMEOUT);

            } else if (object instanceof Pois){
                deleteDataREST("pois/" + ((Pois)object).getId() + "/reviews/mine", null, DEFAULT_TIMEOUT);

            } else {
                throw new SityAPIException(HttpURLConnection.HTTP_BAD_REQUEST, "error_request", "Bad request");
            }
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            throw new SityAPIException("Error adding review for object");
        }
    }


//endregion

//region users/communities
    public PaginatedQueryResult getMyCommunitiesUsers(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String userId) throws SityAPIException{
        return getCommunitiesUsers(pagination, filters, sort, "me");
    }

    public PaginatedQueryResult getCommunitiesUsers(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String userId) throws SityAPIException{
        // The literal 10 equals the current value of DEFAULT_TIMEOUT but is not tied to that
        // constant.
        return getCommunitiesUsers(pagination, filters, sort, userId, 10);
    }

    public PaginatedQueryResult getCommunitiesUsers(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort, String userId, int configuredTimeoutInSeconds) throws SityAPIException {
        String argumentString = null; // create argument string

        try {
            // Sort is added whenever it is non-null. The communities key is read as
            // CommunitiesUsers with the caller's timeout, and results are read once before
            // returning.
            if (pagination != null) argumentString = UrlUtils.concatParams(argumentString, pagination.getParamsQueryString());
            if (filters != null) argumentString = UrlUtils.concatParams(argumentString, FilterCriteria.getQueryString(filters));
            if (sort != null) argumentString = UrlUtils.concatParams(argumentString, "sort=" + sort.getParamForQueryString());

            // Get the communities
            GLVBelveriaApiClient apiClient = this;
            Map<String, Object> result = apiClient.getDataREST("users/" + userId + "/communities", argumentString, configuredTimeoutInSeconds);
            PaginatedQueryResult paginatedQueryResult = new PaginatedQueryResult(result, "communities", CommunitiesUsers.class);
            paginatedQueryResult.getResults();
            return paginatedQueryResult;
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining communities of users");
        }
    }
//endregion

//region Medias
    public Medias addMedia() throws SityAPIException {
        return addMedia(null);
    }

    /**
     * A null argument is replaced by a new Medias, so a data part is always posted. The created
     * media comes back from the media key and is null when absent.
     */
    public Medias addMedia(Medias mediaDetails) throws SityAPIException {
        try {

            // Get data
            Map<String, Object> result = postDataREST("medias", null, "data",
                    mediaDetails == null ? new Medias() : mediaDetails,
                    DEFAULT_TIMEOUT);

            // Map the result
            LinkedHashMap resultMap = (LinkedHashMap)result.get("media");
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            return objectMapper.convertValue(resultMap, Medias.class);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error adding media");
        }
    }
//endregion

//region legal documents
    public void agreeToLegalDocuments() throws SityAPIException {
        try {
            Map<String, String> data = new HashMap<>();
            // An empty form map is posted; the request is identified by its path alone.
            postDataREST("users/me/legaldocuments/agree",  null, data, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error agreeing to legal documents");
        }
    }
//endregion

//region Status
    public String getTrailStatus(int trailId, int configuredTimeoutInSeconds) throws SityAPIException {
        try {
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> result = getDataREST("trails/" + trailId +"/status", null, configuredTimeoutInSeconds);
            // Returns the raw string under the status key, or null when absent. A non-string value
            // fails the cast and becomes "Error getting trail status".
            return (String)result.get("status");
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error getting trail status");
        }
    }

    public void setTrailsStatus(int[] trailsId, String status) throws SityAPIException{
        try {
            Map<String, String> postData = new HashMap<>();
            postData.put("status", status);

            String trailsIds = "";
            // Appends a semicolon after every id and keeps the trailing one. Example: {3, 8} sends
            // trails_ids "3;8;", and an empty array sends an empty string. Both fields are posted
            // as a plain form map.
            for (int id : trailsId) {
                trailsIds += id + ";";
            }
            postData.put("trails_ids", trailsIds);

            postDataREST("trails/changestatus", null, postData, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error setting trail statuses");
        }
    }

    
    public String getPoiStatus(int poiId, int configuredTimeoutInSeconds) throws SityAPIException {
        try {
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> result = getDataREST("pois/" + poiId +"/status", null, configuredTimeoutInSeconds);
            // Same as getTrailStatus on the POI path.
            return (String)result.get("status");
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error getting poi status");
        }
    }

    public void setPoisStatus(int[] poisId, String status) throws SityAPIException{
        try {
            Map<String, String> postData = new HashMap<>();
            postData.put("status", status);

            String poisIds = "";
            // Same joining as setTrailsStatus, sent as pois_ids.
            for (int id : poisId) {
                poisIds += id + ";";
            }
            postData.put("pois_ids", poisIds);

            postDataREST("pois/changestatus", null, postData, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error setting poi statuses");
        }
    }

    
    public String getFolderStatus(int folderId, int configuredTimeoutInSeconds) throws SityAPIException {
        try {
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> result = getDataREST("folders/" + folderId +"/status", null, configuredTimeoutInSeconds);
            // Same as getTrailStatus on the folder path.
            return (String)result.get("status");
        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error getting folder status");
        }
    }

    public void setFoldersStatus(int[] foldersId, String status) throws SityAPIException{
        try {
            Map<String, String> postData = new HashMap<>();
            postData.put("status", status);

            String foldersIds = "";
            // Same joining as setTrailsStatus, sent as folders_ids.
            for (int id : foldersId) {
                foldersIds += id + ";";
            }
            postData.put("folders_ids", foldersIds);
            postDataREST("folders/changestatus", null, postData, DEFAULT_TIMEOUT);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error setting folder statuses");
        }
    }

//endregion

    public LinkPreview getLinkPreview(String url, int configuredTimeoutInSeconds) throws SityAPIException {
        try {
            // The link is passed URL-encoded.
            Map<String, Object> result = getDataREST("link/linkpreview", "link=" + UrlUtils.encode(url), configuredTimeoutInSeconds);
            // The link is URL-encoded into the query above; the preview comes from the linkpreview
            // key and is null when absent.
            LinkedHashMap<String, Object> resultMap = (LinkedHashMap<String, Object>) result.get("linkpreview");
            LinkPreview linkPreview = JsonUtils.getObjectMapper().convertValue(resultMap, LinkPreview.class);
            return linkPreview;

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error getting trail status");
        }
    }

//region Beacons

    public void updateMyBeaconLocation(GPSLocation location) throws SityAPIException {
        try {
            
            // The location values go in the query string, the body is an empty map, and the
            // timeout is 30. A null location throws on the first getter and becomes "Error
            // updating your location".
            postDataREST(
                    "users/me/location", 
                    "lat=" + location.getLatitude() +
                    "&lng=" + location.getLongitude() +
                    "&elevation=" + location.getElevation() +
                    "&time=" + location.getTime() +
                    "&accuracy=" + location.getAccuracyH(), new HashMap(0), 30);

        } catch (SityAPIException e){
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error updating your location");
        }
    }

    public String getMyBeaconCode(boolean refreshCode) throws SityAPIException {
        try {
            // refresh=1 is sent only when requested; otherwise there is no query. The code is read
            // from the beaconcode key as a string and is null when absent.
            Map<String, Object> result = getDataREST("users/me/beaconcode",
                    refreshCode ? "refresh=1" : null, DEFAULT_TIMEOUT);

            return (String) result.get("beaconcode");

        } catch (SityAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SityAPIException("Error obtaining my beacon code");
        }

    }

//endregion

}
