/*
 * Source of an AbstractHgtReader for elevation lookups.
 */
package com.belveria.location;

import com.fenvelin.libs.maps.AbstractHgtReader;

public interface DtmProvider {
    public AbstractHgtReader getHgtReader();
}
