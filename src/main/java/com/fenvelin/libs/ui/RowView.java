/*
 * Displays every item of a BaseAdapter as a vertical stack of full-width rows, without recycling
 * or scrolling. Each call to setAdapter rebuilds all rows from the adapter. The adapter is not
 * kept afterwards.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class RowView extends LinearLayout {

    public RowView(Context context) {
        super(context);
        // Every constructor forces vertical orientation, whatever the XML attributes specify.
        setOrientation(VERTICAL);
    }

    public RowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public RowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public RowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
    }

    /**
     * The adapter is not stored, so later changes to its data show only after setAdapter is called
     * again.
     */
    public void setAdapter(BaseAdapter adapter){
        updateLayout(adapter);
    }

    private void updateLayout(BaseAdapter adapter){
        // Clearing first means repeated calls replace the rows instead of adding more. An adapter
        // with zero items leaves the view empty.
        removeAllViews();
        int count = adapter.getCount();
        for(int i=0;i<count;i++){
            // Passing null as the convert view makes the adapter build a new view for each row.
            // Passing null as the parent means the adapter cannot size rows from a parent.
            View newView = adapter.getView(i,null,null);
            // Rows for which the adapter returns null are skipped.
            if(newView!=null){
                addView(newView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
