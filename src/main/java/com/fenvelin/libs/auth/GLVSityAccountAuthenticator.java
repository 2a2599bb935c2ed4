/*
 * Implements the Android account authenticator for the account type it is bound for. addAccount
 * refuses a second account of that type; otherwise it hands AccountManager an intent for the login
 * activity. getAuthToken returns the cached token, or creates one from the stored password through
 * GLVSityAccountAPI. When neither gives a token, it falls back to the login activity. Unsupported
 * operations return null, and hasFeatures reports false.
 */
package com.fenvelin.libs.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.ui.GLVSityAccountAuthenticatorActivity;
import com.fenvelin.libs.util.GLog;

public class GLVSityAccountAuthenticator extends AbstractAccountAuthenticator {
    // Authentication Service context
    private final Context mContext;
    /**
     * Bound to the main looper so that Toasts can be shown from the binder threads on which the
     * authenticator methods are called.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    public GLVSityAccountAuthenticator(Context context) {
        super(context);
        this.mContext = context;
    }
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Passed unchanged to the login activity as the "COMPANY_PLATFORM" extra.
        String companyPlatform = options.getString("companyPlatform");

        Account[] accounts= AccountManager.get(App.getApplication()).getAccountsByType(accountType) ;
        // Only one account of this type is allowed: if one exists, the error bundle is returned
        // and no login activity is started.
        if(accounts.length>0)
        {
            Bundle resultBundle = new Bundle();
            resultBundle.putInt(AccountManager.KEY_ERROR_CODE, GLVSityAccountGlobal.ERROR_CODE_ONE_ACCOUNT_ALLOWED);
            resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, App.getGlobalResources().getString(R.string.msg_only_one_account_allowed));

            // A Toast must be shown on the main thread, hence the post to the main-looper handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.msg_only_one_account_allowed, Toast.LENGTH_LONG).show();
                }
            });
            return resultBundle;
        }

        Intent i = new Intent(mContext, GLVSityAccountAuthenticatorActivity.class);
        i.putExtra("ACCOUNT_TYPE", accountType);
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        i.putExtra("AUTH_TYPE", authTokenType);
        i.putExtra("IS_ADDING_ACCOUNT", true);
        i.putExtra("COMPANY_PLATFORM", companyPlatform);

        final Bundle bundle = new Bundle();
        // Returning KEY_INTENT makes AccountManager launch the activity instead of treating the
        // bundle as a finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, i);
        return bundle;
    }
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, final Account account, final Bundle options) throws NetworkErrorException {
        return null;
    }
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, final Bundle options) throws NetworkErrorException {
        AccountManager am = AccountManager.get(mContext);
        String authToken = null;
        String companyPlatform = options.getString("companyPlatform");
        GLog.i(this, "peekAuthToken()");
        // peekAuthToken reads only the cached token and makes no network call.
        authToken = am.peekAuthToken(account, authTokenType);
        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken) || authToken.equals("SERVICE_UNAVAILABLE") || authToken.equals("SERVICE_UNREACHABLE")) {
            // The stored password serves as the API key for creating a new token.
            final String password = am.getPassword(account);
            if (password != null) {
                GLog.i(this, "before getAuthToken()");
                // Blocking, synchronized call; during the ten-second back-off it returns the
                // stored status string without contacting the server.
                final String _authToken = GLVSityAccountAPI.getAuthToken(password);
                GLog.i(this, "after getAuthToken()");
                authToken = _authToken;
            }
        }
        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        // If we get here, then we couldn't access the servers, or the creds are invalid
        // If the user has changed his password on the website, we would get here too
        // We need to ask the user for a new password
        final Intent intent = new Intent(mContext, GLVSityAccountAuthenticatorActivity.class);
        // Unlike in addAccount, no "IS_ADDING_ACCOUNT" extra is set on this intent.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("COMPANY_PLATFORM", companyPlatform);
        final Bundle bundleReturn = new Bundle();
        bundleReturn.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundleReturn;
    }
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same label is returned whatever authTokenType is asked for.
        return App.getGlobalResources().getString(R.string.sity_account);
    }
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Reports every requested feature as unsupported, whatever features are passed.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
    public String getApiKey(String accountType){
        String apiKey = null;
        try{
            AccountManager am = AccountManager.get(mContext);
            Account[] accounts = am.getAccountsByType(accountType);
            // Reads the first account's password; when no account exists, the index error is
            // caught and null is returned.
            apiKey = am.getPassword(accounts[0]);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return apiKey;
    }
}
