/*
 * Returns a DtmProvider created by reflection from a fixed class name. On wear devices, or when
 * the class can't be found, accessed or instantiated, it returns null, so callers must handle a
 * missing provider.
 */
package com.belveria.location;

import com.fenvelin.libs.util.android.AndroidUtils;

public class DtmProviderFactory {
    private static final String PHONE_DTM_PROVIDER_CLASS_NAME = "com.belveria.location.PhoneDtmProvider";

    public static DtmProvider getDtmProvider() {
        if(AndroidUtils.isWear()) {
            return null;
        }

        // The provider is loaded by name; returns null when it cannot be loaded.
        try {
            // newInstance requires an accessible no-argument constructor, which PhoneDtmProvider
            // has implicitly.
            return (DtmProvider) Class.forName(PHONE_DTM_PROVIDER_CLASS_NAME).newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        }
    }
}
