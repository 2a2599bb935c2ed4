package com.fenvelin.libs.exceptions;

import android.os.Bundle;

/**
 * Checked exception that can carry an Android Bundle next to its message and cause. Constructors
 * that take a bundle store it through setBundle. The others leave it null until setBundle is
 * called, and getBundle returns whatever reference was stored last.
 */
public class BundleException extends Exception {
    private Bundle mBundle;

    public BundleException() {
    }

    public BundleException(String detailMessage) {
        super(detailMessage);
    }

    public BundleException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BundleException(Throwable throwable) {
        super(throwable);
    }

    public BundleException(Bundle bundle, String detailMessage) {
        super(detailMessage);
        setBundle(bundle);
    }

    public BundleException(Bundle bundle, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        setBundle(bundle);
    }

    public BundleException(Bundle bundle, Throwable throwable) {
        super(throwable);
        setBundle(bundle);
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
