/*
 * Compact toolbar that offers a mode switch, a filter button and a sorter button, and reports taps
 * to a CatalogOptionsViewListener. The setup reads an optional tintColor attribute, inflates a
 * layout 240dp wide and looks up its child views. The public setters then change labels, icons,
 * colors, alpha and visibility, and record the requested state in boolean fields that the getters
 * return. The view draws no map or list itself, and it does not switch mode on its own; callers
 * decide what a tap means and call setMode or the other setters to match.
 */
package com.fenvelin.libs.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.api.SortInfo;
import com.fenvelin.libs.ui.catalog.R;
import com.fenvelin.libs.util.android.DPI;

public class CatalogOptionsView extends LinearLayout {

    public interface CatalogOptionsViewListener {
        public void onModeSwitch();
        public void onFilter();
        public void onSorter();
    }
    
    /**
     * Arbitrary distinct values. setMode treats any value other than OPTIONS_MODE_MAP as list
     * mode.
     */
    public static final int OPTIONS_MODE_MAP = 5479;
    public static final int OPTIONS_MODE_LIST = 5480;
    
    /**
     * setupLayout never calls setMode, so the switch label and icon come from the layout until
     * setMode is first called.
     */
    private int mMode = OPTIONS_MODE_MAP;
    /**
     * These flags only record the last setter call. Their initial values are not applied to the
     * widgets during setup.
     */
    private boolean mSwitchEnabled = true;
    private boolean mFilterEnabled = true;
    private boolean mSorterEnabled = true;
    private boolean mSorterHidden = false;
    private boolean mFiltered;
    private CatalogOptionsViewListener mListener;
    private int mTintColor;

    private LinearLayout llSwitch;
    private LinearLayout llFilter;
    private ImageView imgFilter;
    private ImageView imgSwitch;
    private TextView txtSwitch;
    private View viewSeparator2;
    private ImageView imgSorter;
    private LinearLayout llSorter;
    private SortInfo mSortInfo;

    public CatalogOptionsView(Context context) {
        super(context);
        setupLayout(null);
    }

    public CatalogOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(attrs);
    }

    public CatalogOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout(attrs);
    }

    public CatalogOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout(attrs);
    }
    
    public void setCatalogOptionsViewListener(CatalogOptionsViewListener value) {
        mListener = value;
    }

    /**
     * The tint comes from the tintColor theme attribute and defaults to white, including when the
     * view is built without attributes.
     */
    private void setupLayout(AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CatalogOptionsView,
                0, 0);

            try {
                mTintColor = a.getColor(R.styleable.CatalogOptionsView_tintColor, Color.WHITE);

            } finally {
                a.recycle();
            }
        } else {
            mTintColor = Color.WHITE;
        }
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_catalog_options, null);
        // The width is fixed at 240dp converted to pixels, and the height wraps the content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DPI.toPixels(240f), FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(root, lp);

        // These lookups go through this view, so they work only after the root has been added
        // above. The llList view serves as the mode switch.
        llSwitch = (LinearLayout) findViewById(R.id.llList);
        llSwitch.setOnClickListener(view -> warnSwitchTo());

        llFilter = (LinearLayout) findViewById(R.id.llFilter);
        llFilter.setOnClickListener(view -> warnApplyFilter());

        llSorter = (LinearLayout) findViewById(R.id.llSorter);
        llSorter.setOnClickListener(view -> warnApplySorter());

        imgSwitch = (ImageView) findViewById(R.id.imgSwitch);
        imgFilter = (ImageView) findViewById(R.id.imgFilter);
        txtSwitch = (TextView) findViewById(R.id.txtSwitch);

        imgSorter = (ImageView) findViewById(R.id.imgSorter);
        viewSeparator2 = findViewById(R.id.separator2);

        // Only the filter and sorter icons get the tint here; the switch icon and text are colored
        // only when setSwitchEnabled is called.
        setBackground(App.getGlobalResources().getDrawable(R.drawable.bg_minitoolbutton_main));
        imgFilter.setColorFilter(mTintColor);
        imgSorter.setColorFilter(mTintColor);
    }

    /**
     * Map mode shows the map label and map icon; every other value shows the list label with the
     * filter-list icon.
     */
    public void setMode(int newMode) {
        mMode = newMode;
        if(mMode == OPTIONS_MODE_MAP) {
            txtSwitch.setText(R.string.word_map);
            imgSwitch.setImageResource(R.drawable.ic_map_black_24dp);
        } else {
            txtSwitch.setText(R.string.list);
            imgSwitch.setImageResource(R.drawable.ic_filter_list_black_24dp);
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * When filtered, the button gets an accent background with a ripple foreground and a white
     * icon. When not filtered, the ripple becomes the background and the icon goes back to the
     * tint.
     */
    public void setFiltered(boolean value) {
        mFiltered = value;
        if(mFiltered) {
            llFilter.setBackgroundResource(R.drawable.bg_accent_minitoolbutton_left);
            llFilter.setForeground(App.getGlobalResources().getDrawable(R.drawable.ripple_minitoolbutton_left));
            imgFilter.setColorFilter(Color.WHITE);
        } else {
            llFilter.setBackgroundResource(R.drawable.ripple_minitoolbutton_left);
            imgFilter.setColorFilter(mTintColor);
        }
    }

    public boolean isFiltered() {
        return mFiltered;
    }

    public boolean isFilterEnabled() {
        return mFilterEnabled;
    }

    public boolean isSorterEnabled() {
        return mSorterEnabled;
    }

    /**
     * Like the other two notifiers, it quietly does nothing when no listener is set.
     */
    private void warnSwitchTo() {
        if(mListener != null) {
            mListener.onModeSwitch();
        }
    }
    
    private void warnApplyFilter() {
        if(mListener != null) {
            mListener.onFilter();
        }
    }

    private void warnApplySorter() {
        if(mListener != null) {
            mListener.onSorter();
        }
    }

    /**
     * When disabled, the switch is made non-clickable, drawn at half alpha and recolored gray;
     * enabling it restores full alpha and the tint color.
     */
    public void setSwitchEnabled(boolean enabled) {
        mSwitchEnabled = enabled;
        if(mSwitchEnabled) {
            llSwitch.setEnabled(true);
            llSwitch.setAlpha(1);
            txtSwitch.setTextColor(mTintColor);
            imgSwitch.setColorFilter(mTintColor);
        } else {
            llSwitch.setEnabled(false);
            llSwitch.setAlpha(0.5f);
            txtSwitch.setTextColor(App.getGlobalResources().getColor(R.color.gray));
            imgSwitch.setColorFilter(App.getGlobalResources().getColor(R.color.gray));
        }
    }

    public boolean isSwitchEnabled() {
        return mSwitchEnabled;
    }

    /**
     * When enabled, the icon is set to the accent color, not the tint. Whichever of setFiltered
     * and setFilterEnabled runs last decides the icon color.
     */
    public void setFilterEnabled(boolean enabled) {
        mFilterEnabled = enabled;
        if(mFilterEnabled) {
            llFilter.setEnabled(true);
            llFilter.setAlpha(1);
            imgFilter.setColorFilter(App.getGlobalResources().getColor(R.color.colorAccent));
        } else {
            llFilter.setEnabled(false);
            llFilter.setAlpha(0.5f);
            imgFilter.setColorFilter(App.getGlobalResources().getColor(R.color.gray));
        }
    }

    /**
     * Uses the same accent and gray scheme as setFilterEnabled, so when enabled it replaces the
     * tint applied during setup.
     */
    public void setSorterEnabled(boolean enabled) {
        mSorterEnabled = enabled;
        if(mSorterEnabled) {
            llSorter.setEnabled(true);
            llSorter.setAlpha(1);
            imgSorter.setColorFilter(App.getGlobalResources().getColor(R.color.colorAccent));
        } else {
            llSorter.setEnabled(false);
            llSorter.setAlpha(0.5f);
            imgSorter.setColorFilter(App.getGlobalResources().getColor(R.color.gray));
        }
    }

    /**
     * The separator before the sorter is hidden or shown along with it, so no stray divider is
     * left behind.
     */
    public void setSorterHidden(boolean hidden) {
        mSorterHidden = hidden;
        if(mSorterHidden) {
            llSorter.setVisibility(GONE);
            viewSeparator2.setVisibility(GONE);
        } else {
            llSorter.setVisibility(VISIBLE);
            viewSeparator2.setVisibility(VISIBLE);
        }
    }

    /**
     * sortInfo must not be null, because its icon is read at once to update the sorter button.
     */
    public void setSortInfo(SortInfo sortInfo) {
        mSortInfo = sortInfo;
        imgSorter.setImageDrawable(sortInfo.getIcon());
    }

    public SortInfo getSortInfo() {
        return mSortInfo;
    }

}
