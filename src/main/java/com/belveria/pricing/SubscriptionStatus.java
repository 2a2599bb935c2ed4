package com.belveria.pricing;

/**
 * Result of evaluating cached subscription data; UNKNOWN is returned whenever no cached result
 * exists.
 */
public enum SubscriptionStatus {
    /** The subscription is active and offers access to the features it offers. */
    VALID,
    /** The subscription is not active. It may be noticed that is has in fact expired,
     *  or it has not been activated... */
    INVALID,
    /** The status of the subscription is unknown. It may be absent because the user
     *  has no internet access, or a new check may be needed. */
    UNKNOWN,
}
