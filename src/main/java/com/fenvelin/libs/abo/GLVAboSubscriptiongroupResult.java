/*
 * Check result carrying one subscription-group activation alongside the date, recheck flags and
 * deadline inherited from GLVAboResult.
 */
package com.fenvelin.libs.abo;

import com.fenvelin.abo.entities.GLVAboSubscriptiongroupActivation;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class GLVAboSubscriptiongroupResult extends GLVAboResult {

    private GLVAboSubscriptiongroupActivation activation;

    public GLVAboSubscriptiongroupActivation getActivation() {
        return activation;
    }

    public void setActivation(GLVAboSubscriptiongroupActivation activation) {
        this.activation = activation;
    }

    @Override
    public String toString() {
        // The reflective output also covers the inherited fields, so it shows both the activation
        // and the check state.
        return ReflectionToStringBuilder.toString(this);
    }

}
