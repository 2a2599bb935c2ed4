/*
 * Displays the interstitial ad view held by GoogleAdLoader inside the flAd container, with a close
 * button over it. The back key and the close button both go through close(). close() detaches the
 * ad view and asks the loader for a reload when it holds a view. It then finishes with RESULT_OK.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.google.android.gms.ads.AdView;
import com.belveria.pricing.GoogleAdLoader;

/**
 * Full screen ad: shows the interstitial ad preloaded by GoogleAdLoader. Closing it returns
 * RESULT_OK, so what the ad was shown before goes on; a new ad is then loaded for the next time.
 */
public class InterstitialAdActivity extends FenvelinCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial_ad);

        FrameLayout flAd = findViewById(R.id.flAd);
        AdView adView = GoogleAdLoader.instance().getInterstitialAdView();
        // When no ad view is ready, the screen shows only its close button and still closes with
        // RESULT_OK.
        if (adView != null) {
            // A view can have only one parent, and the loader's view may still sit in an earlier
            // layout; without detaching it, addView would throw IllegalStateException.
            if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
            flAd.addView(adView);
        }

        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> close());
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path, so the caller gets RESULT_OK rather than the default
        // result.
        close();
    }

    private void close() {
        FrameLayout flAd = findViewById(R.id.flAd);
        // Releases the shared ad view from this layout before the activity goes away.
        flAd.removeAllViews();
        // A reload is asked only when the loader holds a view.
        if (GoogleAdLoader.instance().getInterstitialAdView() != null) {
            GoogleAdLoader.instance().forceInterstitialReload();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }
}
