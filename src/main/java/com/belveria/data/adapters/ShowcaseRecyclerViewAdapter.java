/*
 * Feeds a RecyclerView with a fixed-order list of rows: an optional SD-card warning row, an
 * optional QR-code row, one category header row, one row per Community in mData, and an optional
 * trailing "more" row. getItemViewType works out each row's type from the three flags and the data
 * size, and getItemCount must add up the same rows. onBindViewHolder subtracts the number of
 * leading rows to find the Community index. Each holder copies the adapter's two listeners when it
 * is constructed, so listeners must be set before holders are created to reach them.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.Community;
import com.belveria.data.support.SmartPicasso;
import com.belveria.location.LocationReference;
import com.belveria.utils.DistanceFormatterFactory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerViewAdapter. It displays a showcase of TOs
 */
@Deprecated
public class ShowcaseRecyclerViewAdapter extends RecyclerView.Adapter<ShowcaseRecyclerViewAdapter.ViewHolder> {

    /**
     * Row type ids returned by getItemViewType and dispatched on in onCreateViewHolder; leading
     * rows always appear in the order SD card, QR code, category.
     */
    private static final int VIEW_SDCARD = 0;
    private static final int VIEW_QRCODE = 1;
    private static final int VIEW_CATEGORY = 2;
    private static final int VIEW_COMMUNITY_LARGE = 3;
    private static final int VIEW_COMMUNITY = 4;
    private static final int VIEW_MORE = 5;
    private static final int VIEW_BLANK = -1;

    private Context mContext;
    /**
     * Holds the caller's list reference, not a copy, so later changes to that list show only after
     * update(), setData or another notify call.
     */
    private ArrayList<Community> mData;
    private OnRecyclerViewItemClickListener mListener = null;
    private OnShowcaseListener mShowcaseListener = null;

    /**
     * Each of these three flags adds exactly one extra row when true, shifting the positions of
     * every row after it.
     */
    private boolean mQRCodeButtonAvailable = false;
    private boolean mWarnOffline = false;
    private boolean mWarnSDCard = false;

    public ShowcaseRecyclerViewAdapter(Context context, ArrayList<Community> data){
        mContext = context;
        mData = data;
    }

    /**
     * A full notifyDataSetChanged is used because toggling a leading row shifts every later
     * position.
     */
    public void setQRCodeButtonAvailable(boolean avail){
        mQRCodeButtonAvailable = avail;
        notifyDataSetChanged();
    }

    public void setWarnOffline(boolean warn){
        mWarnOffline = warn;
        notifyDataSetChanged();
    }

    public void setWarnSDCard(boolean warn){
        mWarnSDCard = warn;
        notifyDataSetChanged();
    }

    /**
     * Changes the data to serve
     * 
     * @param data
     */
    public void setData(ArrayList<Community> data) {
        this.mData = data;
        this.notifyDataSetChanged();
    }

    /**
     * Set a callback for click selection on TO
     * @param listener
     */
    public void setListener(OnRecyclerViewItemClickListener listener) {
        // No notify here, so holders already created keep the listener they copied at
        // construction.
        this.mListener = listener;
    }

    public void setOnShowcaseListener(OnShowcaseListener showcaseListener){
        mShowcaseListener = showcaseListener;
    }

    /**
     * Get the related Context
     * 
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row gets a fresh FrameLayout container; community rows inflate their content on
        // each bind, while the other holder types inflate theirs once in the constructor.
        FrameLayout view = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 10dp side margins, converted to pixels for the current screen density.
        params.leftMargin = DPI.toPixels(10f);
        params.rightMargin = DPI.toPixels(10f);

        view.setLayoutParams(params);

        if (viewType == VIEW_SDCARD) {
            return new SDCardViewHolder(view, this);
        } else if (viewType == VIEW_QRCODE) {
            return new QRCodeViewHolder(view, this);
        } else if (viewType == VIEW_CATEGORY) {
            return new CategoryViewHolder(view, this);
        } else if (viewType == VIEW_MORE) {
            return new MoreViewHolder(view, this);
        } else {
            // This default branch covers both VIEW_COMMUNITY and VIEW_COMMUNITY_LARGE, as well as
            // any other id.
            return new CommunityViewHolder(view, this);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int layout = getItemViewType(position);
        int count = 0;

        // Non-community rows have static content set up in their constructors, so there is nothing
        // to bind; this also keeps the "more" row from reaching the mData lookup below.
        if (layout == VIEW_SDCARD){
            return;
        } else if (layout == VIEW_QRCODE){
            return;
        } else if (layout == VIEW_CATEGORY){
            return;
        } else if (layout == VIEW_MORE){
            return;
        }

        // count becomes the number of rows before the first community. Example: SD card and QR
        // code both on gives 1+1+1 = 3, so position 3 maps to mData index 0.
        if (mWarnSDCard) count++;
        if (mQRCodeButtonAvailable) count++;
        count++; // category

        CommunityViewHolder vh = (CommunityViewHolder) holder;

        // The layout is re-inflated on every bind, which replaces the old child views and
        // refreshes all view references held by the holder.
        if (layout == VIEW_COMMUNITY_LARGE) {
            vh.updateLayout(R.layout.item_showcase_to_large);
        } else {
            vh.updateLayout(R.layout.item_showcase_to);
        }

        Community listObject = mData.get(position-count);

        // nullToBlank ensures Uri.parse gets a non-null string when the community has no
        // background URL.
        SmartPicasso.withContext(mContext).load(Uri.parse(StringUtils.nullToBlank(listObject.getBackgroundUrl())))
                .placeholder(R.drawable.img_default_background)
                .size(DPI.toPixels(600f), DPI.toPixels(185f))
                .mode(SmartPicasso.MODE_CROP).into(vh.imgBackground);

        Picasso.with(mContext).load(Uri.parse(StringUtils.nullToBlank(listObject.getIconUrl()))).placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).into(vh.imgIcon);
        vh.txtName.setText(listObject.getName());

        if (listObject.getRegion() != null){
            vh.txtRegion.setText(listObject.getRegion());
        } else {
            vh.txtRegion.setText("");
        }

        if (vh.txtMoreInfo != null){
            vh.txtMoreInfo.setText(listObject.getCaption());
        }

        // Distance is shown only when both the community location and the shared reference
        // location are known.
        Location myLocation = LocationReference.instance().getReference();

        if (listObject.getLocation() != null && myLocation != null){
            // A reference value of 0 selects the near-me icon; any other value selects the map
            // icon.
            if (LocationReference.instance().getLocationReference() == 0){
                vh.imgLocationIcon.setImageResource(R.drawable.ic_near_me_black_18dp);
            } else {
                vh.imgLocationIcon.setImageResource(com.fenvelin.universal.R.drawable.ic_map_black_24dp);
            }

            // The distance is truncated to whole units before being formatted.
            int dist = (int) GeoUtils.distanceBetween(myLocation, listObject.getLocation());

            DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(2);
            vh.txtDistance.setText(mContext.getString(R.string.word_to_distance, df.format(dist)));
            vh.llDistance.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the distance area's space, so rows keep the same
            // height with or without a distance.
            vh.llDistance.setVisibility(View.INVISIBLE);
        }

        // Stored so click callbacks can read which Community this holder currently shows.
        vh.listObject = listObject;
    }

    @Override
    public int getItemViewType(int position){
        // Builds the full list of row types on every call, so each lookup costs time proportional
        // to the data size. Example: QR on, offline on, SD off, two communities gives [QR,
        // CATEGORY, COMMUNITY, COMMUNITY, MORE], so position 4 is VIEW_MORE. A position past the
        // end makes get throw IndexOutOfBoundsException.
        List<Integer> view_stack = new ArrayList<>();

        if (mWarnSDCard) view_stack.add(VIEW_SDCARD);
        if (mQRCodeButtonAvailable) view_stack.add(VIEW_QRCODE);

        // Add the category view holder item
        view_stack.add(VIEW_CATEGORY);

        // Add the element view holders
        for (int i=0; i<mData.size(); i++){
            view_stack.add(VIEW_COMMUNITY);
        }

        if (mWarnOffline) view_stack.add(VIEW_MORE);

        return view_stack.get(position);
    }

    // The update method : to update after modifying data
    public void update(){
        // The community rows are refreshed, counted from the first row after the optional SD-card
        // and QR-code rows and the category header.
        notifyItemRangeChanged((mWarnSDCard ? 1 : 0) + (mQRCodeButtonAvailable ? 1 : 0) + 1, mData.size());
    }

    @Override
    public int getItemCount() {
        // Must match the length of the list built in getItemViewType: the three optional rows, one
        // category row and one row per Community.
        int count = 0;

        if (mQRCodeButtonAvailable) count++;
        if (mWarnSDCard) count++;
        if (mWarnOffline) count++;

        return mData.size() + 1 + count;
    }

    /**
     * Common base type so the adapter can return every holder kind from onCreateViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds references to the views of the currently inflated community layout; these fields stay
     * null until updateLayout runs during the first bind.
     */
    public static class CommunityViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public ImageView imgIcon;
        public ImageView imgBackground;
        public TextView txtName;
        public TextView txtRegion;
        public TextView txtDistance;
        public LinearLayout llDistance;
        public TextView txtMoreInfo;
        public ImageButton imbMore;
        public Community listObject;
        private ImageView imgLocationIcon;

        private OnRecyclerViewItemClickListener mListener;
        private OnShowcaseListener mShowcaseListener;

        public CommunityViewHolder(View viewGroup, ShowcaseRecyclerViewAdapter adapter) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            // A tap anywhere on the container reports the item click through mListener.
            viewGroup.setOnClickListener(this);

            this.mListener = adapter.mListener;
            this.mShowcaseListener = adapter.mShowcaseListener;

        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClicked(this);
            }

            // A tap on the more button first goes through the item callback above and then the
            // option callback.
            if (v == imbMore){
                mShowcaseListener.onOptionButtonClicked(this);
            }
        }

        public void updateLayout(int id) {
            ((ViewGroup) viewGroup).removeAllViews();
            // Because a root is passed, inflate attaches the layout to the container and returns
            // the container, so the lookups below search the whole row.
            View view = LayoutInflater.from(App.getApplication()).inflate(id, (ViewGroup) viewGroup);

            imgIcon = (ImageView) view.findViewById(R.id.imgLogoIcon);
            imgBackground = (ImageView) view.findViewById(R.id.imgBackground);
            txtName = (TextView) view.findViewById(com.fenvelin.universal.R.id.txtName);
            txtRegion = (TextView) view.findViewById(R.id.txtRegion);
            txtDistance = (TextView) view.findViewById(R.id.txtDistance);
            llDistance = (LinearLayout) view.findViewById(R.id.llDistance);
            imbMore = (ImageButton) view.findViewById(R.id.imbMore);
            imgLocationIcon = (ImageView) ((ViewGroup) viewGroup).findViewById(R.id.imgLocationIcon);

            // This is not always present
            if (view.findViewById(com.fenvelin.libs.ui.R.id.txtMoreInfo) != null){
                txtMoreInfo = (TextView) view.findViewById(com.fenvelin.libs.ui.R.id.txtMoreInfo);
            } else {
                txtMoreInfo = null;
            }

            // Gives the card the same click handler, so taps on the card reach onClick too.
            CardView cardView = (CardView) view.findViewById(R.id.cardView);

            if (cardView != null){
                cardView.setOnClickListener(this);
            }

            if (imbMore != null){
                imbMore.setOnClickListener(this);
            }
        }
    }

    public static class QRCodeViewHolder extends ShowcaseRecyclerViewAdapter.ViewHolder implements View.OnClickListener {
        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;
        private OnShowcaseListener mShowcaseListener;

        public QRCodeViewHolder(View viewGroup, ShowcaseRecyclerViewAdapter adapter) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            viewGroup.setOnClickListener(this);

            this.mListener = adapter.mListener;
            this.mShowcaseListener = adapter.mShowcaseListener;

            // Inflated once with no view references kept; any tap on the container raises
            // onQRCodeClicked.
            View view = LayoutInflater.from(App.getApplication()).inflate(R.layout.view_qrcode, (ViewGroup) viewGroup);
        }

        @Override
        public void onClick(View v) {
            if (mShowcaseListener != null){
                mShowcaseListener.onQRCodeClicked(this);
            }
        }
    }

    public static class CategoryViewHolder extends ShowcaseRecyclerViewAdapter.ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public ImageButton imbMore;

        private OnRecyclerViewItemClickListener mListener;
        private OnShowcaseListener mShowcaseListener;

        public CategoryViewHolder(View viewGroup, ShowcaseRecyclerViewAdapter adapter) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            viewGroup.setOnClickListener(this);

            this.mListener = adapter.mListener;
            this.mShowcaseListener = adapter.mShowcaseListener;

            // Only the more button's taps are forwarded; container taps reach onClick but fail the
            // v == imbMore check.
            View view = LayoutInflater.from(App.getApplication()).inflate(R.layout.view_header_discover, (ViewGroup) viewGroup);

            // The button may be absent from the header layout, in which case the header reacts to
            // no taps.
            imbMore = (ImageButton) view.findViewById(R.id.imbMore);

            if (imbMore != null) imbMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mShowcaseListener != null && v == imbMore){
                mShowcaseListener.onOptionButtonClicked(this);
            }
        }
    }

    public static class MoreViewHolder extends ShowcaseRecyclerViewAdapter.ViewHolder implements View.OnClickListener {
        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;
        private OnShowcaseListener mShowcaseListener;

        public MoreViewHolder(View viewGroup, ShowcaseRecyclerViewAdapter adapter) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            viewGroup.setOnClickListener(this);

            this.mListener = adapter.mListener;
            this.mShowcaseListener = adapter.mShowcaseListener;

            // onClick is empty, so taps on this row have no effect.
            View view = LayoutInflater.from(App.getApplication()).inflate(R.layout.item_showcase_more, (ViewGroup) viewGroup);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public static class SDCardViewHolder extends ShowcaseRecyclerViewAdapter.ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public Button btnConfirm;
        public Button btnDismiss;

        private OnRecyclerViewItemClickListener mListener;
        private OnShowcaseListener mShowcaseListener;

        public SDCardViewHolder(View viewGroup, ShowcaseRecyclerViewAdapter adapter) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            viewGroup.setOnClickListener(this);

            this.mListener = adapter.mListener;
            this.mShowcaseListener = adapter.mShowcaseListener;

            // The layout is expected to contain both buttons, since their listeners are set
            // without null checks.
            View view = LayoutInflater.from(App.getApplication()).inflate(R.layout.item_showcase_sdcard, (ViewGroup) viewGroup);

            btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
            btnDismiss = (Button) view.findViewById(R.id.btnDismiss);

            btnConfirm.setOnClickListener(this);
            btnDismiss.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Confirm reports true and dismiss reports false; taps on the container itself match
            // neither button and are ignored.
            if (mShowcaseListener != null && (v == btnConfirm || v == btnDismiss)){
                if (v == btnConfirm){
                    mShowcaseListener.onSDCardChangeClicked(this, true);
                } else {
                    mShowcaseListener.onSDCardChangeClicked(this, false);
                }
            }
        }
    }

    /**
     * Callbacks receive the holder that raised them; onOptionButtonClicked can come from either a
     * CommunityViewHolder or a CategoryViewHolder, so implementers must check the holder's type
     * before using it.
     */
    public interface OnShowcaseListener {
        public void onOptionButtonClicked(ViewHolder viewHolder);
        public void onQRCodeClicked(ViewHolder viewHolder);
        public void onSDCardChangeClicked(ViewHolder viewHolder, boolean change);
    }
}
