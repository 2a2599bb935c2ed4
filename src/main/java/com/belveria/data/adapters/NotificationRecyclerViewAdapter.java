/*
 * Feeds a RecyclerView with notifications, one row each. Unread rows are styled with the accent
 * colour, bold content and a visible emphasis marker, and every row shows how long ago it fired.
 * The list passed in is held by reference: addItems appends to it and announces only the new
 * range, while setItems replaces it and refreshes everything. Row clicks go through the listener
 * the holder copied when it was created.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link NotificationRecyclerViewAdapter.ViewHolder}
 */
public class NotificationRecyclerViewAdapter extends RecyclerView.Adapter<NotificationRecyclerViewAdapter.ViewHolder> implements QueryableAdapter, PaginableAdapter {

    /**
     * Backing list held by reference, so addItems changes the caller's list too.
     */
    private ArrayList<Notification> mData;
    private Context mContext;
    /**
     * Copied into each holder at creation, so a later setListener call reaches only new holders.
     */
    private OnRecyclerViewItemClickListener mListener = null;
    private boolean mIsComplexMode;

    public NotificationRecyclerViewAdapter(Context context, ArrayList<Notification> items)
    {
        mContext = context;
        mData = items;
    }

    public void setListener(OnRecyclerViewItemClickListener listener)
    {
        mListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click handler can report which notification was chosen.
        holder.listObject = mData.get(position);
        holder.txtTitle.setText(mData.get(position).getTitle());
        // The content is parsed as HTML, so markup in it is rendered as styled text.
        holder.txtContent.setText(Html.fromHtml(mData.get(position).getContent()));

        // Both branches set the icon, tint, alpha, title colour, typeface and marker, so a
        // recycled row keeps no styling from an earlier notification.
        if (mData.get(position).isUnread()) {
            holder.imgIcon.setImageResource(com.fenvelin.libs.ui.R.drawable.ic_notifications_black_24dp);
            holder.imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            holder.imgIcon.setAlpha(1f);
            holder.txtTitle.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            holder.txtTitle.setAlpha(1f);
            holder.txtContent.setTypeface(null, Typeface.BOLD);
            holder.vwEmphasizeNotif.setVisibility(View.VISIBLE);
        } else {
            holder.imgIcon.setImageResource(R.drawable.ic_notifications_none_black_24dp);
            holder.imgIcon.setColorFilter(0xFF000000);
            holder.imgIcon.setAlpha(0.8f);
            holder.txtTitle.setTextColor(0xFF000000);
            holder.txtTitle.setAlpha(0.8f);
            holder.txtContent.setTypeface(null, Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift between read and unread.
            holder.vwEmphasizeNotif.setVisibility(View.INVISIBLE);
        }

        Date d = mData.get(position).getFireDate();

        // Same rule as in the newsfeed: up to one hour ahead shows the moments text and further
        // ahead shows the in-the-future text. For example, 45 minutes ahead gives moments and 3
        // hours ahead gives in the future; past times are formatted from seconds.
        long ago = new Date().getTime() - d.getTime();
        String agoTxt ="";
        if(ago >= -3600000)
        {
            if(ago < 0)
            {
                agoTxt = mContext.getString(R.string.moments);
            }
            else
            {
                DurationFormatter durationFormatterAgo = new DurationFormatter (7, Locale.getDefault());
                agoTxt = durationFormatterAgo.format(ago/1000);

                if(agoTxt.equals(""))
                    agoTxt = mContext.getString(R.string.moments);
                else
                    agoTxt = mContext.getString(R.string.ago, agoTxt);
            }
        }
        else
        {
            agoTxt = mContext.getString(R.string.inthefuture);
        }

        holder.txtAgo.setText(agoTxt);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setItems(ArrayList<Notification> items) {
        mData = items;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList items) {
        int beforeSize = mData.size();
        mData.addAll(items);
        // Positions equal list indices here, so the new rows start at the old size.
        notifyItemRangeInserted(beforeSize, items.size());
    }

    @Override
    public ArrayList getItems() {
        return mData;
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }


    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View viewGroup;

        public Notification listObject;

        public ImageView imgIcon;
        public ImageView imgLargeIcon;
        public TextView txtTitle;
        public TextView txtContent;
        public TextView txtAgo;
        public View vwEmphasizeNotif;

        private OnRecyclerViewItemClickListener mListener;

        /**
         * The whole row is the click target, and the adapter's current listener is copied in.
         */
        public ViewHolder(View view, NotificationRecyclerViewAdapter recyclerViewAdapter) {
            super(view);

            viewGroup = view;
            view.setOnClickListener(this);

            mListener = recyclerViewAdapter.mListener;

            imgIcon = (ImageView)view.findViewById(R.id.imgIcon);
            imgLargeIcon = (ImageView)view.findViewById(R.id.imgLargeIcon);
            txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            txtContent = (TextView)view.findViewById(R.id.txtContent);
            txtAgo = (TextView)view.findViewById(R.id.txtAgo);
            vwEmphasizeNotif = view.findViewById(R.id.vwEmphasizeNotif);
        }

        @Override
        public void onClick(View view) {
            // Only clicks on the row's root view reach the listener.
            if(view == viewGroup)
            {
                if(mListener!=null)
                    mListener.onItemClicked(this);
            }
        }
    }
}
