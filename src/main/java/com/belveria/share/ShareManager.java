/*
 * Routes a share request to a sharer chosen by the runtime type of the data. The single, lazily
 * created instance holds no other state. Each call builds a fresh sharer around the calling
 * activity and passes the share method and data to it. Data of an unhandled type is ignored
 * without error, because a null sharer skips the call.
 */
package com.belveria.share;

import android.app.Activity;

import com.fenvelin.libs.data.Sharable;
import com.belveria.data.Beacon;
import com.belveria.data.Community;
import com.belveria.data.Folder;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.sharers.BeaconSharer;
import com.belveria.data.sharers.CatalogObjectSharer;
import com.belveria.data.sharers.CommunitySharer;
import com.belveria.data.sharers.FolderSharer;
import com.belveria.data.sharers.MediaOfTrailSharer;
import com.belveria.data.sharers.MediaSharer;
import com.belveria.data.sharers.PlaceSharer;
import com.belveria.data.sharers.TrailSharer;
import com.belveria.data.sharers.UserPageSharer;

public class ShareManager {

    private static ShareManager __INSTANCE;

    /**
     * Created on the first call and reused afterwards.
     */
    public static ShareManager instance(){
        if(__INSTANCE == null){
            __INSTANCE = new ShareManager();
        }
        return __INSTANCE;
    }


    public void share(Activity context, ShareMethod method, Sharable data){
        CatalogObjectSharer sharer = getSharerForObject(context, data);
        if(sharer != null)
            sharer.share(method, data);
    }

    public void shareOfObject(Activity context, ShareMethod method, Sharable elementToShare, Sharable mainElement){
        CatalogObjectSharer sharer = getSharerForObject(context, elementToShare, mainElement);
        if(sharer != null)
            sharer.shareOfObject(method, elementToShare, mainElement);
    }


    /**
     * The checks run in order and the first matching type wins, so an object that is both a Trail
     * and a later type gets the trail sharer. Null data, or any other type, yields null.
     */
    private CatalogObjectSharer getSharerForObject(Activity context, Sharable data){
        if(data instanceof Trail)
            return new TrailSharer(context);
        if(data instanceof Place)
            return new PlaceSharer(context);
        if(data instanceof Community)
            return new CommunitySharer(context);
        if(data instanceof User)
            return new UserPageSharer(context);
        if(data instanceof Media)
            return new MediaSharer(context);
        if(data instanceof Folder)
            return new FolderSharer(context);
        if(data instanceof Beacon)
            return new BeaconSharer(context);
        return null;
    }

    /**
     * Only a media item shared in the context of a trail is supported. Every other pairing returns
     * null, so shareOfObject does nothing.
     */
    private CatalogObjectSharer getSharerForObject(Activity context, Sharable toShare, Sharable mainObject){
        if(toShare instanceof Media && mainObject instanceof Trail)
            return new MediaOfTrailSharer(context);
        return null;
    }
}
