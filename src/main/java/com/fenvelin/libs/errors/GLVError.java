/*
 * Checked exception carrying a numeric code, a user-facing message and a technical message. The
 * user message comes either from a string resource, looked up again on each getLocalizedMessage
 * call, or from text given directly. getMessage and toString append the code; for example, message
 * "timeout" with code 42 gives "timeout\n(Code: 42)".
 */
package com.fenvelin.libs.errors;

import com.fenvelin.libs.app.App;

public class GLVError extends Exception {
    private int mErrorCode;
    private String mUserMessage;
    private String mMessage;

    /**
     * -1 means "no resource". The resource constructor rejects -1, so only the text constructor
     * leaves this value.
     */
    private int mMessageResId = -1;

    public GLVError(int code, int resId, String message) {
        if (resId == -1) {
            throw new IllegalArgumentException();
        }
        mErrorCode = code;
        mMessage = message;
        mMessageResId = resId;
        mUserMessage = App.getGlobalResources().getString(mMessageResId);
    }

    public GLVError(int code, String userMessage, String message) {
        mErrorCode = code;
        mUserMessage = userMessage;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getLocalizedMessage() {
        if (mMessageResId == -1) {
            return mUserMessage;
        } else {
            return App.getGlobalResources().getString(mMessageResId);
        }
    }

    @Override
    public String getMessage() {
        return mMessage + "\n(Code: " + mErrorCode + ")";
    }

    @Override
    public String toString() {
        return mMessage + "\n(Code: " + mErrorCode + ")";
    }
}
