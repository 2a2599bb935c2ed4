package com.fenvelin.libs.exceptions;

/**
 * Unchecked exception with no fields, so it can be thrown without a throws clause; it holds only
 * an optional message.
 */
public class WifiRequiredException extends RuntimeException {
    public WifiRequiredException() {
        super();
    }

    public WifiRequiredException(String detailMessage) {
        super(detailMessage);
    }
}
