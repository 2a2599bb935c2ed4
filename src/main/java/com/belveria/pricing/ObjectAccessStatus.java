package com.belveria.pricing;

/**
 * Access level for downloading a catalog object; only YES and SHOW_ADS allow a download.
 */
public enum ObjectAccessStatus {
    /**There is no restriction concerning the access to the Object : the user is free to download, and more.  */
    YES,
    /** The user may download the object, but ads are displayed. */
    SHOW_ADS,
    /** The user needs a Premium subscription to download the object. */
    PREMIUM_NEEDED,
    /** The user needs a paid subscription to download the object.
     * The owner of the object offers this subscription. */
    CUSTOM_SUBSCRIPTION_NEEDED,
    /** The user needs a paid subscription to download the object.
     * The status of the subscription could not be determined.
     * This status is usually returned when the user is not connected (no Wifi or data). */
    CUSTOM_SUBSCRIPTION_NEEDED_NO_INTERNET,
    /** The user needs an account to download the object.
     * The user has to create an account and login to download the object. */
    ACCOUNT_NEEDED,
    /** The object is restricted to a subscription that the user does not have
     * and that its owner does not offer. */
    NO,
}
