/*
 * Chooses which ad to show when a trail is opened and reports the outcome to the calling screen
 * under REQUEST_AD. A counter kept in preferences rotates between the half-screen ad, shown in
 * InterstitialAdActivity, and the rewarded video from GoogleAdLoader. If the chosen ad has not
 * loaded yet, a listener is registered on the loader and a load is started unless one is already
 * running. The listener removes itself after its first callback. Without a connection, the screen
 * gets RESULT_OK at once.
 */
package com.belveria.pricing;

import android.app.Activity;
import android.content.Intent;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.fenvelin.libs.ui.FenvelinCompatActivityResultCallable;
import com.belveria.ui.screens.InterstitialAdActivity;

public class GoogleAdPresenter {
    /**
     * The same request code is used for the InterstitialAdActivity launch and for every direct
     * callOnActivityResult, so the caller handles all outcomes in one branch.
     */
    public static final int REQUEST_AD = 9870;

    private static GoogleAdPresenter SINGLETON_INSTANCE;
    // Pending listeners are kept here until their callback runs.
    private GoogleAdLoader.GoogleAdLoadingListener pendingInterstitialListener;
    private GoogleAdLoader.GoogleAdLoadingListener pendingRewardListener;
    public static GoogleAdPresenter instance() {
        if (SINGLETON_INSTANCE == null) {
            SINGLETON_INSTANCE = new GoogleAdPresenter();
        }
        return SINGLETON_INSTANCE;
    }

    private GoogleAdPresenter() {

    }

    /** On sépare les ouvertures en deux catégories :
     * - 1/3 des cas : Interstitial ad
     * - 2/3 des cas : Video (pre-loadé)
     * L'index repart de zéro quand il dépasse 12.
     */

    public void presentTrailOpenAd(final FenvelinCompatActivityResultCallable activity) {
        GLVPreferenceManager preferences = App.getPreferences();
        // The counter persists across launches: indexes 0, 1, 2, 3 choose interstitial, video,
        // video, interstitial. After index 12 is used, 13 is stored and read back as 0, so 12 and
        // 0 both choose the interstitial.
        int index = preferences.getInt("app.logic.openTrailAdIndex", 0);
        if (index > 12) {
            index = 0;
        }

        if (index % 3 == 0) {
            presentInterstitialAd(activity);
        } else {
            presentRewardAd(activity);
        }
        // Stored before the ad finishes, so the rotation moves on whether or not the ad is
        // actually shown.
        index++;
        App.getPreferences().putInt("app.logic.openTrailAdIndex", index);
    }

    private void presentInterstitialAd(final FenvelinCompatActivityResultCallable activity) {
        // When offline, nothing is loaded and the screen gets RESULT_OK straight away.
        if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
            GoogleAdLoader.AdState state = GoogleAdLoader.instance().getInterstitialAdState();

            // LOADED opens the activity at once; LOADING, NOT_LOADED and null all wait for the
            // loader's callback.
            if (state == GoogleAdLoader.AdState.LOADED) {
                startInterstitialActivity(activity);
            } else {
                GoogleAdLoader.GoogleAdLoadingListener listener = new GoogleAdLoader.GoogleAdLoadingListener() {
                    @Override
                    public void rewardedAdLoaded(int status) {

                    }

                    @Override
                    public void interstitialAdLoaded(int status) {
                        // Runs on success and on failure alike, since status is not checked, so
                        // InterstitialAdActivity opens either way.
                        startInterstitialActivity(activity);
                        // Unregistering here makes the listener one-shot, so a later preload does
                        // not open the activity again.
                        GoogleAdLoader.instance().removeListener(this);
                        if (pendingInterstitialListener == this) {
                            pendingInterstitialListener = null;
                        }
                    }
                };
                GoogleAdLoader.instance().addListener(listener);
                pendingInterstitialListener = listener;
                // Si pas loading, lançons...
                if (state == null || state == GoogleAdLoader.AdState.NOT_LOADED) {
                    GoogleAdLoader.instance().preloadInterstitialAd(GoogleAdLoader.AD_TRAILS_OPEN_BANNER);
                }
            }
        } else {
            activity.callOnActivityResult(REQUEST_AD, Activity.RESULT_OK, null);
        }

    }

    private void presentRewardAd(final FenvelinCompatActivityResultCallable activity) {
        if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
            GoogleAdLoader.AdState state = GoogleAdLoader.instance().getRewardedAdState();
            // Null means no rewarded preload was ever started, so the open goes ahead with
            // RESULT_OK and no listener or load is set up.
            if (state == null) {
                activity.callOnActivityResult(REQUEST_AD, Activity.RESULT_OK, null);
            } else if (state == GoogleAdLoader.AdState.LOADED) {
                // Ok, start.
                startRewardedAd(activity);
            } else {
                // Pas chargé, ajoutons un listener...
                GoogleAdLoader.GoogleAdLoadingListener listener = new GoogleAdLoader.GoogleAdLoadingListener() {
                    @Override
                    public void rewardedAdLoaded(int status) {
                        // A failed load has no ad to show: the open goes ahead without one.
                        if (status == GoogleAdLoader.AD_LOADING_FAILED) {
                            activity.callOnActivityResult(REQUEST_AD, Activity.RESULT_OK, null);
                        } else {
                            // On success, the loader stored the ad in its field before notifying,
                            // so displayRewardAd finds it.
                            startRewardedAd(activity);
                        }
                        // Removed after either outcome, so the listener answers only one request.
                        GoogleAdLoader.instance().removeListener(this);
                        if (pendingRewardListener == this) {
                            pendingRewardListener = null;
                        }
                    }

                    @Override
                    public void interstitialAdLoaded(int status) {

                    }
                };
                GoogleAdLoader.instance().addListener(listener);
                pendingRewardListener = listener;
                // Si pas loading, lançons...
                if (state == null || state == GoogleAdLoader.AdState.NOT_LOADED) {
                    // Only reached for NOT_LOADED, because null returned earlier; the activity is
                    // passed as the load context.
                    GoogleAdLoader.instance().preloadRewardAd(activity, GoogleAdLoader.AD_TRAILS_OPEN_BANNER);
                }
            }
        } else {
            activity.callOnActivityResult(REQUEST_AD, Activity.RESULT_OK, null);
        }
    }

    /**
     * Receives the callable screen, which is an Activity subclass; that screen gets the outcome
     * through onActivityResult with REQUEST_AD.
     */
    private void startInterstitialActivity(final Activity activity) {
        Intent intent = new Intent(activity, InterstitialAdActivity.class);
        activity.startActivityForResult(intent, REQUEST_AD);

    }

    /**
     * Maps the loader's outcome to a result: a completed or failed display gives RESULT_OK, and
     * closing without the reward gives RESULT_CANCELED.
     */
    private void startRewardedAd(final FenvelinCompatActivityResultCallable activity) {
        GoogleAdLoader.instance().displayRewardAd(activity, new GoogleAdLoader.GoogleAdRewardListener() {
            @Override
            public void onVideoCompleted() {
                activity.callOnActivityResult(REQUEST_AD, Activity.RESULT_OK, null);
            }

            @Override
            public void onVideoIgnored() {
                activity.callOnActivityResult(REQUEST_AD, Activity.RESULT_CANCELED, null);
            }
        });
    }


}
