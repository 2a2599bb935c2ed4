/*
 * An unchecked exception, so callers need not declare it; it can carry a message or none.
 */
package com.belveria.data.exceptions;

/**
 * Thrown when the current user may not access the data asked for (not logged in, or not allowed).
 */
public class NoAccessException extends RuntimeException {

    public NoAccessException() {
        super();
    }

    public NoAccessException(String message) {
        super(message);
    }
}
