/*
 * Holds a provider state as an int code with an optional payload object. Shared constants cover
 * the common codes, while the two-argument constructor builds the resolution-required state that
 * carries the exception needed to resolve it.
 */
package com.fenvelin.libs.geo;

public class GLVLocationProviderStatus {
    public static final int PROVIDER_STATUS_UNKNOWN = 0;
    public static final int PROVIDER_STATUS_ENABLED = 1;
    public static final int PROVIDER_STATUS_DISABLED = 2;
    public static final int PROVIDER_STATUS_DISABLED_RESOLUTION_REQUIRED = 3;
    public static final int PROVIDER_STATUS_NOT_FOUND = 4;
    public static final int PROVIDER_STATUS_NO_PERMISSION = 5;

    private int mStatus;
    private Object mData;

    public static final GLVLocationProviderStatus UNKNOWN = new GLVLocationProviderStatus(PROVIDER_STATUS_UNKNOWN);
    public static final GLVLocationProviderStatus ENABLED = new GLVLocationProviderStatus(PROVIDER_STATUS_ENABLED);
    public static final GLVLocationProviderStatus DISABLED = new GLVLocationProviderStatus(PROVIDER_STATUS_DISABLED);
    public static final GLVLocationProviderStatus NOT_FOUND = new GLVLocationProviderStatus(PROVIDER_STATUS_NOT_FOUND);
    public static final GLVLocationProviderStatus NO_PERMISSION = new GLVLocationProviderStatus(PROVIDER_STATUS_NO_PERMISSION);

    public GLVLocationProviderStatus(int status) {
        this.mStatus = status;
    }
    public GLVLocationProviderStatus(int status, Object data) {
        this.mStatus = status;
        mData = data;
        // Resolution-required without data is downgraded to DISABLED, so a status with that code
        // always has a payload.
        if(status == PROVIDER_STATUS_DISABLED_RESOLUTION_REQUIRED && data==null)
            mStatus = PROVIDER_STATUS_DISABLED;
    }

    public Object getData() {
        return mData;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares codes only: two resolution-required statuses with different exceptions
        // are equal, and the payload is ignored.
        return ((GLVLocationProviderStatus)obj).getStatus() == getStatus();
    }
}
