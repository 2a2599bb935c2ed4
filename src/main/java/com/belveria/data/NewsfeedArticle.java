/*
 * Holds one newsfeed entry and turns it into Android views chosen by its type string.
 * buildContentView inflates an outer layout per type and, for most types, asks buildObjectView for
 * an inner card that renders the attached object cast to Trail, Place or Review, or a plain
 * article image. getTypeIconResource and getThemedColor map the same type strings to a drawable
 * and a color, falling back to an info icon and black. The Parcel constructor and writeToParcel
 * round-trip every field in one fixed order. All type checks are exact, case-sensitive string
 * matches, so the type must be set before any view, icon or color is requested.
 */
package com.belveria.data;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.support.SmartPicasso;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.UIUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.text.DateFormat;
import java.util.ArrayList;

public class NewsfeedArticle implements Parcelable {
    private STCatalogObjectOwner mOwner;
    private STCatalogObjectOwner mTargetedUser;
    private String mTitle;
    private String mType;
    private long mTime;
    private String mHTMLContent;
    private ArrayList<NewsfeedAction> mActions;
    private String mImageUrl;
    private Uri mContentUri;
    private ArrayList<String> mData;

    /**
     * Attached payload whose concrete class the view code infers from mType: Trail for
     * TRAIL_TO_DISCOVER/TRAIL_ADDED, Place for POI_TO_DISCOVER/POI_ADDED, Review for the two
     * *_REVIEW_RECEIVED types, User for COMMUNITY_NEW_MEMBER and FRIENDS_NEW. A mismatch throws
     * ClassCastException when the view is built.
     */
    private Parcelable mObject;
    private Parcelable mObject2;

    /**
     * Starts with an empty action list so hasActions returns false instead of failing on a fresh
     * article.
     */
    public NewsfeedArticle() {
        mActions = new ArrayList<NewsfeedAction>();
    }

    public STCatalogObjectOwner getOwner() {
        return mOwner;
    }
    public void setOwner(STCatalogObjectOwner owner) {
        this.mOwner = owner;
    }
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        this.mTitle = title;
    }
    public String getType() {
        return mType;
    }
    public void setType(String type) {
        this.mType = type;
    }
    public long getTime() {
        return mTime;
    }
    public void setTime(long time) {
        this.mTime = time;
    }
    public String getHTMLContent() {
        return mHTMLContent;
    }
    public void setHTMLContent(String HTMLContent) {
        this.mHTMLContent = HTMLContent;
    }
    public ArrayList<NewsfeedAction> getActions() {
        return mActions;
    }
    public void setActions(ArrayList<NewsfeedAction> actions) {
        mActions = actions;
    }
    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
    public String getImageUrl() {
        return mImageUrl;
    }
    public void setContentUri(Uri contentUri) {
        mContentUri = contentUri;
    }
    public Uri getContentUri() {
        return mContentUri;
    }

    /**
     * Needs mActions to be non-null. setActions and the Parcel constructor can both store whatever
     * list they are given.
     */
    public boolean hasActions() {
        return !mActions.isEmpty();
    }

    public void setData(ArrayList<String> data) {
        mData = data;
    }
    public ArrayList<String> getData() {
        return mData;
    }

    public void setObject(Parcelable object) {
        mObject = object;
    }
    public Parcelable getObject() {
        return mObject;
    }
    public void setObject2(Parcelable object2) {
        mObject2 = object2;
    }
    public Parcelable getObject2() {
        return  mObject2;
    }
    public void setTargetedUser(STCatalogObjectOwner targetedUser) {
        mTargetedUser = targetedUser;
    }
    public STCatalogObjectOwner getTargetedUser() {
        return mTargetedUser;
    }

    /**
     * Builds a new, unattached view tree each call; layouts are inflated with a null parent, so
     * the caller must add the result to its own container. getType() must be non-null because
     * every branch calls equals on it. Each branch is tried in order, and anything not matched,
     * including GENERAL_NEWS, falls through to the generic article layout.
     */
    public View buildContentView(Context context) {

        if(getType().equals("WELCOME")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_newsfeed_welcome, null);
            TextView txtTitle = (TextView) vg.findViewById(R.id.txtTitle);
            TextView txtContent = (TextView) vg.findViewById(R.id.txtContent);
            txtTitle.setText(getTitle());
            // Only the welcome card parses HTML here and enables LinkMovementMethod, so links in
            // the content respond to taps.
            txtContent.setText(Html.fromHtml(getHTMLContent()));
            txtContent.setMovementMethod(LinkMovementMethod.getInstance());
            return vg;
        } else if(getType().equals("WEATHER")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_newsfeed_weather, null);
            ImageView imgIcon = (ImageView) vg.findViewById(R.id.imgWeatherIcon);
            TextView txtTitle = (TextView) vg.findViewById(R.id.txtWeatherTitle);
            TextView txtContent = (TextView) vg.findViewById(R.id.txtWeatherContent);

            // The image URL must be non-null, since it goes straight into Uri.parse. The weather
            // content is set as plain text, without HTML parsing.
            Picasso.with(context).load(Uri.parse(getImageUrl())).into(imgIcon);
            txtTitle.setText(getTitle());
            txtContent.setText(getHTMLContent());
            return vg;
        } else if(getType().equals("TRAIL_TO_DISCOVER") || getType().equals("POI_TO_DISCOVER") || getType().equals("TRAIL_ADDED") || getType().equals("POI_ADDED")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_newsfeed_object, null);
            TextView txtTitle = (TextView) vg.findViewById(R.id.txtTitle);
            TextView txtContent = (TextView) vg.findViewById(R.id.txtContent);
            FrameLayout flObject = (FrameLayout) vg.findViewById(R.id.flObject);

            txtTitle.setText(getTitle());
            UIUtils.setTextViewHTML(txtContent, getHTMLContent());

            flObject.addView(buildObjectView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return vg;
        } else if(getType().equals("COMMUNITY_NEW_MEMBER") || getType().equals("FRIENDS_NEW")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_newsfeed_new_member, null);
            TextView txtContent = (TextView) vg.findViewById(R.id.txtDescr);
            ImageView imgIcon = (ImageView) vg.findViewById(com.fenvelin.libs.abo.R.id.imgUserIcon);

            // The object must be a User with an icon URL, because the URL is passed straight to
            // Uri.parse. The round transform and the default-user placeholder shape the avatar
            // while it loads.
            User user = (User) getObject();
            UIUtils.setTextViewHTML(txtContent, getHTMLContent());

            SmartPicasso.withContext(context).placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).transform(new RoundTransform()).load(Uri.parse(user.getIconUrl())).into(imgIcon);
            return vg;
        } else if(getType().equals("TRAIL_REVIEW_RECEIVED") || getType().equals("POI_REVIEW_RECEIVED")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_newsfeed_object_inverse, null);
            TextView txtTitle = (TextView) vg.findViewById(R.id.txtTitle);
            TextView txtContent = (TextView) vg.findViewById(R.id.txtContent);
            FrameLayout flObject = (FrameLayout) vg.findViewById(R.id.flObject);

            txtTitle.setText(getTitle());
            UIUtils.setTextViewHTML(txtContent, getHTMLContent());

            flObject.addView(buildObjectView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return vg;
        }
        else {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_newsfeed_article, null);
            TextView txtTitle = (TextView) vg.findViewById(R.id.txtTitle);
            TextView txtContent = (TextView) vg.findViewById(R.id.txtContent);
            FrameLayout flObject = (FrameLayout) vg.findViewById(R.id.flObject);

            txtTitle.setText(getTitle());

            // The title is hidden when it is null or empty, so the generic layout does not keep a
            // blank header line.
            if(getTitle() == null || getTitle().equals("")) {
                txtTitle.setVisibility(View.GONE);
            } else {
                txtTitle.setVisibility(View.VISIBLE);
            }

            UIUtils.setTextViewHTML(txtContent, getHTMLContent());

            View objectView = buildObjectView(context);
            // In the generic case buildObjectView returns null when the article has no image URL.
            // In that case the frame is left empty.
            if(objectView != null) {
                flObject.addView(objectView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            return vg;
        }
    }

    /**
     * Renders the inner card for an article by the same type strings. Trail and POI types always
     * return their inflated item view, review types return a CardView around the review item, and
     * every other type returns an image view, or null when getImageUrl is null or empty. This
     * method is private and is reached only through buildContentView.
     */
    private View buildObjectView(Context context) {


        if(getType().equals("TRAIL_TO_DISCOVER") || getType().equals("TRAIL_ADDED")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_trail_large, null);

            TextView txtTitle = (TextView) vg.findViewById(R.id.txtTitle);
            TextView txtRegion = (TextView) vg.findViewById(R.id.txtRegion);
            TextView txtDistance = (TextView) vg.findViewById(R.id.txtDistance);
            LinearLayout llMileage = (LinearLayout) vg.findViewById(R.id.llMileage);
            ImageView imgCategory = (ImageView) vg.findViewById(R.id.imgCategory);
            ImageView imgCategoryMore = (ImageView) vg.findViewById(R.id.imgCategoryMore);

            ImageView imgBackground = (ImageView) vg.findViewById(R.id.imgBackground);

            // A fresh formatter is made per call, with unit display turned off before the trail
            // distance is formatted.
            DistanceFormatter fmt = DistanceFormatterFactory.getDistanceFormatter(5);
            fmt.setUnitDisplay(false);

            // With no trail attached, the card still renders. Mileage and category icons are
            // hidden, the title shows the no-content string, and the whole card is drawn at half
            // opacity.
            if(getObject() != null) {
                Trail trail = (Trail) getObject();

                txtTitle.setText(trail.getTitle());
                txtRegion.setText(trail.getRegion());

                llMileage.setVisibility(View.VISIBLE);
                txtDistance.setText(fmt.format(trail.getDistance().longValue()));

                imgCategory.setVisibility(View.VISIBLE);
                // A main category with a non-empty icon URL gets its icon loaded, with the
                // built-in trail drawable shown while loading. Otherwise that drawable is set
                // directly. A main category whose icon URL is null would throw on isEmpty.
                if(trail.getMainCategory() != null && !trail.getMainCategory().getIconUrl().isEmpty()) {
                    Picasso.with(context).load(trail.getMainCategory().getIconUrl()).placeholder(R.drawable.ic_trail_sity_black_24dp).into(imgCategory);
                } else {
                    imgCategory.setImageResource(R.drawable.ic_trail_sity_black_24dp);
                }

                // The extra-category marker shows only for more than one category. For example, a
                // trail with 2 categories shows it and one with 1 hides it, keeping its space with
                // INVISIBLE.
                if(  trail.getCategories().size() > 1) {
                    imgCategoryMore.setVisibility(View.VISIBLE);
                } else {
                    imgCategoryMore.setVisibility(View.INVISIBLE);
                }

                // nullToBlank turns a missing icon URL into blank text, so Uri.parse still gets a
                // string and the POI/trail placeholder stays visible. The image is cropped to the
                // 600 by 200 size without blur.
                SmartPicasso.withContext(context).size(600, 200).mode(SmartPicasso.MODE_CROP).noBlur().placeholder(R.drawable.img_default_trail).load(Uri.parse(StringUtils.nullToBlank(trail.getIconUrl()))).into(imgBackground);
            } else {
                llMileage.setVisibility(View.INVISIBLE);
                imgCategory.setVisibility(View.INVISIBLE);
                imgCategoryMore.setVisibility(View.INVISIBLE);
                txtTitle.setText(R.string.word_no_content_available);
                vg.setAlpha(0.5f);
            }

            return vg;
        } else if(getType().equals("POI_TO_DISCOVER") || getType().equals("POI_ADDED")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_place_large, null);

            TextView txtTitle = (TextView) vg.findViewById(R.id.txtTitle);
            TextView txtRegion = (TextView) vg.findViewById(R.id.txtRegion);
            ImageView imgCategory = (ImageView) vg.findViewById(R.id.imgCategory);

            ImageView imgBackground = (ImageView) vg.findViewById(R.id.imgBackground);

            if(getObject() != null) {
                Place place = (Place) getObject();

                txtTitle.setText(place.getTitle());
                txtRegion.setText(place.getRegion());

                SmartPicasso.withContext(context).size(600, 200).mode(SmartPicasso.MODE_CROP).noBlur().placeholder(R.drawable.img_default_poi).load(Uri.parse(StringUtils.nullToBlank(place.getIconUrl()))).into(imgBackground);

                // Same icon rule as for trails, but with the white place drawable as both
                // placeholder and fallback.
                if(place.getMainCategory() != null && !place.getMainCategory().getIconUrl().isEmpty()) {
                    Picasso.with(context).load(place.getMainCategory().getIconUrl()).placeholder(R.drawable.ic_place_sity_white_24dp).into(imgCategory);
                } else {
                    imgCategory.setImageResource(R.drawable.ic_place_sity_white_24dp);
                }

            } else {
                // With no place attached, only the category icon is hidden and the title replaced.
                // Region and background keep their layout defaults, and the card is dimmed to half
                // opacity.
                imgCategory.setVisibility(View.INVISIBLE);
                txtTitle.setText(R.string.word_no_content_available);
                vg.setAlpha(0.5f);
            }

            return vg;
        }  else if(getType().equals("TRAIL_REVIEW_RECEIVED") || getType().equals("POI_REVIEW_RECEIVED")) {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_comment_large, null);

            // A null review is treated as deleted, not as an error; the cast itself accepts null.
            Review review = (Review) getObject();

            ImageView imgOwnerIcon = (ImageView) vg.findViewById(R.id.imgOwnerIcon);
            TextView txtOwnerName = (TextView) vg.findViewById(R.id.txtOwnerName);
            RatingBar rtbRating = (RatingBar) vg.findViewById(R.id.rtbRating);
            TextView txtDateTime = (TextView) vg.findViewById(R.id.txtDateTime);
            ImageButton imbEdit = (ImageButton) vg.findViewById(R.id.imbEdit);
            TextView txtComment = (TextView) vg.findViewById(R.id.txtComment);

            if(review != null) {

                txtOwnerName.setText(review.getAuthor().getName());
                // The author and the author's icon URL must be non-null here, as both are used
                // without checks.
                Picasso.with(context).load(Uri.parse(review.getAuthor().getIconUrl())).placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).transform(new RoundTransform()).into(imgOwnerIcon);
                // Formats the edition date with short date and short time styles in the default
                // locale.
                txtDateTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(review.getEditionDate()));

                if (review.getComment() != null && !review.getComment().equals("")) {
                    txtComment.setVisibility(View.VISIBLE);
                    txtComment.setText(review.getComment());
                } else {
                    txtComment.setVisibility(View.GONE);
                }

                if (review.getNote() == null) {
                    rtbRating.setVisibility(View.GONE);
                } else {
                    rtbRating.setVisibility(View.VISIBLE);
                    // intValue drops any fractional part of the note, so a note of 3.7 would show
                    // 3 stars. A null note hides the rating bar entirely.
                    rtbRating.setRating(review.getNote().intValue());
                }

                // The edit button is hidden in both the present and deleted cases, because these
                // cards are read-only in the feed.
                imbEdit.setVisibility(View.GONE);

            } else {
                txtOwnerName.setText("");
                txtDateTime.setText("");


                // A deleted review keeps its layout, with a blank author and date, zero stars and
                // the deleted-review message shown as the comment.
                txtComment.setVisibility(View.VISIBLE);
                txtComment.setText(R.string.message_deleted_review);

                rtbRating.setRating(0);
                imbEdit.setVisibility(View.GONE);
            }

            // The review item is wrapped in a card built in code. Elevation 4, padding 5 and
            // corner radius 5 are converted by DPI.toPixels before use.
            CardView cardContainer = new CardView(context);
            cardContainer.setCardElevation(DPI.toPixels(4));
            cardContainer.setPadding(DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5));
            cardContainer.setRadius(DPI.toPixels(5));
            cardContainer.addView(vg);

            return cardContainer;

        }else {
            // Generic articles get an image card only when an image URL is present. The
            // nullToBlank call below never changes a value that reached it.
            if(getImageUrl() != null && !getImageUrl().equals("")) {
                ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_news_large, null);
                ImageView imgArticle = (ImageView) vg.findViewById(R.id.imgArticle);
                Picasso.with(context).load(Uri.parse(StringUtils.nullToBlank(getImageUrl()))).into(imgArticle);
                return vg;
            } else {
                // Null tells buildContentView to leave the object frame empty.
                return null;
            }
        }
    }

    /**
     * Maps the type to a drawable by exact string match. Types not listed, such as GENERAL_NEWS,
     * get the info icon. The type must be non-null.
     */
    public int getTypeIconResource() {
        if(getType().equals("WEATHER")) {
            return R.drawable.ic_weather_black_24dp;
        } else if(getType().equals("TRAIL_TO_DISCOVER") || getType().equals("TRAIL_ADDED")) {
            return R.drawable.ic_trail_sity_black_24dp;
        } else if(getType().equals("POI_TO_DISCOVER") || getType().equals("POI_ADDED")) {
            return R.drawable.ic_place_sity_bichrome_24dp;
        } else if(getType().equals("LIST_POI_ADDED_TO_FAVS") || getType().equals("LIST_TRAIL_ADDED_TO_FAVS") || getType().equals("LIST_POI_ADDED")|| getType().equals("LIST_TRAIL_ADDED")) {
            return  R.drawable.ic_favorite_white_24dp;
        } else if(getType().equals("WELCOME")) {
            return R.drawable.ic_smiley_happy_black_24dp;
        } else if(getType().equals("COMMUNITY_NEW_MEMBER")) {
            return R.drawable.ic_user_group_black_24dp;
        } else if(getType().equals("TRAIL_REVIEW_RECEIVED") || getType().equals("POI_REVIEW_RECEIVED")) {
            return R.drawable.ic_comment_black_24dp;
        } else if(getType().equals("FRIENDS_NEW")) {
            return R.drawable.ic_user_group_black_24dp;
        } else if(getType().equals("NEW_MESSAGE")) {
            return R.drawable.ic_message_black_24dp;
        }else {
            return R.drawable.ic_info_black_24dp;
        }
    }

    /**
     * Returns an ARGB color int for the type. Hex literals are parsed on each call, and resource
     * colors are read through App.getGlobalResources. GENERAL_NEWS gets the accent color even
     * though its icon is the generic info one, and unknown types get opaque black. The type must
     * be non-null.
     */
    public int getThemedColor() {
        if(getType().equals("WEATHER")) {
            return Color.parseColor("#1174f3");
        } else if(getType().equals("TRAIL_TO_DISCOVER") || getType().equals("TRAIL_ADDED")) {
            return App.getGlobalResources().getColor(R.color.grayColor);
        } else if(getType().equals("POI_TO_DISCOVER") || getType().equals("POI_ADDED")) {
            return App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary);
        } else if(getType().equals("LIST_TRAIL_ADDED_TO_FAVS") || getType().equals("LIST_POI_ADDED_TO_FAVS")|| getType().equals("LIST_POI_ADDED")|| getType().equals("LIST_TRAIL_ADDED")) {
            return Color.parseColor("#c3489b");
        } else if(getType().equals("WELCOME")) {
            return Color.parseColor("#dde211");
        } else if(getType().equals("GENERAL_NEWS")) {
            return App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent);
        } else if(getType().equals("COMMUNITY_NEW_MEMBER")) {
            return App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary);
        } else if(getType().equals("TRAIL_REVIEW_RECEIVED") || getType().equals("POI_REVIEW_RECEIVED")) {
            return Color.parseColor("#c3499c");
        }else if(getType().equals("FRIENDS_NEW") || getType().equals("NEW_MESSAGE")) {
            return Color.parseColor("#07a8ed");
        }else {
            return Color.parseColor("#000000");
        }
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected NewsfeedArticle(Parcel in) {
        // Owner and targeted user are resolved with STCatalogObjectOwner's class loader, and the
        // two payload objects with STCatalogObject's, whatever concrete Parcelable class was
        // recorded.
        mOwner = (STCatalogObjectOwner) in.readParcelable(STCatalogObjectOwner.class.getClassLoader());
        mTitle = in.readString();
        mType = in.readString();
        mTime = in.readLong();
        mHTMLContent = in.readString();
        // A list written as null by writeTypedList reads back as null, which hasActions does not
        // accept.
        mActions = in.createTypedArrayList(NewsfeedAction.CREATOR);
        mData = in.createStringArrayList();
        mObject = in.readParcelable(STCatalogObject.class.getClassLoader());
        mObject2 = in.readParcelable(STCatalogObject.class.getClassLoader());
        mTargetedUser = (STCatalogObjectOwner) in.readParcelable(STCatalogObjectOwner.class.getClassLoader());
        mImageUrl = in.readString();
        mContentUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes owner, title, type, time, content, actions, data, both objects, targeted user,
        // image URL, then content Uri. Adding a field means adding it at the same position in the
        // Parcel constructor.
        dest.writeParcelable(mOwner, flags);
        dest.writeString(mTitle);
        dest.writeString(mType);
        dest.writeLong(mTime);
        dest.writeString(mHTMLContent);
        dest.writeTypedList(mActions);
        dest.writeStringList(mData);
        // The two payload objects are written with flags 0, while the owner, user and Uri entries
        // pass the caller's flags through.
        dest.writeParcelable(mObject, 0);
        dest.writeParcelable(mObject2, 0);
        dest.writeParcelable(mTargetedUser, flags);
        dest.writeString(mImageUrl);
        dest.writeParcelable(mContentUri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsfeedArticle> CREATOR = new Creator<NewsfeedArticle>() {
        @Override
        public NewsfeedArticle createFromParcel(Parcel in) {
            return new NewsfeedArticle(in);
        }

        @Override
        public NewsfeedArticle[] newArray(int size) {
            return new NewsfeedArticle[size];
        }
    };
}
