/*
 * Restricts results to the signed-in user's own items when mMeOnly is set. The element starts
 * enabled with mMeOnly true and reports itself mandatory; buildFilterView shows a sample map pin
 * and a checkbox that writes mMeOnly directly, and toFilterCriterias reads the flag each time it
 * is called. When the flag is off the element contributes no criteria at all.
 */
package com.belveria.data.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.UserAuth;
import com.belveria.maps.dynamical.layers.drawing.PinDrawer;
import com.belveria.utils.ComplexDrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterCriteriaElementOwner extends FilterCriteriaElement {

    static final int SUBCLASS_ID = 9;

    /**
     * Package-visible flag shared by the checkbox listener, equals and parcelling.
     */
    boolean mMeOnly;

    public FilterCriteriaElementOwner(){
        super();
        setEnabled(true);
        mMeOnly = true;
    }

    public void setMeOnly(boolean meOnly) {
        mMeOnly = meOnly;
    }

    public boolean isMeOnly() {
        return mMeOnly;
    }

    @Override
    public List<FilterCriteria> toFilterCriterias() {
        List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
        // With mMeOnly false the list is returned empty, so this filter then adds no condition.
        if(mMeOnly) {
            FilterCriteria fc = new FilterCriteria();
            fc.setFilterType("rel");
            fc.setComparator("eq");
            fc.setFieldName("user");
            fc.setFieldType("numeric");
            // The user id is read at call time from UserAuth, so the criterion follows whoever is
            // authenticated when it is built.
            fc.setValue(UserAuth.authenticatedUser().getID());
            filterCriterias.add(fc);
        }
        return filterCriterias;
    }

    @Override
    public View buildFilterView(Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        View view = inflater.inflate(R.layout.view_filter_owner, null);
        ((ImageView)view.findViewById(R.id.imgPreview)).setImageBitmap(buildExamplePinDrawer());
        ((CheckBox) view.findViewById(R.id.chkMeOnly)).setChecked(mMeOnly);
        ((CheckBox) view.findViewById(R.id.chkMeOnly)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checkbox writes straight into mMeOnly; setChecked runs before the listener
                // is attached, so setting the initial state does not pass through here.
                mMeOnly = b;
            }
        });
        return view;
    }

    @Override
    public String getName() {
        return App.getGlobalResources().getString(R.string.filter_per_owner);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof FilterCriteriaElementOwner)) return false;
        FilterCriteriaElementOwner other = (FilterCriteriaElementOwner)obj;
        if(this.isEnabled() != other.isEnabled()) return false;
        // Two owner filters are equal when both the enabled state and the me-only flag match.
        if(this.mMeOnly != other.mMeOnly) return false;
        return true;
    }

    /**
     * Builds the preview bitmap: a black-background place pin holding a white place icon, 36dp
     * overall with 30dp content, with content and border tinted in the primary colour and the
     * decoration in white.
     */
    private Bitmap buildExamplePinDrawer(){
        Bitmap sityBlackBgBitmap = ComplexDrawableUtils.drawableToBitmap(
                App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_black_bg_24dp)
        );

        Bitmap sityIcon = ComplexDrawableUtils.drawableToBitmap(
                App.getGlobalResources().getDrawable(R.drawable.ic_place_sity_white_24dp)
        );

        int dimens = 36;

        PinDrawer pinDrawer = new PinDrawer(sityBlackBgBitmap, sityIcon);
        pinDrawer.setSize(DPI.toPixels(dimens), DPI.toPixels(dimens));
        pinDrawer.setPinContentSize(DPI.toPixels(30), DPI.toPixels(30));
        pinDrawer.setPinContentTint(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
        pinDrawer.setPinDecorationTint(App.getGlobalResources().getColor(android.R.color.white));
        pinDrawer.setBorderTint(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));

        return pinDrawer.drawBitmap();
    }

    @Override
    public boolean isMandatory() {
        // Always true, in line with the constructor enabling the element.
        return true;
    }

    /**************
     * Parcelable *
     **************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The boolean is stored as int 1 or 0; reading compares against 1, so any other value
        // restores false.
        dest.writeInt(mMeOnly ? 1 : 0);
    }

    protected FilterCriteriaElementOwner(Parcel in) {
        super(in);
        mMeOnly = in.readInt() == 1;
    }

    public static final Parcelable.Creator<FilterCriteriaElementOwner> CREATOR = new Parcelable.Creator<FilterCriteriaElementOwner>() {
        @Override
        public FilterCriteriaElementOwner createFromParcel(Parcel source) {
            return new FilterCriteriaElementOwner(source);
        }

        @Override
        public FilterCriteriaElementOwner[] newArray(int size) {
            return new FilterCriteriaElementOwner[size];
        }
    };


}
