/*
 * Draws a small toolbar with three buttons (a mode switch, a filter and a sorter) and forwards
 * their clicks to one registered listener. Each constructor inflates the layout and wires each
 * button's click to a warn method that calls the listener only if one is set. The owner drives the
 * look through setters: setMode swaps the switch label and icon, setFiltered highlights the
 * filter, and the enabled setters dim and disable buttons. setSorterHidden removes the sorter, and
 * setSortInfo shows the current sort icon. The boolean fields hold the last value passed to each
 * setter and are read back through the getters.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.api.SortInfo;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.universal.R;

public class CatalogOptionsView extends LinearLayout {

    /**
     * Mode codes for setMode; any value other than OPTIONS_MODE_MAP is treated as list mode there.
     */
    public static final int OPTIONS_MODE_MAP    = 5479;
    public static final int OPTIONS_MODE_LIST   = 5480;

    // Switch data
    private LinearLayout llSwitch;
    private ImageView imgSwitch;
    private TextView txtSwitch;
    // Filter
    private int mMode = OPTIONS_MODE_MAP;
    private boolean mFiltered;
    private boolean mSwitchEnabled = true;
    private boolean mFilterEnabled = true;
    private boolean mSorterEnabled = true;
    private boolean mSorterHidden = false;
    private LinearLayout llFilter;
    private ImageView imgFilter;
    private LinearLayout llSorter;
    private ImageView imgSorter;
    private View viewSeparator2;
    private SortInfo mSortInfo;


    public CatalogOptionsView(Context context) {
        super(context);
        setupLayout();
    }

    public CatalogOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public CatalogOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public CatalogOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.view_catalog_options, null);
        // The toolbar width is fixed at DPI.toPixels(240); because the inflate uses a null root,
        // layout params from the XML root are not applied, so they are set here.
        addView(v, new FrameLayout.LayoutParams(DPI.toPixels(240), ViewGroup.LayoutParams.WRAP_CONTENT));

        // The switch button is looked up under the id llList.
        llSwitch = v.findViewById(R.id.llList);
        llSwitch.setOnClickListener(view -> warnSwitchTo());
        llFilter = v.findViewById(R.id.llFilter);
        llFilter.setOnClickListener(view -> warnApplyFilter());
        llSorter = v.findViewById(R.id.llSorter);
        llSorter.setOnClickListener(view -> warnApplySorter());

        imgSwitch = v.findViewById(R.id.imgSwitch);
        imgFilter = v.findViewById(R.id.imgFilter);
        txtSwitch = v.findViewById(R.id.txtSwitch);
        imgSorter = v.findViewById(R.id.imgSorter);
        viewSeparator2 = v.findViewById(R.id.separator2);

        setBackground(App.getGlobalResources().getDrawable(R.drawable.bg_minitoolbutton_main));
    }

    public void setMode(int mode) {
        this.mMode = mode;
        if(mode == OPTIONS_MODE_MAP) {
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

    public void setFiltered(boolean filtered) {
        this.mFiltered = filtered;
        // Both this method and setFilterEnabled set the filter icon's color filter, so whichever
        // is called last decides its color; for example setFiltered(true) followed by
        // setFilterEnabled(true) leaves the icon accent rather than white.
        if(filtered) {
            llFilter.setBackgroundResource(R.drawable.bg_accent_minitoolbutton_left);
            llFilter.setForeground(App.getGlobalResources().getDrawable(R.drawable.ripple_minitoolbutton_left));
            imgFilter.setColorFilter(Color.WHITE);
        } else {
            llFilter.setBackgroundResource(R.drawable.ripple_minitoolbutton_left);
            imgFilter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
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

    // Interface to listen to the options view clicks
    private CatalogOptionsViewListener mListener;
    public interface CatalogOptionsViewListener {
        void onFilter();
        void onModeSwitch();
        void onSorter();
    }
    /**
     * Only one listener is kept; a new call replaces the previous one, and passing null stops
     * click delivery.
     */
    public void setCatalogOptionsViewListener(CatalogOptionsViewListener listener) {
        this.mListener = listener;
    }
    /**
     * Clicks that arrive before a listener is registered are silently dropped by these null
     * checks.
     */
    private void warnSwitchTo() {
        if(mListener!=null) {
            mListener.onModeSwitch();
        }
    }
    private void warnApplyFilter() {
        if(mListener!=null) {
            mListener.onFilter();
        }
    }
    private void warnApplySorter() {
        if(mListener!=null) {
            mListener.onSorter();
        }
    }

    /**
     * Disabling the button with setEnabled(false) stops its click listener from firing, and the
     * half alpha plus gray tint show that state; enabling restores full alpha and the accent
     * color.
     */
    public void setSwitchEnabled(boolean switchEnabled) {
        this.mSwitchEnabled = switchEnabled;
        if(mSwitchEnabled) {
            llSwitch.setEnabled(true);
            llSwitch.setAlpha(1);
            txtSwitch.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            imgSwitch.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        } else {
            llSwitch.setEnabled(false);
            llSwitch.setAlpha(.5f);
            txtSwitch.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
            imgSwitch.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
        }
    }

    public boolean isSwitchEnabled() {
        return mSwitchEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.mFilterEnabled = filterEnabled;
        if(mFilterEnabled) {
            llFilter.setEnabled(true);
            llFilter.setAlpha(1);
            imgFilter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        } else {
            llFilter.setEnabled(false);
            llFilter.setAlpha(.5f);
            imgFilter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
        }
    }

    public void setSorterEnabled(boolean sorterEnabled) {
        this.mSorterEnabled = sorterEnabled;
        if(mSorterEnabled) {
            llSorter.setEnabled(true);
            llSorter.setAlpha(1);
            imgSorter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        } else {
            llSorter.setEnabled(false);
            llSorter.setAlpha(.5f);
            imgSorter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
        }
    }

    /**
     * The second separator is hidden and shown together with the sorter button.
     */
    public void setSorterHidden(boolean sorterHidden) {
        this.mSorterHidden = sorterHidden;
        if(sorterHidden) {
            llSorter.setVisibility(View.GONE);
            viewSeparator2.setVisibility(View.GONE);
        } else {
            llSorter.setVisibility(View.VISIBLE);
            viewSeparator2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * sortInfo must be non-null, since its icon is read right away; the object is kept as given
     * and returned by getSortInfo.
     */
    public void setSortInfo(SortInfo sortInfo) {
        this.mSortInfo = sortInfo;
        imgSorter.setImageDrawable(sortInfo.getIcon());
    }

    public SortInfo getSortInfo() {
        return mSortInfo;
    }
}
