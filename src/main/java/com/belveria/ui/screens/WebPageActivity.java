/*
 * Opens the intent's data Uri in a WebView with JavaScript on, and hides a progress circle when a
 * page finishes loading or when no Uri was given. Back goes through the WebView's history before
 * leaving the screen.
 */
package com.belveria.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;

/**
 * In-app web page: the URL is the intent data.
 */
public class WebPageActivity extends FenvelinCompatActivity {

    private WebView wbvPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        final ProgressBar prgCircle = findViewById(R.id.prgCircle);
        wbvPage = findViewById(R.id.wbvPage);
        wbvPage.getSettings().setJavaScriptEnabled(true);
        wbvPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every page that finishes, followed links included; hiding an already
                // hidden view changes nothing.
                prgCircle.setVisibility(View.GONE);
            }
        });

        if (getIntent().getData() != null) {
            wbvPage.loadUrl(getIntent().getData().toString());
        } else {
            // With no Uri nothing loads and onPageFinished never runs, so the circle is hidden
            // here.
            prgCircle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // For example, after following two links, back goes back twice within the WebView before
        // the screen closes.
        if (wbvPage.canGoBack()) {
            wbvPage.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
