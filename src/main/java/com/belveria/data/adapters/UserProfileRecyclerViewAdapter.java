/*
 * Builds a user profile screen as a RecyclerView whose positions are fixed sections: short
 * description, stats, medals, friends and communities. getItemViewType maps a position to its
 * section constant and onCreateViewHolder inflates that section's layout, but getItemCount reports
 * a single item, so only position 0, the description card, is requested and bound. Holders copy
 * the adapter's two listeners at construction. The description card is filled with presentation,
 * catchphrase and join date from the UserProfile, with placeholder strings for any that are null.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.UserProfile;

import java.text.DateFormat;
import java.util.ArrayList;

public class UserProfileRecyclerViewAdapter extends RecyclerView.Adapter<UserProfileRecyclerViewAdapter.ViewHolder> {
    /**
     * Section ids serve both as view types and as positions, since getItemViewType lists them in
     * this order.
     */
    private static final int VIEW_FAST_DESCRIPTION = 0;
    private static final int VIEW_STATS = 1;
    private static final int VIEW_MEDALS = 2;
    private static final int VIEW_FRIENDS = 3;
    private static final int VIEW_COMMUNITIES = 4;

    protected Context mContext;
    /**
     * Read on every bind; the adapter keeps this reference and offers no setter to replace it.
     */
    protected UserProfile mProfile;

    protected OnRecyclerViewItemClickListener mListener = null;
    private OnProfileEventListener mOnProfileEventListener = null;


    public UserProfileRecyclerViewAdapter(Context context, UserProfile profile){
        mContext = context;
        mProfile = profile;
    }


    public void setListener(OnRecyclerViewItemClickListener listener){
        mListener = listener;
    }

    public void setOnProfileEventListener(OnProfileEventListener listener){
        mOnProfileEventListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if(viewType == VIEW_FAST_DESCRIPTION) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_presents, viewGroup, false);
            return new UserProfileRecyclerViewAdapter.FastDescriptionViewHolder(view, this);
        }else if(viewType == VIEW_STATS) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_stats, viewGroup, false);
            return new UserProfileRecyclerViewAdapter.StatsViewHolder(view, this);
        }else if(viewType == VIEW_MEDALS) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_medals, viewGroup, false);
            return new UserProfileRecyclerViewAdapter.MedalsViewHolder(view, this);
        }else if(viewType == VIEW_FRIENDS) {
            // Friends and communities share one layout and one holder type; only the view type
            // differs.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_relations, viewGroup, false);
            return new UserProfileRecyclerViewAdapter.RelationsViewHolder(view, this);
        }else if(viewType == VIEW_COMMUNITIES) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_relations, viewGroup, false);
            return new UserProfileRecyclerViewAdapter.RelationsViewHolder(view, this);
        }
        // Any view type other than the five constants yields null.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The type is recomputed from the position rather than read from the holder; only the
        // description section fills any views.
        if(getItemViewType(position) == VIEW_FAST_DESCRIPTION) {
            final FastDescriptionViewHolder descriptionViewHolder = (FastDescriptionViewHolder) viewHolder;
            if (mProfile.getPresentation() != null) {
                descriptionViewHolder.txtDescription.setText(mProfile.getPresentation());
            }else{
                descriptionViewHolder.txtDescription.setText(R.string.word_no_presentation);
            }
            if (mProfile.getCatchphrase() != null) {
                descriptionViewHolder.txtCatchphrase.setText(mProfile.getCatchphrase());
            } else {
                descriptionViewHolder.txtCatchphrase.setText(R.string.word_no_moment_mood);
            }
            // Formatted with the default locale's short date style; a null date shows unknown
            // instead.
            if(mProfile.getJoinDate()!=null) {
                DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT);
                descriptionViewHolder.txtJoinDate.setText(sdf.format(mProfile.getJoinDate()));
            }else{
                descriptionViewHolder.txtJoinDate.setText(R.string.unknown);
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The list is rebuilt on every call, so position i returns the i-th constant, for example
        // position 2 returns VIEW_MEDALS; valid positions are 0 to 4.
        ArrayList<Integer> fields = new ArrayList<>();
        fields.add(VIEW_FAST_DESCRIPTION);
        fields.add(VIEW_STATS);
        fields.add(VIEW_MEDALS);
        fields.add(VIEW_FRIENDS);
        fields.add(VIEW_COMMUNITIES);
        return fields.get(position);
    }

    @Override
    public int getItemCount() {
        // Only the first section is exposed, so positions 1 to 4 are never requested.
        return 1;
    }

    //View Holders

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Root view of the section, which is registered to deliver its clicks to onClick.
         */
        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;
        private OnProfileEventListener mOnProfileEventListener;



        public ViewHolder(View v, UserProfileRecyclerViewAdapter adapter){
            super(v);
            viewGroup = v;
            v.setOnClickListener(this);

            // Both listeners are copied now, so they must be set on the adapter before holders are
            // created.
            mListener = adapter.mListener;
            mOnProfileEventListener = adapter.mOnProfileEventListener;
        }

        /**
         * The handler body is empty and each subclass only delegates to it, so clicks on any
         * section do nothing.
         */
        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Holds the three text views of the description card that onBindViewHolder fills.
     */
    public static class FastDescriptionViewHolder extends ViewHolder implements View.OnClickListener{


        public TextView txtCatchphrase;
        public TextView txtDescription;
        public TextView txtJoinDate;

        public FastDescriptionViewHolder(View v, UserProfileRecyclerViewAdapter adapter){
            super(v, adapter);

            txtCatchphrase = v.findViewById(R.id.txtCatchphrase);
            txtDescription = v.findViewById(R.id.txtDescription);
            txtJoinDate = v.findViewById(R.id.txtJoinDate);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }
    }

    /**
     * Looks up no views of its own; it only inherits the root view and the copied listeners.
     */
    public static class StatsViewHolder extends ViewHolder implements View.OnClickListener{

        public StatsViewHolder(View v, UserProfileRecyclerViewAdapter adapter){
            super(v, adapter);


        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }
    }

    public static class MedalsViewHolder extends ViewHolder implements View.OnClickListener{

        public MedalsViewHolder(View v, UserProfileRecyclerViewAdapter adapter){
            super(v, adapter);


        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }
    }

    /**
     * Serves both the friends and the communities sections.
     */
    public static class RelationsViewHolder extends ViewHolder implements View.OnClickListener{

        public RelationsViewHolder(View v, UserProfileRecyclerViewAdapter adapter){
            super(v, adapter);


        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }
    }

    /**
     * Callbacks for opening more detail from a section; each one receives the holder that raised
     * it.
     */
    public interface OnProfileEventListener{
        public void onMoreStatsClicked(ViewHolder viewHolder);
        public void onMedalsBrowse(ViewHolder viewHolder);
        public void onFriendsBrowse(ViewHolder viewHolder);
        public void onCommunitiesBrowse(ViewHolder viewHolder);
    }
}
