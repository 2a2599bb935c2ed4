/*
 * Feeds a RecyclerView for a discover screen. Position 0 is always a header row with the trail
 * count within a search radius and the filter, QR-code and location-reference controls. One card
 * per Community follows, then one notice row while mWarnOffline is set. getItemViewType gives each
 * position a type, onCreateViewHolder wraps every row in a FrameLayout with margins chosen by
 * type, and onBindViewHolder fills the row. Holders copy the adapter's two listeners when they are
 * built, and the header reads LocationReference and the saved "filters_discover" filters on every
 * bind.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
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
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.Community;
import com.belveria.data.filters.FilterCriteriaElementProximity;
import com.belveria.data.support.SmartPicasso;
import com.belveria.location.LocationReference;
import com.belveria.ui.transform.SquareRoundedCornersTransform;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.FilterSerializer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Community}.
 */
public class DiscoverRecyclerViewAdapter extends RecyclerView.Adapter<DiscoverRecyclerViewAdapter.ViewHolder> implements QueryableAdapter {
    /**
     * Row type codes returned by getItemViewType; the small LEFT and RIGHT types alternate, so
     * paired cards get mirrored margins in onCreateViewHolder.
     */
    public static final int VIEW_BROWSE_TRAILS = 5;
    public static final int VIEW_COMMUNITY = 4;
    public static final int VIEW_COMMUNITY_SMALL_LEFT = 2;
    public static final int VIEW_COMMUNITY_SMALL_RIGHT = 3;
    public static final int VIEW_MORE = 6;
    public static final int VIEW_COMMUNITY_LARGE = 7;

    private Context mContext;
    /**
     * Communities shown after the header; row position p maps to mData.get(p - 1).
     */
    private ArrayList<Community> mData;
    /**
     * Trail count shown in the header; -1 selects the header text that has no count.
     */
    private int mCountOfTrails;

    /**
     * Both listeners are read only in the holder constructors, so they reach only holders created
     * after they are set.
     */
    private OnRecyclerViewItemClickListener mListener = null;
    private onDiscoverListener mDiscoverListener = null;
    /**
     * When true, one extra VIEW_MORE row is appended after the last community.
     */
    private boolean mWarnOffline = false;

    /**
     * Callbacks from the header buttons and from a card's more button; each receives the holder
     * that was clicked.
     */
    public interface onDiscoverListener {
        void onBrowseTrailsClicked(ViewHolder holder);
        void onScanQRCodeClicked(ViewHolder holder);
        void onEditFilterClicked(ViewHolder holder);
        void onOptionButtonClicked(ViewHolder holder);
    }

    public DiscoverRecyclerViewAdapter(Context context, ArrayList<Community> items, int countOfTrails) {
        mContext = context;
        mData = items;
        mCountOfTrails = countOfTrails;
    }

    public void setWarnOffline(boolean warnOffline) {
        mWarnOffline = warnOffline;
        // A full refresh is needed because the row count changes by one.
        notifyDataSetChanged();
    }

    /**
     * The adapter keeps the caller's list, not a copy, and the full refresh recomputes the row
     * count and types.
     */
    public void setItems(ArrayList<Community> items) {
        mData = items;
        notifyDataSetChanged();
    }

    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public void setOnDiscoverListener(onDiscoverListener listener) {
        mDiscoverListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Every row is an empty FrameLayout that its holder fills. Small-left cards get 10dp left and
     * 5dp right, and small-right cards the reverse, so two cards side by side share a 10dp gap
     * that matches the outer margins. All other rows get 10dp on both sides.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        View view = new FrameLayout(mContext);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (viewType == VIEW_COMMUNITY_SMALL_LEFT) {
            lp.leftMargin = DPI.toPixels(10);
            lp.rightMargin = DPI.toPixels(5);
        } else if(viewType == VIEW_COMMUNITY_SMALL_RIGHT) {
            lp.leftMargin = DPI.toPixels(5);
            lp.rightMargin = DPI.toPixels(10);
        } else {
            lp.leftMargin = DPI.toPixels(10);
            lp.rightMargin = DPI.toPixels(10);
        }
        view.setLayoutParams(lp);

        // VIEW_MORE rows get a MoreViewHolder, which inflates the offline notice itself;
        // onBindViewHolder returns before binding them.
        if(viewType == VIEW_BROWSE_TRAILS) {
            return new BrowseTrailsViewHolder(view, this);
        }
        if(viewType == VIEW_MORE) {
            return new MoreViewHolder(view, this);
        }
        return new CommunityViewHolder(view, this);
    }

    /**
     * Dispatches on the position's type. The header is rebuilt from preferences, filters and
     * LocationReference, VIEW_MORE needs no data, and a card has its layout re-inflated before its
     * fields are set.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if(viewType == VIEW_BROWSE_TRAILS) {
            BrowseTrailsViewHolder btViewHolder = (BrowseTrailsViewHolder) holder;
            DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(1);
            // The radius is a string preference that defaults to "10000" when absent;
            // Long.parseLong throws if the stored text is not a whole number.
            long searchRadius = Long.parseLong(App.getPreferences().getString("app.navigation.searchRadius", "10000"));
            // The discover filter's proximity, when set, is the radius that the count applies.
            for (FilterCriteriaElement criteria : FilterSerializer.restoreFilters("filters_discover")) {
                // If several enabled proximity criteria exist, the last one in the restored list
                // wins; its float max distance is truncated to long.
                if (criteria instanceof FilterCriteriaElementProximity && criteria.isEnabled()) searchRadius = (long) ((FilterCriteriaElementProximity) criteria).getMaxDistance();
            }
            String searchDistance = df.format(searchRadius);
            // -1 means no count is known, so the string without a count placeholder is used.
            if(mCountOfTrails == -1) {
                btViewHolder.text.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.word_near_trails, searchDistance)));
            } else {
                btViewHolder.text.setText(Html.fromHtml(App.getGlobalResources().getString(R.string.word_near_trails_with_count, mCountOfTrails, searchDistance)));
            }
            // Colours the GPS/map toggle to match the current reference, since the click handler
            // only swaps backgrounds.
            btViewHolder.updateLocationReference(LocationReference.instance().getLocationReference());
            // The change-filter button shows when any saved discover filter is active, and the
            // plain filter button shows otherwise.
            boolean active = FilterCriteriaElement.isFilteringEnabled(FilterSerializer.restoreFilters("filters_discover"));
            if(active) {
                btViewHolder.btnChangeFilter.setVisibility(View.VISIBLE);
                btViewHolder.btnFilter.setVisibility(View.GONE);
            } else {
                btViewHolder.btnChangeFilter.setVisibility(View.GONE);
                btViewHolder.btnFilter.setVisibility(View.VISIBLE);
            }
            return;
        } else if(viewType == VIEW_MORE) {
            return;
        }
        else {
            CommunityViewHolder bindedHolder = (CommunityViewHolder)holder;
            // The layout is chosen again on each bind, which drops the previous children and
            // re-resolves every view field of the holder.
            if(viewType == VIEW_COMMUNITY_LARGE) {
                bindedHolder.updateLayout(R.layout.item_showcase_to_large);
            } else if(viewType == VIEW_COMMUNITY) {
                bindedHolder.updateLayout(R.layout.item_showcase_to);
            } else {
                bindedHolder.updateLayout(R.layout.item_showcase_to_small);
            }
            // the first item is the "browse trails" header
            Community community = mData.get(position - 1);

            // A null background URL becomes a blank string, so Uri.parse never receives null.
            SmartPicasso
                    .withContext(mContext)
                    .load(Uri.parse(StringUtils.nullToBlank(community.getBackgroundUrl())))
                    .placeholder(R.drawable.img_default_community)
                    .size(800, 400)
                    .mode(SmartPicasso.MODE_CROP)
                    .noBlur()
                    .into(bindedHolder.imgBackground);

            // Small cards halve the icon's corner radius, so 8 becomes 4.
            float cornerRadius = 8;
            if(viewType == VIEW_COMMUNITY_SMALL_LEFT || viewType == VIEW_COMMUNITY_SMALL_RIGHT) {
                cornerRadius /= 2;
            }
            // A failed icon load is only logged, and success needs no action.
            Picasso.with(mContext)
                    .load(Uri.parse(StringUtils.nullToBlank(community.getIconUrl())))
                    .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                    .transform(new SquareRoundedCornersTransform(cornerRadius))
                    .into(bindedHolder.imgIcon, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            GLog.w(DiscoverRecyclerViewAdapter.this, "Unable to display image");
                        }

                    });

            bindedHolder.txtName.setText(community.getName());
            // Region and caption views exist only in some of the three layouts, so each is written
            // only when present. A missing region clears the text so a recycled row shows no old
            // value.
            if(community.getRegion() != null && bindedHolder.txtRegion != null) {
                bindedHolder.txtRegion.setText(community.getRegion());
            } else if(bindedHolder.txtRegion != null) {
                bindedHolder.txtRegion.setText("");
            }
            if (bindedHolder.txtMoreInfo != null) {
                bindedHolder.txtMoreInfo.setText(community.getCaption());
            }

            // Distance shows only when both the community's location and the reference location
            // are known; otherwise the row is INVISIBLE and keeps its space.
            Location loc = LocationReference.instance().getReference();
            if(community.getLocation() != null && loc != null) {
                // Reference 0 is the GPS choice set by the header's GPS button and gets the
                // near-me icon; any other value gets the map icon.
                if(LocationReference.instance().getLocationReference() == 0) {
                    bindedHolder.imgLocationIcon.setImageResource(R.drawable.ic_near_me_black_18dp);
                } else {
                    bindedHolder.imgLocationIcon.setImageResource(com.fenvelin.universal.R.drawable.ic_map_black_24dp);
                }
                // The distance is truncated to int before it is formatted.
                int distance = (int)GeoUtils.distanceBetween(loc, community.getLocation());
                DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(2);
                bindedHolder.txtDistance.setText(mContext.getString(R.string.word_to_distance, df.format(distance)));
                bindedHolder.llDistance.setVisibility(View.VISIBLE);
            } else {
                bindedHolder.llDistance.setVisibility(View.INVISIBLE);
            }

            // Stored so that code holding this holder can reach the community it shows.
            bindedHolder.listObject = community;
        }
    }

    /**
     * Rebuilds the full type list on each call and indexes into it. With five communities and
     * mWarnOffline true, positions 0 to 6 give BROWSE_TRAILS, LARGE, COMMUNITY, COMMUNITY,
     * SMALL_LEFT (index 3, odd), SMALL_RIGHT (index 4, even) and MORE. A position past the end
     * throws IndexOutOfBoundsException.
     */
    @Override
    public int getItemViewType(int position) {
        ArrayList<Integer> viewIds = new ArrayList<>();
        viewIds.add(VIEW_BROWSE_TRAILS);
        for(int i = 0; i < mData.size(); i++) {
            if(i == 0) {
                viewIds.add(VIEW_COMMUNITY_LARGE);
            } else if(i > 0 && i < 3) {
                viewIds.add(VIEW_COMMUNITY);
            } else if(i % 2 == 0) {
                viewIds.add(VIEW_COMMUNITY_SMALL_RIGHT);
            } else {
                viewIds.add(VIEW_COMMUNITY_SMALL_LEFT);
            }
        }
        if (mWarnOffline) {
            viewIds.add(VIEW_MORE);
        }
        return viewIds.get(position);
    }

    public void update() {
        // The community rows are refreshed, counted from the first row after the "browse trails"
        // header.
        notifyItemRangeChanged(1, mData.size());
    }

    @Override
    public int getItemCount() {
        int moreVal = 1;
        if (mWarnOffline) {
            moreVal++;
        }
        return mData.size() + moreVal;
    }

    @Override
    public ArrayList getItems() {
        // Returns the live list, not a copy.
        return mData;
    }


    /**
     * Set the count of trails in this adapter
     */
    public void setCountOfTrails(int trailsCount) {
        mCountOfTrails = trailsCount;
        notifyDataSetChanged();
    }

    public int getCountOfTrails() {
        return mCountOfTrails;
    }

    /**
     * Common base type, so the adapter can return any of the three holder kinds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Header holder: inflates its layout into the FrameLayout wrapper and sends its button clicks
     * to the discover listener.
     */
    public static class BrowseTrailsViewHolder extends ViewHolder implements View.OnClickListener  {
        public View viewGroup;
        public ImageView imgBackground;
        public LinearLayout llMapCenter;
        public ImageView imgMapCenter;
        public TextView txtMapCenter;
        public LinearLayout llGpsCenter;
        public ImageView imgGpsCenter;
        public TextView txtGpsCenter;
        public TextView text;
        public Button btnDiscover;
        public Button btnFilter;
        public Button btnChangeFilter;
        public CardView cvQRCode;
        public CardView cvPREMIUM;
        private OnRecyclerViewItemClickListener mListener;
        private onDiscoverListener mDiscoverListener;

        public BrowseTrailsViewHolder(View itemView, DiscoverRecyclerViewAdapter parent) {
            super(itemView);
            viewGroup = itemView;
            mListener = parent.mListener;
            mDiscoverListener = parent.mDiscoverListener;

            // Inflated with the wrapper as root, so each findViewById below searches the header
            // layout. Every id whose view gets a click listener must exist there, or
            // setOnClickListener throws NullPointerException.
            View.inflate(itemView.getContext(), R.layout.item_showcase_trails_pois_4, (ViewGroup) itemView);
            imgBackground = itemView.findViewById(R.id.imgBackground);
            text = itemView.findViewById(com.fenvelin.universal.R.id.txtName);
            llMapCenter = itemView.findViewById(R.id.llMapCenter);
            llMapCenter.setOnClickListener(this);
            imgMapCenter = itemView.findViewById(R.id.imgMapCenter);
            txtMapCenter = itemView.findViewById(R.id.txtMapCenter);
            llGpsCenter = itemView.findViewById(R.id.llGpsCenter);
            llGpsCenter.setOnClickListener(this);
            imgGpsCenter = itemView.findViewById(R.id.imgGpsCenter);
            txtGpsCenter = itemView.findViewById(R.id.txtGpsCenter);
            cvQRCode = itemView.findViewById(R.id.cvQRCode);
            cvQRCode.setOnClickListener(this);
            btnDiscover = itemView.findViewById(R.id.btnDiscover);
            btnDiscover.setOnClickListener(this);
            btnFilter = itemView.findViewById(R.id.btnFilter);
            btnFilter.setOnClickListener(this);
            btnChangeFilter = itemView.findViewById(R.id.btnChangeFilter);
            btnChangeFilter.setOnClickListener(this);
        }

        /**
         * The GPS and map buttons write the choice to LocationReference before notifying, so the
         * listener sees the new value. Only backgrounds change here; text and icon colours change
         * on the next bind.
         */
        @Override
        public void onClick(View v) {
            if(v == btnDiscover) {
                if(mDiscoverListener != null) mDiscoverListener.onBrowseTrailsClicked(this);
            } else if(v == btnFilter || v == btnChangeFilter) {
                if(mDiscoverListener != null) mDiscoverListener.onEditFilterClicked(this);
            } else if(v == cvQRCode) {
                if(mDiscoverListener != null) mDiscoverListener.onScanQRCodeClicked(this);
            } else if(v == llGpsCenter) {
                LocationReference.instance().setLocationReference(0);
                llGpsCenter.setBackgroundResource(R.drawable.tab_accent_chooser_right_selected);
                llMapCenter.setBackground(null);
                if(mDiscoverListener != null) mDiscoverListener.onOptionButtonClicked(this);
            } else if(v == llMapCenter) {
                LocationReference.instance().setLocationReference(1);
                llMapCenter.setBackgroundResource(R.drawable.tab_accent_chooser_left_selected);
                llGpsCenter.setBackground(null);
                if(mDiscoverListener != null) mDiscoverListener.onOptionButtonClicked(this);
            }
        }

        /**
         * 0 highlights the GPS side in white on the selected background and tints the map side
         * with the accent colour; any other value does the opposite.
         */
        private void updateLocationReference(int reference) {
            if(reference == 0) {
                llGpsCenter.setBackgroundResource(R.drawable.tab_accent_chooser_right_selected);
                llMapCenter.setBackground(null);
                txtGpsCenter.setTextColor(Color.WHITE);
                imgGpsCenter.setColorFilter(Color.WHITE);
                txtMapCenter.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                imgMapCenter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            } else {
                llMapCenter.setBackgroundResource(R.drawable.tab_accent_chooser_left_selected);
                llGpsCenter.setBackground(null);
                txtMapCenter.setTextColor(Color.WHITE);
                imgMapCenter.setColorFilter(Color.WHITE);
                txtGpsCenter.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                imgGpsCenter.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }
        }
    }


    /**
     * Card holder with no child views until updateLayout inflates one.
     */
    public static class CommunityViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;
        public ImageView imgBackground;
        public ImageView imgIcon;
        public TextView txtName;
        public TextView txtRegion;
        public LinearLayout llDistance;
        public TextView txtDistance;
        private ImageView imgLocationIcon;
        public ImageButton imbMore;
        public Community listObject;
        public TextView txtMoreInfo;
        private onDiscoverListener mDiscoverListener;

        public CommunityViewHolder(View itemView, DiscoverRecyclerViewAdapter parent) {
            super(itemView);
            viewGroup = itemView;
            itemView.setOnClickListener(this);
            mListener = parent.mListener;
            mDiscoverListener = parent.mDiscoverListener;
        }

        /**
         * Every click first reports onItemClicked, and a click on the more button also calls
         * onOptionButtonClicked.
         */
        @Override
        public void onClick(View v) {
            if(mListener != null) {
                mListener.onItemClicked(this);
            }

            if(v == imbMore && mDiscoverListener != null) {
                mDiscoverListener.onOptionButtonClicked(this);
            }

        }

        /**
         * Clears the wrapper and inflates the given layout into it; inflate with a root returns
         * that root, so every lookup searches the new children. A field whose id the layout lacks,
         * such as txtMoreInfo or imbMore, ends up null.
         */
        public void updateLayout(int layoutResource) {

            ViewGroup group = (ViewGroup)viewGroup;
            group.removeAllViews();

            View itemView = LayoutInflater.from(App.getApplication()).inflate(layoutResource, group);


            imgIcon = itemView.findViewById(R.id.imgLogoIcon);
            imgBackground = itemView.findViewById(R.id.imgBackground);
            txtName = itemView.findViewById(com.fenvelin.universal.R.id.txtName);
            txtRegion = itemView.findViewById(R.id.txtRegion);
            txtDistance = itemView.findViewById(R.id.txtDistance);
            llDistance = itemView.findViewById(R.id.llDistance);
            imbMore = itemView.findViewById(R.id.imbMore);
            imgLocationIcon = ((ViewGroup) viewGroup).findViewById(R.id.imgLocationIcon);

            if(itemView.findViewById(com.fenvelin.libs.ui.R.id.txtMoreInfo) != null) {
                txtMoreInfo = itemView.findViewById(com.fenvelin.libs.ui.R.id.txtMoreInfo);
            } else {
                txtMoreInfo = null;
            }

            // The card and the more button are optional in a layout, so listeners are attached
            // only when they are found.
            CardView cardView = itemView.findViewById(R.id.cardView);
            if(cardView != null) {
                cardView.setOnClickListener(this);
            }
            if(imbMore != null) {
                imbMore.setOnClickListener(this);
            }
        }
    }

    /**
     * Holder for the VIEW_MORE row that inflates the "more" layout; onCreateViewHolder
     * creates it for VIEW_MORE rows.
     */
    public static class MoreViewHolder extends ViewHolder implements View.OnClickListener  {
        public View viewGroup;
        private OnRecyclerViewItemClickListener mListener;
        private onDiscoverListener mDiscoverListener;

        /**
         * The row takes clicks itself, but its onClick does nothing.
         */
        public MoreViewHolder(View itemView, DiscoverRecyclerViewAdapter parent) {
            super(itemView);
            viewGroup = itemView;
            itemView.setOnClickListener(this);
            mListener = parent.mListener;
            mDiscoverListener = parent.mDiscoverListener;

            LayoutInflater inflater = LayoutInflater.from(App.getApplication());
            inflater.inflate(R.layout.item_showcase_more, (ViewGroup) itemView, true);

        }

        @Override
        public void onClick(View v) {
        }
    }

}
