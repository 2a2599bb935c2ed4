/*
 * Provides a collapsing toolbar layout that can carry an app-bar offset listener. The listener is
 * handed to the parent AppBarLayout when the view attaches to a window. The setter only stores the
 * listener, so it must be called before attachment to take effect for that attachment. A parent of
 * any other type never receives it.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class ShadowCollapsingToolbarLayout extends CollapsingToolbarLayout{

    /**
     * Held until attachment, since the parent app bar is only reachable once the view is in a
     * hierarchy.
     */
    private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;

    public ShadowCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public ShadowCollapsingToolbarLayout(Context context, AttributeSet attribuSet){
        super(context,attribuSet);
    }

    public ShadowCollapsingToolbarLayout(Context context, AttributeSet attribuSet, int defAttribStyle){
        super(context,attribuSet,defAttribStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered each time the view is attached, and only when the direct
        // parent is an AppBarLayout.
        ViewParent oParent = getParent();
        if(oParent instanceof AppBarLayout){
            if(mOnOffsetChangedListener != null){
                ((AppBarLayout) oParent).addOnOffsetChangedListener(mOnOffsetChangedListener);
            }
        }
    }

    public void setOnOffsetChangeListener(AppBarLayout.OnOffsetChangedListener listener){
        // Has no effect on the current attachment; the parent gets the listener on the next
        // onAttachedToWindow.
        mOnOffsetChangedListener = listener;
    }

}
