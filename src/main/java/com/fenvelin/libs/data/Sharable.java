/*
 * Objects that expose an identifier used when sharing them.
 */
package com.fenvelin.libs.data;

public interface Sharable {
    String getShareID();
}
