package com.fenvelin.libs.auth.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.libs.activity.FenvelinCompatActivity;

/**
 * Subclass of {@link androidx.fragment.app.FragmentActivity} allowing to handle an {@link android.accounts.AccountAuthenticatorResponse} object.
 *
 * Simply inherit of this class in the activity started by your {@link android.accounts.AbstractAccountAuthenticator} implemented subclass,
 * and the response is managed automatically when the activity finishes.<br/>
 * Correctly handle cancellation: an error is sent when no result was given to the {@link #setAccountAuthenticatorResult(android.os.Bundle)} method.
 */
public class GLVAccountAuthenticatorFragmentActivity extends FragmentActivity {

    /**
     * Response handed over by the account manager. It is null when the activity was not started
     * through an authenticator, and then finish() answers nothing.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;

    /**
     * Sets the result that will be sent as the result of the request that started this activity.
     * This is the result that we send back to the account manager when the activity finishes.
     * @see android.accounts.AccountAuthenticatorActivity
     * @see android.accounts.AccountAuthenticatorActivity#setAccountAuthenticatorResult(android.os.Bundle)
     * @param result The result bundle to return to the authenticator's caller
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        FenvelinCompatActivity.setNavigationButtonIconsDark(this, true);

        Intent intent = getIntent();
        mAccountAuthenticatorResponse =
                intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            // Tells the account manager the request is still in progress, so it keeps waiting for
            // this activity's answer.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            Bundle resultBundle = mResultBundle;

            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                mAccountAuthenticatorResponse.onResult(resultBundle);
            } else {
                // Reached when finishing without a result, for example on back press, so the
                // caller is never left waiting.
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            // Cleared so that a second finish() call cannot answer the same request twice.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

}
