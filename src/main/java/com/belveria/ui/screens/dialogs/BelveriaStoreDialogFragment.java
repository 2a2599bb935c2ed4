/*
 * Shows a store web page inside a dialog and connects it to native billing, sign-in and trial
 * activation. The page URL from the factory arguments is completed with a freshly fetched auth
 * token off the main thread and then loaded. When a page finishes, injected scripts mark new-tab
 * links with a suffix and collect the SKUs named in data-google-sku attributes. Those SKUs come
 * back through the androidInterface bridge, and once the billing client is set up their prices are
 * written into the same elements. Link clicks are routed in shouldOverrideUrlLoading to the
 * external browser, the premium page, payment or trial activation. Trial results come back through
 * the data manager listener, which is registered from onCreate to onDestroy.
 */
package com.belveria.ui.screens.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fenvelin.abo.GLVAboUrls;
import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.abo.billing.BillingManager;
import com.fenvelin.libs.abo.ui.screens.dialogs.StoreDialogFragment;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.exceptions.GLVExceptionWithCallerRequest;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.android.ColorUtils;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.pricing.SubscriptionUtils;

import java.util.List;
import java.util.Locale;

public class BelveriaStoreDialogFragment extends StoreDialogFragment implements DataManagerListener{
	/**
	 * Lower-cased, this marks the href of the injected try-premium link; shouldOverrideUrlLoading
	 * matches URLs ending with it and loads the premium page.
	 */
	protected final static String TRY_PREMIUM = "showTryPremium";
	/**
	 * Tag for the error dialog shown when trial activation fails or reports that nothing was
	 * activated.
	 */
	private static final int DIALOG_ERROR_ACTIVATING_TRIAL = -500;
	/**
	 * Product IDs reported by the page through feedSkuList; null until the page has reported them.
	 */
	private List<String> skuIds;
	/**
	 * Set only when the billing client finishes setup; querySkuListDetails does nothing before
	 * that.
	 */
	private boolean isBillingManagerReady;
	private BillingManager billingManager;
	/**
	 * Caller ID stamped on this dialog's data-manager requests, so the listener callbacks can tell
	 * its own results from those of other callers.
	 */
	private static final int DATAMANAGER_CALLER_ID = 10004;

	/**
	 * Builds the store URL for a category and stores it with the tag in the arguments under "url"
	 * and "tag"; every factory here fills the same two keys.
	 */
	public static BelveriaStoreDialogFragment newInstanceWithCategory(int tag, String category){
		String url = GLVAboUrls.getMobileURLForCategory(category);
		BelveriaStoreDialogFragment f = new BelveriaStoreDialogFragment();
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}
	/**
	 * Same as the category factory, except that the URL is built from a product.
	 */
	public static BelveriaStoreDialogFragment newInstanceWithProduct(int tag, String product){
		String url = GLVAboUrls.getMobileURLForProduct(product);
		BelveriaStoreDialogFragment f = new BelveriaStoreDialogFragment();
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}
	/**
	 * Uses the given URL unchanged; buildWebsiteUrl later appends parameters with '&', so the URL
	 * should already carry a query string.
	 */
	public static BelveriaStoreDialogFragment newInstanceWithUrl(int tag, String url){
		BelveriaStoreDialogFragment f = new BelveriaStoreDialogFragment();
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}public static BelveriaStoreDialogFragment newInstanceForTryPremium(int tag){
		String url = "https://www.outdoor-app.example/" + App.getApplication().getString(R.string.current_language_code) + "/premium/ajax/?platform=android";
		BelveriaStoreDialogFragment f = new BelveriaStoreDialogFragment();
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for trial results; the matching removeListener call is in onDestroy, so the
		// two must stay paired.
		GLVAboDataManager.instance().addListener(this);
		// Prices can only be queried after this client reports that setup has finished; its
		// purchase callbacks are left empty here.
		billingManager = new BillingManager(getActivity(), new BillingManager.BillingUpdatesListener() {
			@Override
			public void onBillingClientSetupFinished() {
				isBillingManagerReady = true;
				// The page may already have reported its SKUs, so the query is retried here;
				// whichever comes last, billing setup or feedSkuList, triggers the actual query.
				querySkuListDetails();
			}

			@Override
			public void onPurchasesUpdated(List<Purchase> purchases) {

			}

			@Override
			public void onPurchaseCancelled(int reason) {

			}

			@Override
			public void onNewPurchaseReceived(Purchase purchase) {

			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		GLVAboDataManager.instance().removeListener(this);
	}

	@Override
	protected View getContentView(Context ctx) {
		View root = LayoutInflater.from(ctx).inflate(com.fenvelin.universal.R.layout.dialog_store, null, false);
		final CircularProgressView prgCircle = root.findViewById(com.fenvelin.universal.R.id.prgCircle);
		ImageButton btnClose = root.findViewById(com.fenvelin.universal.R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		mWebView = root.findViewById(com.fenvelin.universal.R.id.webViewStore);
		// A saved WebView state is restored and shown at once, skipping the spinner that otherwise
		// stays up until onPageFinished.
		if(mWebViewBundle != null){
			mWebView.restoreState(mWebViewBundle);
			mWebView.setVisibility(View.VISIBLE);
			prgCircle.setVisibility(View.GONE);
		}
		// This setting is static and applies to every WebView in the process; it is turned on only
		// in debug builds.
		WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Created on the thread that builds the view, so bridge calls, which WebView makes on its
		// own background thread, are posted back to the thread where mWebView and the billing
		// manager are used.
		Handler handler = new Handler();
		mWebView.addJavascriptInterface(new Object() {

			// Called by the injected script with a JSON array such as ["a","b"]; malformed JSON is
			// ignored and leaves skuIds unchanged.
			@JavascriptInterface
			public void feedSkuList(String skuList) {
				try {
					List<String> list = JsonUtils.getObjectMapper().readValue(skuList, new TypeReference<List<String>>(){});
					skuIds = list;
					handler.post(BelveriaStoreDialogFragment.this::querySkuListDetails);
				} catch (JsonProcessingException e){
					// No log
				}
			}
		}, "androidInterface");
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Pages are always fetched from the network rather than from the cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page is revealed only once it has loaded, replacing the progress spinner.
				mWebView.setVisibility(View.VISIBLE);
				prgCircle.setVisibility(View.GONE);
				// Links opening in a new tab get a suffix, so that they are opened in the real browser
				String osScript = String.format(Locale.ENGLISH, "javascript: document.getElementsByTagName('body')[0].addEventListener('click', function(e){" +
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
						"})",
						"&openInNewTab=1".toLowerCase(), "&openInNewTab=1".toLowerCase());
				// Example: a target=_blank link to checkout.html?immbuy=3 is followed as
				// checkout.html?immbuy=3&openinnewtab=1 (the suffix is lower-cased), and
				// shouldOverrideUrlLoading strips the suffix again. Links that already contain the
				// suffix are left alone, so repeated clicks don't stack it.
				mWebView.loadUrl(osScript);
				// Collects every data-google-sku value on the page and passes the list to
				// feedSkuList through the bridge, which starts the price lookup.
				String updatePriceScript = "javascript: (function() {" +
						"    var elements = document.querySelectorAll('[data-google-sku]');" +
						"    var results = [];" +
						"    elements.forEach(function(element) {" +
						"        var sku = element.getAttribute('data-google-sku');" +
						"        results.push(sku);" +
						"    });" +
						"    window.androidInterface.feedSkuList(JSON.stringify(results));" +
						"})();";
				mWebView.loadUrl(updatePriceScript);
				// Only category pages get the try-premium banner, and only while SubscriptionUtils
				// allows a trial.
				if(url.contains("mobile_category") && SubscriptionUtils.canTryPremium()){
					final String css = "border: 1px solid #ddd; background: white; font-weight: bold; color: " + ColorUtils.toHex(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent)) + "; padding: 5px; border-radius: 4px; margin-left: 10px; margin-right: 10px; margin-bottom: 20px;";
					String message = App.getGlobalResources().getString(R.string.try_premium);
					// Prepends the banner link to the first .row element using the page's $
					// function; its href ends in the lower-cased TRY_PREMIUM marker, which
					// shouldOverrideUrlLoading catches.
					String js = String.format(Locale.ENGLISH, "javascript: $(\".row\").first().prepend(\"<a href='/?" + TRY_PREMIUM.toLowerCase() + "'><div style='" + css + "'><img style='width: 32px; height: 32px; margin-right: 10px;' src='" + "https://storage.mapvendor.example/siteimages/upload/files/1579098129ic_premium_badge_3_color.png" +"' />" + message + "</div></a>\");");
					mWebView.loadUrl(js);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap f) {
				super.onPageStarted(view, url, f);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Order matters: marked new-tab links are checked first, so a store link opened in
				// a new tab is handled here rather than by the later host check. The cached
				// subscription result is cleared before the browser opens.
				if(url.endsWith("&openInNewTab=1".toLowerCase())){
					GLVAboDataManager.instance().clearLastSubscriptionsResult();
					url = url.replace("&openInNewTab=1".toLowerCase(), "");
					String immbuy = null;
					// Checkout links also get the user's SSO token, but only when the link has
					// none and its host and scheme match the loaded store URL. The event is
					// tracked with the immbuy parameter, which is null if absent, and the dialog
					// closes before the browser opens.
					if(url.contains("checkout.html")){
						Uri uri = Uri.parse(url);
						if(!url.contains("ssotoken=") && isStoreHost(uri)) {
							String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
							url = url + "&ssotoken=" + token;
						}
						immbuy = uri.getQueryParameter("immbuy");
						AnalyticsReporter.instance().trackPurchaseEvent("out_app_purchase", immbuy);
						dismissAllowingStateLoss();
					}
					IntentUtils.sendBrowserIntent(getActivity(), url);
				}else if(url.endsWith(TRY_PREMIUM.toLowerCase())){
					mWebView.loadUrl("https://www.outdoor-app.example/" + getString(R.string.current_language_code) + "/premium/ajax/?platform=android");
				}else if(url.contains("store.mapvendor.example")) {
					Context ctx = getContext();
					IntentUtils.sendBrowserIntent(ctx, url);
				}else if(url.contains("prepareflashcheckout.html")) {
					Uri uri = Uri.parse(url);
					String immbuy = uri.getQueryParameter("immbuy");
					processPayment(immbuy);
				}else{
					// Other URLs may carry an action parameter. The values trypremium and moreinfo
					// are handled here; anything else returns false, so the WebView loads the URL
					// itself.
					Uri uri = Uri.parse(url);
					String action = uri.getQueryParameter("action");
					if(action != null){
						if(action.equals("trypremium")){
							activateTrial();
							return true;
						}else if(action.equals("moreinfo")){
							String moreInfoUrl = "https://www.outdoor-app.example/" + getString(R.string.current_language_code) + "/premium/";
							IntentUtils.sendBrowserIntent(getContext(), moreInfoUrl);
							return true;
						}
					}
					return false;
				}
				// Every branch above except the fall-through has handled the URL itself, so the
				// WebView must not load it.
				return true;
			}
		});
		// Started only after the clients and the bridge are in place, so the first onPageFinished
		// already runs with its hooks.
		performWebPageLoad();
		return root;
	}

	/**
	 * True only when uri has the same host and scheme as mUrl, compared without regard to case;
	 * false when mUrl, the host or the scheme is missing.
	 */
	private boolean isStoreHost(Uri uri){
		if(mUrl == null) {
			return false;
		}
		Uri base = Uri.parse(mUrl);
		String host = uri.getHost();
		String scheme = uri.getScheme();
		return host != null && host.equalsIgnoreCase(base.getHost())
				&& scheme != null && scheme.equalsIgnoreCase(base.getScheme());
	}

	/**
	 * Appends with '&', so mUrl must already have a query. Example: an mUrl ending in
	 * ?platform=android with token T gives ?platform=android&ssotoken=T, with &platform=google
	 * inserted before the token when PUBLISH_GOOGLE is 1.
	 */
	private String buildWebsiteUrl(String token){
		StringBuilder sb = new StringBuilder(mUrl);
		if(BuildConfig.PUBLISH_GOOGLE == 1) {
			sb.append("&platform=google");
		}
		sb.append("&ssotoken=");
		sb.append(token);
		return sb.toString();
	}
	private void performWebPageLoad(){
		// The cached token is invalidated first, so the fetch below yields a fresh one.
		GLVSityAccountDataManager.instance().invalidateAuthTokenSynchronous();
		// We must create the url asynchronously, as we may have to renew the auth token
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Getting the token is synchronous, so it must not run on the GUI thread
				String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
				// Posted back to the main looper, because the WebView must be driven from the UI
				// thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						final String url = buildWebsiteUrl(token);
						mWebView.loadUrl(url);
					}
				});
			}
		});
		t.start();
	}
	
	private void activateTrial(){
		// The activity travels in the request's additional data; the result comes back to
		// onRequestSuccess or onRequestFailed tagged with this caller ID.
		GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
		req.getAdditionalData().put("activity", getActivity());
		GLVAboDataManager.instance().activateTrial(req, "premium_plus_trial");		
	}

	private void querySkuListDetails() {
		// Both billing setup and a non-empty SKU list are required; this method is called after
		// each of those events, and only the later call gets through.
		if(!isBillingManagerReady) {
			return;
		}
		if(skuIds == null || skuIds.isEmpty()) {
			return;
		}
		billingManager.queryProductDetailsAsync(BillingClient.ProductType.SUBS, skuIds, (BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) -> {
			List<ProductDetails> skuDetails = queryProductDetailsResult.getProductDetailsList();
			// An empty result leaves the page's SKU elements unchanged.
			if(skuDetails.isEmpty()) {
				return;
			}
			StringBuilder js = new StringBuilder("javascript: (function() {var skus = {};");
			for(ProductDetails sku: skuDetails) {
				String productId = sku.getProductId();
				String price = null;
				// Is this for subscription or pay once?
				ProductDetails.OneTimePurchaseOfferDetails oneOff = sku.getOneTimePurchaseOfferDetails();
				// One-time products use their single price; subscriptions use the first pricing
				// phase of their first offer. Products that have neither get no entry in skus.
				if(oneOff != null) {
					price = oneOff.getFormattedPrice();
				}
				else if(sku.getSubscriptionOfferDetails() != null && !sku.getSubscriptionOfferDetails().isEmpty()) {
					// We got a subscription (we take the first offer)
					ProductDetails.SubscriptionOfferDetails details = sku.getSubscriptionOfferDetails().get(0);
					if (!details.getPricingPhases().getPricingPhaseList().isEmpty()) {
						// Choose first pricing phase
						ProductDetails.PricingPhase pricingPhase = details.getPricingPhases().getPricingPhaseList().get(0);
						price = pricingPhase.getFormattedPrice();
					}
				}
				if(price != null) {
					// Non-breaking spaces become plain spaces before the price is placed in a
					// single-quoted JS string; for example, 4,99 followed by a non-breaking space
					// and € becomes '4,99 €'.
					price = price.replace('\u00A0', ' ');
					js.append("skus['").append(productId).append("'] = '").append(price).append("';");
				}

			}
			// Replace the text of every SKU element with its price
			js.append("var elements = document.querySelectorAll('[data-google-sku]');");
			js.append("elements.forEach(function(element) {");
			js.append("var sku = element.getAttribute('data-google-sku');");
			js.append("element.textContent = skus[sku];");
			js.append("});");
			js.append("})();");
			// The assembled script runs in the page through loadUrl and sets each element's text
			// to the price mapped to its data-google-sku value.
			mWebView.loadUrl(js.toString());
		});
	}

	@Override
	public void onRequestInfo(@NonNull DataManager dataManager, int i, @Nullable Object o) {
		
	}

	@Override
	public void onRequestSuccess(@NonNull DataManager dataManager, int i, @Nullable Object o) {
		if(dataManager instanceof GLVAboDataManager){
			// The success payload is a Bundle that holds the originating request under
			// "caller_request" and the outcome under "activated".
			Bundle extras = (Bundle) o;
			
			GLVDataManagerCallerRequest request = (GLVDataManagerCallerRequest) extras.getSerializable("caller_request");
			// Only results that carry this dialog's caller ID and request code 1004 are treated as
			// trial activation results.
			if(request != null && request.getCaller_id() == DATAMANAGER_CALLER_ID && i == 1004){
				GLog.i("SettingsActivity", "activateTrial request finished");
				boolean activated = extras.getBoolean("activated");
				GLog.i("MainActivity", "activated = " + activated);
				if(activated){
					Toast.makeText(getActivity(), R.string.trial_period_activated, Toast.LENGTH_LONG).show();
					// We query the subscriptions again, since a new one has been activated
					GLVDataManagerCallerRequest req = new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID);
					// Subscriptions are checked again under the same caller ID before the dialog
					// closes.
					GLVAboDataManager.instance().checkSubscriptiongroup(req, "sitytrail_premium_plus", true);
					dismissAllowingStateLoss();
				}else{
					// A result that reports nothing activated shows the same error dialog as a
					// failed request.
					new DialogBuilder(getActivity(), DIALOG_ERROR_ACTIVATING_TRIAL)
					.setTitle(R.string.title_error_activating_trial)
					.setCaption(R.string.caption_error_activating_trial)
					.setButtons(new int[]{android.R.string.ok})
					.build();
				}
			}
		}
	}

	@Override
	public void onRequestFailed(@NonNull DataManager dataManager, int i, @NonNull Exception e) {
		if(dataManager instanceof GLVAboDataManager){
			// The failure carries the originating request, which is matched the same way as in
			// onRequestSuccess.
			GLVExceptionWithCallerRequest callerException = (GLVExceptionWithCallerRequest)e;
			GLVDataManagerCallerRequest request = callerException.getCallerRequest();
			if(request != null && request.getCaller_id() == DATAMANAGER_CALLER_ID && i == 1004){
				new DialogBuilder(getActivity(), DIALOG_ERROR_ACTIVATING_TRIAL)
				.setTitle(R.string.title_error_activating_trial)
				.setCaption(R.string.caption_error_activating_trial)
				.setButtons(new int[]{android.R.string.ok})
				.build();
			}
		}
	}

}
