/*
 * Unchecked, so callers of start and stop are not forced to catch it even though those methods
 * declare it.
 */
package com.fenvelin.universal.fitness;

/**
 * Thrown by a {@link FitnessProvider} when the user did not grant the fitness permissions (or is
 * not logged in to the fitness service) that a workout needs.
 */
public class PermissionDeniedException extends RuntimeException {

    public PermissionDeniedException(String message) {
        super(message);
    }
}
