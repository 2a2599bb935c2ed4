/*
 * Extends the catalog owner contract with an integer label, and declares three label constants
 * alongside.
 */
package com.belveria.data;

import com.fenvelin.libs.data.CatalogObjectOwner;

public interface STCatalogObjectOwner extends CatalogObjectOwner {

    public static final int LABEL_PRO = 1;
    public static final int LABEL_GUIDE = 2;
    public static final int LABEL_GUIDE_PLUS = 3;

    int getLabel();
}
