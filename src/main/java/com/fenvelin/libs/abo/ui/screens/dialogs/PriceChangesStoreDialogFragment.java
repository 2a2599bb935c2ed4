/*
 * Shows a full-screen dialog whose WebView loads the price-changes page with a freshly fetched
 * auth token appended. getContentView inflates the layout, configures the WebView and its clients,
 * and then calls performWebPageLoad. performWebPageLoad fetches the token on a worker thread and
 * posts the page load back to the main looper. After each page finishes, injected JavaScript tags
 * links that open in a new tab, and shouldOverrideUrlLoading sends those, store links and
 * flash-checkout links out of the WebView to the browser or to PurchaseActivity. A page URL ending
 * in "ack=1" closes the dialog and requests a subscription activation update, while WebView state
 * is saved into the fragment arguments so a recreated dialog can restore it.
 */
package com.fenvelin.libs.abo.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.Locale;

/**
 * Create instances through newInstance, because onCreateDialog and onSaveInstanceState call
 * getArguments() without a null check and the no-argument constructor sets no arguments.
 */
public class PriceChangesStoreDialogFragment extends DialogFragment implements GLVDialog  {


    /**
     * Caller id passed to the GLVDataManagerCallerRequest that is sent once a page URL ends in
     * "ack=1".
     */
    private static final int DATAMANAGER_CALLER_ID = 10004;

    protected WebView mWebView;
    /**
     * Saved WebView state. onCreateDialog reads it from the arguments, and when it is non-null
     * getContentView restores it.
     */
    protected Bundle mWebViewBundle;
    private int mTag;
    protected String mUrl;

    /**
     * Suffix that the injected script appends to target=_blank links. Every comparison uses its
     * lowercase form, "&openinnewtab=1", so the script and shouldOverrideUrlLoading match the same
     * text.
     */
    protected static final String OPEN_IN_NEW_TAB_PREFIX = "&openInNewTab=1";

    public PriceChangesStoreDialogFragment() {
    }



    /**
     * onCreateDialog reads the tag back into mTag, which getDialogTag then returns.
     */
    public static PriceChangesStoreDialogFragment newInstance(int tag) {
        PriceChangesStoreDialogFragment fragment = new PriceChangesStoreDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", tag);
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
     * Shows the dialog through the activity's support FragmentManager under the fixed tag
     * "dialog".
     */
    public void show(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        show(fm, "dialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default. The visible theme comes from the AlertDialog.Builder in
        // onCreateDialog.
        int style = DialogFragment.STYLE_NORMAL;

        setStyle(style, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The arguments are read before the view is built, because getContentView branches on
        // mWebViewBundle.
        mTag = getArguments().getInt("tag");
        mWebViewBundle = getArguments().getBundle("webViewBundle");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);

        View view = getContentView(getActivity());

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window exists only once the dialog is shown. Resizing it to MATCH_PARENT
        // here, and writing the attributes back, makes the dialog fill the screen.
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
                dismissAllowingStateLoss();
            }
        });

        mWebView = view.findViewById(com.fenvelin.libs.abo.R.id.webViewStore);

        // After recreation, restoring the saved state shows the WebView at once and hides the
        // spinner, which would otherwise stay visible until onPageFinished.
        if(mWebViewBundle != null){
            mWebView.restoreState(mWebViewBundle);
            mWebView.setVisibility(View.VISIBLE);
            prgCircle.setVisibility(View.GONE);
        }



        // Remote debugging of WebView content is enabled only when the app is built debuggable.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);

        // JavaScript is required for the link-tagging script that onPageFinished injects.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Disable pop-ups
        mWebView.getSettings().setSupportMultipleWindows(false);

        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes each load ignore cached copies.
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

            // Runs for every finished page. The spinner is hidden and another click listener is
            // added on each navigation.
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

                // Loading a javascript: URL runs the script in the current page. Example: a
                // target=_blank link to …/checkout.html?immbuy=p1 becomes
                // …/checkout.html?immbuy=p1&openinnewtab=1, and the indexOf check stops the suffix
                // from being added twice when several listeners fire.
                mWebView.loadUrl(jsCode);

                // A finished URL ending in "ack=1" closes the dialog and asks GLVAboDataManager to
                // update subscription activations.
                if(url.endsWith("ack=1")){
                    PriceChangesStoreDialogFragment.this.dismissAllowingStateLoss();
                    GLVDataManagerCallerRequest request = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
                    GLVAboDataManager.instance().updateSubscriptionsActivations(request);
                }


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Returning true stops the WebView from loading the URL itself. The checks run in
            // order, so a tagged URL is handled first even if it also contains the store or
            // flash-checkout strings.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For tagged links, the last subscriptions result is cleared, the suffix is
                // stripped, and the result always opens in the browser. Example:
                // …/checkout.html?immbuy=p1&openinnewtab=1 becomes …/checkout.html?immbuy=p1.
                if(url.endsWith(OPEN_IN_NEW_TAB_PREFIX.toLowerCase())){
                    GLVAboDataManager.instance().clearLastSubscriptionsResult();
                    // Open the checkout page in the browser
                    String newUrl = url.replace(OPEN_IN_NEW_TAB_PREFIX.toLowerCase(),"");
                    // Checkout links gain "&ssotoken=<token>" only when they carry no token and
                    // their host matches the price-changes host. They also report the immbuy
                    // product as an out-of-app purchase and close the dialog.
                    if(url.contains("checkout.html")){
                        if(!url.contains("ssotoken=") && isStoreHost(url)) {
                            String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
                            newUrl += "&ssotoken=" + token;
                        }

                        String product = Uri.parse(url).getQueryParameter("immbuy");
                        AnalyticsReporter.instance().trackPurchaseEvent("out_app_purchase", product);
                        PriceChangesStoreDialogFragment.this.dismissAllowingStateLoss();
                    }

                    IntentUtils.sendBrowserIntent(getActivity(), newUrl);
                    return true;
                }
                // Any other URL containing the store domain string opens in the browser unchanged.
                if(url.contains("store.example")){
                    IntentUtils.sendBrowserIntent(getContext(), url);
                    return true;
                }

                // Flash checkout stays in the app. The immbuy value, which is null if the
                // parameter is absent, is handed to processPayment.
                if(url.contains("prepareflashcheckout.html")){

                    String product = Uri.parse(url).getQueryParameter("immbuy");
                    processPayment(product);
                    return true;
                }

                // Returning false lets any other URL load inside the WebView.
                return false;
            }
        });



        performWebPageLoad();

        return view;
    }

    /**
     * The parts are joined with "&", so the price-changes URL must already contain a query string.
     */
    private String buildWebsiteUrl(String token){
        String url = GLVAboUrls.getURLForPriceChanges() + "&platform=google&ssotoken=" + token;
        return url;
    }

    /**
     * Returns true only when both URLs are non-null and url has a host equal, ignoring case, to
     * the price-changes host. For example, host "Shop" matches base host "shop", while a URL that
     * parses with no host gives false.
     */
    private boolean isStoreHost(String url){
        String baseUrl = GLVAboUrls.getURLForPriceChanges();
        if(url == null || baseUrl == null){
            return false;
        }
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(baseUrl).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * The cached token is invalidated on the calling thread before the worker calls
     * getAuthTokenSynchronous. The load is posted to the main looper because WebView methods must
     * run on the UI thread.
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
     * Closes the dialog and then starts PurchaseActivity with the product under "productKey".
     * Subclasses may override this to handle the flash-checkout product another way.
     */
    protected void processPayment(String product) {
        this.dismissAllowingStateLoss();
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        intent.putExtra("productKey", product);
        startActivity(intent);
    }
}
