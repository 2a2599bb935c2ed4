// Stand-in for com.google.android.gms.ads.AdError (play-services-ads, not served by Maven Central).
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // Unlike the SDK, which gives JSON text, this gives a short one-line form.
        return "AdError(" + mCode + ", " + mMessage + ")";
    }
}
