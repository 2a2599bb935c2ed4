/*
 * Shows a category as a small tile with a name and a remote icon, in a trails or places style. The
 * layout is inflated once in setupLayout: places use view_category and anything else uses
 * view_activity. Constructors without a type argument therefore get the trails layout, because
 * mType defaults to 0. setCategory and setType store their value and call updateLayout to refill
 * the text and icon.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Category;
import com.squareup.picasso.Picasso;

public class CategoryView extends FrameLayout {

    public static final int TYPE_TRAILS = 0;
    public static final int TYPE_PLACES = 1;
    private int mType;

    ImageView imgCategory;
    TextView txtCategory;
    private Category mCategory = null;

    /**
     * mType is assigned before setupLayout because the layout choice reads it.
     */
    public CategoryView(Context context, int type) {
        super(context);
        mType = type;
        setupLayout();
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout() {
        int resId;
        if(mType == TYPE_PLACES) {
            resId = R.layout.view_category;
        } else {
            resId = R.layout.view_activity;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(resId, null);
        txtCategory = v.findViewById(R.id.txtCategory);
        imgCategory = v.findViewById(R.id.imgCategory);
        FrameLayout.LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutparams.leftMargin = DPI.toPixels(5);
        layoutparams.rightMargin = DPI.toPixels(5);
        layoutparams.topMargin = DPI.toPixels(5);
        layoutparams.bottomMargin = DPI.toPixels(5);
        addView(v, layoutparams);
    }

    protected void updateLayout() {
        // Nothing is filled in until a category is set, so calling setType first only records the
        // type.
        if(mCategory==null) return;
        txtCategory.setText(mCategory.getName());
        int placepic = R.drawable.ic_trail_sity_black_24dp;
        if(mType == TYPE_PLACES) {
            placepic = R.drawable.ic_place_sity_bichrome_24dp;
        }
        // Picasso loads the icon asynchronously and shows a type-specific placeholder until the
        // image arrives: a place icon for TYPE_PLACES, a trail icon otherwise.
        Picasso.with(getContext()).load(Uri.parse(mCategory.getIconUrl())).placeholder(placepic).into(imgCategory);
        this.invalidate();
    }

    public void setCategory(Category category) {
        mCategory = category;
        updateLayout();
    }

    public void setType(int type) {
        this.mType = type;
        updateLayout();
    }
}
