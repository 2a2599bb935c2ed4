/*
 * Supplies the shared HgtReaderWithDownload from DtmUtils; DtmProviderFactory loads this class by
 * name.
 */
package com.belveria.location;

import com.fenvelin.libs.maps.AbstractHgtReader;

public class PhoneDtmProvider implements DtmProvider {
    @Override
    public AbstractHgtReader getHgtReader() {
        return DtmUtils.getHgtReader();
    }
}
