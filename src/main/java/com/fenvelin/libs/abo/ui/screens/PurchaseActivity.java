/*
 * Hosts the web checkout in a full-screen WebView and connects it to Google Play billing. It opens
 * the checkout URL with the user's auth token. When the page reaches
 * InitiateGoogleTransaction.html, the payment id and Play product id are read from its query, and
 * a BillingManager is created with this activity as listener. Its setup-finished callback starts a
 * subscription purchase for that product. A new purchase is activated through GLVAboDataManager on
 * a worker thread. After that, the page's transactionSuccess script runs and the activity closes
 * two seconds later. A cancelled purchase runs transactionError instead. Back presses are ignored
 * until an activation succeeds.
 */
package com.fenvelin.libs.abo.ui.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.abo.R;
import com.fenvelin.libs.abo.billing.BillingManager;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.UrlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for the Web Store
 * Main feature is allowing automatic subscription for subscription option activation.
 */
public class PurchaseActivity extends Activity implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "WebStoreActivity";

    private static final int DATAMANAGER_DUMMY_CALLER_ID = -9999;

    // The WebView of the Billing Activity.
    private WebView mWebView;
    /**
     * Set from the transaction page's query and read when billing setup finishes to choose the
     * product to buy.
     */
    private String mGoogleIapProductId;
    /**
     * First set from the "productKey" intent extra to build the checkout URL. It is then
     * overwritten with payment_id from the transaction page, which is the value sent with the
     * activation.
     */
    private String mPaymentId;
    /**
     * Gate for onBackPressed; only a successful activation sets it to true.
     */
    private boolean allowBack = false;

    /** A reference to BillingManager, used to to initiate purchase and keep track of the state of in-app billing.*/
    private BillingManager mBillingManager;
    /** A list of Google Purchases */
    private List<Purchase> mPurchases;


    @Override
    protected void onStart(){
        super.onStart();
    }

    @SuppressLint({ "InlinedApi", "SetJavaScriptEnabled", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(this);

        // Enable JS and setting some settings
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
        // The checkout pages are always fetched from the network, never served from the WebView
        // cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setBuiltInZoomControls(false);

        // set the mWebView to have a Chrome client
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // set the mWebClient
        mWebView.setWebViewClient(new WebViewClient() {

            // when a page finishes loading
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the transaction page with a query string triggers billing; for example
                // ".../InitiateGoogleTransaction.html?payment_id=42&google_iap_product_id=abc"
                // gives mPaymentId "42" and product "abc".
                if(url !=null && url.contains("InitiateGoogleTransaction.html?")){
                    GLog.i(TAG, "page finished url = " + url);
                    HashMap<String,String> params = null;
                    try {
                        params = UrlUtils.getUrlParameters(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mPaymentId = params.get("payment_id");
                    GLog.i(TAG, "payment_id = " + mPaymentId);
                    mGoogleIapProductId = params.get("google_iap_product_id");
                    GLog.i(TAG, "product = " + mGoogleIapProductId);
                    // Back stays blocked while the Play purchase flow is pending.
                    allowBack =false;
                    // At most one BillingManager is created per activity; later loads of the
                    // transaction page only refresh the two ids.
                    if(mBillingManager == null){
                        mBillingManager = new BillingManager(PurchaseActivity.this, PurchaseActivity.this);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // the checkout url carries the auth token, keep it out of the log
                String loggedUrl = url == null ? null : url.replaceAll("ssotoken=[^&]*", "ssotoken=***");
                GLog.i(TAG, "page started url = " + loggedUrl);
                super.onPageStarted(view, url, favicon);
            }

            // keep all navigation inside the WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
            }




        });

        setContentView(mWebView);

        String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        if(token == null){ // no auth token, the payment page cannot be opened
            finish();
            return;
        }

        mPaymentId = getIntent().getStringExtra("productKey");
        String url = "https://shop.fenvelin.com/checkout/flashcheckout.html?platform=google&immbuy="+ mPaymentId +"&ssotoken="+token;

        // Both the offline case and any exception while loading show the same offline page.
        try {
            if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
                mWebView.loadUrl(url);
            }
            else{
                mWebView.loadData(getErrorHtml(), "text/html", "utf-8");
            }
        }
        catch (Exception e) {
            mWebView.loadData(getErrorHtml(), "text/html", "utf-8");
        }


    }

    private String getErrorHtml(){
        // Static page in English and French saying the page is only available online.
        return "<html><head><meta name=\"viewport\" content=\"width=320; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"content-type\"><title>Fenvelin Android - Help</title></head><body style=\"background-color:#000; color:#FFF; font-family:Arial, Helvetica, sans-serif; \"><div><h1>Sorry!</h1><p> This page is only available online.</p><hr/><h1>D&eacute;sol&eacute;!</h1><p>Cette page est disponible uniquement en ligne.</p></div></body></html>";
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Start purchase flow (this brings up the Google Play UI).
        GLog.d(TAG,"Billing client setup finished");
        GLog.i(TAG, "initiating purchase for "+mGoogleIapProductId);
        // Uses the product id captured from the transaction page and buys it as a subscription.
        mBillingManager.initiatePurchaseFlow(mGoogleIapProductId, BillingClient.SkuType.SUBS);
    }

    /**
     * Called by BillingManager when the purchases are updated
     *
     * @param purchases List of purchases
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        GLog.d(TAG,"Purchases updated - "+purchases.size()+" purchases found");
        for(Purchase purchase: purchases){
            GLog.d(TAG,"Purchase found : "+purchase.toString());

        }
        // Replaces any earlier list with the latest one from BillingManager.
        mPurchases = purchases;
    }

    @Override
    public void onNewPurchaseReceived(final Purchase purchase) {
        GLog.d(TAG,"New purchase received : "+purchase.toString());
        // activateGoogleSubscription is called directly and may throw SityAPIException, so it runs
        // on its own thread, and UI updates go back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GLog.d(TAG, "activating subscription for paymentId="+mPaymentId+" purchaseJson="+purchase.getOriginalJson());
                    GLVAboDataManager.instance().activateGoogleSubscription(mPaymentId, purchase.getOriginalJson());
                    GLog.d(TAG, "Subscription activated for paymentId "+mPaymentId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchaseActivity.this, R.string.subscription_activated, Toast.LENGTH_LONG).show();
                            //Update subscriptions info as soon as possible so user doesn't have to wait for intent serivce
                            GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(DATAMANAGER_DUMMY_CALLER_ID));
                            allowBack = true;
                            showTransactionSuccess();
                        }
                    });
                } catch (SityAPIException e) {
                    GLog.e(TAG, "Subscription could not be activated for paymentId "+mPaymentId);
                    e.printStackTrace();
                }
            }
        }).start();
    }



    @Override
    public void onPurchaseCancelled(int resultCode) {
        // Every cancellation is handled the same way, whatever the resultCode.
        showTransactionError();
    }


    private void showTransactionSuccess(){
        GLog.d(TAG, "Transaction success");
        // Calls a script function that the checkout page must define; finish is posted two seconds
        // later so the page can show the result first.
        mWebView.loadUrl("javascript:transactionSuccess()");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void showTransactionError(){
        GLog.e(TAG, "Transaction error");
        mWebView.loadUrl("javascript:transactionError()");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
    @Override
    public void onBackPressed() {
        // While allowBack is false the press is swallowed; once allowed, the activity always
        // reports RESULT_CANCELED, even after a successful purchase.
        if(allowBack) {
            setResult(RESULT_CANCELED);
            finish();
            super.onBackPressed();
        }
    }
}
