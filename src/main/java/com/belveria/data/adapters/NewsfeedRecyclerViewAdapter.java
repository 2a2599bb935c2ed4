/*
 * Feeds a RecyclerView with newsfeed articles and, when ads are on, puts ad slots between them.
 * With mAdOffset at 1, an ad sits before data indices 1, 4, 7 and so on. getItemViewType,
 * getItemCount, getViewIndexWithoutAds, getAdViewIndex and getAdCountForDataSize must all follow
 * that same pattern, because together they map adapter positions to articles and to cached ads.
 * Each AdView is built once into mCachedAdViews and then moved into whichever ad holder is bound.
 * Article holders show the owner, a relative time, styling by type, a content view built by the
 * article and one button per action, and they pass clicks on to the listeners.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belveria.data.Community;
import com.belveria.data.NewsfeedAction;
import com.belveria.data.NewsfeedArticle;
import com.belveria.pricing.GoogleAdLoader;
import com.belveria.ui.transform.SquareRoundedCornersTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

/**
 * {@link RecyclerView.Adapter} that can display a {@link NewsfeedRecyclerViewAdapter.ViewHolder}
 */
public class NewsfeedRecyclerViewAdapter extends RecyclerView.Adapter<NewsfeedRecyclerViewAdapter.ViewHolder> implements  QueryableAdapter, PaginableAdapter, LiveAdapter {

    protected Context mContext;
    /**
     * Backing list held by reference, so addItems appends to the very list given to the
     * constructor or to setItems.
     */
    protected ArrayList<NewsfeedArticle> mData;
    /**
     * Holders copy this when they are created, so a later setListener call reaches only holders
     * created after it.
     */
    protected OnRecyclerViewItemClickListener mListener = null;
    /**
     * Action buttons read this field at click time, but holders keep the copy they took when
     * created.
     */
    private OnNewsfeedActionListener mShowcaseListener = null;
    /**
     * When false there are no ad slots and adapter positions equal data indices.
     */
    protected boolean mDisplayAds = false;

    protected static final int VIEW_NEWSFEED = 1;
    protected static final int VIEW_AD = 3;

    /**
     * One AdView per ad slot, in slot order, so entry k shows in the k-th ad slot; entries are
     * only ever appended.
     */
    protected ArrayList<AdView> mCachedAdViews;
    /**
     * Ad slots are the data indices i where (i - mAdOffset) % 3 == 0; Java's % keeps the sign, so
     * index 0 gives -1 and never gets an ad.
     */
    protected int mAdOffset = 1;

    public NewsfeedRecyclerViewAdapter(Context context, ArrayList<NewsfeedArticle> items) {
        mContext = context;
        mData = items;
        mCachedAdViews = new ArrayList<>();
    }

    /**
     * Turning ads on or off shifts every position after the first slot, so the whole list is
     * refreshed.
     */
    public void setDisplayAds(boolean displayAds) {
        mDisplayAds = displayAds;
        notifyDataSetChanged();
    }

    /**
     * The ad cache is kept, so ad views built for the old list are reused for the new one.
     */
    public void setItems(ArrayList<NewsfeedArticle> items) {
        mData = items;
        notifyDataSetChanged();
    }

    @Override
    public ArrayList getItems() {
        return mData;
    }

    @Override
    public void addItems(ArrayList items) {
        int beforeSize = mData.size();
        // Counting ad slots before and after the append tells how many new slots appear and how
        // many ad views to build.
        int beforeAds = getAdCountForDataSize(mData.size());
        mData.addAll(items);
        int afterAds = getAdCountForDataSize(mData.size());
        // Add new ads
        for(int i = beforeAds; i < afterAds; i++) {
            // A view that fails to build is dropped, leaving the cache short; getItemCount tries
            // again to fill it up.
            try {
                mCachedAdViews.add(buildAdView());
            } catch (Throwable e) {

            }
        }
        // With ads on, the range is given in adapter positions and includes the new ad slots.
        if(mDisplayAds) {
            // With 4 articles (one ad, 5 positions) and 3 added, slots go from 1 to 2, so
            // positions 5 to 8 are announced, starting with the new ad before article 4.
            notifyItemRangeInserted(beforeSize + beforeAds, items.size() + afterAds - beforeAds);
        } else {
            notifyItemRangeInserted(beforeSize, items.size());
        }
    }

    public void setListener(OnRecyclerViewItemClickListener listener)
    {
        mListener = listener;
    }

    public void setOnNewsfeedActionListener(OnNewsfeedActionListener listener)
    {
        mShowcaseListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder = null;
        if(viewType == VIEW_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_showcase_ad, parent, false);
            holder = new AdViewHolder(view);
        } else {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_newsfeed_article, parent, false);
            holder = new NewsfeedViewHolder(v, this);
        }
        return holder;
    }

    /** Shows the cached ad view of the slot; a slot whose view is not in mCachedAdViews is left empty. */
    protected void setupAdSlot(AdViewHolder holder, int adIndex) {
        if(adIndex < mCachedAdViews.size()) {
            holder.setupAd(mCachedAdViews.get(adIndex));
        } else {
            holder.frameLayout.removeAllViews();
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // An ad position picks its cache entry by counting the slots before it, and an article
        // position is shifted back by the ads before it to find its data index.
        if(getItemViewType(position) == VIEW_AD) {
            setupAdSlot((AdViewHolder) holder, getAdViewIndex(position));
        } else {
            int dataPosition = mDisplayAds ? getViewIndexWithoutAds(position) : position;
            setupNewsfeedHolder(holder, dataPosition);
        }
    }

    protected void setupNewsfeedHolder(ViewHolder holder, int position) {
        // The cast holds because only VIEW_NEWSFEED positions reach this method.
        final NewsfeedViewHolder vh = (NewsfeedViewHolder)holder;

        NewsfeedArticle article = mData.get(position);
        // Stored on the holder so click callbacks can reach the bound article.
        vh.listObject = article;

        String strTime ="";

        long time = mData.get(position).getTime();
        long currentTime = new Date().getTime();
        // Milliseconds since the article time; a negative value means the time is in the future.
        long ago = currentTime - time;

        // Up to one hour ahead counts as now and shows the moments text; beyond that it shows the
        // in-the-future text. For example, 30 minutes ahead gives -1800000 (moments) and 2 hours
        // ahead gives -7200000.
        if(ago >= -3600000)
        {
            if(ago < 0)
            {
                strTime = mContext.getString(R.string.moments);
            }
            else
            {
                DurationFormatter durationFormatterAgo = new DurationFormatter (7, Locale.getDefault());
                // The formatter takes seconds; an empty result shows the moments text instead of
                // an empty ago phrase.
                strTime = durationFormatterAgo.format(ago / 1000);

                if(strTime.equals(""))
                    strTime = mContext.getString(R.string.moments);
                else
                    strTime = mContext.getString(R.string.ago, strTime);
            }
        }
        else
        {
            strTime = mContext.getString(R.string.inthefuture);
        }

        // Both branches set the visibility of both rows, because a recycled holder may still show
        // the other layout.
        if(mData.get(position).getOwner()!=null)
        {
            vh.llOperator.setVisibility(View.VISIBLE);
            vh.llTime.setVisibility(View.GONE);
            vh.txtUser.setText(mData.get(position).getOwner().getName());

            // Community icons get 8dp rounded square corners, and other owners get a round crop.
            if(mData.get(position).getOwner() instanceof Community)
            {
                Picasso.with(mContext).
                        load(Uri.parse(mData.get(position).getOwner().getIconUrl())).
                        placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).
                        transform(new SquareRoundedCornersTransform(DPI.toPixels(8))).
                        into(vh.imgOwnerIcon);
            }
            else
            {
                Picasso.with(mContext).
                        load(Uri.parse(mData.get(position).getOwner().getIconUrl())).
                        placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).
                        transform(new RoundTransform()).
                        into(vh.imgOwnerIcon);
            }


            if(mData.get(position).getOwner() instanceof Community)
            {
                vh.txtTime.setText(mContext.getString(R.string.community)+" • "+strTime);
            }
            else
            {
                // An owner with ID -1 is labelled as the app rather than as a user.
                if(mData.get(position).getOwner().getID() == -1)
                    vh.txtTime.setText(mContext.getString(R.string.app)+" • "+strTime);
                else
                    vh.txtTime.setText(mContext.getString(R.string.user)+" • "+strTime);
            }

            // The type icon's top margin depends on whether the owner row is shown: 54dp with it,
            // 17dp without.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.imgTypeIcon.getLayoutParams();
            params.topMargin = DPI.toPixels(54);
            vh.imgTypeIcon.setLayoutParams(params);
        }
        else
        {
            vh.llOperator.setVisibility(View.GONE);
            vh.llTime.setVisibility(View.VISIBLE);
            vh.llTime.setText(StringUtils.capitalize(strTime));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.imgTypeIcon.getLayoutParams();
            params.topMargin = DPI.toPixels(17);
            vh.imgTypeIcon.setLayoutParams(params);
        }


        // Every branch sets both the background and the tint, so nothing carries over from the
        // article a recycled holder showed before. POI types clear the tint, TRAIL types take the
        // primary colour, and WEATHER and unknown types get white.
        if(mData.get(position).getType().equals("WEATHER"))
        {
            vh.rlTheme.setBackgroundResource(R.drawable.img_weather_rainy);
            vh.imgTypeIcon.setColorFilter(0xFFFFFFFF);
        }
        else if(mData.get(position).getType().equals("POI_TO_DISCOVER"))
        {
            vh.rlTheme.setBackground(null);
            vh.imgTypeIcon.setColorFilter(null);
        }
        else if(mData.get(position).getType().equals("POI_ADDED"))
        {
            vh.rlTheme.setBackground(null);
            vh.imgTypeIcon.setColorFilter(null);
        }
        else if(mData.get(position).getType().equals("TRAIL_TO_DISCOVER"))
        {
            vh.rlTheme.setBackground(null);
            vh.imgTypeIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
        }
        else if(mData.get(position).getType().equals("TRAIL_ADDED"))
        {
            vh.rlTheme.setBackground(null);
            vh.imgTypeIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
        }
        else
        {
            vh.rlTheme.setBackground(null);
            vh.imgTypeIcon.setColorFilter(0xFFFFFFFF);
        }

        int color = mData.get(position).getThemedColor();

        vh.separator.setBackgroundColor(color);
        // mutate() keeps the colour change from reaching other views that share this drawable's
        // state; the cast expects the icon background to be a GradientDrawable.
        GradientDrawable bgShape = (GradientDrawable)vh.imgTypeIcon.getBackground().mutate();
        bgShape.setColor(color);
        vh.imgTypeIcon.setBackground(bgShape);

        vh.imgTypeIcon.setImageResource(mData.get(position).getTypeIconResource());

        // Old content is removed first, because the holder may have shown another article.
        vh.viewContent.removeAllViews();
        View content = vh.listObject.buildContentView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vh.viewContent.addView(content, params);


        // With no actions, both the separator and the button row are hidden.
        if(vh.listObject.getActions().isEmpty())
        {
            vh.sepActions.setVisibility(View.GONE);
            vh.flwActions.setVisibility(View.GONE);
        }
        else
        {
            vh.sepActions.setVisibility(View.VISIBLE);
            vh.flwActions.setVisibility(View.VISIBLE);
            // Buttons from the previous binding are cleared before the current actions are added.
            vh.flwActions.removeAllViews();
            for(int i = 0; i < vh.listObject.getActions().size(); i++)
            {
                final NewsfeedAction action = vh.listObject.getActions().get(i);
                Uri uri = action.getUri();

                String name = action.getName();

                Button btn = new Button(mContext, null, com.fenvelin.libs.R.attr.buttonBarButtonStyle);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                btn.setText(name);

                // Passes the holder and its action to the adapter's listener, which is looked up
                // when the button is clicked.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mShowcaseListener!=null)
                            mShowcaseListener.onNewsfeedActionClicked(vh, action);
                    }
                });
                vh.flwActions.addView(btn);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Rebuilds the whole type list on every call, adding an ad entry before each ad-slot index
        // and then its article entry. For example, 5 articles with ads give article, ad, article,
        // article, article, ad, article.
        ArrayList<Integer> viewTypes = new ArrayList<>();
        for(int i = 0; i < mData.size(); i++) {
            if((i - mAdOffset) % 3 == 0 && mDisplayAds) {
                viewTypes.add(VIEW_AD);
            }
            viewTypes.add(VIEW_NEWSFEED);
        }
        return viewTypes.get(position);
    }

    @Override
    public void flagNewDataAvailable() {

    }

    public void update()
    {
        // Rebinds positions 0 to mData.size()-1, so relative times and the other fields are
        // computed again.
        notifyItemRangeChanged(0, mData.size());
    }

    @Override
    public int getItemCount() {
        int adCount = 0;
        if(mDisplayAds) {
            for (int i = 0; i < mData.size(); i++) {
                if ((i - mAdOffset) % 3 == 0) {
                    adCount++;
                }
            }
            // The cache is filled lazily on a count with ads on, and a short cache is topped up
            // to the number of ad slots.
            if(mCachedAdViews.size() < adCount) {
                // Build the missing ads
                for(int i = mCachedAdViews.size(); i < adCount; i++) {
                    try {
                        mCachedAdViews.add(buildAdView());
                    } catch (Throwable e) {

                    }
                }
            }
        }
        // Adapter length: every article plus one position per ad slot, whether or not its view
        // could be built.
        return mData.size() + adCount;
    }

    protected AdView buildAdView() {
        // The unit id cycles with the cache size: the 1st, 4th, 7th ads use the first id, the 2nd,
        // 5th use the second, and the 3rd, 6th use the third. Since size % 3 is always 0, 1 or 2,
        // the initial value is always replaced.
        int adCount = mCachedAdViews.size() %3;
        String unitId = "ad.sitytrailv2.world.android.home.newsfeed3";
        switch (adCount) {
            case 0:
                unitId = "ad.sitytrailv2.world.android.home.newsfeed1";
                break;
            case 1:
                unitId = "ad.sitytrailv2.world.android.home.newsfeed2";
                break;
            case 2:
                unitId = "ad.sitytrailv2.world.android.home.newsfeed3";
                break;
        }
        AdView adView = new AdView(getContext());
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setBackgroundColor(Color.WHITE);

        GoogleAdLoader.instance().loadAd(adView, unitId);
        return adView;
    }

    protected int getAdViewIndex(int viewIndex) {
        // Finds the data index the ad sits before, then counts the slots below it. For example,
        // position 5 maps to data index 4, and only index 1 below it is a slot, so cache index 1
        // is used.
        int noAdIndex = getViewIndexWithoutAds(viewIndex);
        int adIndex = 0;
        for(int i = 0; i < noAdIndex; i++) {
            if((i - mAdOffset) % 3 == 0) {
                adIndex++;
            }
        }
        return adIndex;
    }

    protected int getViewIndexWithoutAds(int viewIndex) {
        if(!mDisplayAds) {
            return viewIndex;
        }
        int insertedAds = 0;
        // Walks the positions with a counter that starts at 3 - mAdOffset; each time it reaches a
        // non-zero multiple of 3, one ad has been passed and the counter restarts. With offset 1,
        // position 2 has passed one ad and maps to 1, and position 6 has passed two and maps to 4.
        int i = 3 - mAdOffset;
        for(int j = 0; j < viewIndex; j++) {
            if(i != 0 && i % 3 == 0) {
                insertedAds++;
                i = -1;
            }
            i++;
        }
        return viewIndex - insertedAds;
    }

    protected int getAdCountForDataSize(int dataSize) {
        int adCount = 0;
        for(int i = 0; i < dataSize; i++) {
            // For the 0 to 2 range of mAdOffset this matches the slot rule (i - mAdOffset) % 3 ==
            // 0; with offset 1, sizes 1, 2 and 5 give 0, 1 and 2 ads.
            if(i % (3) == mAdOffset) {
                adCount++;
            }
        }
        return adCount;
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);

        }
    }

    public static class AdViewHolder extends ViewHolder implements View.OnClickListener {
        /**
         * Frame that hosts the cached AdView for this slot.
         */
        FrameLayout frameLayout;
        boolean isLoaded;

        public AdViewHolder(View view) {
            super(view);
            frameLayout = view.findViewById(R.id.flAd);
        }

        /**
         * A View can have only one parent, so the shared AdView is first taken out of the holder
         * that showed it before; the cast expects that parent to be an ad frame.
         */
        public void setupAd(AdView adView) {
            frameLayout.removeAllViews();
            if(adView.getParent() != null) {
                ((FrameLayout) adView.getParent()).removeAllViews();
            }
            frameLayout.addView(adView);

        }

        @Override
        public void onClick(View view) {

        }
    }


    public static class NewsfeedViewHolder extends ViewHolder implements View.OnClickListener {


        public View viewGroup;

        public NewsfeedArticle listObject;
        public View separator;
        public View rlTheme;
        public ImageView imgTypeIcon;
        public TextView txtUser;
        public TextView txtTime;
        public TextView txtTitle;
        public TextView txtContent;
        public FrameLayout viewContext;
        public FrameLayout viewContent;
        public ImageView imgOwnerIcon;
        public LinearLayout llOperator;
        public TextView llTime;
        public FlowLayout flwActions;
        public View sepActions;
        public ImageButton imbMore;

        private OnRecyclerViewItemClickListener mListener;

        private OnNewsfeedActionListener mShowcaseListener;

        /**
         * Clicks are taken only on the content frame and the owner row; both listeners are copied
         * from the adapter now.
         */
        public NewsfeedViewHolder(View view, NewsfeedRecyclerViewAdapter recyclerViewAdapter) {
            super(view);

            viewGroup = view;

            mListener = recyclerViewAdapter.mListener;
            mShowcaseListener = recyclerViewAdapter.mShowcaseListener;

            separator = view.findViewById(R.id.separatorNewsfeed);
            rlTheme = view.findViewById(R.id.rlTheme);
            imgTypeIcon = (ImageView)view.findViewById(R.id.imgTypeIcon);
            txtUser = (TextView)view.findViewById(R.id.txtOwnerName);
            txtTime = (TextView) view.findViewById(R.id.txtOwnerType);
            txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            txtContent = (TextView)view.findViewById(R.id.txtContent);
            viewContext = (FrameLayout) view.findViewById(R.id.viewContext);
            viewContent = (FrameLayout) view.findViewById(R.id.viewContent);
            viewContent.setOnClickListener(this);
            imgOwnerIcon = (ImageView)view.findViewById(R.id.imgOwnerIcon);
            llOperator = (LinearLayout) view.findViewById(R.id.llOperator);
            llOperator.setOnClickListener(this);
            llTime = (TextView)view.findViewById(R.id.llTime);
            flwActions = (FlowLayout)view.findViewById(R.id.flwActions);
            sepActions = view.findViewById(R.id.sepActions);
        }

        @Override
        public void onClick(View view) {
            // Owner row clicks go to onAuthorClicked, and content clicks go to the generic
            // listener and then to onNewsfeedClicked.
            if(view == llOperator) {
                if(mShowcaseListener != null)
                    mShowcaseListener.onAuthorClicked(this);
                return;
            }

            if(view == imbMore) {
                if(mShowcaseListener != null)
                    mShowcaseListener.onNewsfeedOptionClicked(this);
                return;
            }

            if(view == viewContent)
            {
                if(mListener!=null)
                    mListener.onItemClicked(this);

                if(mShowcaseListener != null)
                    mShowcaseListener.onNewsfeedClicked(this);
                return;
            }
        }
    }

    /**
     * Callbacks from article holders; each one receives the holder, so the receiver can read its
     * listObject.
     */
    public interface OnNewsfeedActionListener {
        void onNewsfeedExpand(ViewHolder holder);
        void onNewsfeedClicked(ViewHolder holder);
        void onAuthorClicked(ViewHolder holder);
        void onNewsfeedOptionClicked(ViewHolder holder);
        void onNewsfeedActionClicked(ViewHolder holder, NewsfeedAction action);
    }

}
