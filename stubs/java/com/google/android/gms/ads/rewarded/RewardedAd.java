// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (play-services-ads, not served by Maven Central).
// No ad service is reachable here: loading reports a failure to the callback.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        // Fails at once, inside this call; the SDK answers later and uses these arguments.
        callback.onAdFailedToLoad(new LoadAdError(0, "No ad service"));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
