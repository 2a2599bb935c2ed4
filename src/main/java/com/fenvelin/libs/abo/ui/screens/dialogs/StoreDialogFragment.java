/*
 * Shows a full-screen store dialog whose WebView opens a URL chosen at creation (by category, by
 * product or given directly) with the platform and a fresh auth token appended. The factories put
 * that URL and a tag into the arguments, and onCreateDialog copies them into fields before
 * getContentView builds and configures the WebView. performWebPageLoad fetches the token on a
 * worker thread and loads the page on the main looper. Once each page finishes, a script tags
 * new-tab links, and shouldOverrideUrlLoading hands tagged, store and flash-checkout URLs to the
 * browser or to PurchaseActivity. WebView state is kept in the arguments across recreation.
 */
package com.fenvelin.libs.abo.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvelin.abo.GLVAboUrls;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.abo.ui.screens.PurchaseActivity;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.Locale;

/**
 * Instances need arguments, so use one of the newInstance factories; onCreateDialog and
 * onSaveInstanceState both call getArguments() unguarded.
 */
public class StoreDialogFragment extends DialogFragment implements GLVDialog  {

    /**
     * Only valid after getContentView has run. Both the worker's posted load and
     * onSaveInstanceState use it.
     */
    protected WebView mWebView;
    protected Bundle mWebViewBundle;
    private int mTag;
    /**
     * Base store URL from the arguments. buildWebsiteUrl extends it, and isStoreHost compares
     * hosts against it.
     */
    protected String mUrl;

    /**
     * Marker appended to target=_blank links by the injected script. Both sides lowercase it to
     * "&openinnewtab=1" so their comparisons line up.
     */
    protected static final String OPEN_IN_NEW_TAB_PREFIX = "&openInNewTab=1";

    public StoreDialogFragment() {
    }



    /**
     * Resolves the category to a mobile store URL now, so only the finished URL is kept in the
     * arguments.
     */
    public static StoreDialogFragment newInstanceWithCategory(int tag, String category) {
        String url = GLVAboUrls.getMobileURLForCategory(category);

        StoreDialogFragment fragment = new StoreDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", tag);
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Like newInstanceWithCategory, but the URL is resolved from a product.
     */
    public static StoreDialogFragment newInstanceWithProduct(int tag, String product) {
        String url = GLVAboUrls.getMobileURLForProduct(product);

        StoreDialogFragment fragment = new StoreDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", tag);
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the URL exactly as given. buildWebsiteUrl later appends "&…" to it, so it should
     * already include a query string.
     */
    public static StoreDialogFragment newInstanceWithUrl(int tag, String url) {

        StoreDialogFragment fragment = new StoreDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", tag);
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    @Override
    public Bundle getBundle() {
        return null;
    }

    /**
     * Uses the support FragmentManager with the fixed tag "dialog".
     */
    public void show(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        show(fm, "dialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;

        setStyle(style, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // All three fields are filled before getContentView runs, since the view setup and the
        // page load depend on mUrl and mWebViewBundle.
        mTag = getArguments().getInt("tag");
        mUrl = getArguments().getString("url");
        mWebViewBundle = getArguments().getBundle("webViewBundle");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);

        View view = getContentView(getActivity());

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window only exists after the dialog is shown. Resizing to MATCH_PARENT here and
        // writing the attributes back makes the dialog full-screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    protected View getContentView(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(com.fenvelin.libs.abo.R.layout.dialog_store, null, false);

        final CircularProgressView prgCircle = view.findViewById(com.fenvelin.libs.abo.R.id.prgCircle);
        ImageButton btnClose = view.findViewById(com.fenvelin.libs.abo.R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        mWebView = view.findViewById(com.fenvelin.libs.abo.R.id.webViewStore);

        // A restored state makes the WebView visible immediately and removes the spinner;
        // otherwise both wait for onPageFinished.
        if(mWebViewBundle != null){
            mWebView.restoreState(mWebViewBundle);
            mWebView.setVisibility(View.VISIBLE);
            prgCircle.setVisibility(View.GONE);
        }



        WebView.setWebContentsDebuggingEnabled(true);

        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);

        // The script injected in onPageFinished only runs with JavaScript enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Disable pop-ups
        mWebView.getSettings().setSupportMultipleWindows(false);

        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // No cached responses are used, so each load goes to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setBuiltInZoomControls(false);


        /*
         * In order to have the alert dialogs work from the webview,
         * we need to setup a client that will deal with those calls to alert and other.
         */

        mWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message,
                                     final android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });


        mWebView.setWebViewClient(new WebViewClient() {

            // Called after every navigation, so the spinner is cleared and one more click listener
            // is attached to the new page's body each time.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.setVisibility(View.VISIBLE);
                prgCircle.setVisibility(View.GONE);

                // Detect clicks on a, and if they target _blank, add our "new_tab" parameter
                // so that we can detect it from the shouldOverrideUrlLoading function
                String jsCode = String.format(Locale.ENGLISH,"javascript: document.getElementsByTagName('body')[0].addEventListener('click', function(e){" +
                        "  var a = e.target;" +
                        "  if(a.nodeName != 'A'){" +
                        "      return;" +
                        "  }" +
                        "  var target = a.target;" +
                        "  var href = a.href;" +
                        "  var suffix = '%s';" +
                        "  if(href.indexOf('%s') == -1 && target == '_blank'){" +
                        "      a.href = href + suffix;" +
                        "  }" +
                        "})", OPEN_IN_NEW_TAB_PREFIX.toLowerCase(), OPEN_IN_NEW_TAB_PREFIX.toLowerCase());

                // Runs the script through a javascript: URL. Example: a target=_blank link to
                // …/checkout.html?immbuy=p2 is rewritten to
                // …/checkout.html?immbuy=p2&openinnewtab=1 when clicked, but not if the href
                // already contains the marker.
                mWebView.loadUrl(jsCode);


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Returning true keeps the URL out of the WebView. The tagged-link check comes first,
            // so it wins over the store and flash-checkout checks.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Tagged links lose the marker, clear the last subscriptions result and always go
                // to the browser. Example: …/checkout.html?immbuy=p2&openinnewtab=1 becomes
                // …/checkout.html?immbuy=p2.
                if(url.endsWith(OPEN_IN_NEW_TAB_PREFIX.toLowerCase())){
                    GLVAboDataManager.instance().clearLastSubscriptionsResult();
                    // Open the checkout page in the browser
                    String newUrl = url.replace(OPEN_IN_NEW_TAB_PREFIX.toLowerCase(),"");
                    // For checkout pages, the token is added only if none is present and the host
                    // matches mUrl's host. The immbuy product is tracked as an out-of-app
                    // purchase, and the dialog closes.
                    if(url.contains("checkout.html")){
                        if(!url.contains("ssotoken=") && isStoreHost(url)) {
                            String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
                            newUrl += "&ssotoken=" + token;
                        }

                        String product = Uri.parse(url).getQueryParameter("immbuy");
                        AnalyticsReporter.instance().trackPurchaseEvent("out_app_purchase", product);
                        StoreDialogFragment.this.dismissAllowingStateLoss();
                    }

                    IntentUtils.sendBrowserIntent(getActivity(), newUrl);
                    return true;
                }
                // Untagged URLs containing the store domain string are opened in the browser as
                // they are.
                if(url.contains("store.example")){
                    IntentUtils.sendBrowserIntent(getContext(), url);
                    return true;
                }

                // Flash checkout is handled in the app. The immbuy product, which is null when
                // missing, goes to processPayment.
                if(url.contains("prepareflashcheckout.html")){

                    String product = Uri.parse(url).getQueryParameter("immbuy");
                    processPayment(product);
                    return true;
                }

                // Returning false lets every other URL load inside the WebView as usual.
                return false;
            }
        });



        performWebPageLoad();

        return view;
    }

    /**
     * Example: for mUrl "…?cat=a" and token "t", the result is
     * "…?cat=a&platform=google&ssotoken=t".
     */
    private String buildWebsiteUrl(String token){
        String url = mUrl + "&platform=google" + "&ssotoken=" + token;
        return url;
    }

    /**
     * Returns false when either URL is null or url has no host. Otherwise it compares hosts
     * ignoring case, so "Shop" matches "shop".
     */
    private boolean isStoreHost(String url){
        if(url == null || mUrl == null){
            return false;
        }
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(mUrl).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * Invalidates the cached token first, then fetches one on a worker thread. The load is posted
     * to the main looper because the WebView may only be used on the UI thread.
     */
    private void performWebPageLoad(){
        GLVSityAccountDataManager.instance().invalidateAuthTokenSynchronous();
        final Handler handler = new Handler(Looper.getMainLooper());

        Thread tokenFetchThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String urlToLoad = buildWebsiteUrl(token);
                        mWebView.loadUrl(urlToLoad);
                    }
                });
            }
        });
        tokenFetchThread.start();
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle newBundle = new Bundle();
            mWebView.saveState(newBundle);

        mWebViewBundle = newBundle;
        getArguments().putBundle("webViewBundle", mWebViewBundle);
    }


    /**
     * Dismisses before launching PurchaseActivity with the product under "productKey". Because it
     * is protected, subclasses can replace this flash-checkout handling.
     */
    protected void processPayment(String product) {
        this.dismissAllowingStateLoss();
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        intent.putExtra("productKey", product);
        startActivity(intent);
    }
}
