/*
 * Loads Google Mobile Ads content through one shared instance. It handles three kinds: inline
 * banner views, a rewarded video kept for later display, and a half-screen AdView used as the
 * interstitial. Callers pass placement keys, which are mapped to ad unit codes through a table
 * from PlatformSpecificUtils. Each preload sets its AdState to LOADING, and its load callback then
 * sets LOADED or NOT_LOADED and notifies the registered GoogleAdLoadingListeners. displayRewardAd
 * needs an earlier successful preloadRewardAd, and it starts a new preload once the video is
 * dismissed.
 */
package com.belveria.pricing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

public class GoogleAdLoader {
    /**
     * These are placement keys, not ad unit codes: getAdMobIdentifier maps each one through
     * mAdCodes, so a key missing from that table resolves to null.
     */
    public static final String AD_TRAILS_OPEN_BANNER = "ad.sitytrailv2.world.android.trails.open.banner";
    public static final String AD_TRAILS_OPEN_VIDEO = "ad.sitytrailv2.world.android.trails.open.video";
    public static final String AD_HOME_NEWSFEED1 = "ad.sitytrailv2.world.android.home.newsfeed1";
    public static final String AD_HOME_NEWSFEED2 = "ad.sitytrailv2.world.android.home.newsfeed2";
    public static final String AD_HOME_NEWSFEED3 = "ad.sitytrailv2.world.android.home.newsfeed3";
    public static final String AD_MY_DATA_HOME = "ad.sitytrailv2.world.android.mydata.home";
    public static final String AD_TRAILS_LIST1 = "ad.sitytrailv2.world.android.trails.list1";
    public static final String AD_TRAILS_LIST2 = "ad.sitytrailv2.world.android.trails.list2";
    public static final String AD_TRAILS_LIST3 = "ad.sitytrailv2.world.android.trails.list3";
    public static final String AD_RECORD_SAVED = "ad.sitytrailv2.world.android.recordsaved";
    public static final String AD_DIAPOSITIVE = "ad.sitytrailv2.world.android.diapositive";

    public static final int AD_LOADING_SUCCEED = 0;
    public static final int AD_LOADING_FAILED = -1;

    /**
     * Created lazily by instance(); the constructor is private, so all callers share the ad state
     * held below.
     */
    private static GoogleAdLoader SINGLETON_INSTANCE;

    /**
     * Each load outcome calls the method for its ad kind on the registered listeners;
     * implementations leave the other method empty.
     */
    public interface GoogleAdLoadingListener {
        void rewardedAdLoaded(int status);
        void interstitialAdLoaded(int status);
    }

    /**
     * Told once per display, after the video closes: completed if the reward callback fired during
     * that display, ignored otherwise.
     */
    public interface GoogleAdRewardListener {
        void onVideoCompleted();
        void onVideoIgnored();
    }

    /**
     * The fields holding this stay null until the first preload of their kind, so callers must
     * handle null as well as these three values.
     */
    public enum AdState {
        LOADING, LOADED, NOT_LOADED
    }

    private WeakList<GoogleAdLoadingListener> listeners = new WeakList<GoogleAdLoadingListener>();
    private HashMap<String, String> mAdCodes;

    private RewardedAd mRewardVideoAd;
    /**
     * Holds the placement key rather than the unit code, so the reload after dismissal can map it
     * again; mInterstitialAdIdentifier, by contrast, holds the mapped code.
     */
    private String mRewardVideoAdIdentifier;
    private AdState mRewardedAdState;
    /**
     * Reset to false by each preload and set to true by the reward callback; dismissal reads it to
     * choose between completed and ignored.
     */
    private boolean mUserEarnedRewardVideo;
    /**
     * A plain AdView sized to half the screen, replaced by each preloadInterstitialAd call and
     * handed out by getInterstitialAdView.
     */
    private AdView mInterstitialAd;
    private String mInterstitialAdIdentifier;
    private AdState mInterstitialAdState;

    private GoogleAdLoader() {
        mAdCodes = PlatformSpecificUtils.getAdCodes();
    }

    public static GoogleAdLoader instance() {
        if (SINGLETON_INSTANCE == null) {
            SINGLETON_INSTANCE = new GoogleAdLoader();
        }
        return SINGLETON_INSTANCE;
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void addListener(GoogleAdLoadingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleAdLoadingListener listener) {
        listeners.remove(listener);
    }

    private String getAdMobIdentifier(String identifier) {
        return mAdCodes.get(identifier);
    }

    /**
     * Attaches a listener that only logs and reports failures, then starts loading into the given
     * view; no state or listener here tracks inline banners.
     */
    public void loadAd(final AdView adView, String identifier) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                GLog.w(this, "Ad failed to load. Error code " + error.toString());
                AnalyticsReporter.instance().trackEvent("event_ad_load_failed");
            }
        });
        adView.setAdUnitId(getAdMobIdentifier(identifier));
        adView.loadAd(buildAdRequest());
    }


    /**
     * Starts an asynchronous load; the state and the listeners are updated from the callback, not
     * when this method returns.
     */
    public void preloadRewardAd(final Context context, final String identifier) {
        AdRequest adRequest = buildAdRequest();
        mUserEarnedRewardVideo = false;

        // Set before the request, so presenter calls made during the load see LOADING and wait
        // instead of starting a second load.
        mRewardedAdState = AdState.LOADING;
        RewardedAd.load(context, getAdMobIdentifier(identifier), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                mRewardVideoAd = rewardedAd;
                mRewardVideoAdIdentifier = identifier;
                mRewardedAdState = AdState.LOADED;
                // The presenter's listeners call removeListener on themselves from inside this
                // callback.
                for (GoogleAdLoadingListener listener : listeners.toArrayList()) {
                    listener.rewardedAdLoaded(AD_LOADING_SUCCEED);
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                GLog.d(this, "Ad failed to load. Error code " + error.getCode());
                AnalyticsReporter.instance().trackEvent("event_ad_load_failed");
                // NOT_LOADED lets the next presenter request start a fresh load.
                mRewardedAdState = AdState.NOT_LOADED;
                for (GoogleAdLoadingListener listener : listeners.toArrayList()) {
                    listener.rewardedAdLoaded(AD_LOADING_FAILED);
                }
            }
        });

    }

    /**
     * Builds a new view on the application context each call, so anyone holding an earlier
     * getInterstitialAdView result keeps the old view.
     */
    public void preloadInterstitialAd(final String identifier) {
        mInterstitialAdState = AdState.LOADING;
        mInterstitialAdIdentifier = getAdMobIdentifier(identifier);
        mInterstitialAd = new AdView(App.getApplication());
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                mInterstitialAdState = AdState.LOADED;
                super.onAdLoaded();
                for (GoogleAdLoadingListener listener : listeners.toArrayList()) {
                    listener.interstitialAdLoaded(AD_LOADING_SUCCEED);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                GLog.d(this, "Ad failed to load. Error code " + error.toString());
                AnalyticsReporter.instance().trackEvent("event_ad_load_failed");
                for (GoogleAdLoadingListener listener : listeners.toArrayList()) {
                    listener.interstitialAdLoaded(AD_LOADING_FAILED);
                }
                mInterstitialAdState = AdState.NOT_LOADED;
            }
        });
        // The size is the full display width by half its height, each passed through DPI.toDPI and
        // truncated. For example, a 1080x2401 display gives toDPI(1080) by toDPI(1200), because
        // size.y/2 is integer division.
        WindowManager wm = (WindowManager) App.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = (int)DPI.toDPI(size.x);
        int height = (int)DPI.toDPI(size.y/2);
        AdSize adSize = new AdSize(width, height);
        mInterstitialAd.setAdSize(adSize);
        mInterstitialAd.setAdUnitId(mInterstitialAdIdentifier);
        mInterstitialAd.loadAd(buildAdRequest());
    }

    /**
     * context must be an Activity because show casts it. If no ad has loaded, only an error is
     * logged and neither listener method is called.
     */
    public void displayRewardAd(final Context context, final GoogleAdRewardListener listener) {
        if (mRewardVideoAd != null) {
            mRewardVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // True only if the earned-reward callback given to show below ran during this
                    // display.
                    if (mUserEarnedRewardVideo) {
                        listener.onVideoCompleted();
                    } else {
                        listener.onVideoIgnored();
                    }
                    // Ad preloading.
                    GoogleAdLoader.this.preloadRewardAd(context, mRewardVideoAdIdentifier);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // A display that fails to start reports completed, so the caller carries on as
                    // if the video had been watched.
                    listener.onVideoCompleted();
                }
            });
            // This only sets the flag; the listener is told from the dismissal callback above.
            mRewardVideoAd.show((Activity) context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    mUserEarnedRewardVideo = true;
                }
            });
            // Le listener est appelé quand fermé...
        } else {
            GLog.e(this, "The rewarded ad wasn't ready yet.");
        }
    }

    public AdView getInterstitialAdView() {
        return mInterstitialAd;
    }

    /**
     * Reuses the view from the last preloadInterstitialAd, so that call must have run first. The
     * state is not reset to LOADING, and the listener set there still reports the outcome.
     */
    public void forceInterstitialReload() {
        mInterstitialAd.loadAd(buildAdRequest());
    }

    /**
     * Null before the first preload; the presenter treats null like NOT_LOADED and starts a load.
     */
    public AdState getInterstitialAdState() {
        return mInterstitialAdState;
    }

    /**
     * Null before the first preloadRewardAd; the presenter then skips the video and reports
     * RESULT_OK.
     */
    public AdState getRewardedAdState() {
        return mRewardedAdState;
    }
}
