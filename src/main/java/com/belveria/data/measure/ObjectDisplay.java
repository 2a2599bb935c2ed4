/*
 * Base for a displayable measure. It keeps an identifier, a priority, and localized short and long
 * titles that are resolved once in the constructor, while subclasses supply four sizes of view.
 */
package com.belveria.data.measure;

import android.content.Context;
import android.view.View;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.AndroidUtils;

public abstract class ObjectDisplay {

    /**
     * Priorities run from 0 for high to 2 for low, and new displays start at medium.
     */
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_LOW = 2;


    private String mTitle;
    private String mTitleLong;
    private String mIdentifier;
    private int mPriority;

    public ObjectDisplay(String identifier){
        mIdentifier = identifier;
        mTitle = localize(identifier, false);
        mTitleLong = localize(identifier, true);
        mPriority = PRIORITY_MEDIUM;
    }
    public String getTitle(){
        return mTitle;
    }
    public String getLongTitle() { return mTitleLong; }
    public String getIdentifier(){ return mIdentifier; }

    public void setPriority(int priority){
        mPriority = priority;
    }

    public int getPriority(){ return mPriority; }

    /**
     * Builds a string resource name and looks it up. For "custom.position.latitude" the short form
     * is "measure_position_latitude" and the long form is "measurel_position_latitude". When no
     * such resource exists (id -1), the raw identifier is returned as the title.
     */
    protected String localize(String identifier, boolean longName){
        String idWithUnderscore = (longName ? "measurel_" : "measure_") + identifier.toLowerCase().replaceFirst("custom.","").replace(".","_");
        int id = AndroidUtils.getResourceIdFromResourceName(idWithUnderscore, R.string.class);
        if(id == -1){
            return identifier;
        } else {
            return App.getGlobalResources().getString(id);
        }
    }


    public boolean canSwitchTo(Class clazz){
        return false;
    }

    public abstract View getView(Context context);
    public abstract View getSmallView(Context context);
    public abstract View getTinyView(Context context);
    public abstract View getBigView(Context context);

}
