/*
 * Shows a grid of Media thumbnails. When the adapter is editable, one extra trailing cell of view
 * type 1 offers adding a new media. Each thumbnail comes from the media's mime-type string: photos
 * are loaded from their URL, offline videos and sounds use fixed drawables, and online videos use
 * a host-specific placeholder plus a fetched thumbnail. Row clicks and long clicks go to
 * OnRecyclerViewItemClickListener, and the delete button goes to
 * EditableMediaRecyclerViewListener. Holders copy both listeners when they are constructed.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.OnlineVideo;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Media;
import com.belveria.data.support.SmartPicasso;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Media} specific informations
 */
public class MediaRecyclerViewAdapter extends RecyclerView.Adapter<MediaRecyclerViewAdapter.ViewHolder> {

    private ArrayList<Media> mData;
    private Context mContext;
    private OnRecyclerViewItemClickListener mListener = null;
    private EditableMediaRecyclerViewListener mEditableListener = null;
    private boolean mIsComplexMode;
    private boolean mEditable;

    /**
     * The list is kept by reference, so changes made to it outside the adapter show up only after
     * a notify call.
     */
    public MediaRecyclerViewAdapter(Context context, ArrayList<Media> data, boolean isEditable) {
        mContext = context;
        mData = data;
        mEditable = isEditable;
    }


    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }
    public void setEditableListener(EditableMediaRecyclerViewListener listener) {
        mEditableListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public MediaRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a real media row; any other type is the add cell.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media, parent, false);
            return new ViewHolder(view, this);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_add, parent, false);
            return new CreateViewHolder(view, this);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Assigning through the CreateViewHolder type sets the subclass's own position field,
        // which hides the inherited ViewHolder.position. That inherited field stays unset for the
        // add cell.
        if (holder instanceof CreateViewHolder) {
            CreateViewHolder createViewHolder = (CreateViewHolder) holder;
            createViewHolder.imgLegend.setImageResource(R.drawable.ic_add_a_photo_black_24dp);
            createViewHolder.txtLegend.setText(R.string.word_add_media_camera);
            createViewHolder.position = 1;
        } else {
            Media media = mData.get(position);
            if (mEditable) {
                // The delete frame follows the adapter's editable flag, not any flag on the
                // individual media.
                holder.flDelete.setVisibility(View.VISIBLE);
            } else {
                holder.flDelete.setVisibility(View.GONE);
            }
            // A mime type that matches none of the four branches leaves the image and play icon as
            // the recycled holder last showed them.
            if (media.getMimeType().equals("photo")) {
                // Photos load at 200dp square.
                SmartPicasso.withContext(mContext).load(Uri.parse(media.getUrl())).mode(SmartPicasso.MODE_CROP).size(DPI.toPixels(200.0F), DPI.toPixels(200.0F)).into(holder.imgMedia);
                holder.imgPlay.setVisibility(View.GONE);
            }else if (media.getMimeType().equals("videoOffline")) {
                // Cancels any pending image load on this recycled ImageView, so a late photo
                // result cannot overwrite the static drawable.
                Picasso.with(mContext).cancelRequest(holder.imgMedia);
                holder.imgMedia.setImageResource(R.drawable.img_video);
                holder.imgPlay.setVisibility(View.VISIBLE);
            } else if (media.getMimeType().equals("sound")) {
                Picasso.with(mContext).cancelRequest(holder.imgMedia);
                holder.imgMedia.setImageResource(R.drawable.img_sound);
                holder.imgPlay.setVisibility(View.VISIBLE);
            } else if (media.getMimeType().equals("video")) {
                // If OnlineVideo throws, the url stays empty and the placeholder stays black.
                // Hosts other than the three named keep the black placeholder but still load the
                // thumbnail.
                int id = android.R.color.black;
                String url = "";
                OnlineVideo video;
                try {
                    video = new OnlineVideo(media.getUrl());
                    if (video.getDomain().equals("youtube"))
                        id = R.drawable.img_default_youtube;
                    else if (video.getDomain().equals("dailymotion"))
                        id = R.drawable.img_default_dailymotion;
                    else if (video.getDomain().equals("vimeo"))
                        id = R.drawable.img_default_vimeo;
                    url = video.getThumbnailURL();
                } catch (Exception e) {
                    id = android.R.color.black;
                }
                Picasso.with(mContext).load(Uri.parse(url)).placeholder(id).into(holder.imgMedia);
                holder.imgPlay.setVisibility(View.VISIBLE);
            }
            holder.listObject = media;
            holder.position = position;
        }
    }

    @Override
    public int getItemCount() {
        // Editable mode adds one slot for the add cell; for example, 3 media give 4 items, and
        // position 3 is the add cell.
        int nb = mData.size();
        if (mEditable){
            nb = nb + 1;
        }
        return nb;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the data size can exist only in editable mode, because only then
        // does getItemCount exceed the data size.
        if (position < mData.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The view holder for items.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View viewGroup;
        public int position;
        public Media listObject;
        public ImageView imgMedia,imgPlay;
        public ImageButton imbDelete;
        public FrameLayout flDelete;
        protected OnRecyclerViewItemClickListener mListener;
        private EditableMediaRecyclerViewListener mEditableListener;

        /**
         * The add layout has no imbDelete, so the delete button gets its listener only when it is
         * found.
         */
        public ViewHolder(View viewGroup, MediaRecyclerViewAdapter parent) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            this.viewGroup.setOnClickListener(this);
            this.viewGroup.setOnLongClickListener(this);
            this.mListener = parent.mListener;
            mEditableListener = parent.mEditableListener;
            imgMedia = (ImageView)viewGroup.findViewById(R.id.imgMedia);
            imgPlay = (ImageView)viewGroup.findViewById(R.id.imgPlay);
            flDelete = viewGroup.findViewById(R.id.flDelete);
            imbDelete = viewGroup.findViewById(R.id.imbDelete);
            if (imbDelete != null){
                imbDelete.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Only the delete button goes to the editable listener; any other click reports the
            // whole item.
            if (view == imbDelete){
                if (mEditableListener != null){
                    mEditableListener.onEditMedia(this);
                }
            }else if (mListener != null) {
                mListener.onItemClicked(this);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mListener != null) {
                mListener.onItemLongClicked(this);
            }
            // Returning true consumes the long press, so it is not also delivered as a normal
            // click.
            return true;
        }
    }

    /**
     * The add cell reports every click as an item click. The long-click listener inherited from
     * ViewHolder still applies to it.
     */
    public static class CreateViewHolder extends ViewHolder implements View.OnClickListener {
        public int position;
        public TextView txtLegend;
        public ImageView imgLegend;

        public CreateViewHolder(View viewGroup, MediaRecyclerViewAdapter parent) {
            super(viewGroup, parent);
            this.viewGroup = viewGroup;
            viewGroup.setOnClickListener(this);
            mListener = parent.mListener;
            txtLegend = (TextView) viewGroup.findViewById(R.id.txtLegend);
            imgLegend = (ImageView) viewGroup.findViewById(R.id.imgLegend);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onItemClicked(this);
            }
        }
    }

    /**
     * Replaces the list and rebinds everything; the editable add cell stays at the new end.
     */
    public void setData(ArrayList<Media> listFiles) {
        mData = listFiles;
        notifyDataSetChanged();
    }

    public interface EditableMediaRecyclerViewListener{
        public void onEditMedia(ViewHolder holder);
    }
}
