/*
 * Shows each item of an Android Menu as one row, inflating a caller-supplied layout for every row.
 * A row shows the item's icon, its condensed title as the title and its full title as the
 * description. A tap passes the holder, whose listObject is the MenuItem, to the listener copied
 * when the holder was created.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Menu} specific informations
 */
public class MenuRecyclerViewAdapter extends RecyclerView.Adapter<MenuRecyclerViewAdapter.ViewHolder> {

    private Menu mMenu;
    private Context mContext;
    private OnRecyclerViewItemClickListener mListener = null;
    /**
     * A layout resource ID inflated directly in onCreateViewHolder; it is not one of the STYLE_
     * constants used elsewhere.
     */
    private int mStyle;

    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public MenuRecyclerViewAdapter(Context context, Menu menu, int style) {
        mContext = context;
        mMenu = menu;
        mStyle = style;
    }


    @Override
    public MenuRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mStyle, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows map one-to-one onto menu indexes, and getItemCount uses mMenu.size(), so changes to
        // the menu need a notify call to show.
        MenuItem menuItem = mMenu.getItem(position);
        holder.imgIcon.setImageDrawable(menuItem.getIcon());
        holder.txtTitle.setText(menuItem.getTitleCondensed());
        holder.txtDescr.setText(menuItem.getTitle());
        holder.listObject = menuItem;
    }

    @Override
    public int getItemCount() {
        int nb = mMenu.size();
        return nb;
    }

    /**
     * The view holder for items.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public ImageView imgIcon;
        public TextView txtTitle, txtDescr;

        public MenuItem listObject;

        /**
         * Copied from the adapter at construction, so call setListener before rows are created.
         */
        private OnRecyclerViewItemClickListener mListener;

        public ViewHolder(View viewGroup, MenuRecyclerViewAdapter parent) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            this.viewGroup.setOnClickListener(this);
            this.mListener = parent.mListener;

            imgIcon = (ImageView) viewGroup.findViewById(R.id.imgIcon);
            txtTitle = (TextView) viewGroup.findViewById(R.id.txtTitle);
            txtDescr = (TextView) viewGroup.findViewById(R.id.txtDescr);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onItemClicked(this);
            }
        }
    }
}
