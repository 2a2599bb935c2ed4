/*
 * A sharable object that also exposes a numeric ID alongside its share identifier.
 */
package com.fenvelin.libs.data;

public interface SharableWithStatus extends Sharable {
    long getID();
}
