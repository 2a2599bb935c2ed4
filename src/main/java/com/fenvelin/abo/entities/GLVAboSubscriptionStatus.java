/*
 * Holds the result of GLVAboApiClient.getSubscriptionStatus: the subscription's activation and
 * whether a trial is available. Jackson maps these from the "subscriptionactivation" and
 * "trialAvailable" properties through the getters and setters.
 */
package com.fenvelin.abo.entities;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class GLVAboSubscriptionStatus implements Serializable {

    /**
     * May be null, for example when the response has no activation. The deprecated client method
     * returns it as is.
     */
    protected GLVAboSubscriptionActivation subscriptionactivation;
    protected Boolean trialAvailable;

    public GLVAboSubscriptionActivation getSubscriptionactivation() {
        return subscriptionactivation;
    }

    public void setSubscriptionactivation(GLVAboSubscriptionActivation subscriptionactivation) {
        this.subscriptionactivation = subscriptionactivation;
    }

    public Boolean getTrialAvailable() {
        return trialAvailable;
    }

    public void setTrialAvailable(Boolean trialAvailable) {
        this.trialAvailable = trialAvailable;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
