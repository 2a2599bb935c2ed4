/*
 * Holds the result of GLVAboApiClient.getSubscriptiongroupStatus: a group's activation and whether
 * a trial is available. Jackson maps these from the "subscriptiongroupactivation" and
 * "trialAvailable" properties through the getters and setters.
 */
package com.fenvelin.abo.entities;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class GLVAboSubscriptiongroupStatus implements Serializable {

    protected GLVAboSubscriptiongroupActivation subscriptiongroupactivation;

    protected Boolean trialAvailable;

    public GLVAboSubscriptiongroupActivation getSubscriptiongroupactivation() {
        return subscriptiongroupactivation;
    }

    public void setSubscriptiongroupactivation(GLVAboSubscriptiongroupActivation subscriptiongroupactivation) {
        this.subscriptiongroupactivation = subscriptiongroupactivation;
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
