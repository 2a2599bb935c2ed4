/*
 * Backs a ListView-style widget with a category list that a text filter can narrow. getView builds
 * each row fresh from a layout chosen by the type, loads its icon with Picasso and wraps it in a
 * padded FrameLayout. getFilter matches against the full list kept from construction and swaps the
 * shown list when the results are published.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CategoryFilterableAdapter extends BaseAdapter implements Filterable {

    /**
     * These values (0 and 1) differ from the same-named constants in
     * CategoryChooserRecyclerViewAdapter, so the two sets are not interchangeable.
     */
    public static final int TYPE_TRAILS = 0;
    public static final int TYPE_PLACES = 1;

    private ArrayList<Category> mFilteredData;
    private ArrayList<Category> mCategories;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int mType;

    public CategoryFilterableAdapter(Context context, List<Category> categories, int type){
        super();
        mContext = context;
        // Both lists are copies, so later changes to the caller's list are not seen here.
        mCategories = new ArrayList<>(categories);
        mFilteredData = new ArrayList<>(categories);
        mLayoutInflater = LayoutInflater.from(mContext);
        mType = type;
    }

    public ArrayList<Category> getFilteredData(){return mFilteredData;}

    @Override
    public int getCount() {
        return mFilteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the filtered list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId;
        if(mType == TYPE_PLACES) layoutId =  R.layout.view_category;
        else layoutId =  R.layout.view_activity;
        // convertView is ignored and a new row is inflated on each call, so rows are never reused.
        convertView = LayoutInflater.from(mContext).inflate(layoutId, null);
        Category category = (Category) getItem(position);
        ImageView imgCategory = (ImageView) convertView.findViewById(R.id.imgCategory);
        TextView txtCategory = (TextView) convertView.findViewById(R.id.txtCategory);
        if(mType == TYPE_PLACES) Picasso.with(mContext).load(Uri.parse(category.getIconUrl())).placeholder(R.drawable.ic_place_sity_bichrome_24dp).into(imgCategory);
        else Picasso.with(mContext).load(Uri.parse(category.getIconUrl())).placeholder(R.drawable.ic_trail_sity_black_24dp).into(imgCategory);
        txtCategory.setText(category.getName());

        // The row is wrapped in a new FrameLayout to add 10dp of padding at the sides and 5dp at
        // the top and bottom.
        FrameLayout fl = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.addView(convertView, params);
        fl.setPadding(DPI.toPixels(10), DPI.toPixels(5), DPI.toPixels(10), DPI.toPixels(5));

        return fl;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query restores the full list. After publishing, mFilteredData is
                // mCategories itself rather than a copy.
                if(constraint == null || constraint.length() == 0){
                    results.values = mCategories;
                    results.count = mCategories.size();
                } else {
                    ArrayList<Category> filteredList = new ArrayList<Category>();
                    for(Category category : mCategories){
                        // Matching is a case-sensitive substring test on the name: "Ski" matches
                        // "Ski touring" but "ski" does not.
                        if(category.getName().contains(constraint)){
                            filteredList.add(category);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android's Filter runs performFiltering off the UI thread and this method on it,
                // so the list swap and refresh happen on the UI thread.
                mFilteredData = (ArrayList<Category>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
