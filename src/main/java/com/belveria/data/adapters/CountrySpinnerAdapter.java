/*
 * Offers six fixed languages (French, English, German, Dutch, Spanish and Italian) to a spinner,
 * indexed by their position in LOCALES. Both views show the language name from
 * Locale.getDisplayLanguage, which uses the device's default locale, passed through
 * StringUtils.capitalize. The drop-down uses the platform drop-down row layout with 5dp padding on
 * every side.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;

import java.util.ArrayList;
import java.util.Locale;

public class CountrySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * This order fixes the positions: getItem(0) is French and getItem(5) is Italian.
     */
    public static final Locale[] LOCALES = new Locale[]{Locale.FRENCH, Locale.ENGLISH,
            Locale.GERMAN, new Locale("nl"), new Locale("es"),
            Locale.ITALIAN};
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<Locale> mLocales;
    private int mType;


    public CountrySpinnerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return LOCALES.length;
    }

    public Object getItem(int position) {
        return LOCALES[position];
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_item, null);
        Locale locale = LOCALES[position];

        TextView lang = (TextView)view;

        // The name comes out in the device's language; on a French device, for example, ENGLISH
        // displays as "anglais" before capitalize is applied.
        lang.setText(StringUtils.capitalize(locale.getDisplayLanguage()));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        {
            View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, null);
            view.setPadding(DPI.toPixels(5),DPI.toPixels(5),DPI.toPixels(5),DPI.toPixels(5));

            Locale locale = LOCALES[position];

            TextView textview = (TextView)view;

            textview.setText(StringUtils.capitalize(locale.getDisplayLanguage()));

            return view;

        }
    }
}
