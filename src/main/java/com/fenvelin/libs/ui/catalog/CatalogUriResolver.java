/*
 * Wraps a Uri; the constructor sets only the Uri, so the type, ID and class keep their defaults
 * unless assigned elsewhere.
 */
package com.fenvelin.libs.ui.catalog;

import android.net.Uri;

public class CatalogUriResolver {

    protected String mType;
    protected Uri mUri;
    protected long mID;
    protected Class mClass;

    public CatalogUriResolver(Uri uri){
        mUri = uri;
    }


    public String getResolverType(){
        return mType;
    }

    public long getResolverID(){
        return mID;
    }
}
