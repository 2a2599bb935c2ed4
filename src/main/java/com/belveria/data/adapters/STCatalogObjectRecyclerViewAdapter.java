/*
 * Feeds a RecyclerView with a list of trails and places and, when ads are enabled, puts a cached
 * AdView row before data items 1, 5, 9 and so on with the default spacing. getItemCount counts
 * those ad slots and fills the ad cache on first use. getItemViewType rebuilds the sequence of row
 * types, and onBindViewHolder turns an adapter position back into a data index before filling a
 * trail or place row. The URI-based update methods find an item by numeric ID, change it, and map
 * its data index back to an adapter position so only that row refreshes. Each holder copies the
 * row and download listeners from the adapter when it is created, so the listeners must be set
 * before any rows are built.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.compat.RatingBarCompat;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.libs.util.android.ResourceUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belveria.data.Category;
import com.belveria.data.Criteria;
import com.belveria.data.CriteriaText;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.Trail;
import com.belveria.data.TrailRouteMode;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.support.SmartPicasso;
import com.belveria.location.LocationReference;
import com.belveria.pricing.GoogleAdLoader;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.ui.views.DownloadButton;
import com.belveria.ui.views.SmallStatView;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.DownloadButtonHelper;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Serves QueryableAdapter and PaginableAdapter through setItems, addItems and getItems. mData is
 * the caller's list itself, so addItems also grows that list.
 */
public class STCatalogObjectRecyclerViewAdapter
        extends RecyclerView.Adapter<STCatalogObjectRecyclerViewAdapter.ViewHolder>
        implements
        QueryableAdapter,
        PaginableAdapter {
    /**
     * View type codes returned by getItemViewType. Trails and places inflate different layouts, so
     * a recycled holder only ever binds objects of its own kind.
     */
    private static final int VIEW_CATALOG_OBJECT_TRAIL = 2;
    private static final int VIEW_CATALOG_OBJECT_PLACE = 3;

    /**
     * Ad rows use their own view type. The default of four places one ad in each run of four data
     * items.
     */
    private static final int VIEW_AD = 1;
    private static final int DEFAULT_NUMBER_OF_ADS_PER_PAGE = 4;

    private Context mContext;
    private ArrayList<STCatalogObject> mData;
    private Handler mHandler;
    /**
     * Holds one AdView per ad slot, in the order the slots appear. An ad row binds to the entry
     * chosen by getAdViewIndex, so each slot reuses the same AdView every time it is rebound.
     */
    private ArrayList<AdView> mCachedAdViews;
    private boolean mDisplayAuthor;

    private OnRecyclerViewItemClickListener mListener = null;
    private OnDownloadButtonClickListener mDownloadListener = null;

    /**
     * Starts from the subscription check and can be changed with setDisplayAds. When this is
     * false, getViewIndexWithAds, getViewIndexWithoutAds and getAdCountForDataSize treat the list
     * as having no ads.
     */
    private boolean mDisplayAds = SubscriptionUtils.mustDisplayAds();
    private int mAdOffset = 1; // Offset compared to the start of the page (starts at 1 for the second item)
    private int mAdsPerPage = DEFAULT_NUMBER_OF_ADS_PER_PAGE;


    public STCatalogObjectRecyclerViewAdapter(Context context, ArrayList<STCatalogObject> data, boolean displayAuthor) {
        this.mContext = context;
        this.mData = data;
        this.mDisplayAuthor = displayAuthor;
        // The ad cache starts empty; the first call to getItemCount fills it.
        mCachedAdViews = new ArrayList<>();
        // This Handler is bound to the looper of the thread that builds the adapter, and
        // notifyItemChangedDelayed posts to it.
        mHandler = new Handler();
    }

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.mListener = listener;
    }

    public void setDownloadButtonListener(OnDownloadButtonClickListener listener) {
        this.mDownloadListener = listener;
    }

    public void setDisplayAds(boolean displayAds) {
        // Every position after the first ad slot shifts when ads appear or disappear, so the whole
        // list is refreshed rather than single items.
        this.mDisplayAds = displayAds;
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Rebuilds the full sequence of row types on every call. For each data index i, an ad entry
     * goes first when (i - mAdOffset) % mAdsPerPage is 0, then the item's own type is added. With
     * offset 1 and four per page, i = 0 gives -1 because Java keeps the sign of the remainder. The
     * sequence is therefore item, ad, item, item, item, item, ad, and so on, with ads at positions
     * 1, 6 and 11. Each lookup costs time in proportion to the list size.
     */
    @Override
    public int getItemViewType(int position) {
        ArrayList<Integer> viewTypes =new ArrayList<>();
        for (int i=0; i<mData.size(); i++) {
            // First, determine if we should send an ad
            if ((i-mAdOffset)%mAdsPerPage == 0 && mDisplayAds)
                viewTypes.add(VIEW_AD);

            STCatalogObject item = mData.get(i);
            if (item instanceof Trail)
                viewTypes.add(VIEW_CATALOG_OBJECT_TRAIL);
            else if (item instanceof Place)
                viewTypes.add(VIEW_CATALOG_OBJECT_PLACE);
        }

        return viewTypes.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows get a bare frame that setupAd fills later. Any type other than place, including
        // trail, uses the trail layout.
        if (viewType == VIEW_AD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false);
            return new AdViewHolder(view);
        }

        int layoutId;
        if (viewType == VIEW_CATALOG_OBJECT_PLACE)
            layoutId = R.layout.item_place;
        else
            layoutId = R.layout.item_trail;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new CatalogObjectViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final STCatalogObjectRecyclerViewAdapter.ViewHolder viewHolder, int position) {
        // The row type is recomputed here to decide whether this position is an ad or a data row
        // before the holder is cast.
        boolean isAd = getItemViewType(position) == VIEW_AD;
        if (isAd) {
            // The ad's cache index is the number of ad slots before this row. This relies on
            // getItemCount having already filled mCachedAdViews.
            int adViewIndex = getAdViewIndex(position);
            AdView adView = mCachedAdViews.get(adViewIndex);
            ((AdViewHolder) viewHolder).setupAd(adView);
            return;
        }

        // Example with the default spacing: position 2 is data index 1, because the ad at position
        // 1 comes before it.
        int viewIndex = position;
        if (mDisplayAds)
            viewIndex = getViewIndexWithoutAds(position);

        // Else setup the view
        STCatalogObject obj;
        obj = mData.get(viewIndex);
        final STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder holder =
                (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) viewHolder;
        // Stored on the holder so the click and download callbacks can tell which object the row
        // shows.
        holder.listObject = obj;

        // Image
        String imageUri = obj.getIconUrl();
        // When the icon URL is missing, a bundled default image is used instead. It is turned into
        // a URI string so both cases go through the same loader call.
        if (imageUri == null) {
            if (obj instanceof Trail)
                imageUri = ResourceUtils.resourceToUriString(mContext, R.drawable.img_default_trail);
            else
                imageUri = ResourceUtils.resourceToUriString(mContext, R.drawable.img_default_poi);
        }
        // Both branches load an 80dp square, cropped image and differ only in the placeholder
        // drawable.
        if (obj instanceof Trail)
            SmartPicasso.withContext(mContext).load(Uri.parse(imageUri)).placeholder(R.drawable.img_default_trail).size(DPI.toPixels(80), DPI.toPixels(80)).mode(SmartPicasso.MODE_CROP).into(holder.imgIcon);
        else
            SmartPicasso.withContext(mContext).load(Uri.parse(imageUri)).placeholder(R.drawable.img_default_poi).size(DPI.toPixels(80), DPI.toPixels(80)).mode(SmartPicasso.MODE_CROP).into(holder.imgIcon);

        // Title, region and author
        boolean datePrefix = App.getPreferences().getBoolean("app.display.prefixDate2", true);
        // The date prefix is skipped when the preference is off or when the creation date is not
        // after the epoch. Otherwise the title reads as the short localized date, a bullet, then
        // the title.
        if (datePrefix && obj.getCreationDate().after(new Date(0))) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            String title = ((SimpleDateFormat)df).format(obj.getCreationDate()) + " • " + obj.getTitle();
            holder.txtTitle.setText(title);
        } else
            holder.txtTitle.setText(obj.getTitle());

        holder.txtRegion.setText(obj.getRegion());

        // Updating label of the object
        if (obj.getAuthor() instanceof STCatalogObjectOwner) {
            STCatalogObjectOwner author = (STCatalogObjectOwner)obj.getAuthor();
            // getBackgroundLabel returns 0 for unknown labels, and a resource ID of 0 removes the
            // background, so a label background left from a recycled row is cleared.
            holder.txtLabel.setBackgroundResource(getBackgroundLabel(author.getLabel()));

            // Unknown labels hide the text with INVISIBLE, so the label keeps its space in the
            // layout.
            if (author.getLabel() == STCatalogObjectOwner.LABEL_PRO) {
                holder.txtLabel.setVisibility(View.VISIBLE);
                holder.txtLabel.setText("PRO");
            } else if (author.getLabel() == STCatalogObjectOwner.LABEL_GUIDE) {
                holder.txtLabel.setVisibility(View.VISIBLE);
                holder.txtLabel.setText("GUIDE");
            } else if (author.getLabel() == STCatalogObjectOwner.LABEL_GUIDE_PLUS) {
                holder.txtLabel.setVisibility(View.VISIBLE);
                holder.txtLabel.setText("GUIDE+");
            } else
                holder.txtLabel.setVisibility(View.INVISIBLE);

        } else
            holder.txtLabel.setVisibility(View.INVISIBLE);

        // Margin between title and region
        holder.txtTitle.post(new Runnable() {
            // Posted to the title view so it runs after the title has been laid out; getLineCount
            // only reflects wrapped lines once that has happened. Both branches set the margin,
            // because a recycled row keeps whatever margin its previous bind left.
            @Override
            public void run() {
                if (holder.txtTitle.getLineCount() >= 2) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.txtRegion.getLayoutParams();
                    lp.rightMargin = 0;
                    holder.txtRegion.setLayoutParams(lp);
                } else {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.txtRegion.getLayoutParams();
                    // With a one-line title the region keeps a 45dp right margin; with two or more
                    // lines it spans the full width.
                    lp.rightMargin = DPI.toPixels(45);
                    holder.txtRegion.setLayoutParams(lp);
                }
            }
        });

        // Location references
        Location location = LocationReference.instance().getReference();
        // The distance row appears only when both the object's location and the current reference
        // location are known. Otherwise it is made INVISIBLE and keeps its space.
        if (obj.getLocation() != null && location != null) {
            // Update the location icon according to the preference
            if (LocationReference.instance().getLocationReference() == 0) {
                holder.imgLocationIcon.setImageResource(R.drawable.ic_near_me_black_18dp);
            }
            else {
                holder.imgLocationIcon.setImageResource(com.fenvelin.universal.R.drawable.ic_map_black_24dp);
            }

            // Distance to
            int distance = (int)GeoUtils.distanceBetween(location, obj.getLocation());
            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(2);
            holder.txtDistance.setText(mContext.getString(R.string.word_to_distance, formatter.format(distance)));
            holder.txtDistance.setVisibility(View.VISIBLE);
            holder.llDistance.setVisibility(View.VISIBLE);
        }
        else
            holder.llDistance.setVisibility(View.INVISIBLE);

        // Object dependent informations
        if (obj instanceof Trail) {
            // Read back from the holder field set above, which holds the same object as obj.
            Trail trail = (Trail)holder.listObject;

            // Type icon
            if (trail.getMainCategory() == null || trail.getMainCategory().getIconUrl().isEmpty()) {
                // Taken when there is no main category or its icon URL is empty. Otherwise the
                // category icon is loaded, with this same drawable as the placeholder.
                holder.imgTypeIcon.setImageResource(R.drawable.ic_trail_sity_black_24dp);
            }
            else {
                Picasso.with(getContext()).load(trail.getMainCategory().getIconUrl()).placeholder(R.drawable.ic_trail_sity_black_24dp).into(holder.imgTypeIcon);
            }

            // More than one type available
            if (trail.getCategories().size() > 1)
                holder.imgTypeMore.setVisibility(View.VISIBLE);
            else
                holder.imgTypeMore.setVisibility(View.INVISIBLE);

            // Additional categories (available also...)
            if (trail.getCategories() != null && trail.getCategories().size() >= 2) {
                // Appends every category after the first to the localized prefix, comma-separated
                // with no spaces. Categories [A, B, C] give the prefix followed by "B,C".
                String categoryList = App.getGlobalResources().getString(R.string.word_available_also);
                for (int i = 1; i < trail.getCategories().size(); i++) {
                    categoryList += trail.getCategories().get(i).getName();
                    if (i != trail.getCategories().size() - 1)
                        categoryList += ",";
                }
                holder.txtAvailability.setText(categoryList);
                holder.txtAvailability.setVisibility(View.VISIBLE);
            }
            else
                holder.txtAvailability.setVisibility(View.GONE);

            // Stats
            holder.flwStats.removeAllViews();

            // Length
            if (trail.getDistance() != null) {
                // Stat chips are created fresh on every bind. flwStats was emptied just before, so
                // a recycled row does not keep the previous trail's chips.
                SmallStatView distance = new SmallStatView(getContext());
                DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(2);
                distance.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_length_24dp), formatter.format(trail.getDistance()));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                holder.flwStats.addView(distance, lp);
            }

            // Time
            if (trail.getMainDuration() != null) {
                SmallStatView duration = new SmallStatView(getContext());
                DurationFormatter durationFormatter = new DurationFormatter(3, Locale.getDefault());
                // The main duration is multiplied by 60 as a long before formatting, so 90 becomes
                // 5400; the long multiplication cannot overflow an int.
                duration.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_time_24dp), durationFormatter.format(60L * trail.getMainDuration()));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                holder.flwStats.addView(duration, lp);
            }

            // Difficulty
            if (trail.getMainDifficulty() != null) {
                SmallStatView difficulty = new SmallStatView(getContext());
                String difficultyName;
                // Codes 0 to 4 map to the strings veasy, easy, average, hard and vhard. Any other
                // value shows the unknown string.
                switch (trail.getMainDifficulty()) {
                    case 0:
                        difficultyName = App.getGlobalResources().getString(R.string.veasy);
                        break;
                    case 1:
                        difficultyName = App.getGlobalResources().getString(R.string.easy);
                        break;
                    case 2:
                        difficultyName = App.getGlobalResources().getString(R.string.average);
                        break;
                    case 3:
                        difficultyName = App.getGlobalResources().getString(R.string.hard);
                        break;
                    case 4:
                        difficultyName = App.getGlobalResources().getString(R.string.vhard);
                        break;
                    default:
                        difficultyName = App.getGlobalResources().getString(R.string.unknown);
                        break;
                }
                difficulty.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_difficulty_24dp), difficultyName);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                holder.flwStats.addView(difficulty, lp);
            }

            // Ascent
            if (trail.getAscent() != null) {
                SmallStatView ascent = new SmallStatView(getContext());
                DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                // Ascent and descent are truncated to whole ints before formatting.
                ascent.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_pos_24dp), formatter.format(trail.getAscent().intValue()));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                holder.flwStats.addView(ascent, lp);
            }

            // Descent
            if (trail.getDescent() != null) {
                SmallStatView descent = new SmallStatView(getContext());
                DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                descent.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_neg_24dp), formatter.format(trail.getDescent().intValue()));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                holder.flwStats.addView(descent, lp);
            }

            // Is loop
            if (trail.getRouteMode() != null) {
                SmallStatView loop = new SmallStatView(getContext());
                // Loop trails show the yes string and every other route mode shows no, both under
                // the same icon. A null route mode adds no chip at all.
                if (trail.getRouteMode() == TrailRouteMode.Loop)
                    loop.setData(App.getGlobalResources().getDrawable(R.drawable.ic_trail_loop), App.getGlobalResources().getString(com.fenvelin.libs.R.string.yes));
                else
                    loop.setData(App.getGlobalResources().getDrawable(R.drawable.ic_trail_loop), App.getGlobalResources().getString(com.fenvelin.libs.R.string.no));
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                holder.flwStats.addView(loop, lp);
            }


            // Author name
            if (mDisplayAuthor) {
                holder.txtAuthorName.setVisibility(View.VISIBLE);
                holder.txtAuthorName.setText(App.getGlobalResources().getString(R.string.word_by_author) + " " + trail.getAuthor().getName());
            }
            else
                holder.txtAuthorName.setVisibility(View.GONE);

            // Rating
            if (trail.getRating() < 0)
                holder.rtbRating.setVisibility(View.GONE);
            else {
                // A negative rating hides the bar; zero and above are shown.
                holder.rtbRating.setVisibility(View.VISIBLE);
                holder.rtbRating.setRating(trail.getRating());
            }
            // The tint is applied even when the bar is hidden. Trails use the accent colour and
            // places use the primary colour.
            RatingBarCompat.setProgressDrawableTintColor(holder.rtbRating, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        } else if (obj instanceof Place) {
            // Place rows come from their own layout, so hiding the stats and availability views
            // here never affects a trail row.
            Place place = (Place) holder.listObject;

            // Type icon
            if (place.getMainCategory() != null)
                Picasso.with(getContext()).load(place.getMainCategory().getIconUrl()).placeholder(R.drawable.ic_place_sity_white_24dp).into(holder.imgTypeIcon);
            else
                holder.imgTypeIcon.setImageResource(R.drawable.ic_place_sity_white_24dp);

            // Stats
            holder.flwStats.setVisibility(View.GONE);

            // Availability
            holder.txtAvailability.setVisibility(View.GONE);

            // Author name
            if (mDisplayAuthor) {
                holder.txtAuthorName.setVisibility(View.VISIBLE);
                holder.txtAuthorName.setText(App.getGlobalResources().getString(R.string.word_by_author) + " " + place.getAuthor().getName());
            }
            else
                holder.txtAuthorName.setVisibility(View.GONE);

            // Rating
            if (place.getRating() < 0)
                holder.rtbRating.setVisibility(View.GONE);
            else {
                holder.rtbRating.setVisibility(View.VISIBLE);
                holder.rtbRating.setRating(place.getRating());
            }
            RatingBarCompat.setProgressDrawableTintColor(holder.rtbRating, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));

            if (place.getDetails() != null &&
                    place.getDetails().getCriteria() != null && place.getDetails().getCriteria().size() > 0) {
                // Shows the value of the first criterion as the price. That criterion must be a
                // CriteriaText, because the cast below throws ClassCastException for any other
                // type.
                Criteria crit = place.getDetails().getCriteria().get(0);
                crit.getName();
                CriteriaText text = (CriteriaText) crit;
                holder.txtPrice.setText(text.getValue());
                holder.txtPrice.setVisibility(View.VISIBLE);
            } else {
                holder.txtPrice.setVisibility(View.GONE);
            }
        }

        // Update the buttons
        String type = holder.listObject instanceof Trail ? "trail" : "place";
        // Any object that is not a Trail is looked up under "place", with its long ID cast to int.
        // The stored state drives the download button only when the subscription allows
        // downloading this object.
        int state = DatabaseHelper.getDataDatabase().getObjectState(type, (int)holder.listObject.getID());
        if (SubscriptionUtils.canDownloadObject(holder.listObject))
            DownloadButtonHelper.setProgressState(holder.btnDownload, state);
        else
            DownloadButtonHelper.setUnavailable(holder.btnDownload);
    }

    /**
     * Counts ad slots with the same test as getItemViewType, so both agree on the total: 6 items
     * give ads at indices 1 and 5, making 8 rows. The ad cache is filled only when it is empty,
     * which gives the first load, and each new list set by setItems, its AdViews.
     */
    @Override
    public int getItemCount() {
        int numberOfAds = 0;
        if (mDisplayAds) {
            for (int i=0; i<mData.size(); i++) {
                // First, determine if we should send an ad
                if ((i-mAdOffset)%mAdsPerPage == 0)
                    numberOfAds++;
            }

            if (mCachedAdViews.isEmpty()) {
                for (int i=0; i<numberOfAds; i++)
                    mCachedAdViews.add(buildAdView());
            }
        }
        return mData.size() + numberOfAds;
    }

    /**
     * Maps an owner label to its background drawable and returns 0 for any other label. The bind
     * code passes that value to setBackgroundResource, which clears the background.
     */
    public static int getBackgroundLabel(int label) {
        switch (label) {
            case STCatalogObjectOwner.LABEL_PRO:
                return R.drawable.bg_label_pro;
            case STCatalogObjectOwner.LABEL_GUIDE:
                return R.drawable.bg_label_guide;
            case STCatalogObjectOwner.LABEL_GUIDE_PLUS:
                return R.drawable.bg_label_guide_plus;
            default:
                return 0;
        }
    }



    // -------------------------------------------------- OTHER METHODS ----------------------------------------------------

    public void updateTrail(String URI, STCatalogObject object) {
        if (mData.size() == 0)
            return;

        Uri uri = Uri.parse(URI);
        if (uri.getScheme().equals("trail") && mData.get(0) instanceof Trail) {
            // The data is a list of trails
            int id = Integer.parseInt(uri.getHost());
            int pos = findElement(id);
            if (pos != -1) {
                mData.set(pos, object);
                notifyItemChanged(getViewIndexWithAds(pos));
            }
        } else if (uri.getScheme().equals("place") && mData.get(0) instanceof Place) {
            // The data is a list of places
            int id = Integer.parseInt(uri.getHost());
            int pos = findElement(id);
            if (pos != -1) {
                mData.set(pos, object);
                notifyItemChanged(getViewIndexWithAds(pos));
            }
        }
    }

    /**
     * Uses the same URI lookup as updateTrail but leaves the data untouched. It only schedules a
     * rebind of the row, which reads the download state from the database again.
     */
    public void updateProgress(String URI, int progress) {
        if (mData.size() == 0)
            return;

        Uri uri = Uri.parse(URI);
        if (uri.getScheme().equals("trail") && mData.get(0) instanceof Trail) {
            // The data is a list of trails
            int id = Integer.parseInt(uri.getHost());
            int pos = findElement(id);
            if (pos != -1) {
                notifyItemChangedDelayed(getViewIndexWithAds(pos));
            }
        } else if (uri.getScheme().equals("place") && mData.get(0) instanceof Place) {
            // The data is a list of places
            int id = Integer.parseInt(uri.getHost());
            int pos = findElement(id);
            if (pos != -1) {
                notifyItemChangedDelayed(getViewIndexWithAds(pos));
            }
        }
    }

    private void notifyItemChangedDelayed(final int rowIndex) {
        // Posts the notification instead of making it directly, so it runs on the handler's looper
        // after the current call has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(rowIndex);
            }
        });
    }

    /**
     * Linear scan that returns the first data index whose ID equals the int ID, or -1 if none
     * does; the int is widened before being compared with the long ID.
     */
    private int findElement(int id) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getID() == id)
                return i;
        }
        return -1;
    }

    /**
     * Receives download-button actions together with the holder, whose listObject identifies the
     * object the row shows.
     */
    public interface OnDownloadButtonClickListener {
        void onDelete(RecyclerView.ViewHolder holder);
        void onPurchase(RecyclerView.ViewHolder holder);
        void onDownload(RecyclerView.ViewHolder holder);
        void onUpload(RecyclerView.ViewHolder holder);
        void onOption(RecyclerView.ViewHolder holder);
        void onInfo(RecyclerView.ViewHolder holder);
    }

    public void setItems(ArrayList<STCatalogObject> items) {
        // Clear all existing AdViews
        for (int i=0; i<mCachedAdViews.size(); i++) {
            AdView adView = mCachedAdViews.get(i);
            if (adView.getParent() != null)
                ((FrameLayout) adView.getParent()).removeAllViews();
        }
        mCachedAdViews = new ArrayList<>();

        mData = items;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList items) {
        // Inserts only the new rows. The first of them sits at the old item count plus the old ad
        // count, and the range covers the new items plus any ad slots they add. Example: 6 items
        // with 2 ads plus 4 more gives 10 items with ads at indices 1, 5 and 9, so 5 rows are
        // inserted from position 8. One AdView is built per new ad slot so the cache indices stay
        // aligned.
        int startInserIndex = mData.size();
        int oldAdsNumber = getAdCountForDataSize(mData.size());

        mData.addAll(items);

        // Notify model change
        int startInsertPosition = startInserIndex + oldAdsNumber;
        int newAdsNumber = getAdCountForDataSize(mData.size());
        int addedAds = newAdsNumber - oldAdsNumber;
        for (int i=oldAdsNumber; i<newAdsNumber; i++) {
            mCachedAdViews.add(buildAdView());
        }
        notifyItemRangeInserted(startInsertPosition, items.size() + addedAds);
    }

    @Override
    public ArrayList getItems() {
        // Returns the live list, not a copy.
        return mData;
    }

    /**
     * Same URI lookup as updateTrail. The found object's ID is changed in place to the new long,
     * so later lookups must use the new ID.
     */
    public void changeID(String URI, long newID) {
        if (mData.size() == 0)
            return;

        Uri uri = Uri.parse(URI);
        if (uri.getScheme().equals("trail") && mData.get(0) instanceof Trail) {
            // The data is a list of trails
            int id = Integer.parseInt(uri.getHost());
            int pos = findElement(id);
            if (pos != -1) {
                Trail trail = (Trail)mData.get(pos);
                trail.setID(newID);
                notifyItemChanged(getViewIndexWithAds(pos));
            }
        } else if (uri.getScheme().equals("place") && mData.get(0) instanceof Place) {
            // The data is a list of places
            int id = Integer.parseInt(uri.getHost());
            int pos = findElement(id);
            if (pos != -1) {
                Place place = (Place)mData.get(pos);
                place.setID(newID);
                notifyItemChanged(getViewIndexWithAds(pos));
            }
        }
    }

    //
    // ADS
    //

    private AdView buildAdView() {
        // Picks one of three ad unit names by rotating on the current cache size, so consecutive
        // ads cycle through them. It then creates a white medium-rectangle AdView and starts
        // loading it straight away.
        String adName;
        int adType = mCachedAdViews.size()%3;
        if (adType == 0)
            adName = "ad.sitytrailv2.world.android.trails.list1";
        else if (adType == 1)
            adName = "ad.sitytrailv2.world.android.trails.list2";
        else
            adName = "ad.sitytrailv2.world.android.trails.list3";

        AdView adView = new AdView(getContext());
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setBackgroundColor(Color.WHITE);
        GoogleAdLoader.instance().loadAd(adView, adName);
        return adView;
    }

    /**
     * Converts an ad row position to its cache index. The position is first mapped as if it were a
     * data row, then the ad slots below that data index are counted. Example: the ad at position 6
     * maps to 5, and only index 1 below 5 is an ad slot, so it uses cache entry 1.
     */
    private int getAdViewIndex(int viewIndex) {
        int index = getViewIndexWithoutAds(viewIndex);
        int counter = 0;
        for (int i = 0; i < index; i++) {
            if ((i-mAdOffset)%mAdsPerPage == 0)
                counter++;
        }
        return counter;
    }

    /**
     * Walks data indices 0 to index with a counter that starts at mAdsPerPage - mAdOffset and
     * marks an ad whenever it reaches a multiple of mAdsPerPage. Each ad adds 1, and i-- repeats
     * the same data index after the ad. With the defaults, index 1 maps to 2 and index 5 maps to
     * 7, matching ads at positions 1 and 6.
     */
    private int getViewIndexWithAds(int index) {
        if (!mDisplayAds)
            return index;

        int offset = mAdsPerPage - mAdOffset;
        int realIndex = index;
        for (int i=0; i<=index; i++) {
            if (offset != 0 && (offset % mAdsPerPage) == 0) {
                realIndex++;
                i--;
                offset = -1;
            }
            offset++;
        }
        return realIndex;
    }

    /**
     * Inverse walk over the adapter positions below viewIndex, subtracting 1 for each ad it meets.
     * With the defaults the counter starts at 3 and reaches 4 at positions 1 and 6, so position 7
     * maps to data index 5. Given an ad position, it returns the index of the data row right after
     * that ad.
     */
    private int getViewIndexWithoutAds(int viewIndex) {
        if (!mDisplayAds)
            return viewIndex;

        int offset = mAdsPerPage - mAdOffset;
        int realIndex = viewIndex;
        for (int i=0; i<viewIndex; i++) {
            if (offset != 0 && (offset % mAdsPerPage) == 0) {
                realIndex--;
                offset = -1;
            }
            offset++;
        }
        return realIndex;
    }

    /**
     * Counts indices with i % mAdsPerPage == mAdOffset. For any offset from 0 to mAdsPerPage - 1,
     * this picks the same slots as the ad test in getItemViewType; 10 items give 3 ads.
     */
    private int getAdCountForDataSize(int numberOfItems) {
        if (!mDisplayAds)
            return 0;

        int adsSize = 0;
        for (int i=0; i<numberOfItems; i++) {
            if (i%mAdsPerPage == mAdOffset)
                adsSize++;
        }
        return adsSize;
    }



    //
    // ViewHolder
    //
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Common base so ad and catalog holders share the adapter's one type parameter.
         */
        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Caches the row's child views and forwards row and download-button events to the listeners
     * taken from the adapter.
     */
    public static class CatalogObjectViewHolder
            extends STCatalogObjectRecyclerViewAdapter.ViewHolder implements
            View.OnClickListener,
            DownloadButton.OnDownloadButtonListener,
            View.OnLongClickListener {

        private OnRecyclerViewItemClickListener mListener;
        private OnDownloadButtonClickListener mDownloadListener;

        public STCatalogObject listObject;
        public View viewGroup;
        public ImageView imgIcon;
        public ImageView imgTypeIcon;
        public ImageView imgTypeMore;
        public TextView txtTitle;
        public TextView txtRegion;
        public TextView txtDistance;
        public DownloadButton btnDownload;
        public LinearLayout llDistance;
        public ImageView imgLocationIcon;
        public FlowLayout flwStats;
        public TextView txtAvailability;
        public TextView txtAuthorName;
        public RatingBar rtbRating;
        public TextView txtPrice;
        public TextView txtLabel;

        /**
         * The listeners are copied when the holder is built, so a listener set on the adapter
         * after this holder exists never reaches it. A null adapter leaves both listeners null,
         * and their events are dropped.
         */
        public CatalogObjectViewHolder(View view, STCatalogObjectRecyclerViewAdapter adapter) {
            super(view);
            viewGroup = view;

            // Listeners
            viewGroup.setOnClickListener(this);
            viewGroup.setOnLongClickListener(this);
            if (adapter != null) {
                mListener = adapter.mListener;
                mDownloadListener = adapter.mDownloadListener;
            }

            imgIcon = (ImageView)viewGroup.findViewById(R.id.imgIcon);
            imgTypeIcon = (ImageView)viewGroup.findViewById(R.id.imgTypeIcon);
            imgTypeMore = (ImageView)viewGroup.findViewById(R.id.imgTypeMore);
            txtTitle = (TextView)viewGroup.findViewById(R.id.txtTitle);
            txtRegion = (TextView)viewGroup.findViewById(R.id.txtRegion);
            txtDistance = (TextView)viewGroup.findViewById(R.id.txtDistance);
            btnDownload = (DownloadButton)viewGroup.findViewById(R.id.btnDownload);
            btnDownload.setOnDownloadButtonListener(this);
            llDistance = (LinearLayout)viewGroup.findViewById(R.id.llDistance);
            imgLocationIcon = (ImageView)viewGroup.findViewById(R.id.imgLocationIcon);
            flwStats = (FlowLayout)viewGroup.findViewById(R.id.flwStats);
            txtAvailability = (TextView)viewGroup.findViewById(R.id.txtAvailability);
            txtAuthorName = (TextView)viewGroup.findViewById(R.id.txtAuthorName);
            rtbRating = (RatingBar)viewGroup.findViewById(R.id.rtbRating);
            txtPrice = (TextView)viewGroup.findViewById(R.id.txtPrice);
            txtLabel = (TextView)viewGroup.findViewById(R.id.txtLabel);
        }

        @Override
        public void onClick(View view) {
            if (view == viewGroup) {
                if (mListener != null)
                    mListener.onItemClicked(this);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true, consuming the long press, only when a listener handled it; otherwise
            // the press is left to default handling.
            if (view == viewGroup) {
                if (mListener != null) {
                    mListener.onItemLongClicked(this);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPurchase(View view, double price) {
            if (mDownloadListener != null)
                mDownloadListener.onPurchase(this);
        }

        @Override
        public void onDownload(View view) {
            if (mDownloadListener != null)
                mDownloadListener.onDownload(this);
        }

        @Override
        public void onUpload(View view) {
            if (mDownloadListener != null)
                mDownloadListener.onUpload(this);
        }

        @Override
        public void onDelete(View view) {
            if (mDownloadListener != null)
                mDownloadListener.onOption(this);

        }

        @Override
        public void onInfo(View view) {
            if (mDownloadListener != null)
                mDownloadListener.onInfo(this);
        }
    }

    /**
     * Hosts one cached AdView inside the flAd frame of the ad row layout.
     */
    public static class AdViewHolder
            extends STCatalogObjectRecyclerViewAdapter.ViewHolder
            implements View.OnClickListener {
        FrameLayout frameLayout;
        boolean isLoaded;

        public AdViewHolder(View view) {
            super(view);
            frameLayout = (FrameLayout)view.findViewById(R.id.flAd);
        }

        public void setupAd(AdView adView) {
            // With a connection, the frame gets 10dp top and bottom padding and then the AdView.
            // An AdView still attached to another recycled frame is removed from it first, because
            // a view can have only one parent. Without a connection, the frame is emptied and its
            // padding set to zero.
            if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                frameLayout.setPadding(0, DPI.toPixels(10), 0, DPI.toPixels(10));
                frameLayout.removeAllViews();

                // Remove the AdView from its parent if possible
                if (adView.getParent() != null)
                    ((FrameLayout) adView.getParent()).removeAllViews();

                frameLayout.addView(adView);
            }
            else {
                frameLayout.setPadding(0, 0, 0, 0);
                frameLayout.removeAllViews();
            }
        }

        @Override
        public void onClick(View view) {
        }
    }
}
