package com.fenvelin.libs.abo;

import android.app.Activity;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.abo.apiclient.GLVAboApiClient;
import com.fenvelin.abo.entities.GLVAboSubscriptionActivation;
import com.fenvelin.abo.entities.GLVAboSubscriptionsActivationsList;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.app.ContextNotificationCenter;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.data.BaseDataManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.exceptions.GLVExceptionWithCallerRequest;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.DateUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;

import java.util.Date;

/**
 * {@link DataManager} gérant le téléchargement et la consultation des abonnements d'un utilisateur. Ce gestionnaire
 * maintient également la notion de "dernière information connue" sur l'utilisateur.
 * <p>
 * Une instance cachée de ce gestionnaire peut être obtenue à l'aide de la méthode {@link #instance()}
 * <p>
 * Les demandes de vérification d'abonnements sont transmises via les appels synchronous ({@link #checkSubscriptionSynchronous(String)}
 * et ({@link #checkSubscriptiongroupSynchronous(String)} ), ou asynchrones ( {@link #checkSubscription(GLVDataManagerCallerRequest, String)} ).
 * Il est possible de forcer une mise à jour synchronisation des données d'abonnement en appelant la méthode {@link #updateSubscriptionsActivations(GLVDataManagerCallerRequest)}
 * Lors de la réception d'un résultat, le gestionnaire appelle vérifie si une nouvelle information de la part du serveur est nécessaire
 * et en informe le requêteur via les flags {@link GLVAboSubscriptionResult#setNeedsNewCheck(boolean)}
 * et {@link GLVAboSubscriptionResult#setWillSoonNeedNewCheck(boolean)}.
 * Cette mécanique de verification permet de rendre compte des résultats d'abonnements en cas de défaillance/coupure réseau temporaire, pour
 * conserver un usage normal de l'application durant cette période.
 * Ces informations sont également stockées via les préférences de l'application, afin que le résultat puisse encore être obtenu et interprêté après une
 * destruction d'objet applicative.
 * <p>
 * A chaque mise à jour des abonnements depuis le serveur, le gestionnaire envoie une notification de contexte
 * {@link #EVENT_SUBSCRIPTION_UPDATE} via {@link ContextNotificationCenter}.
 */
public class GLVAboDataManager extends BaseDataManager implements DataManagerListener {

    /**
     * Identifies requests created by this manager when callbacks come back through shared
     * listeners.
     */
    private static final int DATAMANAGER_CALLER_ID = 5001;
    private static final int DATAMANAGER_DUMMY_CALLER_ID = -9999;
    public static final String EVENT_SUBSCRIPTION_UPDATE = "GLVAboDataManagerSubscriptionUpdate";


    private static GLVAboDataManager sInstance;

    public static final int REQUEST_TEST_ABO = 1000;
    public static final int REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS = 1001;
    public static final int REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS = 1002;
    public static final int REQUEST_CHECK_SUBSCRIPTION = 1003;
    public static final int REQUEST_ACTIVATE_TRIAL = 1004;
    public static final int REQUEST_CHECK_SUBSCRIPTION_GROUP = 1005;

    public static final int TRIAL_STATUS_UNKNOWN = -1;
    public static final int TRIAL_STATUS_NOT_AVAILABLE = 0;
    public static final int TRIAL_STATUS_AVAILABLE = 1;

    public int requestInQueue = -1;

    private String trialSubscriptionRef = null;

    private Date lastDebugAboLogDate = null;

    /**
     * The manager listens to the account manager so that auth-token success or failure events
     * drive executeRequest.
     */
    private GLVAboDataManager() {
        GLVSityAccountDataManager.instance().addListener(this);
    }

    /**
     * The singleton registers itself as its own listener. Results it emits through warnSuccess and
     * warnError therefore come back into onRequestSuccess and onRequestFailed, which chain the
     * update and check steps.
     */
    public static synchronized GLVAboDataManager instance() {
        if (sInstance == null) {
            sInstance = new GLVAboDataManager();
            sInstance.addListener(sInstance);
        }
        return sInstance;
    }


    /**
     * This is built only from the stored cache and never contacts the server. It returns null when
     * there is no valid cache. A ref that is missing from the cache gets needsNewCheck set,
     * without the limit date or the soon flag.
     */
    public synchronized GLVAboSubscriptionResult getLastSubscriptionResult(String subscriptionRef) {
        GLVAboSubscriptionsResult aboSubscriptionsResult = getLastSubscriptionsResult();
        if (aboSubscriptionsResult == null) return null;
        GLVAboSubscriptionResult r = new GLVAboSubscriptionResult();
        r.setDate(aboSubscriptionsResult.getDate());
        r.setActivation(aboSubscriptionsResult.getActivations().getSubscriptionActivation(subscriptionRef));
        if (r.getActivation() == null) {
            r.setNeedsNewCheck(true);
        } else {
            r.setNeedsNewCheck(aboSubscriptionsResult.isNeedsNewCheck());
            r.setWillSoonNeedNewCheck(aboSubscriptionsResult.isWillSoonNeedNewCheck());
            r.setLimitDateForNewCheck(aboSubscriptionsResult.getLimitDateForNewCheck());
        }
        return r;

    }

    /**
     * This is the group counterpart of getLastSubscriptionResult and follows the same rules, using
     * the group lookup.
     */
    public synchronized GLVAboSubscriptiongroupResult getLastSubscriptiongroupResult(String subscriptiongroupRef) {
        GLVAboSubscriptionsResult aboSubscriptionsResult = getLastSubscriptionsResult();
        if (aboSubscriptionsResult == null) return null;
        GLVAboSubscriptiongroupResult r = new GLVAboSubscriptiongroupResult();
        r.setDate(aboSubscriptionsResult.getDate());
        r.setActivation(aboSubscriptionsResult.getActivations().getSubscriptiongroupActivation(subscriptiongroupRef));
        if (r.getActivation() == null) {
            r.setNeedsNewCheck(true);
        } else {
            r.setNeedsNewCheck(aboSubscriptionsResult.isNeedsNewCheck());
            r.setWillSoonNeedNewCheck(aboSubscriptionsResult.isWillSoonNeedNewCheck());
            r.setLimitDateForNewCheck(aboSubscriptionsResult.getLimitDateForNewCheck());
        }
        return r;

    }

    /**
     * Every stored key is reset to its "absent" value: -1 for dates, null for the JSON, false for
     * the change flag, and unknown for the trial status.
     */
    public synchronized void clearLastSubscriptionsResult() {
        App.getPreferences().putLong("abo_last_access", -1);
        App.getPreferences().putLong("abo_data_date", -1);
        App.getPreferences().putString("abo_activations", null);
        App.getPreferences().putBoolean("abo_activations_changed", false);
        App.getPreferences().putInt("abo_trial_available", TRIAL_STATUS_UNKNOWN);
    }

    public synchronized GLVAboSubscriptionsResult getLastSubscriptionsResult() {
        // Without a signed-in account, stored subscription data is wiped so that it cannot carry
        // over to a later account.
        if (!GLVSityAccountDataManager.instance().hasAccount()) {
            instance().clearLastSubscriptionsResult();
            return null;
        }

        GLog.v("GLVAboDataManager", "retrieving result from preferences");
        GLVAboSubscriptionsResult res = new GLVAboSubscriptionsResult();


        long lastAccess = App.getPreferences().getLong("abo_last_access", -1);
        if (lastAccess!=-1) {
            Date d = new Date(lastAccess);
            // A last-access time later than the current clock means the device clock was moved
            // backwards. The cached data is wiped rather than trusted, so the 30-day validity
            // cannot be stretched by changing the clock.
            if (d.after(new Date())) {
                //cool, time has changed
                GLog.i("GLVAboDataManager", "result cannot be retrieved from preferences - time has changed");
                clearLastSubscriptionsResult();
                return null;
            }
        }


        long dataDateMillis = App.getPreferences().getLong("abo_data_date", -1);
        if (dataDateMillis != -1) {
            Date d = new Date(dataDateMillis);
            // Same guard for the data date. A future data date would make the elapsed duration
            // negative and keep the result valid forever, so everything is cleared instead.
            if (d.after(new Date())) {
                //cool, time has changed
                GLog.i("GLVAboDataManager", "result cannot be retrieved from preferences - time has changed");
                clearLastSubscriptionsResult();
                return null;
            }
            res.setDate(d);
        }

        String subscriptionsActivationsJSON = App.getPreferences().getString("abo_activations", null);


        if (subscriptionsActivationsJSON != null) {
            try {
                ObjectMapper objectMapper = JsonUtils.getObjectMapper();
                GLVAboSubscriptionsActivationsList actlist = objectMapper.readValue(subscriptionsActivationsJSON, GLVAboSubscriptionsActivationsList.class);

                int i = 0;
                // The index only advances when nothing is removed, because remove(i) shifts the
                // next element into slot i.
                while (i < actlist.getSubscriptionsactivations().size()) {
                    GLVAboSubscriptionActivation act = actlist.getSubscriptionsactivations().get(i);
                    // Activations with a positive duration are dropped once start date plus
                    // duration lies in the past. A duration of zero or less is never treated as
                    // expiring here. For example, start on the 1st with duration 10 is removed
                    // from the 11th on.
                    if (act.getDuration() > 0 && DateUtils.addDays(act.getStartDate(), act.getDuration()).before(new Date())) {
                        GLog.i("GLVAboDataManager", "removing expired subscription : " + act.getSubscriptionRef());
                        actlist.getSubscriptionsactivations().remove(i);
                    } else {
                        i++;
                    }
                }
                res.setActivations(actlist);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A result needs both a date and an activation list. If either preference is missing or
        // unreadable, nothing is returned, and nothing is cleared.
        if (res.getDate() == null || res.getActivations() == null) {
            //res not valid
            GLog.i("GLVAboDataManager", "result cannot be retrieved from preferences - inconsistent data");
            return null;
        } else {
            Date now = new Date();
            // valid for 30 days, a new check is announced after 25 days
            res.setLimitDateForNewCheck(new Date(res.getDate().getTime() + 2592000000L));
            long duration = now.getTime() - res.getDate().getTime();
            // The test is strictly greater than, so at exactly 30 days the cached result is still
            // reported as usable.
            if (duration > 2592000000L) {
                res.setNeedsNewCheck(true);
            }
            // 2160000000 ms is 25 days. This flag is set from day 25, so callers get five days of
            // warning before needsNewCheck turns on. Past 30 days both flags are true.
            if (duration > 2160000000L) {
                res.setWillSoonNeedNewCheck(true);
            }

            // This debug dump is throttled to at most once per minute (60000 ms), because this
            // getter runs on every check.
            if (lastDebugAboLogDate == null || (now.getTime() - lastDebugAboLogDate.getTime() > 60000)) {
                GLog.v("GLVAboDataManager", "DEBUG ABO DATA : " + res.toString());
                lastDebugAboLogDate = now;
            }
            return res;
        }

    }

    /**
     * Return <code>true</code> if a refresh informed us that the subscriptions actually changed. This flag will be reset
     * when calling this method.
     */
    public synchronized boolean checkIfSubscriptionsChanged() {
        // This is a read-and-reset flag. Only the first caller after a change sees true.
        boolean changed = App.getPreferences().getBoolean("abo_activations_changed", false);
        if (changed) {
            App.getPreferences().putBoolean("abo_activations_changed", false);
        }
        return changed;
    }

    private synchronized void setLastSubscriptionsResult(GLVAboSubscriptionsResult res) {
        // Reading the old result runs the clock and account guards first. A stale or cleared cache
        // therefore yields null and lets any new result through.
        GLVAboSubscriptionsResult old = getLastSubscriptionsResult();
        // A new result is rejected if it lacks activations or a date, or if it is not strictly
        // newer than the stored one. This keeps an older response that arrives late from
        // overwriting fresher data. When nothing is stored yet, any complete result is accepted.
        if (res.getActivations() == null || res.getDate() == null || (old != null && !res.getDate().after(old.getDate()))) {
            GLog.i("GLVAboDataManager", "error saving last result to preferences - invalid result");
            return;
        }

        ObjectMapper objectMapper = JsonUtils.getObjectMapper();
        try {
            String actJSON = objectMapper.writeValueAsString(res.getActivations());

            String oldActJSON = App.getPreferences().getString("abo_activations", null);
            // The serialized JSON is compared as text. The changed flag is raised only when the
            // stored activations actually differ, or when none were stored yet.
            if (oldActJSON != null && oldActJSON.equals(actJSON)) {
                //val has not changed : nothing to do here
                GLog.i("GLVAboDataManager", "activations have not changed");
            } else {
                App.getPreferences().putBoolean("abo_activations_changed", true);
                App.getPreferences().putString("abo_activations", actJSON);
                GLog.i("GLVAboDataManager", "activations have changed");
            }

            // The data date is written even when the activations are unchanged. This restarts the
            // 30-day and 4-hour windows after each successful fetch.
            App.getPreferences().putLong("abo_data_date", res.getDate().getTime());
            GLog.i("GLVAboDataManager", "result saved to preferences");
        } catch (JsonProcessingException ex) {
            ex.printStackTrace();
            GLog.i("GLVAboDataManager", "error saving last result to preferences - exception");
        }


    }

    /**
     * Check la valeur booléenne d'un abonnement, de manière synchrone.
     * @deprecated Utiliser {@link #checkSubscription(GLVDataManagerCallerRequest, String)}.
     */
    @Deprecated
    public GLVAboSubscriptionResult checkSubscriptionSynchronous(String subscriptionRef) {
        return getLastSubscriptionResult(subscriptionRef);
    }

    /**
     * Check la valeur booléenne d'un groupement d'abonnements, de manière synchrone.
     * @deprecated Utiliser {@link #checkSubscriptiongroup(GLVDataManagerCallerRequest, String)}.
     */
    @Deprecated
    public GLVAboSubscriptiongroupResult checkSubscriptiongroupSynchronous(String subscriptiongroupRef) {
        return getLastSubscriptiongroupResult(subscriptiongroupRef);
    }

    /**
     * Demande de vérification d'un abonnement donné.
     * <p>
     * Cette méthode dispose d'un cache local d'abonnement, ce qui permet un usage en temps normal de l'application
     * même lors d'une période sans réseau.
     * Le résultat est remontée via {@link #warnSuccess(int, Object)} avec le numéro de requête {@link #REQUEST_CHECK_SUBSCRIPTION}
     * Le résultat inclut les flags d'avertissement {@link GLVAboSubscriptionResult#isNeedsNewCheck()} et {@link GLVAboSubscriptionResult#isWillSoonNeedNewCheck()}
     * qui permettent de prévenir si une nouvelle vérification sera bientôt requise, ou indispensable
     * </p>
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     * @param subscriptionRef la référence de l'abonnement à contrôler
     */
    public synchronized void checkSubscription(final GLVDataManagerCallerRequest parentRequest, final String subscriptionRef) {
        checkSubscription(parentRequest, subscriptionRef, false);
    }

    /**
     * Demande de vérification d'un groupe d'abonnements donnés.
     * <p>
     * Cette méthode dispose d'un cache local d'abonnement, ce qui permet un usage en temps normal de l'application
     * même lors d'une période sans réseau.
     * Le résultat est remontée via {@link #warnSuccess(int, Object)} avec le numéro de requête {@link #REQUEST_CHECK_SUBSCRIPTION_GROUP}
     * Le résultat inclut les flags d'avertissement {@link GLVAboSubscriptionResult#isNeedsNewCheck()} et {@link GLVAboSubscriptionResult#isWillSoonNeedNewCheck()}
     * qui permettent de prévenir si une nouvelle vérification sera bientôt requise, ou indispensable
     * </p>
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     * @param subscriptiongroupRef la référence du groupe d'abonnement à contrôler
     */
    public synchronized void checkSubscriptiongroup(final GLVDataManagerCallerRequest parentRequest, final String subscriptiongroupRef) {
        checkSubscriptiongroup(parentRequest, subscriptiongroupRef, false);
    }


    /**
     * Demande de vérification d'un abonnement donné.
     * <p>
     * Il sera possible de forcer la demande auprès du serveur habituellement réservée à la mise-à-jour des données de manière automatiques,
     * tous les 30 jours.
     * Le résultat est remontée via {@link #warnSuccess(int, Object)} avec le numéro de requête {@link #REQUEST_CHECK_SUBSCRIPTION}
     * Le résultat inclut les flags d'avertissement {@link GLVAboSubscriptionResult#isNeedsNewCheck()} et {@link GLVAboSubscriptionResult#isWillSoonNeedNewCheck()}
     * qui permettent de prévenir si une nouvelle vérification sera bientôt requise, ou indispensable
     * </p>
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     * @param subscriptionRef la référence de l'abonnement à contrôler
     * @param force force la mise à jour dès lors que l'application dispose d'une connexion réseau
     */
    public synchronized void checkSubscription(final GLVDataManagerCallerRequest parentRequest, final String subscriptionRef, boolean force) {
        GLog.i("GLVAboDataManager", "=== checkSubscription(" + subscriptionRef + ") ===");

        GLVAboSubscriptionResult res = getLastSubscriptionResult(subscriptionRef);

        // If there is no cache, the cache is expired, or force is set, the server is queried. The
        // answer then arrives asynchronously through the update-success chain, and this method
        // returns without calling warnSuccess.
        if (res == null || res.isNeedsNewCheck() || force) {
            GLog.i("GLVAboDataManager", "new check needed - launching new check");
            //verification indispensable
            GLog.i("GLVAboDataManager", "launching subscriptions activations update");
            GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID, REQUEST_CHECK_SUBSCRIPTION, parentRequest);
            // The ref travels in the request's additional data so that the update-success handler
            // can build the check result once fresh data is stored.
            req.getAdditionalData().put("subscription_ref", subscriptionRef);
            updateSubscriptionsActivations(req);
            return;
        } else {
            if (res.isWillSoonNeedNewCheck()) {
                GLog.i("GLVAboDataManager", "new check will soon be needed, on "+res.getLimitDateForNewCheck());
            } else {
                GLog.i("GLVAboDataManager", "new check will not soon be needed, it will be needed on "+res.getLimitDateForNewCheck());

            }
        }

        // Cached path: the caller gets the result synchronously on this thread, and the flags may
        // still warn that a check is due soon.
        Bundle b = new Bundle();
        b.putSerializable("caller_request", parentRequest);
        b.putSerializable("subscription_result", res);
        warnSuccess(REQUEST_CHECK_SUBSCRIPTION, b);
    }


    public synchronized void updateSubscriptionsActivationsIfNeeded() {
        GLog.i("GLVAboDataManager", "=== updateSubscriptionsActivationsIfNeeded ===");
        Date now = new Date();
        long dataDateMillis = App.getPreferences().getLong("abo_data_date", -1);
        if (dataDateMillis != -1) {
            Date d = new Date(dataDateMillis);
            if (d.after(new Date())) {
                //cool, time has changed
                GLog.i("GLVAboDataManager", "result cannot be retrieved from preferences - time has changed");
                clearLastSubscriptionsResult();
            } else {
                //check if new need is needed
                long duration = now.getTime() - d.getTime();
                // 14400000 ms is 4 hours. The server is contacted at most once per 4 hours through
                // this path, unless the stored date is missing or lies in the future.
                if (duration < 14400000L) {
                    GLog.i("GLVAboDataManager", "subscriptions update is not needed");
                    return;
                }
            }
        }


        //every 4 hours
        GLog.i("GLVAboDataManager", "subscriptions update is needed");
        // The dummy caller id fails the DATAMANAGER_CALLER_ID test in onRequestSuccess. The
        // refresh is therefore stored and broadcast, but no check result is sent back for this
        // request.
        updateSubscriptionsActivations(new GLVDataManagerCallerRequest(DATAMANAGER_DUMMY_CALLER_ID));
    }

    /**
     * Vérification d'un groupe d'abonnements donnés.
     * <p>
     * Il sera possible de forcer la demande auprès du serveur habituellement réservée à la mise-à-jour des données de manière automatiques,
     * tous les 30 jours.
     * Le résultat est remontée via {@link #warnSuccess(int, Object)} avec le numéro de requête {@link #REQUEST_CHECK_SUBSCRIPTION_GROUP}
     * Le résultat inclut les flags d'avertissement {@link GLVAboSubscriptionResult#isNeedsNewCheck()} et {@link GLVAboSubscriptionResult#isWillSoonNeedNewCheck()}
     * qui permettent de prévenir si une nouvelle vérification sera bientôt requise, ou indispensable
     * </p>
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     * @param subscriptionGroupRef la référence du groupe d'abonnement à contrôler
     * @param force force la mise à jour dès lors que l'application dispose d'une connexion réseau
     */
    public synchronized void checkSubscriptiongroup(final GLVDataManagerCallerRequest parentRequest, final String subscriptionGroupRef, boolean force) {
        GLog.i("GLVAboDataManager", "=== checkSubscriptiongroup("+subscriptionGroupRef+") ===");

        GLVAboSubscriptiongroupResult res = getLastSubscriptiongroupResult(subscriptionGroupRef);

        // Same decision as checkSubscription, applied to a group ref.
        if (res == null || res.isNeedsNewCheck() || force) {
            GLog.i("GLVAboDataManager", "new check needed - launching new check");
            //verification indispensable
            GLog.i("GLVAboDataManager", "launching subscriptions activations update");
            GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID, REQUEST_CHECK_SUBSCRIPTION_GROUP, parentRequest);
            req.getAdditionalData().put("subscriptiongroup_ref", subscriptionGroupRef);
            updateSubscriptionsActivations(req);
            return;
        } else {
            if (res.isWillSoonNeedNewCheck()) {
                GLog.i("GLVAboDataManager", "new check will soon be needed, on "+res.getLimitDateForNewCheck());
            } else {
                GLog.i("GLVAboDataManager", "new check will not soon be needed, it will be needed on "+res.getLimitDateForNewCheck());

            }
        }

        Bundle b = new Bundle();
        b.putSerializable("caller_request", parentRequest);
        b.putSerializable("subscriptiongroup_result", res);
        warnSuccess(REQUEST_CHECK_SUBSCRIPTION_GROUP, b);
    }



    /**
     * Requète de mise à jour des abonnements de l'utilisateur.
     * <p>
     *     La survenue d'un succès ou d'échec est remontée via {@link #warnSuccess(int, Object)} ou {@link #warnError(int, Exception)} avec le numéro de requête {@link #REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS}.
     *     Le nouveau {@link GLVAboSubscriptionsResult} obtenu est enregistré comme dernier résultat connu.
     * </p>
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     */
    public void updateSubscriptionsActivations(final GLVDataManagerCallerRequest parentRequest) {
        GLog.i("GLVAboDataManager", "=== updateSubscriptionsActivations ===");

        // Flow: fetch token, then executeRequest with the UPDATE id, then a nested GET request,
        // then GET success stores the data, then UPDATE success is notified.
        checkAuthenticationAndExecuteRequest(new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID, REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS, parentRequest));
        //run task update trial status
        updateTrialAvailable();
    }

    /**
     * This does nothing until setTrialSubscriptionRef has supplied a ref. The result lands in
     * preferences only, so a failure leaves the previous status in place.
     */
    private void updateTrialAvailable() {
        if (trialSubscriptionRef != null) {
            Runnable trialTask = new Runnable() {
                @Override
                public void run() {
                    GLog.i("GLVAboDataManager", "executing updateTrialAvailable request");
                    try {
                        final GLVAboApiClient apiclient = new GLVAboApiClient(SityAPIKey.getAppKey());
                        apiclient.setApiLevel(GLVAboConstants.API_LEVEL);

                        boolean available = (Boolean)GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                            @Override
                            public Object onExecute(int requestId) throws SityAPIException {
                                return apiclient.isTrialAvailable(trialSubscriptionRef);
                            }
                        }, apiclient, true);

                        // Only a definite server answer changes the stored status.
                        // TRIAL_STATUS_UNKNOWN remains until the first successful call.
                        int trialStatus = available == true ? TRIAL_STATUS_AVAILABLE : TRIAL_STATUS_NOT_AVAILABLE;
                        App.getPreferences().putInt("abo_trial_available", trialStatus);

                    } catch (Exception ex) {
                        ex.printStackTrace();

                        GLog.i("GLVAboDataManager", "updateTrialAvailable request failed");
                    }
                }
            };
            Thread trialThread = new Thread(trialTask);
            trialThread.start();
        }
    }

    /**
     * Active l'essai de l'abonnement par l'utilisateur, le cas échéant.
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     * @param subscriptionRef la référence de l'abonnement à activer.
     */
    public void activateTrial(final GLVDataManagerCallerRequest parentRequest, final String subscriptionRef) {
        GLog.i("GLVAboDataManager", "=== activateTrial ===");

        GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(
                DATAMANAGER_CALLER_ID,
                REQUEST_ACTIVATE_TRIAL,
                parentRequest
        );
        req.getAdditionalData().put("subscription_ref", subscriptionRef);
        checkAuthenticationAndExecuteRequest(req);
    }

    /**
     * Récupération des abonnements actifs pour l'utilisateur.
     * <p>
     *     Elle ne réalise pas d'enregistrement du résultat.
     * </p>
     * <p>
     *     La survenue d'un succès ou d'échec est remontée via {@link #warnSuccess(int, Object)} ou {@link #warnError(int, Exception)} avec le numéro de requête {@link #REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS}.
     *     Le succès contient la {@link GLVAboSubscriptionsActivationsList} obtenue.
     * </p>
     * @param parentRequest la {@link GLVDataManagerCallerRequest} de l'objet ayant déclenché la demande, et qui sera renvoyée en cas de succès (avec le {@link Bundle} résultat)
     */
    public void getSubscriptionsActivations(final GLVDataManagerCallerRequest parentRequest) {
        GLog.i("GLVAboDataManager", "=== getSubscriptionsActivations ===");

        checkAuthenticationAndExecuteRequest(new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID, REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS, parentRequest));
    }


    private void executeRequest(String authToken, final GLVDataManagerCallerRequest request) {

        // Each request id is handled on its own background thread. The success or failure
        // callbacks therefore run off the calling thread.
        if (request.getCaller_next_request_id() == REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS) {
            final String authenticationToken = authToken;

            Runnable sucloTask = new Runnable() {
                @Override
                public void run() {
                    GLog.i("GLVAboDataManager", "executing getSubscriptionsActivations request");
                    try {
                        GLVAboApiClient aboApiClient = new GLVAboApiClient(SityAPIKey.getAppKey());
                        aboApiClient.setApiLevel(GLVAboConstants.API_LEVEL);
                        aboApiClient.setUserSSOToken(authenticationToken);

                        boolean checkEspaceLoisirs = false;
                        try {
                            checkEspaceLoisirs = App.getMetadata().getBoolean("com.fenvelin.libs.abo.CHECK_ESPACE_LOISIRS_ACTIVATIONS");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (checkEspaceLoisirs) {
                            GLog.i("GLVAboDataManager", "including Espace Loisirs activations");
                        }
                        GLVAboSubscriptionsActivationsList list = aboApiClient.getSubscriptionsActivations(false, true, "mobile");

                        Bundle b = new Bundle();
                        b.putSerializable("activations", list);
                        b.putSerializable("caller_request", request.getParentRequest());

                        GLog.i("GLVAboDataManager", "warnSuccess - getSubscriptionsActivations");
                        warnSuccess(REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS, b);
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        GLog.i("GLVAboDataManager", "request failed");
                        // consumeRequest lowers the retry budget. While the budget lasts, the
                        // token is invalidated, and the invalidate-success handler re-runs the
                        // whole authentication and request.
                        GLog.i("GLVAboDataManager", "ttl decremented - current value="+request.consumeRequest());
                        if (request.isRequestValid()) {
                            GLog.i("GLVAboDataManager", "invalidating current token");
                            GLVSityAccountDataManager.instance().invalidateAuthToken(request);
                        } else {
                            GLog.i("GLVAboDataManager", "warnError - getSubscriptionsActivations failed - ttl expired");
                            warnError(REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS, new GLVExceptionWithCallerRequest("getSubscriptionsActivations failed - ttl expired", request.getParentRequest()));
                        }
                    }
                }
            };
            Thread sucloThread = new Thread(sucloTask);
            sucloThread.start();

        }

        if (request.getCaller_next_request_id() == REQUEST_ACTIVATE_TRIAL) {
            final String authenticationToken = authToken;

            Runnable activateTrialTask = new Runnable() {
                @Override
                public void run() {
                    GLog.i("GLVAboDataManager", "executing activateTrial request");
                    try {
                        GLVAboApiClient aboApiClient = new GLVAboApiClient(SityAPIKey.getAppKey());
                        aboApiClient.setApiLevel(GLVAboConstants.API_LEVEL);
                        aboApiClient.setUserSSOToken(authenticationToken);

                        boolean activated = aboApiClient.activateTrial((String)request.getAdditionalData().get("subscription_ref"));

                        Bundle b = new Bundle();
                        b.putBoolean("activated", activated);
                        GLog.i("GLVAboDataManager", "warnSuccess - activateTrial");
                        b.putSerializable("caller_request", request.getParentRequest());
                        warnSuccess(REQUEST_ACTIVATE_TRIAL, b);
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        GLog.i("GLVAboDataManager", "request failed");
                        GLog.i("GLVAboDataManager", "ttl decremented - current value="+request.consumeRequest());
                        if (request.isRequestValid()) {
                            GLog.i("GLVAboDataManager", "invalidating current token");
                            GLVSityAccountDataManager.instance().invalidateAuthToken(request);
                        } else {
                            GLog.i("GLVAboDataManager", "warnError - activateTrial failed - ttl expired");
                            warnError(REQUEST_ACTIVATE_TRIAL, new GLVExceptionWithCallerRequest("activateTrial failed - ttl expired", request.getParentRequest()));
                        }
                    }
                }
            };
            Thread sucloActivateTrialThread = new Thread(activateTrialTask);
            sucloActivateTrialThread.start();
        }

        else if (request.getCaller_next_request_id() == REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS) {
            GLog.i("GLVAboDataManager", "executing updateSubscriptionsActivations request");
            executeRequest(authToken, new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID, REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS, request));
        }



    }

    private void checkAuthenticationAndExecuteRequest(GLVDataManagerCallerRequest request) {
        GLog.i("GLVAboDataManager", "launching getAuthToken request");
        Activity currentActivity = null;
        // An Activity placed in additional data under "activity" is handed to getAuthToken.
        // Without one, null is passed.
        Object ca = request.getAdditionalData().get("activity");
        if (ca != null) {
            GLog.i("GLVAboDataManager", "activity found for authentication");
            currentActivity = (Activity)ca;
        }
        GLVSityAccountDataManager.instance().getAuthToken(currentActivity, request);
    }


    @Override
    public String getDataManagerName() {
        return "GLVAboDataManager";
    }

    @Override
    public void onRequestInfo(DataManager sender, int request_id, Object info) {

    }

    @Override
    public void onRequestSuccess(DataManager sender, int request_id, Object result) {
        if (sender instanceof GLVSityAccountDataManager) {
            Bundle b = (Bundle) result;
            GLVDataManagerCallerRequest req = (GLVDataManagerCallerRequest) b.getSerializable("caller_request");
            // Only requests created by this manager are handled. Other requests passing through
            // the shared account manager are ignored.
            if (req!=null && req.getCaller_id() == DATAMANAGER_CALLER_ID) {
                // 1000: getAuthToken, 1001: invalidateAuthToken
                if (request_id == 1000) {
                        String authToken = b.getString("authtoken");
                        GLog.i("GLVAboDataManager", "getAuthToken succeeded");
                        executeRequest(authToken, req);
                    } else if (request_id == 1001) {
                        GLog.i("GLVAboDataManager", "invalidateAuthToken succeeded");
                        checkAuthenticationAndExecuteRequest(req);
                    }
                }
        }

        else if (sender instanceof GLVAboDataManager) {
            Bundle b = (Bundle)result;
            GLVDataManagerCallerRequest req = (GLVDataManagerCallerRequest) b.getSerializable("caller_request");
            // This is reached for every success this manager sends, including check results. The
            // caller id filter keeps those from being processed again.
            if (req.getCaller_id() == DATAMANAGER_CALLER_ID) {
                if (request_id == REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS) {
                    GLog.i("GLVAboDataManager", "getSubscriptionsActivations succeeded");

                    GLVAboSubscriptionsActivationsList activations = (GLVAboSubscriptionsActivationsList)b.getSerializable("activations");
                    GLog.i("GLVAboDataManager", "result obtained");
                    GLVAboSubscriptionsResult res = new GLVAboSubscriptionsResult();
                    res.setActivations(activations);
                    res.setDate(new Date());

                    // The success is sent even when the store step rejected the result as not
                    // newer.
                    instance().setLastSubscriptionsResult(res);
                    GLog.i("GLVAboDataManager", "result saved");

                    GLog.i("GLVAboDataManager", "warnSuccess - updateSubscriptionsActivations");

                    Bundle bs = new Bundle();
                    bs.putSerializable("caller_request", req.getParentRequest());
                    bs.putSerializable("subscriptions_result", res);
                    warnSuccess(REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS, bs);
                } else if (request_id == REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS) {
                    GLog.i("GLVAboDataManager", "updateSubscriptionsActivations succeeded");

                    //send notification to all listeners
                    ContextNotificationCenter.instance().sendNotification(App.getApplication(), EVENT_SUBSCRIPTION_UPDATE);

                    //preset result for next request
                    if (req.getCaller_next_request_id() == REQUEST_CHECK_SUBSCRIPTION) {
                        // This result is read back from the cache that was just stored, so its
                        // flags reflect fresh data.
                        GLVAboSubscriptionResult subActs = getLastSubscriptionResult((String) req.getAdditionalData().get("subscription_ref"));

                        GLog.i("GLVAboDataManager", "warnSuccess - checkSubscription");

                        Bundle bs = new Bundle();
                        bs.putSerializable("caller_request", req.getParentRequest());
                        bs.putSerializable("subscription_result", subActs);
                        warnSuccess(REQUEST_CHECK_SUBSCRIPTION, bs);
                    } else if (req.getCaller_next_request_id() == REQUEST_CHECK_SUBSCRIPTION_GROUP) {
                        GLVAboSubscriptiongroupResult subGrpActs = getLastSubscriptiongroupResult((String) req.getAdditionalData().get("subscriptiongroup_ref"));

                        GLog.i("GLVAboDataManager", "warnSuccess - checkSubscriptionGroup");

                        Bundle bs = new Bundle();
                        bs.putSerializable("caller_request", req.getParentRequest());
                        bs.putSerializable("subscriptiongroup_result", subGrpActs);
                        warnSuccess(REQUEST_CHECK_SUBSCRIPTION_GROUP, bs);
                    }
                }
            }
        }

    }

    @Override
    public void onRequestFailed(DataManager sender, int request_id, Exception e) {
        if (sender instanceof GLVSityAccountDataManager) {
            // The account manager is expected to report failures as GLVExceptionWithCallerRequest.
            // This cast relies on that.
            GLVExceptionWithCallerRequest exc = (GLVExceptionWithCallerRequest)e;
            GLVDataManagerCallerRequest req = exc.getCallerRequest();
            if (req.getCaller_id() == DATAMANAGER_CALLER_ID) {
                // 1000: getAuthToken
                if (request_id == 1000) {
                    GLog.i("GLVAboDataManager", "getAuthToken failed");
                    // The error is reported under the id of the request that needed the token, so
                    // the original caller is the one notified.
                    warnError(req.getCaller_next_request_id(), new GLVExceptionWithCallerRequest("request failed", req.getParentRequest()));
                }
            }
        }

        else if (sender instanceof GLVAboDataManager) {
            GLVExceptionWithCallerRequest exc = (GLVExceptionWithCallerRequest)e;
            GLVDataManagerCallerRequest req = exc.getCallerRequest();
            if (req.getCaller_id() == DATAMANAGER_CALLER_ID) {
                if (request_id == REQUEST_GET_SUBSCRIPTIONS_ACTIVATIONS) {
                    GLog.i("GLVAboDataManager", "getSubscriptionsActivations failed");
                    e.printStackTrace();

                    warnError(REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS, new GLVExceptionWithCallerRequest("updateSubscriptionsActivations failed", req.getParentRequest()));
                } else if (request_id == REQUEST_UPDATE_SUBSCRIPTIONS_ACTIVATIONS) {
                    GLog.i("GLVAboDataManager", "updateSubscriptionsActivations failed");
                    e.printStackTrace();

                    if (req.getCaller_next_request_id() == REQUEST_CHECK_SUBSCRIPTION_GROUP) {
                        warnError(REQUEST_CHECK_SUBSCRIPTION_GROUP, new GLVExceptionWithCallerRequest("checkSubscriptiongroup failed", req.getParentRequest()));
                    } else {
                        warnError(REQUEST_CHECK_SUBSCRIPTION, new GLVExceptionWithCallerRequest("checkSubscription failed", req.getParentRequest()));
                    }
                }
            }
        }
    }

    public void activateGoogleSubscription(String orderId, String packageName) throws SityAPIException {
        GLVAboApiClient aboApiClient = new GLVAboApiClient(SityAPIKey.getAppKey());
        aboApiClient.setApiLevel(GLVAboConstants.API_LEVEL);

        aboApiClient.activateGoogleSubscription(orderId, packageName);
    }

    public String getTrialSubscriptionRef() {
        return trialSubscriptionRef;
    }

    public void setTrialSubscriptionRef(String trialSubscriptionRef) {
        this.trialSubscriptionRef = trialSubscriptionRef;
    }

    /**
     * This reads the value stored by updateTrialAvailable, defaulting to unknown.
     */
    public int getLastTrialStatus() {
        return App.getPreferences().getInt("abo_trial_available", TRIAL_STATUS_UNKNOWN);
    }

}
