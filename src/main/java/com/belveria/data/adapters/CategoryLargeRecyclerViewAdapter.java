/*
 * Lists chosen categories as large rows and, in editable mode, adds a trailing row that invites
 * the user to add or set a category. When editable with an empty list and a default category, the
 * default is shown dimmed and marked as default before that row. getItemCount and getItemViewType
 * together fix this layout, and onBindViewHolder fills each row. Holders send row taps to the item
 * listener and delete-button taps to the editable listener, both captured when the holder is
 * created.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryLargeRecyclerViewAdapter extends RecyclerView.Adapter<CategoryLargeRecyclerViewAdapter.ViewHolder> {

    private OnRecyclerViewItemClickListener mListener = null;
    private EditableCategoryRecyclerViewListener mEditableListener = null;
    private ArrayList<Category> mData;
    /**
     * Shown in place of an empty list only in editable mode; it is never added to mData.
     */
    private Category mDefaultCategory;
    private Context mContext;
    private boolean mEditable, mIsComplexMode;

    public CategoryLargeRecyclerViewAdapter(Context context, ArrayList<Category> data, boolean editable, Category defaultCategory){
        this.mContext = context;
        this.mData = data;
        this.mEditable = editable;
        this.mDefaultCategory = defaultCategory;
    }

    public CategoryLargeRecyclerViewAdapter(Context context, ArrayList<Category> data){
        this(context, data, false, null);
    }

    public void setListener(OnRecyclerViewItemClickListener listener){
        this.mListener = listener;
    }

    public void setEditableListener(EditableCategoryRecyclerViewListener editableListener){ this.mEditableListener = editableListener; }

    public Context getContext(){ return this.mContext; }

    private boolean mustDisplayDefaultCategory(){ return mEditable && mDefaultCategory != null; }

    @Override
    public CategoryLargeRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        if(viewType == 0){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_category_large, parent, false);
            ViewHolder vh = new ViewHolder(v, this);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_category_large_create, parent, false);
            CreateViewHolder vh = new CreateViewHolder(v, this);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(CategoryLargeRecyclerViewAdapter.ViewHolder holder, int position) {
        if(holder instanceof CreateViewHolder){
            CreateViewHolder h = (CreateViewHolder) holder;
            // The legend says "set" when no category is chosen yet and "add" once there is at
            // least one.
            if(mData.isEmpty()) h.txtLegend.setText(R.string.word_set_category);
            else h.txtLegend.setText(R.string.word_add_category);
        } else {
            // Default row at position 0 of an empty list. listObject is null, so click handlers
            // can tell it apart from a real category.
            if(mData.isEmpty() && position == 0 && mEditable && mustDisplayDefaultCategory()){
                Category data = this.mDefaultCategory;
                Picasso.with(getContext()).load(Uri.parse(data.getIconUrl())).placeholder(R.drawable.ic_trail_sity_black_24dp).into(holder.imgCategory);
                holder.txtName.setText(data.getName());
                holder.imbDelete.setVisibility(View.GONE);
                holder.txtByDefault.setVisibility(View.VISIBLE);
                holder.listObject = null;
                holder.viewGroup.setAlpha(0.7f);
            } else {
                // Alpha is reset because a recycled holder may last have shown the dimmed default
                // row.
                holder.viewGroup.setAlpha(1);
                Category data = mData.get(position);
                // A null entry in mData is shown with the placeholder icon and the "unknown" text.
                if(data != null){
                    Picasso.with(getContext()).load(Uri.parse(data.getIconUrl())).placeholder(R.drawable.ic_trail_sity_black_24dp).into(holder.imgCategory);
                    holder.txtName.setText(data.getName());
                } else {
                    holder.imgCategory.setImageResource(R.drawable.ic_trail_sity_black_24dp);
                    holder.txtName.setText(R.string.unknown);
                }
                if(mEditable && holder.imbDelete != null) holder.imbDelete.setVisibility(View.VISIBLE);
                holder.txtByDefault.setVisibility(View.GONE);
                holder.listObject = data;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Editable with 3 categories gives 4 rows (3 plus the add row). Editable and empty gives 2
        // with a default category or 1 without. Not editable gives the list size and no add row.
        int size = mData.size();
        if(mEditable){
            if(size == 0) {
                if(mustDisplayDefaultCategory()) size = 2;
                else size = 1;
            } else size ++;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 categories, positions 0-2 give 0 and position 3 gives 1. Empty with a default,
        // position 0 gives 0 and position 1 gives 1.
        if(mData.isEmpty() && position == 0 && mustDisplayDefaultCategory()) return 0;
        else if(position < mData.size()) return 0; else return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public Category listObject;
        public ImageView imgCategory;
        public TextView txtName, txtByDefault;
        public TextView txtDuration, txtDifficulty;
        public ProgressBar prgDifficulty;
        public LinearLayout llDuration;
        public ImageButton imbDelete;
        public View viewGroup;

        protected OnRecyclerViewItemClickListener mListener;
        protected EditableCategoryRecyclerViewListener mEditableListener;

        public ViewHolder(View v, CategoryLargeRecyclerViewAdapter adapter){
            super(v);
            viewGroup=v;
            v.setOnClickListener(this);
            // Both listeners are copied here, so setListener and setEditableListener must be
            // called before holders are created.
            this.mListener = adapter.mListener;
            this.mEditableListener = adapter.mEditableListener;

            imgCategory = (ImageView)v.findViewById(R.id.imgCategory);
            txtDuration = (TextView)v.findViewById(R.id.txtDuration);
            prgDifficulty = (ProgressBar)v.findViewById(R.id.prgDifficulty);
            txtDifficulty = (TextView)v.findViewById(R.id.txtDifficulty);
            llDuration = (LinearLayout)v.findViewById(R.id.llDuration);
            txtName = (TextView)v.findViewById(com.fenvelin.universal.R.id.txtName);
            imbDelete = (ImageButton)v.findViewById(R.id.imbDelete);
            txtByDefault = (TextView) v.findViewById(R.id.txtByDefault);
            // The delete button is optional in the layout. When not editable it is INVISIBLE,
            // keeping its space, but it stays wired to this handler.
            if(imbDelete != null){
                if(adapter.mEditable) imbDelete.setVisibility(View.VISIBLE);
                else imbDelete.setVisibility(View.INVISIBLE);
                imbDelete.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // One handler serves both the row and the delete button, told apart by the view that
            // was clicked.
            if(v == viewGroup){
                if(mListener != null) mListener.onItemClicked(this);
            } else if(v == imbDelete){
                if(mEditableListener != null) mEditableListener.onDeleteItem(this);
            }
        }
    }
    public static class CreateViewHolder extends ViewHolder implements View.OnClickListener {
        public TextView txtLegend;

        public CreateViewHolder(View v, CategoryLargeRecyclerViewAdapter adapter){
            super(v, adapter);
            viewGroup=v;
            // Any tap on the add row counts as an item click; the base class's delete-button path
            // is not used here.
            v.setOnClickListener(this);
            this.mListener = adapter.mListener;
            txtLegend = (TextView) v.findViewById(R.id.txtLegend);
        }
        @Override public void onClick(View v) {
            if(mListener != null) mListener.onItemClicked(this);
        }
    }

    public interface EditableCategoryRecyclerViewListener {
        void onDeleteItem(ViewHolder h);
    }

    /**
     * Replaces the list reference and redraws every row, which also recomputes the add row and the
     * default row.
     */
    public void setData(ArrayList<Category> data){
        this.mData = data;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the data changes.
        return position;
    }
}
