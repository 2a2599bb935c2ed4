/*
 * Feeds a RecyclerView with large cards for a list of TrailActivity items, followed by one extra
 * create row when the adapter is editable. getItemCount and getItemViewType decide which positions
 * are data rows (type 0) and which is the trailing create row (type 1), onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Holders copy the adapter's click
 * and delete listeners when they are built, so both setters must run before the RecyclerView
 * creates its first holders. Clicks are passed back with the holder, whose listObject is the bound
 * activity.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.TrailActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class TrailActivityLargeRecyclerViewAdapter extends RecyclerView.Adapter<TrailActivityLargeRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Stored by reference, not copied; setData swaps it for another list.
     */
    private ArrayList<TrailActivity> mData;
    private boolean mIsComplexMode;
    /**
     * When true, an extra create row is appended after the data and delete buttons are shown.
     */
    private boolean mEditable;

    /**
     * Read by each ViewHolder only at construction; while null, row clicks are ignored.
     */
    private OnRecyclerViewItemClickListener mListener = null;
    private EditableTrailActivityRecyclerViewListener mEditableListener = null;

    public TrailActivityLargeRecyclerViewAdapter(Context context, ArrayList<TrailActivity> activityList){
        this(context, activityList, false);
    }

    public TrailActivityLargeRecyclerViewAdapter(Context context, ArrayList<TrailActivity> activityList, boolean editable){
        mContext = context;
        mData = activityList;
        mEditable = editable;
    }

    public void setListener(OnRecyclerViewItemClickListener listener){
        mListener = listener;
    }
    public void setEditableListener(EditableTrailActivityRecyclerViewListener listener){

        mEditableListener = listener;
    }


    public Context getContext(){
        return mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        // Type 0 comes from getItemViewType for positions inside mData; any other type gets the
        // create layout and a CreateViewHolder.
        if(viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_activity_large, viewGroup, false);
            ViewHolder vh = new ViewHolder(view, this);
            return vh;
        }else{
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_activity_large_create, viewGroup, false);
            CreateViewHolder vh = new CreateViewHolder(view, this);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The create row is checked first because its position equals mData.size(), so mData.get
        // would throw for it.
        if(viewHolder instanceof CreateViewHolder){
            CreateViewHolder holder = (CreateViewHolder)viewHolder;
            // The legend follows the list: an empty list asks to set an activity, otherwise it
            // asks to add one.
            if(mData.isEmpty())holder.txtLegend.setText(R.string.word_set_activity);
            else holder.txtLegend.setText(R.string.word_add_activity);

        }else {
            TrailActivity activity = mData.get(position);
            // Without a category the row falls back to the placeholder icon and the unknown label
            // instead of loading an image.
            if (activity.getCategory() != null) {
                Picasso.with(getContext()).load(Uri.parse(activity.getCategory().getIconUrl())).placeholder(R.drawable.ic_trail_sity_black_24dp).into(viewHolder.imgCategory);
                viewHolder.txtName.setText(activity.getCategory().getName());
            } else {
                viewHolder.imgCategory.setImageResource(R.drawable.ic_trail_sity_black_24dp);
                viewHolder.txtName.setText(R.string.unknown);
            }
            // Difficulty levels 0 to 4 each get their own label and any other value shows unknown,
            // while the progress bar below still receives the raw value.
            switch (activity.getDifficulty()) {
                case 0:
                    viewHolder.txtDifficulty.setText(App.getGlobalResources().getString(R.string.veasy));
                    break;
                case 1:
                    viewHolder.txtDifficulty.setText(App.getGlobalResources().getString(R.string.easy));
                    break;
                case 2:
                    viewHolder.txtDifficulty.setText(App.getGlobalResources().getString(R.string.average));
                    break;
                case 3:
                    viewHolder.txtDifficulty.setText(App.getGlobalResources().getString(R.string.hard));
                    break;
                case 4:
                    viewHolder.txtDifficulty.setText(App.getGlobalResources().getString(R.string.vhard));
                    break;
                default:
                    viewHolder.txtDifficulty.setText(App.getGlobalResources().getString(R.string.unknown));
                    break;

            }
            viewHolder.prgDifficulty.setProgress(activity.getDifficulty());

            // Zero counts as a known duration; only negative values show unknown.
            if (activity.getDuration() >= 0) {
                DurationFormatter formatter = new DurationFormatter(2, Locale.getDefault());
                // The duration is multiplied by 60 before formatting, so a stored 90 is passed to
                // the formatter as 5400.
                viewHolder.txtDuration.setText(formatter.format(activity.getDuration() * 60));
                viewHolder.llDuration.setVisibility(View.VISIBLE);
            } else {
                // The duration container's visibility is left as it was in this branch.
                viewHolder.txtDuration.setText(App.getGlobalResources().getString(R.string.unknown));
            }
            // Only ever made visible here; the starting visibility comes from the ViewHolder
            // constructor.
            if(mEditable && viewHolder.imbDelete != null){
                viewHolder.imbDelete.setVisibility(View.VISIBLE);
            }
            // Kept so the click and delete callbacks can tell which activity the holder shows.
            viewHolder.listObject = activity;
        }
    }

    @Override
    public int getItemCount() {
        // Example: three activities in editable mode give a count of 4, with position 3 being the
        // create row.
        int size = mData.size();
        if(mEditable)size++;
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of mData, which exist only in editable mode, are the create row.
        if(position<mData.size())
            return 0;
        else
            return 1;
    }

    /**
     * Replaces the list reference and rebinds every row; existing holders keep the listeners they
     * copied.
     */
    public void setData(ArrayList<TrailActivity> activities){
        mData = activities;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when it moves.
        return position;
    }

    /**
     * Caches the card's child views and routes clicks from the whole card and from the delete
     * button.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public View viewGroup;
        public ImageView imgCategory;
        public TextView txtName;
        public TextView txtDifficulty;
        public TextView txtDuration;
        public ImageButton imbDelete;
        public LinearLayout llDuration;
        public ProgressBar prgDifficulty;

        public TrailActivity listObject;

        protected OnRecyclerViewItemClickListener mListener;
        protected EditableTrailActivityRecyclerViewListener mEditableListener;

        public ViewHolder(View v, TrailActivityLargeRecyclerViewAdapter adapter){
            super(v);
            viewGroup = v;

            v.setOnClickListener(this);

            // Listeners are copied here, so later calls to setListener or setEditableListener do
            // not reach holders that already exist.
            mListener = adapter.mListener;
            mEditableListener = adapter.mEditableListener;
            imgCategory = v.findViewById(R.id.imgCategory);
            txtDuration = v.findViewById(R.id.txtDuration);
            prgDifficulty = v.findViewById(R.id.prgDifficulty);
            txtDifficulty = v.findViewById(R.id.txtDifficulty);
            llDuration = v.findViewById(R.id.llDuration);
            txtName = v.findViewById(com.fenvelin.universal.R.id.txtName);
            imbDelete = v.findViewById(R.id.imbDelete);
            // The button may be absent from the inflated layout, so it is only configured when
            // found.
            if(imbDelete!=null){
                if(adapter.mEditable) imbDelete.setVisibility(View.VISIBLE);
                else imbDelete.setVisibility(View.INVISIBLE);
                imbDelete.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The card and the delete button share this handler; the view reference decides which
            // callback runs.
            if(v == viewGroup){
                if(mListener != null) mListener.onItemClicked(this);
            }else if(v == imbDelete){
                if(mEditableListener != null) mEditableListener.onDeleteItem(this);
            }
        }
    }

    /**
     * Holder for the trailing create row; the base constructor still looks up the card views, and
     * any that this layout lacks stay null.
     */
    public static class CreateViewHolder extends ViewHolder implements View.OnClickListener{
        public TextView txtLegend;

        public CreateViewHolder(View v, TrailActivityLargeRecyclerViewAdapter adapter){
            super(v,adapter);
            viewGroup = v;

            v.setOnClickListener(this);

            mListener = adapter.mListener;
            txtLegend = v.findViewById(R.id.txtLegend);
        }

        @Override
        public void onClick(View v) {
            // Every click on this row is reported as an item click with this holder, never as a
            // delete.
            if(mListener != null) mListener.onItemClicked(this);
        }

    }
    /**
     * Receives the holder whose delete button was pressed; its listObject holds the activity to
     * remove.
     */
    public interface EditableTrailActivityRecyclerViewListener{
        public void onDeleteItem(ViewHolder viewHolder);
    }
}
