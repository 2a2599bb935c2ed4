/*
 * Shows a flat list of categories in which each non-child entry heads the child entries that
 * follow it, and narrows that list by a text query. The constructor builds a lookup from each
 * child to its parent's name joined with its own name, and applyFilter searches that lookup. Child
 * rows are indented and use a layout chosen by the adapter type, while parent rows act as headers
 * that take clicks only for TYPE_PLACES. Each holder copies the listener when it is created, so
 * setListener must be called before rows are created.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryChooserRecyclerViewAdapter extends RecyclerView.Adapter<CategoryChooserRecyclerViewAdapter.ViewHolder> implements FilterCapableAdapter {

    public static final int TYPE_TRAILS = 1;
    public static final int TYPE_PLACES = 2;
    private OnRecyclerViewItemClickListener mListener = null;
    private ArrayList<Category> mData;
    private ArrayList<Category> mFilteredData;
    /**
     * Search text for child entries only: the parent's name directly followed by the child's name,
     * so "Hiking" and "Loop" give "HikingLoop". Parents have no entry here.
     */
    private HashMap<Category, String> mSearch;
    private Context mContext;
    private int mType;

    public CategoryChooserRecyclerViewAdapter(Context context, ArrayList<Category> data, int type){
        this.mContext = context;
        this.mType = type;
        this.mData = data;
        // The filtered list starts as a separate copy, so filtering never alters mData.
        this.mFilteredData = new ArrayList<>(this.mData);
        setupSearch();
    }

    private void setupSearch() {
        mSearch = new HashMap<Category, String>();
        Category parent = null;
        // Relies on the order of mData: each child takes the most recent non-child seen before it
        // as its parent.
        for(int i = 0; i < mData.size(); i++){
            if(!mData.get(i).isChild()) parent = mData.get(i);
            else {
                String ar = parent.getName() + mData.get(i).getName();
                mSearch.put(mData.get(i), ar);
            }
        }
    }

    public void setListener(OnRecyclerViewItemClickListener listener){
        this.mListener = listener;
    }
    public Context getContext(){ return this.mContext; }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        if(viewType == TYPE_TRAILS){
            int layoutId;
            if(mType == TYPE_TRAILS) layoutId =  R.layout.view_activity;
            else layoutId =  R.layout.view_category;
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            LinearLayout ll = (LinearLayout) v;
            // The cast to RecyclerView.LayoutParams works because inflate is given the
            // RecyclerView as parent with attachToRoot false. The 50dp left margin indents
            // children under their header.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) ll.getLayoutParams();
            params.leftMargin = DPI.toPixels(50);
            v.setLayoutParams(params);
            ViewHolder vh = new ViewHolder(v, this);
            return vh;
        } else {
            boolean clickable = mType == TYPE_PLACES;
            int layoutId =  R.layout.view_activity_parent;
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            // ParentViewHolder's constructor keeps or removes the click listener that the base
            // ViewHolder sets.
            ParentViewHolder vh = new ParentViewHolder(v, this, clickable);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category data = mFilteredData.get(position);
        holder.txtCategory.setText(data.getName());
        // nullToBlank keeps Uri.parse from receiving null when a category has no icon URL. The
        // placeholder shows while the image loads or if it fails.
        Picasso.with(getContext()).load(Uri.parse(StringUtils.nullToBlank(data.getIconUrl()))).placeholder(R.drawable.ic_trail_sity_black_24dp).into(holder.imgCategory);
        holder.listObject = data;
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }
    /**
     * Child entries get type TYPE_TRAILS (1) and parents get 0, which is how onCreateViewHolder
     * picks the header layout or the indented layout.
     */
    @Override public int getItemViewType(int position) { return mFilteredData.get(position).isChild() ? TYPE_TRAILS : 0; }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Category listObject;
        public View viewGroup;
        public ImageView imgCategory;
        public TextView txtCategory;

        protected OnRecyclerViewItemClickListener mListener;

        public ViewHolder(View v, CategoryChooserRecyclerViewAdapter adapter){
            super(v);
            viewGroup = v;
            v.setOnClickListener(this);
            // The listener is read once here, so a later setListener call does not reach holders
            // that already exist.
            this.mListener = adapter.mListener;

            imgCategory = (ImageView)v.findViewById(R.id.imgCategory);
            txtCategory = (TextView)v.findViewById(R.id.txtCategory);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onItemClicked(this);
        }
    }

    public static class ParentViewHolder extends ViewHolder implements View.OnClickListener {

        public ParentViewHolder(View v, CategoryChooserRecyclerViewAdapter adapter, boolean clickable) {
            super(v, adapter);
            // The base constructor has already registered this holder as click listener. Passing
            // null removes it for non-places adapters, so header taps do nothing.
            if (clickable) v.setOnClickListener(this);
            else v.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.onItemClicked(this);
        }
    }

    @Override
    public void applyFilter(String query) {
        // First pass keeps every parent and each child whose normalized search text contains the
        // normalized query. Normalizing lowercases, strips diacritics and removes dots on both
        // sides. Because the parent name is part of the key, a query matching only the parent
        // keeps all its children: "hik" matches "hikingloop".
        ArrayList<Category> result = new ArrayList<>();
        for(int i = 0; i < mData.size(); i++){
            Category data = mData.get(i);
            if(!data.isChild()) result.add(data);
            else {
                String ar = mSearch.get(data).toLowerCase();
                ar = StringUtils.removeDiacritics(ar);
                ar = ar.replace(".", "");
                String q = StringUtils.removeDiacritics(query.toLowerCase());
                q = q.replace(".", "");
                if (ar.contains(q)) result.add(data);
            }
        }

        // Second pass drops headers left with no children, seen as a parent directly followed by
        // another parent. TYPE_TRAILS always drops them; other types keep them when the parent's
        // own normalized name contains the query. The i-- re-checks the index that now holds the
        // next entry, and the loop bound is re-read as the list shrinks.
        for(int i = 0; i < result.size()-1; i++){
            Category d = result.get(i);
            if(!d.isChild()){
                Category dd = result.get(i+1);
                if(mType == TYPE_TRAILS && !dd.isChild()){
                    result.remove(d);
                    i--;
                } else if(mType != TYPE_TRAILS && !dd.isChild()){
                    String ar = d.getName().toLowerCase();
                    ar = StringUtils.removeDiacritics(ar);
                    ar = ar.replace(".", "");
                    String q = StringUtils.removeDiacritics(query.toLowerCase());
                    q = q.replace(".", "");
                    if (!ar.contains(q)){
                        result.remove(d);
                        i--;
                    }
                }
            }
        }

        // The loop above never examines the last entry. If it is a parent it has no children after
        // it, so the same rule is applied to it here.
        if(!result.isEmpty()){
            Category d = result.get(result.size()-1);
            if(mType == TYPE_TRAILS && !d.isChild()) result.remove(result.size()-1);
            else if(mType != TYPE_TRAILS && !d.isChild()){
                String ar = d.getName().toLowerCase();
                ar = StringUtils.removeDiacritics(ar);
                ar = ar.replace(".", "");
                String q = StringUtils.removeDiacritics(query.toLowerCase());
                q = q.replace(".", "");
                if (!ar.contains(q)) result.remove(result.size()-1);
            }
        }

        // With an empty query every child matches, so only childless parents can be removed, and
        // only for TYPE_TRAILS.
        mFilteredData = result;
        notifyDataSetChanged();
    }

    @Override
    public List getFilteredElements() {
        // Returns the live filtered list, which the next applyFilter call replaces rather than
        // modifies.
        return mFilteredData;
    }
}
