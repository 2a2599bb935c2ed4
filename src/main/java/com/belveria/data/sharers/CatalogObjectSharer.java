/*
 * Base for sharers that keep their activity and list the ShareMethods they support; callers then
 * pass one of those methods to share.
 */
package com.belveria.data.sharers;

import android.app.Activity;

import com.fenvelin.libs.data.Sharable;
import com.belveria.share.ShareMethod;

public abstract class CatalogObjectSharer<T> {
    public static int DIALOG_SHARE_CHANGE_STATUS = 1998;
    private Activity mContext;
    public CatalogObjectSharer(Activity context){
        mContext = context;
    }
    public Activity getContext(){
        return mContext;
    }

    public abstract ShareMethod[] getCapabilities();
    public abstract void share(ShareMethod method, T object);

    /**
     * By default the extra Sharable is ignored and the call goes straight to share.
     */
    public void shareOfObject(ShareMethod method, T object, Sharable object2){
        share(method, object);
    }
}
