package com.belveria.data.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * This is a Content provider that is able to resolve particular urls. For now, we use it to access
 * files in the "assets/" directory of the android project. 
 * It can be used to retrieve resource files in a WebView, for instance. 
 * 
 * With the "app" first path segment (and only this one for now), the content provider will access
 * files in the assets named after the second path segment.
 */

public class ResourceContentProvider extends ContentProvider {
	
	
    @Override
    public boolean onCreate() {
        // Returning false only signals that the provider did not load fully at creation.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings2, String s2) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s,
            String[] strings) {
        return 0;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        return super.openFile(uri, mode);
    }
    
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    	try {
	    	List<String> parts = uri.getPathSegments();
	    	if(parts.size()>0) {
	    		if(parts.get(0).equals("app")) {
	    			// Only app/<name> is served, taken from the second segment; with no second
	    			// segment get throws and the catch returns null.
	    			return getContext().getApplicationContext().getAssets().openFd(parts.get(1));
	    		} else {
	    			return null;
	    		}
	    	} else {
	    		return null;
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
}
