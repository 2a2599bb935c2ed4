package com.fenvelin.libs.abo.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenvelin.libs.abo.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles many of the details of {@link BillingClient} setup and reconnection.
 */
public class BillingManager implements PurchasesUpdatedListener {

	private static final String TAG = "BillingManager";

	private BillingClient mBillingClient;
	private Activity mActivity;

	private boolean mIsServiceConnected;
	private BillingUpdatesListener mBillingUpdatesListener;
	/**
	 * Verified purchases in the PURCHASED state; a successful query clears it before refilling,
	 * while purchase-flow updates only append.
	 */
	private final List<Purchase> mPurchases = new ArrayList<>();

	/**
	 * Passed to onPurchaseCancelled when the store reports no subscription support.
	 */
	public static final int ERROR_IAB_SUBSCRIPTIONS_NOT_SUPPORTED = -9999;
	public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

	/**
	 * Keeps -1 until the first setup callback, then holds the last setup response code, failures
	 * included.
	 */
	private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;


	/**
	 * Public key used to verify purchase signatures.
	 */
	private static String BASE_64_ENCODED_PUBLIC_KEY;

	/**
	 * Listener to the updates that happen when purchases list was updated or a purchase
	 * flow ended.
	 */
	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished();

		void onPurchasesUpdated(List<Purchase> purchases);

		void onPurchaseCancelled(int resultCode);

        void onNewPurchaseReceived(Purchase purchase);
	}


	/**
	 * Builds the client and connects at once, since setting the listener starts the connection.
	 */
	public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
		GLog.d(TAG, "Creating Billing client.");
		mActivity = activity;
		mBillingClient = BillingClient.newBuilder(mActivity)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();

		GLog.d(TAG, "Starting setup.");
		setUpdateListener(updatesListener);
	}

	/**
	 * Builds the client without connecting and without an activity or listener, so getContext
	 * returns null and the purchase flow cannot be launched from it.
	 */
	public BillingManager(Context context) {
		mBillingClient = BillingClient.newBuilder(context)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();


	}

	public static void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
		BASE_64_ENCODED_PUBLIC_KEY = base64EncodedPublicKey;
	}

	public void setUpdateListener(BillingUpdatesListener billingUpdatesListener) {
		mBillingUpdatesListener = billingUpdatesListener;
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				// The listener is told setup finished before the subscription check, so it hears
				// this even when subscriptions are unsupported.
				mBillingUpdatesListener.onBillingClientSetupFinished();

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				GLog.d(TAG, "Setup successful. Querying inventory.");
				if (areSubscriptionsSupported()) {
					queryPurchases();
				} else {
					Toast.makeText(App.getApplication(), R.string.error_iab_subscriptions_not_supported, Toast.LENGTH_LONG).show();
					mBillingUpdatesListener.onPurchaseCancelled(ERROR_IAB_SUBSCRIPTIONS_NOT_SUPPORTED);
				}
			}
		});
	}


	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		onPurchasesUpdated(billingResult.getResponseCode(), purchases);
	}

	/**
	 * Handle a callback that purchases were updated from the Billing library
	 */
	public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
		GLog.i(TAG, "onPurchasesUpdated()");
		// ITEM_ALREADY_OWNED goes through the same path as OK, so owned items still get verified
		// and reported.
		if (resultCode == BillingClient.BillingResponseCode.OK || resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// A null list on success triggers a full query instead of being treated as empty.
			if (purchases == null) {
				GLog.i(TAG, "onPurchasesUpdated() - Purchases not returned (Google bug) - querying again");
				queryPurchases();
				return;
			}
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
			// Reports the whole accumulated list, not only the purchases in this update.
			mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
		} else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			GLog.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
			mBillingUpdatesListener.onPurchaseCancelled(resultCode);
		} else {
			GLog.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
			mBillingUpdatesListener.onPurchaseCancelled(resultCode);
		}
	}

	/**
	 * Start a purchase or subscription replace flow
	 *
	 * @param productType type of product to launch flux, see @BillingClient.ProductType
	 */
	public void initiatePurchaseFlow(final String productId, final String productType) {
		ArrayList<String> list = new ArrayList<>(1);
		list.add(productId);
		// Details are fetched first because the billing flow needs a ProductDetails object, and
		// for subscriptions an offer token.
		queryProductDetailsAsync(productType, list,  new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
				List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
				// A failed query or an unknown product only logs; the listener gets no callback.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
					ProductDetails productDetails = productDetailsList.get(0);
					Runnable purchaseFlowRequest = new Runnable() {
						@Override
						public void run() {
							BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(productDetails);
							// Only subscriptions need an offer token; other product types launch
							// without one.
							if (productType.equals(BillingClient.ProductType.SUBS)) {
								List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
								if (subscriptionOfferDetailsList == null || subscriptionOfferDetailsList.isEmpty()) {
									GLog.e(TAG, "No subscription offer found for productId: " + productId);
									return;
								}
								// Only the first offer is used
								ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);
								String offerToken = subscriptionOfferDetails.getOfferToken();
								productDetailsParamsBuilder.setOfferToken(offerToken);
							}
							BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
									.build();
							mBillingClient.launchBillingFlow(mActivity, purchaseParams);
						}
					};

					executeServiceRequest(purchaseFlowRequest);
				} else {
					GLog.e(TAG, "Failed to retrieve ProductDetails for productId: " + productId);
					return;
				}
			}
		});
	}


	public Context getContext() {
		return mActivity;
	}

	/**
	 * Clean up the interal state. After this method is called, this class should not be used.
	 */
	public void destroy() {
		GLog.d(TAG, "Destroying the manager.");

		// The client is released only when connected; otherwise it stays non-null.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	public void queryProductDetailsAsync(final String productType, final List<String> productIdList, final ProductDetailsResponseListener listener) {
		// Creating a runnable from the request to use it inside our connection retry policy below
		final Handler handler = new Handler(Looper.getMainLooper());
		Runnable queryRequest = new Runnable() {
			@Override
			public void run() {
				// Query the product details async; the result is delivered on the main thread
				List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
				for (String productId : productIdList) {
					products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
				}
				QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
				mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> {
					// Posts the result to the main looper so listeners can touch the UI.
					handler.post(() -> listener.onProductDetailsResponse(billingResult, productDetailsResult));
				});
			}
		};

		executeServiceRequest(queryRequest);
	}


	/**
	 * Returns Billing responseCode, see BillingResponseCode interface
	 */
	public int getBillingClientResponseCode() {
		return mBillingClientResponseCode;
	}

	/**
	 * Handles the purchase
	 * <p>Note: Notice that for each purchase, we check if signature is valid on the client.
	 * See {@link Security#verifyPurchase(String, String, String)}
	 * </p>
	 *
	 * @param purchase Purchase to be handled
	 */
	private void handlePurchase(Purchase purchase) {
		GLog.d(TAG, "handlePurchase()");
		// Invalid signatures are dropped before the state check, so they never reach mPurchases or
		// the listener.
		if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
			GLog.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
			return;
		}

		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			GLog.d(TAG, "Got a verified purchase: " + purchase);
			mPurchases.add(purchase);

			mBillingUpdatesListener.onNewPurchaseReceived(purchase);


		} else {
			GLog.i(TAG, "Got a purchase: " + purchase + "; but status is not PURCHASED. Skipping...");
		}
	}








	/**
	 * Checks if subscriptions are supported for current client
	 * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
	 * </p>
	 */
	public boolean areSubscriptionsSupported() {
		// Synchronous call that needs a connected client.
		BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			GLog.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
		}
		return responseCode == BillingClient.BillingResponseCode.OK;
	}

	/**
	 * Query purchases across various use cases and deliver the result in a formalized way through
	 * a listener
	 */
	public void queryPurchases() {
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				mBillingClient.queryPurchasesAsync(
						QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
						new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(
									BillingResult billingResult,
									List<Purchase> purchasesList
							){
								GLog.i(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
								// Logs purchasesList.size() before the result code is checked.
								GLog.i(TAG, "Querying subscriptions result code: " + billingResult.getResponseCode() + " res: " + purchasesList.size());

								// Also covers a manager destroyed while the query was running.
								if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									GLog.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode()
											+ ") was bad - quitting");
									return;
								}

								GLog.d(TAG, "Query inventory was successful.");

								// Update the UI and purchases inventory with new list of purchases
								mPurchases.clear();
								onPurchasesUpdated(BillingClient.BillingResponseCode.OK, purchasesList);
							}
						}
				);
			}
		};

		executeServiceRequest(queryToExecute);
	}

	/**
	 * Start a service connection to the Google Play Store.
	 *
	 * @param executeOnSuccess Runnable that will be executed (once) after service connection is finished.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				GLog.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
				// The success runnable runs only on OK; on failure the request is dropped.
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					mIsServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				// Set after the runnable, so code inside it still sees the previous value.
				mBillingClientResponseCode = responseCode;
			}

			@Override
			public void onBillingServiceDisconnected() {
				mIsServiceConnected = false;
			}
		});
	}

	/**
	 * Runs the request right away when the service is connected, otherwise connects first
	 * and runs it once the connection succeeds.
	 */
	private void executeServiceRequest(Runnable runnable) {
		// The flag is cleared on disconnect, so the next request reconnects and retries once.
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, try to reconnect 1 time
			startServiceConnection(runnable);
		}
	}

	/**
	 * Verifies that the purchase was signed correctly for this developer's public key.
	 */
	private boolean verifyValidSignature(String signedData, String signature) {
		// The public key must have been set with setBase64EncodedPublicKey()
		if (BASE_64_ENCODED_PUBLIC_KEY == null) {
			throw new RuntimeException("Please set yout app's IAB public key before using BillingManager");
		}

		try {
			return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
		} catch (IOException e) {
			GLog.e(TAG, "Got an exception trying to validate a purchase: " + e);
			return false;
		}
	}
}
