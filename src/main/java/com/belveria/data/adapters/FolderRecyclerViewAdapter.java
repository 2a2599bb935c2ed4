/*
 * Shows folders in a RecyclerView, binding each folder's name, trail count and place count into a
 * row and reporting row taps to an optional listener. Rows can be replaced all at once with
 * setItems or appended page by page with addItems. Each ViewHolder copies the adapter's listener
 * when it is created, so setListener must be called before the first rows are built for taps to be
 * reported.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Folder;

import java.util.ArrayList;

public class FolderRecyclerViewAdapter extends RecyclerView.Adapter<FolderRecyclerViewAdapter.ViewHolder> implements QueryableAdapter, PaginableAdapter {

    private OnRecyclerViewItemClickListener mListener = null;
    private Context mContext;
    private ArrayList<Folder> mData;

    public FolderRecyclerViewAdapter(Context context, ArrayList<Folder> list ) {
        mContext = context;
        mData = list;
    }

    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    @NonNull
    @Override
    public FolderRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        ViewHolder vh = new ViewHolder(view, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull FolderRecyclerViewAdapter.ViewHolder holder, int position) {
        Folder l = mData.get(position);
        // Kept on the holder so a listener receiving it in onItemClicked can reach the folder.
        holder.listObject = l;
        holder.txtName.setText(l.getName());
        holder.txtTrailsCount.setText(""+l.getTrailCount());
        holder.txtPlacesCount.setText(""+l.getPlaceCount());

        ((ViewGroup)holder.imbShare.getParent()).setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row layout, so every position reports the same type.
        return 2;
    }

    public void setItems (ArrayList<Folder> list) {
        // Swaps the list reference and redraws everything; later addItems calls append to this new
        // list.
        mData = list;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList list) {
        // The old size is where the new rows start: with 10 folders and 5 added, rows 10 to 14 are
        // announced as inserted, which animates them without rebinding existing rows.
        int size = mData.size();
        mData.addAll(list);
        notifyItemRangeInserted(size, list.size());
    }

    @Override
    public ArrayList getItems() {
        return mData;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Folder listObject;
        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;

        public TextView txtName;
        public TextView txtTrailsCount;
        public TextView txtPlacesCount;
        public ImageButton imbShare;

        public ViewHolder(View v, FolderRecyclerViewAdapter adapter) {
            super(v);
            viewGroup = v;
            viewGroup.setOnClickListener(this);
            // Read once here; a later setListener call does not reach holders that already exist.
            mListener = adapter.mListener;
            txtName = v.findViewById(com.fenvelin.universal.R.id.txtName);
            txtTrailsCount = v.findViewById(R.id.txtTrailsCount);
            txtPlacesCount = v.findViewById(R.id.txtPlacesCount);
            imbShare = v.findViewById(R.id.imbShare);
        }

        @Override
        public void onClick(View view) {
            // Only the row's root view has this holder as its click listener.
            if (view == viewGroup) {
                if (mListener != null) mListener.onItemClicked(this);
            }
        }
    }
}
