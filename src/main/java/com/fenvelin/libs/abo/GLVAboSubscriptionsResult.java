/*
 * Check result holding a list of subscription activations, together with the inherited date,
 * recheck flags and deadline.
 */
package com.fenvelin.libs.abo;

import com.fenvelin.abo.entities.GLVAboSubscriptionsActivationsList;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class GLVAboSubscriptionsResult extends GLVAboResult {

    private GLVAboSubscriptionsActivationsList activations;

    public GLVAboSubscriptionsActivationsList getActivations() {
        return activations;
    }

    public void setActivations(GLVAboSubscriptionsActivationsList activations) {
        this.activations = activations;
    }

    @Override
    public String toString() {
        // Fields are read by reflection rather than listed by hand, so the activations list and
        // the inherited check fields all appear, and any field added later shows up without
        // changes here.
        return ReflectionToStringBuilder.toString(this);
    }
}
