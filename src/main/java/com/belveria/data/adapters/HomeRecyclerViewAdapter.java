/*
 * Lays out a RecyclerView list as header rows followed by news articles. The header rows come in a
 * fixed order: always a QR-code row, then optional SD-card, not-logged-on and fit-app rows. When
 * ads are on, an ad row goes before each article whose index i satisfies (i - mAdOffset) % 3 == 0.
 * getItemViewType, getItemCount, getHeaderCount and getAdViewIndex each recompute this layout from
 * the same flags and mData, so they must stay in step. Header holders forward their button clicks
 * to OnHomeEventListener. Ad views are kept in mCachedAdViews: addItems builds them, getItemCount
 * tops them up, and setItems detaches and drops them.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.google.android.gms.ads.AdView;
import com.belveria.data.NewsfeedArticle;

import java.util.ArrayList;

public class HomeRecyclerViewAdapter extends NewsfeedRecyclerViewAdapter implements QueryableAdapter, PaginableAdapter, LiveAdapter {

    /**
     * Both listeners are copied by each header holder's constructor, so setting them after holders
     * exist leaves those holders with the old values; set them before the list first binds.
     */
    private OnRecyclerViewItemClickListener mListener = null;
    private OnHomeEventListener mHomeEventListener = null;

    /**
     * Each flag adds one header row; a change needs a full refresh, as the setters do, because
     * every later row shifts.
     */
    private boolean mWarnSDCard = false;
    private boolean mNotLoggedOn = false;
    private boolean mDisplayFitAppInfo = false;

    /**
     * onCreateViewHolder tests these before the inherited VIEW_AD, so none of them may equal
     * VIEW_AD or VIEW_NEWSFEED.
     */
    private static final int VIEW_SDCARD = 0;
    private static final int VIEW_BLANK = -1;
    private static final int VIEW_SCAN_QRCODE = 4;
    private static final int VIEW_NOT_LOGGED_ON = 2;
    private static final int VIEW_FIT_APP_INFO = 5;

    /**
     * Clicks on the row itself reach onClick but match neither button, so only confirm (true) and
     * dismiss (false) are reported.
     */
    public static class SDCardViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        private OnRecyclerViewItemClickListener mListener;
        private OnHomeEventListener mHomeEventListener;
        public Button btnConfirm, btnDismiss;
        public SDCardViewHolder(View view, HomeRecyclerViewAdapter parent)  {
            super(view);
            viewGroup = view;
            viewGroup.setOnClickListener(this);
            mListener = parent.mListener;
            mHomeEventListener = parent.mHomeEventListener;
            btnConfirm = viewGroup.findViewById(R.id.btnConfirm);
            btnDismiss = viewGroup.findViewById(R.id.btnDismiss);
            btnConfirm.setOnClickListener(this);
            btnDismiss.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            if(mHomeEventListener != null) {
                if(view == btnConfirm || view == btnDismiss) {
                    if(view == btnConfirm) mHomeEventListener.onSDCardChangeClicked(this, true);
                    else mHomeEventListener.onSDCardChangeClicked(this, false);
                }
            }
        }
    }

    /**
     * Only the login button reports; a click elsewhere on the row is ignored.
     */
    public static class NotLoggedOnViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public Button btnLogin;
        private OnRecyclerViewItemClickListener mListener;
        private OnHomeEventListener mHomeEventListener;
        public NotLoggedOnViewHolder(View view, HomeRecyclerViewAdapter parent)  {
            super(view);
            viewGroup = view;
            viewGroup.setOnClickListener(this);
            mListener = parent.mListener;
            mHomeEventListener = parent.mHomeEventListener;
            btnLogin = viewGroup.findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            if(mHomeEventListener == null) return;
            if(view == btnLogin) mHomeEventListener.onLoginButtonClicked(this);
        }
    }

    /**
     * Reports enable as true and dismiss as false through onFitAppButtonClicked; other clicks on
     * the row are ignored.
     */
    public static class FitAppInfoViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public Button btnEnable, btnDismiss;
        private OnRecyclerViewItemClickListener mListener;
        private OnHomeEventListener mHomeEventListener;
        public FitAppInfoViewHolder(View view, HomeRecyclerViewAdapter parent)  {
            super(view);
            viewGroup = view;
            viewGroup.setOnClickListener(this);
            mListener = parent.mListener;
            mHomeEventListener = parent.mHomeEventListener;
            btnEnable = viewGroup.findViewById(R.id.btnEnable);
            btnDismiss = viewGroup.findViewById(R.id.btnDismiss);
            btnEnable.setOnClickListener(this);
            btnDismiss.setOnClickListener(this);

            PlatformSpecificUtils.getFitnessProvider();
        }
        @Override
        public void onClick(View view) {
            if(mHomeEventListener == null) return;
            if(view == btnEnable || view == btnDismiss) {
                if (view == btnEnable) mHomeEventListener.onFitAppButtonClicked(this, true);
                else mHomeEventListener.onFitAppButtonClicked(this, false);

            }
        }
    }

    /**
     * Has no buttons, so a click anywhere on the row reports onScanQRCodeClicked.
     */
    public static class SCanQRCodeViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        private OnRecyclerViewItemClickListener mListener;
        private OnHomeEventListener mHomeEventListener;
        public SCanQRCodeViewHolder(View view, HomeRecyclerViewAdapter parent)  {
            super(view);
            viewGroup = view;
            viewGroup.setOnClickListener(this);
            mListener = parent.mListener;
            mHomeEventListener = parent.mHomeEventListener;
        }
        @Override
        public void onClick(View view) {
            if(mHomeEventListener == null) return;
            mHomeEventListener.onScanQRCodeClicked(this);
        }
    }

    public HomeRecyclerViewAdapter(Context context, ArrayList<NewsfeedArticle> data) {
        super(context, data);
    }

    /**
     * Showing or hiding a header row moves every following row, so the whole list is refreshed
     * rather than one row being inserted or removed.
     */
    public void setWarnSDCard(boolean show) {
        mWarnSDCard = show;
        notifyDataSetChanged();
    }

    public void setNotLoggedOn(boolean show) {
        mNotLoggedOn = show;
        notifyDataSetChanged();
    }

    /**
     * Turning ads on or off adds or removes an ad row before every third article, so all positions
     * after the headers change.
     */
    @Override
    public void setDisplayAds(boolean displayAds) {
        mDisplayAds = displayAds;
        notifyDataSetChanged();
    }

    public void setDisplayFitAppInfo(boolean displayFitAppInfo) {
        mDisplayFitAppInfo = displayFitAppInfo;
        notifyDataSetChanged();
    }

    @Override
    public void setItems(ArrayList<NewsfeedArticle> items) {
        // Any ad view that is still attached is taken out of its host, which must be a
        // FrameLayout, before the cache is dropped. getItemCount then builds fresh ad views for
        // the new data.
        for(int i=0; i<mCachedAdViews.size(); i++) {
            AdView view = mCachedAdViews.get(i);
            if(view.getParent() != null) {
                ((FrameLayout) view.getParent()).removeAllViews();
            }
        }
        mCachedAdViews = new ArrayList<>();
        super.setItems(items);
    }

    @Override
    public void addItems(ArrayList items) {
        // This insert position counts the header rows and, when ads are on, the ad rows already
        // shown, so the notified range starts at the first new row.
        int adCountBefore = getAdCountForDataSize(mData.size());
        // For example, with only the QR-code header, 4 articles, ads on and adCountBefore 2, the
        // first new row is at 1 + 4 + 2 = 7.
        int startPosition = getHeaderCount() + mData.size();
        if(mDisplayAds) startPosition += adCountBefore;
        mData.addAll(items);
        // Ad rows count toward the inserted range only when ads are shown, but ad views for the
        // new slots are built either way.
        int adCountNow = getAdCountForDataSize(mData.size());
        this.notifyItemRangeInserted(startPosition, items.size() + (mDisplayAds ? adCountNow - adCountBefore : 0));
        // A failed build is skipped and leaves the cache short; getItemCount tops it up on a later
        // call.
        for(int i=adCountBefore; i<adCountNow; i++) {
            try {
                AdView view = buildAdView();
                mCachedAdViews.add(view);
            } catch(Throwable t) {

            }
        }
    }

    @Override
    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public void setOnHomeEventListener(OnHomeEventListener homeEventListener) {
        mHomeEventListener = homeEventListener;
    }

    /**
     * Each callback receives the clicked holder; the boolean is true for the confirm or enable
     * button and false for dismiss.
     */
    public interface OnHomeEventListener {
        void onSDCardChangeClicked(ViewHolder holder, boolean confirm);
        void onLoginButtonClicked(ViewHolder holder);
        void onScanQRCodeClicked(ViewHolder viewHolder);
        void onFitAppButtonClicked(ViewHolder viewHolder, boolean enabled);
    }


    /**
     * Any type that matches none of the header or ad types gets an article row, so a new row type
     * needs its own branch here.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if(viewType == VIEW_SDCARD) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_showcase_sdcard, parent, false);
            SDCardViewHolder vh = new SDCardViewHolder(v, this);
            return vh;
        }

        if(viewType == VIEW_SCAN_QRCODE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_scan_qrcode, parent, false);
            SCanQRCodeViewHolder vh = new SCanQRCodeViewHolder(v, this);
            return vh;
        }

        if(viewType == VIEW_NOT_LOGGED_ON) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_showcase_not_logged_on, parent, false);
            NotLoggedOnViewHolder vh = new NotLoggedOnViewHolder(v, this);
            return vh;
        }

        if(viewType == VIEW_FIT_APP_INFO) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_showcase_fitapp_info, parent, false);
            FitAppInfoViewHolder vh = new FitAppInfoViewHolder(v, this);
            return vh;
        }

        if(viewType == VIEW_AD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_showcase_ad, parent, false);
            AdViewHolder vh = new AdViewHolder(v);
            return vh;
        }

        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_newsfeed_article, parent, false);
        NewsfeedViewHolder vh = new NewsfeedViewHolder(v, this);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Header rows have fixed layouts and need no binding.
        int viewType = getItemViewType(position);
        if(viewType == VIEW_SDCARD) {
            return;
        }
        if(viewType == VIEW_SCAN_QRCODE) {
            return;
        }
        if(viewType == VIEW_NOT_LOGGED_ON) {
            return;
        }
        if(viewType == VIEW_FIT_APP_INFO) {
            return;
        }
        if(viewType == VIEW_AD) {
            // The ad index is the number of ad slots before this row.
            setupAdSlot((AdViewHolder)holder, getAdViewIndex(position));

            return;
        }

        // This offset past the header rows still counts the ad rows before it when ads are shown,
        // so it goes through getViewIndexWithoutAds before setupNewsfeedHolder.
        int pos = position - getHeaderCount();
        int posCorrected;
        if(mDisplayAds) posCorrected = getViewIndexWithoutAds(pos);
        else posCorrected = pos;

        setupNewsfeedHolder(holder, posCorrected);
    }

    /**
     * The whole row list is rebuilt on each call, so the cost grows with mData. With mAdOffset 0,
     * 4 articles, ads on and only the QR-code header, the rows are QR, ad, article, article,
     * article, ad, article, so position 5 is VIEW_AD. A position past the end makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    @Override
    public int getItemViewType(int position) {
        ArrayList<Integer> displayPosition = new ArrayList<>();
        displayPosition.add(VIEW_SCAN_QRCODE);
        if(mWarnSDCard) displayPosition.add(VIEW_SDCARD);
        if(mNotLoggedOn) displayPosition.add(VIEW_NOT_LOGGED_ON);
        if(mDisplayFitAppInfo) displayPosition.add(VIEW_FIT_APP_INFO);
        for(int i=0; i<mData.size(); i++) {
            // Java's % keeps the sign, so an article with i below mAdOffset gets an ad only when
            // the difference is a multiple of 3.
            if(((i - mAdOffset) % 3 == 0) && mDisplayAds) displayPosition.add(VIEW_AD);
            displayPosition.add(VIEW_NEWSFEED);
        }
        int i = displayPosition.get(position);
        return i;
    }


    public void update() {
        // The article and ad rows are refreshed: they are the last rows, after the header rows.
        int rows = mData.size() + (mDisplayAds ? getAdCountForDataSize(mData.size()) : 0);
        // The start equals getHeaderCount only while getAdCountForDataSize agrees with the slot
        // count in getItemCount.
        notifyItemRangeChanged(getItemCount() - rows, rows);
    }


    @Override
    public int getItemCount() {
        int offset = getHeaderCount();
        int adCount = 0;
        if(mDisplayAds) {
            // Slots are counted as in getItemViewType. For 7 articles with mAdOffset 0 the slots
            // are at 0, 3 and 6, so with one header the count is 7 + 1 + 3 = 11.
            for (int i = 0; i < mData.size(); i++) {
                if ((i - mAdOffset) % 3 == 0) adCount++;
            }
            // The ad cache is filled lazily here, and a short cache is topped up to the number of
            // ad slots.
            if (mCachedAdViews.size() < adCount) {
                for(int i=mCachedAdViews.size(); i<adCount; i++) {
                    // A failed build is skipped; since the cache stays short, the next call tries
                    // again.
                    try {
                        AdView view = buildAdView();
                        mCachedAdViews.add(view);
                    } catch(Throwable t) {

                    }
                }
            }
        }
        return mData.size() + offset + adCount;
    }

    /**
     * Header rows: 1 for the QR-code row, plus 1 each for the SD card, not-logged-on and fit-app
     * rows. For example, with SD card and fit-app shown the count is 3.
     */
    private int getHeaderCount() {
        int count = 1;
        if(mWarnSDCard) count = 2;
        if(mNotLoggedOn) count++;
        if(mDisplayFitAppInfo) count++;
        return count;
    }

    @Override
    public void flagNewDataAvailable() {

    }

    @Override
    protected int getAdViewIndex(int position) {
        // Unlike onBindViewHolder, this always goes through getViewIndexWithoutAds, because this
        // class calls it only for ad rows. With mAdOffset 0, a corrected position of 3 counts only
        // the slot at 0, giving index 1, the second ad.
        int pos = position - getHeaderCount();

        int posCorrected = getViewIndexWithoutAds(pos);

        int index = 0;
        for(int i=0; i<posCorrected; i++) {
            if((i - mAdOffset) % 3 == 0) index++;
        }
        return index;
    }
}
