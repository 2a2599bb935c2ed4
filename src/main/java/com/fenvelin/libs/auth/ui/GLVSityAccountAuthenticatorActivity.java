/*
 * Runs account sign-in in a WebView pointed at the SSO host, then stores the result in
 * AccountManager and reports it through the base class's authenticator response. The page can hand
 * off to Google sign-in through Credential Manager or to Facebook login by navigating to special
 * URLs; the provider's id and token are then sent back to the SSO page as query parameters. When a
 * finished page on the SSO host carries username and api_key parameters, the WebView client is
 * detached, registerAccount calls the SSO API on a background task, and finishLogin adds a new
 * account or updates the password before finishing. A missing connection or a load failure shows a
 * dialog whose button or dismissal cancels the activity.
 */
package com.fenvelin.libs.auth.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.auth.R;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DialogUtils;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.fenvelin.ssoclient.entities.AuthenticationRequest;
import com.fenvelin.ssoclient.ssoapi.SSOResponse;
import com.fenvelin.ssoclient.utils.C;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.net.URLEncoder;

/**
 * Because it extends the authenticator base, finish() sends either the bundle set in finishLogin
 * or a cancel error back to AccountManager.
 */
public class GLVSityAccountAuthenticatorActivity extends GLVAccountAuthenticatorFragmentActivity implements ActivitySimpleDialogListener {

	private final int REQ_SIGNUP = 1;

	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Intent extra keys read from the launching intent in onCreate, registerAccount, finishLogin
	 * and setupLoginFormThenRequest.
	 */
	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
	public static final String ARG_COMPANY_PLATFORM = "COMPANY_PLATFORM";

	/**
	 * Presence of this key in the background result marks failure in onPostExecute, even if the
	 * stored message is null.
	 */
	public static final String KEY_ERROR_MESSAGE = "ERR_MSG";

	private String mAuthTokenType;
	private String mCompanyPlatform;

	private AccountManager mAccountManager;

	private WebView webview;

	/**
	 * Holds the WebViewClient while it is detached so a failed registration can attach it again.
	 */
	private WebViewClient mLoginClient;

	private CookieManager mCookieManager;

	private GLVSityAccountAuthenticatorActivity mContext;
	/**
	 * Stays null until loginByFacebook runs; onActivityResult forwards results only once it is
	 * set.
	 */
	private CallbackManager mFacebookCallbackManager;

	/**
	 * Both dialog tags lead to finishing with RESULT_CANCELED in the listener methods below.
	 */
	public static final int DIALOG_NO_INTERNET_CONNECTION = 10000;

	public static final int DIALOG_AUTH_SERVER_UNAVAILABLE = 10001;

	@Override
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout inflates with this theme.
		setTheme(R.style.SITYTheme);
		mContext = this;

		setContentView(R.layout.activity_sity_authenticator);
		mAccountManager = AccountManager.get(getBaseContext());

		getIntent().getStringExtra(ARG_ACCOUNT_NAME);
		mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
		mCompanyPlatform = getIntent().getStringExtra(ARG_COMPANY_PLATFORM);
		// Fallback token type used by finishLogin when the caller passed none.
		if (mAuthTokenType == null)
			mAuthTokenType = "sity_account_default";

		// Cookies are cleared before the first load so the page starts without an earlier session;
		// onDestroy clears them again.
		CookieSyncManager.createInstance(this);
		mCookieManager = CookieManager.getInstance();
		mCookieManager.removeAllCookie();
		mCookieManager.setAcceptCookie(true);

		webview = (WebView) findViewById(R.id.webView);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Every page is fetched from the network instead of the WebView cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setBuiltInZoomControls(false);

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				if (url != null) {
					try {
						Uri uri = Uri.parse(url);
						String username = uri.getQueryParameter("username");
						String apiKey = uri.getQueryParameter("api_key");
						// Both parameters must be non-empty and the host, scheme and port must
						// match the SSO host; for example a query of username=u1&api_key=k1#
						// passes and yields key "k1".
						if (isSsoLoginUrl(uri) && username != null && !username.equals("") && apiKey != null && !apiKey.equals("")) {
							apiKey = apiKey.replaceAll("#", "");
							// Detaching the client stops this handler from firing again, so
							// registerAccount runs once per attempt. It is attached again if the
							// attempt fails.
							mLoginClient = this;
							// Must happen before registerAccount so later page loads cannot start
							// a second registration while the first is pending.
							webview.setWebViewClient(null);
							registerAccount(username, apiKey);
						}

					} catch (Exception e) {
						// Parse or registration-start failures are only printed, leaving the
						// current page shown.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

			    // Returning true stops the WebView from loading these two URLs and starts native
			    // sign-in instead; any other URL loads normally.
			    if(url.equals(C.getSsoLoginHost()+"google_login")) {
            loginByGoogle();
            return true;
          }
        else if(url.equals(C.getSsoLoginHost()+"facebook_login")){
          loginByFacebook();
          return true;
        }
				return false;
			}
		});

        AuthenticationRequest ar = AuthenticationRequest.forAndroid(1);
        String requested = ar.buildRequestedChain();

		// mCompanyPlatform is concatenated as is, so a missing extra puts the text "null" in the
		// mobile parameter.
		String urlToLoad = C.getSsoLoginHost()+"?mobile="+mCompanyPlatform+"&requested="+ requested+"&notoken=true";
		try{
			// Any exception from the connectivity check or the load shows the server-unavailable
			// dialog instead.
			if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
				webview.loadUrl(urlToLoad);
			} else{
				DialogUtils.displaySimpleDialog(this, DIALOG_NO_INTERNET_CONNECTION, getString(R.string.title_no_internet_connection), getString(R.string.msg_no_internet_connection), new String[]{getString(android.R.string.ok)});
			}

		} catch (Exception e){
			DialogUtils.displaySimpleDialog(this, DIALOG_AUTH_SERVER_UNAVAILABLE, getString(R.string.title_auth_server_unavailable), getString(R.string.msg_auth_server_unavailable), new String[]{getString(android.R.string.ok)});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCookieManager.removeAllCookie();
	}

	private static boolean isSsoLoginUrl(Uri uri) {
		Uri sso = Uri.parse(C.getSsoLoginHost());
		return sso.getHost() != null && sso.getHost().equalsIgnoreCase(uri.getHost())
				&& sso.getScheme() != null && sso.getScheme().equalsIgnoreCase(uri.getScheme())
				&& sso.getPort() == uri.getPort();
	}

	private void loginByFacebook() {
		// The SDK is initialised and a fresh callback manager created on each tap; only a
		// successful login leads anywhere.
		FacebookSdk.sdkInitialize(getApplicationContext());
		mFacebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleLoginByFacebookResult(loginResult);
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {

			}
		});

		// Opens Facebook's login screen; its result comes back through onActivityResult into the
		// callback manager.
		LoginManager.getInstance().logInWithReadPermissions(
				this,
				ArrayUtils.buildArrayList(new String[]{"email", "public_profile"}));
	}

	private void handleLoginByFacebookResult(LoginResult loginResult) {
		AccessToken access = loginResult.getAccessToken();
		setupLoginFormThenRequest("facebook", access.getUserId(), access.getToken());
		// The Facebook session is cleared once its token has been handed to the SSO page.
		LoginManager.getInstance().logOut();
	}

	private void loginByGoogle() {
		// Turning off the authorized-account filter offers every Google account on the device, not
		// only ones already used with this app.
		GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
				.setFilterByAuthorizedAccounts(false)
				.setServerClientId("YOUR_GOOGLE_SERVER_CLIENT_ID")
				.build();
		GetCredentialRequest request = new GetCredentialRequest.Builder()
				.addCredentialOption(googleIdOption)
				.build();

		// Callbacks run on the main executor, so the handler can call webview.loadUrl directly.
		CredentialManager.create(this).getCredentialAsync(this, request, null, ContextCompat.getMainExecutor(this),
				new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
			@Override
			public void onResult(GetCredentialResponse response) {
				Credential credential = response.getCredential();
				// The Google ID token may arrive either as its own credential class or as a custom
				// credential of the matching type, which createFrom converts.
				if (credential instanceof GoogleIdTokenCredential) {
					handleLoginByGoogleResult((GoogleIdTokenCredential) credential);
				} else if (credential instanceof CustomCredential
						&& "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
					// Google ID token delivered as a generic custom credential
					handleLoginByGoogleResult(GoogleIdTokenCredential.createFrom(credential.getData()));
				} else {
					// Other credential types and errors are only logged, leaving the login page as
					// it was.
					GLog.w("CredentialManager", "Not a credential that is managed: " + credential.getClass());
				}
			}

			@Override
			public void onError(GetCredentialException e) {
				GLog.w("CredentialManager", "Cannot login with Google", e);
			}
		});
	}

	private void handleLoginByGoogleResult(GoogleIdTokenCredential response){
		setupLoginFormThenRequest("google", response.getId(), response.getIdToken());
	}

	private void setupLoginFormThenRequest(String type, String id, String token) {
		String initialCompany = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
		// The mobile parameter is "mobile=huawei" only when the account-name extra equals
		// "huawei", otherwise "mobile=true".
		String cp = initialCompany!=null && initialCompany.equals("huawei")?"mobile=huawei":"mobile=true";
    // The single-argument URLEncoder.encode uses the platform default charset; the page this loads
    // passes through onPageFinished like any other.
    webview.loadUrl(C.getSsoLoginHost()+"?"+cp+"&requested=mobile&notoken=true&ext_mobile_back=true&ext_mobile_type="+type+"&ext_mobile_userid="+ URLEncoder.encode(id)+"&ext_mobile_token="+URLEncoder.encode(token));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mFacebookCallbackManager!=null) mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void registerAccount(String name, String password) {
		final String username = name;
		final String key = password;
		// Read from the launching intent and may be null if the caller omitted it.
		final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);

		new AsyncTask<String, Void, Intent>() {
			@Override
			protected Intent doInBackground(String... args) {

				Log.d("SityAuth", TAG + "> Started authenticating");

				Bundle data = new Bundle();
				try {

					// Runs on the background thread; only the user id from the SSO response is
					// kept, and any exception, including one from a null response, is turned into
					// an error message.
					SSOResponse ssoApiResponse = GLVSityAccountAPI.buildSSOAPIClient().createSSOToken(key);

					data.putString(AccountManager.KEY_ACCOUNT_NAME, username);
					data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
					data.putString("API_KEY", key);
					data.putInt("USER_ID", ssoApiResponse.getUserId());

				} catch (Exception e) {
					// An error result carries no account fields, only the message.
					data.putString(KEY_ERROR_MESSAGE, e.getMessage());
				}

				final Intent res = new Intent();
				res.putExtras(data);
				return res;
			}

			@Override
			protected void onPostExecute(Intent intent) {
				if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
					Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
					// Reattaching the saved client lets the next finished SSO page retry
					// registration.
					if (mLoginClient != null) webview.setWebViewClient(mLoginClient);
				} else {
					finishLogin(intent);
				}
			}
		}.execute();
	}

	private void finishLogin(Intent intent) {

		Log.d("SityAuth", TAG + "> finishLogin");

		String userName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String key = intent.getStringExtra("API_KEY");
		// Falls back to -1, which is then stored as the string "-1".
		int userId = intent.getIntExtra("USER_ID", -1);
		final Account account = new Account(userName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

		if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
			Log.d("SityAuth", TAG + "> finishLogin > addAccountExplicitly");

			String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			String authtokenType = mAuthTokenType;

			Bundle extraData = new Bundle();
			// The user id is kept as account user data under "user_id", as text.
			extraData.putString("user_id", "" + userId);

			// Creating the account on the device and setting the auth token
			mAccountManager.addAccountExplicitly(account, key, extraData);
			mAccountManager.setAuthToken(account, authtokenType, authtoken);
		} else {
			Log.d("SityAuth", TAG + "> finishLogin > setPassword");
			// For an existing account only its stored password is replaced by the API key.
			mAccountManager.setPassword(account, key);
		}

		// Must come before finish(), which sends this bundle as the authenticator response instead
		// of a cancel error.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/* ************************************
	ActivitySimpleDialogListener implementation
	***************************************/

	@Override
	public void onDialogButtonClick(GLVDialog dialog, int buttonIndex) {
		// Any button on either connection dialog cancels sign-in.
		if(dialog.getDialogTag()==DIALOG_NO_INTERNET_CONNECTION || dialog.getDialogTag()==DIALOG_AUTH_SERVER_UNAVAILABLE) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onDialogDismiss(GLVDialog dialog) {
		// Dismissing either dialog also cancels, so the activity is not left on a page that never
		// loaded.
		if(dialog.getDialogTag()==DIALOG_NO_INTERNET_CONNECTION || dialog.getDialogTag()==DIALOG_AUTH_SERVER_UNAVAILABLE) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
