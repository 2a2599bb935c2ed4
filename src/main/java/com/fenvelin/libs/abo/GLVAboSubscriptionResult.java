/*
 * Check result carrying a single subscription activation on top of the shared date, recheck flags
 * and deadline.
 */
package com.fenvelin.libs.abo;

import com.fenvelin.abo.entities.GLVAboSubscriptionActivation;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class GLVAboSubscriptionResult extends GLVAboResult {

    private GLVAboSubscriptionActivation activation;

    public GLVAboSubscriptionActivation getActivation() {
        return activation;
    }

    public void setActivation(GLVAboSubscriptionActivation activation) {
        this.activation = activation;
    }

    @Override
    public String toString() {
        // Reflection lists every non-static, non-transient field, including those inherited from
        // GLVAboResult.
        return ReflectionToStringBuilder.toString(this);
    }
}
