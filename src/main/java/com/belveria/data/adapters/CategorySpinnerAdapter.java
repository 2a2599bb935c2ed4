/*
 * Feeds a spinner with Category items of one of two kinds, chosen by the type given at
 * construction: TYPE_PLACES selects the place layout and place placeholder icon, and any other
 * value selects the trail ones. The closed view and the drop-down rows each inflate a fresh
 * layout. Each loads the category icon through Picasso from its URL, showing the placeholder until
 * the image arrives. Categories that are not children get an "all" suffix. Each row is wrapped in
 * a FrameLayout for padding, and only drop-down rows indent child categories, so the hierarchy
 * shows in the open list but not in the closed spinner.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Une classe permettant d'afficher les catégories de TRAILS et de PLACES de BelveRia
 */

public class CategorySpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    /**
     * Values for the type argument; only TYPE_PLACES is ever tested, so any other int behaves like
     * TYPE_TRAILS.
     */
    public static final int TYPE_TRAILS = 0;
    public static final int TYPE_PLACES = 1;

    private ArrayList<Category> mCategories;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int mType;

    public CategorySpinnerAdapter(Context context, List<Category> categories, int type) {
        mContext = context;
        // Copies the given list, so later changes to the caller's list do not shift the positions
        // this adapter reports.
        mCategories = new ArrayList<Category>(categories);
        mLayoutInflater = LayoutInflater.from(mContext);
        mType = type;
    }


    @Override
    public int getCount() {
        return mCategories.size();
    }

    public Object getItem(int position) {
        return mCategories.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, not category ids, so they change whenever the list order changes.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(mType == TYPE_PLACES ? R.layout.view_category : R.layout.view_activity, null);
        Category category = (Category)getItem(position);

        ImageView icon = (ImageView)view.findViewById(R.id.imgCategory);
        TextView label = (TextView)view.findViewById(R.id.txtCategory);

        final int defaultIcon = mType == TYPE_PLACES ? R.drawable.ic_place_sity_bichrome_24dp : R.drawable.ic_trail_sity_black_24dp;
        Picasso.with(mContext).load(Uri.parse(category.getIconUrl())).placeholder(defaultIcon).into(icon);


        // A parent category stands for itself and all its children, so its name gets the localized
        // word_all text in parentheses, giving "Name (all)" style labels.
        if(!category.isChild())
            label.setText(category.getName() + " (" + App.getGlobalResources().getString(R.string.word_all)+")");
        else
            label.setText(category.getName());

        FrameLayout layout = new FrameLayout(mContext);
        layout.addView(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The closed spinner uses the same padding at every level, 10dp left and right and 5dp top
        // and bottom, converted to pixels for the screen density.
        layout.setPadding(DPI.toPixels(10),DPI.toPixels(5),DPI.toPixels(10),DPI.toPixels(5));
        return layout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view = LayoutInflater.from(mContext).inflate(mType == TYPE_PLACES ? R.layout.view_category : R.layout.view_activity, null);
        Category category = (Category)getItem(position);

        ImageView icon = (ImageView)view.findViewById(R.id.imgCategory);
        TextView label = (TextView)view.findViewById(R.id.txtCategory);

        final int defaultIcon = mType == TYPE_PLACES ? R.drawable.ic_place_sity_bichrome_24dp : R.drawable.ic_trail_sity_black_24dp;
        Picasso.with(mContext).load(Uri.parse(category.getIconUrl())).placeholder(defaultIcon).into(icon);

        if(!category.isChild())
            label.setText(category.getName() + " (" + App.getGlobalResources().getString(R.string.word_all)+")");
        else
            label.setText(category.getName());

        //dans le cas d'un element en dropdown, faire une indentation si child
        FrameLayout layout = new FrameLayout(mContext);
        layout.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Children get 25dp left padding instead of 10dp, which indents them 15dp under their
        // parent row.
        if(category.isChild())
            layout.setPadding(DPI.toPixels(25),DPI.toPixels(5),DPI.toPixels(10),DPI.toPixels(5));
        else
            layout.setPadding(DPI.toPixels(10),DPI.toPixels(5),DPI.toPixels(10),DPI.toPixels(5));
        return layout;
    }
}
