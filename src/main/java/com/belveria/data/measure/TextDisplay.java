/*
 * Renders a measure as text from the subclass's getValue and getUnit. The standard view is
 * inflated once and refilled on every getView call, while the small and tiny views are built anew
 * each time.
 */
package com.belveria.data.measure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;

public abstract class TextDisplay extends ObjectDisplay {
    private String mUnit;
    private View mView;


    public TextDisplay(String identifier) {
        super(identifier);
    }


    @Override
    public View getView(Context context) {
        // Inflating only once keeps the same view across calls, so each call updates the values
        // shown rather than making a second copy.
        if(mView == null){
            mView = LayoutInflater.from(context).inflate(R.layout.view_record_stat_text, null);
        }
        TextView txtValue = (TextView)mView.findViewById(R.id.txtValue);
        TextView txtUnit = (TextView)mView.findViewById(R.id.txtUnit);

        txtValue.setText(getValue());
        txtUnit.setText(getUnit());
        // An empty unit hides its label entirely instead of leaving a blank gap, and a later
        // non-empty unit makes it visible again.
        if(txtUnit.getText().equals("")){
            txtUnit.setVisibility(View.GONE);
        } else {
            txtUnit.setVisibility(View.VISIBLE);
        }
        return mView;
    }

    @Override
    public View getSmallView(Context context) {
        // Shows the value alone, without its unit, in 22dp condensed black text.
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        text.setText(getValue());

        return text;
    }

    @Override
    public View getTinyView(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setAlpha(0.7f);
        // Value and unit are joined with one space, so "12.5" and "km" give "12.5 km".
        text.setText(getValue() + " " + getUnit());
        return text;
    }

    @Override
    public View getBigView(Context context) {
        return null;
    }

    @Override
    public boolean canSwitchTo(Class clazz){
        return false;
    }



    public abstract String getValue();
    public abstract String getUnit();

}
