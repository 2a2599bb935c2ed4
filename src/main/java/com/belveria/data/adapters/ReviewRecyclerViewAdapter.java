/*
 * Binds a list of Review objects to RecyclerView rows, one comment layout per review. Listeners
 * set on the adapter are copied into each OtherReviewViewHolder when it is created, and the holder
 * passes report clicks to ReviewListener along with its bound review. setItems swaps the list and
 * does a full refresh, while addItems appends a page and notifies only the new range. The shared
 * ViewHolder base type lets the preview subclass mix in its own row types.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Review;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.text.DateFormat;
import java.util.ArrayList;

public class ReviewRecyclerViewAdapter extends RecyclerView.Adapter<ReviewRecyclerViewAdapter.ViewHolder> implements QueryableAdapter, PaginableAdapter {

    public interface ReviewListener {
        void onReviewReport(Review review);
    }

    protected Context mContext;
    /**
     * Held by reference, not copied, so addItems also changes the caller's list.
     */
    protected ArrayList<Review> mData;
    protected OnRecyclerViewItemClickListener mListener = null;

    protected ReviewListener mReviewListener = null;

    public ReviewRecyclerViewAdapter(Context context, ArrayList<Review> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Only holders created after this call see the new listener, because each holder copies it in
     * its constructor.
     */
    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public void setReviewListener(ReviewListener listener){
        mReviewListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getItemViewType(int position) {
        // This adapter has one row type. The preview subclass overrides this with its own types.
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comment, parent, false);
        return new OtherReviewViewHolder(view, this);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        OtherReviewViewHolder viewHolder = (OtherReviewViewHolder) holder;

        // Here position is a data index. The preview subclass subtracts its own-review row before
        // calling this method.
        Review review = mData.get(position);
        // The report button's click handler reads listObject to pass the review on.
        viewHolder.listObject = review;

        viewHolder.txtAuthorName.setText(review.getAuthor().getName());

        Picasso.with(getContext())
                .load(Uri.parse(review.getAuthor().getIconUrl()))
                .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                .transform(new RoundTransform())
                .into(viewHolder.imgAuthorIcon);

        // Unlike the own-review row, there is no null check on the edition date here, so every
        // review in this list needs one.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(review.getEditionDate());
        viewHolder.txtDateTime.setText(date);

        // Visibility is set in both branches because recycled holders may come from a row in the
        // other state.
        if(review.getComment()==null || review.getComment().equals("")){
            viewHolder.txtComment.setVisibility(View.GONE);
        } else{
            viewHolder.txtComment.setVisibility(View.VISIBLE);
            viewHolder.txtComment.setText(review.getComment());
        }

        if(review.getNote()==null){
            viewHolder.rtbRating.setVisibility(View.GONE);
        } else {
            viewHolder.rtbRating.setVisibility(View.VISIBLE);
            // intValue drops any fraction of the note before it is shown.
            viewHolder.rtbRating.setRating(review.getNote().intValue());
        }

        // The edit button is always hidden in this list.
        viewHolder.imbEdit.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setItems(ArrayList<Review> notes) {
        mData = notes;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList notes) {
        // Example: with 10 reviews, adding 5 notifies positions 10 to 14.
        int startIndex = mData.size();
        mData.addAll(notes);
        notifyItemRangeInserted(startIndex, notes.size());
    }

    @Override
    public ArrayList getItems(){
        return mData;
    }


    /**
     * Common base type, so subclasses can return other holder kinds from the same adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public static class OtherReviewViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        private OnRecyclerViewItemClickListener mListener;

        private ReviewListener mReviewListener;

        public Review listObject;
        public TextView txtAuthorName, txtDateTime, txtComment, txtEndAt;
        public ImageView imgAuthorIcon;
        public RatingBar rtbRating;
        public ImageButton imbReport,imbEdit;

        /**
         * The listeners are captured here, once per holder.
         */
        public OtherReviewViewHolder(View view, ReviewRecyclerViewAdapter adapter) {
            super(view);
            mListener = adapter.mListener;
            mReviewListener = adapter.mReviewListener;
            txtAuthorName = view.findViewById(R.id.txtOwnerName);
            txtDateTime = view.findViewById(R.id.txtDateTime);
            imgAuthorIcon = view.findViewById(R.id.imgOwnerIcon);
            txtComment = view.findViewById(R.id.txtComment);
            rtbRating = view.findViewById(R.id.rtbRating);
            txtEndAt = view.findViewById(R.id.txtEndAt);
            imbReport = view.findViewById(R.id.imbReport);
            imbEdit = view.findViewById(R.id.imbEdit);

            // Only the report button gets a click listener in this constructor.
            imbReport.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v==imbReport){
                if(mReviewListener!=null)
                    mReviewListener.onReviewReport(listObject);
            }else if(v==viewGroup){
                if(mListener!=null)
                    mListener.onItemClicked(this);
            }
        }
    }
}
