package com.fenvelin.libs.exceptions;

/**
 * Unchecked exception with no fields, so it can be thrown without a throws clause; it holds only
 * an optional message.
 */
public class InternetRequiredException extends RuntimeException {
    public InternetRequiredException() {
        super();
    }

    public InternetRequiredException(String detailMessage) {
        super(detailMessage);
    }
}
