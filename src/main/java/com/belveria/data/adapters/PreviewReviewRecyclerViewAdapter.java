/*
 * Extends the review list with two optional rows: the signed-in user's own review at position 0,
 * and a browse button after the last review. The flags mMustDisplayReview and mMustDisplayBrowse
 * drive getItemCount, getItemViewType, onBindViewHolder and addItems, and each of these shifts
 * positions by one when the own-review row shows. Other-review rows shift the position back to a
 * data index and delegate binding to the parent adapter. Holders copy the item-click and preview
 * listeners from the adapter when they are created, so both listeners must be set before the
 * holders are made.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.GLog;
import com.belveria.data.Review;
import com.belveria.data.UserAuth;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.text.DateFormat;
import java.util.ArrayList;

public class PreviewReviewRecyclerViewAdapter extends ReviewRecyclerViewAdapter implements QueryableAdapter, PaginableAdapter {


    /**
     * Callbacks for the own-review row's buttons and for the browse row.
     */
    public interface PreviewReviewListener {
        void onEditMyReview();
        void onDeleteMyReview();
        void onBrowseRatings();
    }


    protected PreviewReviewListener mPreviewReviewListener = null;

    /**
     * Null means the user has no review yet, so the bound row shows the add card instead of the
     * edit card.
     */
    private Review mUserReview;
    private boolean mMustDisplayReview, mMustDisplayBrowse;

    public PreviewReviewRecyclerViewAdapter(Context context, ArrayList<Review> data, Review userReview, boolean mustDisplayReview, boolean mustDisplayBrowse) {
        super(context, data);
        mUserReview = userReview;
        mMustDisplayReview = mustDisplayReview;
        mMustDisplayBrowse = mustDisplayBrowse;
    }

    /**
     * Neither flag setter notifies the adapter. The caller has to refresh the RecyclerView for the
     * changed item count to take effect.
     */
    public void setMustDisplayReview(boolean mustDisplayReview){
        mMustDisplayReview = mustDisplayReview;
    }
    public void setMustDisplayBrowse(boolean mustDisplayBrowse){
        mMustDisplayBrowse = mustDisplayBrowse;
    }

    /**
     * Holders created before this call keep the listener they copied at creation.
     */
    @Override
    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }
    public void setPreviewRatingListener(PreviewReviewListener listener){
        mPreviewReviewListener = listener;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public int getItemViewType(int position) {
        // The browse row sits at index mData.size() plus one when the own-review row shows.
        // Example: 3 reviews with both rows give 5 items, browse at index 4.
        int itemCount = mData.size();
        if (mMustDisplayReview) {
            itemCount++;
        }
        // The own-review check runs first. With no reviews and no own-review row, itemCount is 0
        // and position 0 is the browse row.
        if(position == 0 && mMustDisplayReview){
            return MY_COMMENT_VIEW_TYPE;
        }
        if(position == itemCount && mMustDisplayBrowse){
            return BROWSE_VIEW_TYPE;
        }
        return COMMENT_VIEW_TYPE;
    }

    /**
     * These values differ from the 0 returned by the parent adapter. onCreateViewHolder treats any
     * unknown type as an ordinary review row.
     */
    private static final int MY_COMMENT_VIEW_TYPE = 1;
    private static final int COMMENT_VIEW_TYPE = 2;
    private static final int BROWSE_VIEW_TYPE = 3;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == MY_COMMENT_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment_mine, parent, false);
            return new MyReviewViewHolder(view, this);
        } else if(viewType == BROWSE_VIEW_TYPE){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_browse_reviews, parent, false);
            return new BrowseViewHolder(view, this);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comment, parent, false);
            return new OtherReviewViewHolder(view, this);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // This recomputes the same count as getItemViewType, so each position binds to the holder
        // type created for it.
        int itemCount = mData.size();
        if (mMustDisplayReview) {
            itemCount++;
        }
        if (position==0 && mMustDisplayReview) {
            MyReviewViewHolder viewHolder = (MyReviewViewHolder) holder;
            // listObject may be null here when the user has not reviewed yet.
            viewHolder.listObject = mUserReview;

            if(mUserReview==null){
                viewHolder.cardViewAdd.setVisibility(View.VISIBLE);
                viewHolder.cardViewEdit.setVisibility(View.GONE);

                // With no review, the avatar comes from UserAuth.authenticatedUser(), so this
                // branch relies on a signed-in user.
                Picasso.with(getContext())
                        .load(Uri.parse(UserAuth.authenticatedUser().getIconUrl()))
                        .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                        .transform(new RoundTransform())
                        .into(viewHolder.imgOwnerIconAdd);
            } else {
                viewHolder.cardViewAdd.setVisibility(View.GONE);
                viewHolder.cardViewEdit.setVisibility(View.VISIBLE);
                // A null note hides the rating bar. intValue drops any fraction, so a note of 3.7
                // shows 3 stars.
                if(mUserReview.getNote()==null){
                    viewHolder.rtbRating.setVisibility(View.GONE);
                } else {
                    viewHolder.rtbRating.setVisibility(View.VISIBLE);
                    viewHolder.rtbRating.setRating(mUserReview.getNote().intValue());
                }

                // Unlike the parent adapter, an empty comment shows placeholder text here instead
                // of hiding the view.
                if(mUserReview.getComment()==null || mUserReview.getComment().equals("")){
                    viewHolder.txtComment.setText(R.string.word_no_user_comment);
                } else{
                    viewHolder.txtComment.setText(mUserReview.getComment());
                }

                // A null edition date means the review is not yet sent, and a waiting label
                // replaces the date.
                if(mUserReview.getEditionDate()==null){
                    viewHolder.txtDateTime.setText(R.string.word_waiting_to_send);
                } else {
                    String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(mUserReview.getEditionDate());
                    viewHolder.txtDateTime.setText(date);
                }

                Picasso.with(getContext())
                        .load(Uri.parse(mUserReview.getAuthor().getIconUrl()))
                        .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                        .transform(new RoundTransform())
                        .into(viewHolder.imgOwnerIconEdit);
            }
        } else if(position==itemCount && mMustDisplayBrowse){
            BrowseViewHolder viewHolder = (BrowseViewHolder) holder;
            viewHolder.button.setText(R.string.word_see_all_comments);

        }
        else {
            OtherReviewViewHolder viewHolder = (OtherReviewViewHolder) holder;

            if(mMustDisplayReview){
                // Turns the adapter position into a data index. For example, with the own row
                // showing, adapter position 3 becomes mData index 2.
                position--;
            }
            // The first clause is already covered by the second, since an empty list has size 0.
            // An out-of-range index logs the opened trail id from preferences and returns, leaving
            // the holder unbound.
            if(position==0 && mData.isEmpty() || position>=mData.size()) {
                GLog.w(this,"Dodging a crash on PreviewReviewRecyclerViewAdapter. Was displaying trail "+App.getPreferences().getString("app.openedTrail.id", ""));
                return;
            }
            super.onBindViewHolder(viewHolder, position);
            // Preview rows cap each comment at 10 lines.
            viewHolder.txtComment.setMaxLines(10);
        }
    }

    @Override
    public int getItemCount() {
        // The review count plus up to two extra rows. For example, 3 reviews with both flags set
        // give 5.
        int itemCount = mData.size();
        if (mMustDisplayReview) {
            itemCount++;
        }
        if (mMustDisplayBrowse) {
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public void setItems(ArrayList<Review> notes) {
        // Keeps the given list by reference and triggers a full refresh.
        mData = notes;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList notes) {
        // Inserted positions are notified as adapter positions, shifted past the own-review row when it shows.
        int startIndex = mData.size();
        if (mMustDisplayReview) {
            startIndex++;
        }
        // Example: 3 reviews with the own row showing and 2 new reviews gives an insertion at 4
        // with a count of 2. The browse row then moves from 4 to 6.
        mData.addAll(notes);
        notifyItemRangeInserted(startIndex, notes.size());
    }

    @Override
    public ArrayList getItems(){
        return mData;
    }

    /**
     * A single layout holds both the add card and the edit card. onBindViewHolder toggles which
     * one is visible.
     */
    public static class MyReviewViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        private OnRecyclerViewItemClickListener mListener;
        private PreviewReviewListener mPreviewReviewListener;

        public Button btnAddComment, btnEditComment, btnDeleteComment;

        public CardView cardViewEdit, cardViewAdd;

        public Review listObject;
        public ImageView imgOwnerIconEdit, imgOwnerIconAdd;
        public TextView txtComment, txtDateTime;
        public RatingBar rtbRating;

        public MyReviewViewHolder(View view, PreviewReviewRecyclerViewAdapter adapter) {
            super(view);
            // Listeners are copied once, here, from the adapter.
            mListener = adapter.mListener;
            mPreviewReviewListener = adapter.mPreviewReviewListener;

            cardViewAdd = view.findViewById(R.id.cardViewAdd);
            cardViewEdit = view.findViewById(R.id.cardViewEdit);

            imgOwnerIconEdit = view.findViewById(R.id.imgOwnerIconEdit);
            imgOwnerIconAdd = view.findViewById(R.id.imgOwnerIconAdd);
            txtComment = view.findViewById(R.id.txtComment);
            txtDateTime = view.findViewById(R.id.txtDateTime);
            rtbRating = view.findViewById(R.id.rtbRating);

            btnAddComment = view.findViewById(R.id.btnAddComment);
            btnAddComment.setOnClickListener(this);

            btnEditComment = view.findViewById(R.id.btnEditComment);
            btnEditComment.setOnClickListener(this);

            btnDeleteComment = view.findViewById(R.id.btnDeleteComment);
            btnDeleteComment.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The add and edit buttons both call onEditMyReview, so the listener handles creating
            // and editing alike.
            if(v==btnAddComment){
                if(mPreviewReviewListener!=null)
                    mPreviewReviewListener.onEditMyReview();
            }else if(v==btnEditComment){
                if(mPreviewReviewListener!=null)
                    mPreviewReviewListener.onEditMyReview();
            }else if(v==btnDeleteComment){
                if(mPreviewReviewListener!=null)
                    mPreviewReviewListener.onDeleteMyReview();
            }else if(v==viewGroup){
                if(mListener!=null)
                    mListener.onItemClicked(this);
            }
        }
    }

    /**
     * Holder for the trailing browse row, with one button.
     */
    public static class BrowseViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;

        private PreviewReviewListener mPreviewReviewListner;

        public Button button;

        public BrowseViewHolder(View view, PreviewReviewRecyclerViewAdapter adapter) {
            super(view);

            mListener = adapter.mListener;
            mPreviewReviewListner = adapter.mPreviewReviewListener;
            button = view.findViewById(R.id.btnBrowse);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both listeners are notified for the one click: the item-click listener first, then
            // onBrowseRatings.
            if(v==button){
                if(mListener!=null)
                    mListener.onItemClicked(this);
                if(mPreviewReviewListner!=null)
                    mPreviewReviewListner.onBrowseRatings();
            }

        }
    }

}
