// Stand-in for com.google.android.gms.ads.AdView (play-services-ads, not served by Maven Central).
// No ad service is reachable here: loading reports a failure to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mListener;
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * Fails synchronously, inside this call, where the SDK reports the result later.
     */
    public void loadAd(AdRequest request) {
        if (mListener != null) {
            mListener.onAdFailedToLoad(new LoadAdError(0, "No ad service"));
        }
    }
}
