/*
 * Turns an app deep-link or website Uri into something the app can open. The constructor first
 * rewrites website and shop links through WebsiteUriTranslator. computeUri() then reads the host
 * to pick a target class, a type string, an id and optional tab or extra data. resolve() turns
 * that state into an explicit Intent for the chosen screen, or a view Intent for anything typed as
 * website. exec() starts the Intent unless the caller is already that screen, and sends shop links
 * to the subscription screen. The Uri, type, id and class fields are inherited from the catalog
 * resolver superclass.
 */
package com.belveria.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.catalog.CatalogUriResolver;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.DiscoverActivity;
import com.belveria.ui.screens.FirstLaunchActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.MapChoiceActivity;
import com.belveria.ui.screens.NotificationsActivity;
import com.belveria.ui.screens.OfflineAreasActivity;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.ui.screens.UserPageActivity;
import com.belveria.ui.screens.dialogs.BelveriaStoreDialogFragment;

public class AppUriResolver extends CatalogUriResolver {

    protected String mSubType;
    /**
     * Extra payload read from the Uri: the settings path segment, the offline-maps action, or the
     * shop path plus query; null otherwise.
     */
    private String mData = null;
    /**
     * Raw tab query value, kept for main, community, folder and user links; null when absent.
     */
    private String mTab = null;

    public AppUriResolver(Uri uri) {
        super(uri);

        if (WebsiteUriTranslator.isWebsiteUri(uri) || WebsiteUriTranslator.isShopUri(uri)) {
            mUri = WebsiteUriTranslator.translate(uri);
            computeUri();
        } else {
            this.mUri = uri;
            computeUri();
        }

    }

    private void computeUri() {
        mType = null;
        mSubType = null;
        // Any scheme other than the app's own is treated as a plain website link and only gets the
        // website type.
        if (mUri.getScheme().equals("sitytrail")) {
            if (mUri.getHost().equals("main")) {
                mClass = MainActivity.class;
                mType = "main";
                mTab = mUri.getQueryParameter("tab");
            } else if (mUri.getHost().equals("settings")) {
                mClass = SettingsActivity.class;
                mType = "settings";
                if (!mUri.getPathSegments().isEmpty()) {
                    // Only the first path segment is kept, e.g. settings/display keeps display,
                    // which resolve() passes on as the preference fragment to show.
                    mData = mUri.getPathSegments().get(0);
                }
            } else if (mUri.getHost().equals("communities")) {
                mClass = CommunityActivity.class;
                mType = "communities";
                if (mUri.getPath() == null) throw new IllegalArgumentException("Must provide an ID.");
                // Slashes are stripped before parsing, so a path of /42 gives id 42; a non-numeric
                // path makes parseLong throw NumberFormatException.
                mID = Long.parseLong(mUri.getPath().replace("/", ""));
                mTab = mUri.getQueryParameter("tab");
            } else if (mUri.getHost().equals("trails")) {
                mClass = CatalogObjectDetailsActivity.class;
                mType = "trails";
                if (mUri.getPath() == null) throw new IllegalArgumentException("Must provide an ID.");
                mID = Long.parseLong(mUri.getPath().replace("/", ""));
            } else if (mUri.getHost().equals("pois")) {
                mClass = CatalogObjectDetailsActivity.class;
                mType = "pois";
                if (mUri.getPath() == null) throw new IllegalArgumentException("Must provide an ID.");
                mID = Long.parseLong(mUri.getPath().replace("/", ""));
            } else if (mUri.getHost().equals("folders")) {
                mClass = FolderActivity.class;
                mType = "folders";
                if (mUri.getPath() == null) throw new IllegalArgumentException("Must provide an ID.");
                mID = Long.parseLong(mUri.getPath().replace("/", ""));
                mTab = mUri.getQueryParameter("tab");
            } else if (mUri.getHost().equals("users")) {
                mClass = UserPageActivity.class;
                mType = "users";
                if (mUri.getPath() == null) throw new IllegalArgumentException("Must provide an ID.");
                mID = Long.parseLong(mUri.getPath().replace("/", ""));
                mTab = mUri.getQueryParameter("tab");
            } else if (mUri.getHost().equals("discover")) {
                mClass = DiscoverActivity.class;
                mType = "trail";
            } else if (mUri.getHost().equals("notifications")) {
                mClass = NotificationsActivity.class;
                mType = "notifications";
            } else if (mUri.getHost().equals("maptypes")) {
                mClass = MapChoiceActivity.class;
                mType = "maptypes";
            } else if (mUri.getHost().equals("downloadmaps")) {
                mClass = OfflineAreasActivity.class;
                mType = "downloadmaps";
                mData = mUri.getQueryParameter("action");
            } else if (mUri.getHost().equals("firstlaunch")) {
                mClass = FirstLaunchActivity.class;
                mType = "firstlaunch";
            } else if (mUri.getHost().equals("shop")) {
                mClass = BelveriaStoreDialogFragment.class;
                // Path and query are kept together so that exec() can append them to the shop
                // address, e.g. /offers?ref=x becomes offers?ref=x once the leading slash is
                // dropped.
                mData = mUri.getPath() + "?" + mUri.getQuery();
                mType = "shop";
            } else if (mUri.getHost().equals("beacon")) {
                String beaconId = mUri.getPathSegments().get(0);
                // Beacon links are rewritten to a web map URL in the current UI language and
                // retyped as website, so resolve() opens them through a view Intent rather than an
                // activity class.
                mUri = Uri.parse("https://www.maps.example/" + App.getGlobalResources().getString(R.string.current_language_code) + "/map/beacon/" + beaconId);
                mType = "website";
            } else {
                throw new IllegalArgumentException("This kind of Uri is not managed.");
            }
        } else {
            mType = "website";
        }
    }

    public Class getResolverClass() {
        return mClass;
    }

    @Override
    public String getResolverType() {
        return mType;
    }

    @Override
    public long getResolverID() {
        return mID;
    }

    public Intent resolve(final Context context) {
        // Website Uris go to whatever app handles ACTION_VIEW; NEW_TASK allows starting it from a
        // non-activity context.
        if (mType.equals("website")) {
            // URI from the website
            final String url = mUri.toString();
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            return intent;
        } else {
            final Intent intent = new Intent(context, getResolverClass());
            // The full Uri rides along as Intent data, so the id and tab parsed here also reach
            // the target screen.
            intent.setData(mUri);

            if (mData != null && getResolverType().equals("trail")) {
                intent.putExtra("community", Long.parseLong(mData));
            } else if (getResolverClass() == DiscoverActivity.class) {
                intent.putExtra("type", getResolverType());
            } else if (getResolverClass() == MainActivity.class) {
                // setFlags replaces any existing flags with CLEAR_TOP, so a main screen already in
                // the task is reused and the screens above it are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (mData != null && getResolverClass() == SettingsActivity.class) {
                // Opens the preference activity directly on the fragment named by the settings
                // path segment, without the header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, mData);
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            } else if (getResolverClass() == OfflineAreasActivity.class) {
                if (mData != null) intent.putExtra("action", mData);
            } else if (getResolverClass() == FirstLaunchActivity.class) {
                intent.putExtra("displayAtLaunch", false);
            } else if (getResolverClass() == BelveriaStoreDialogFragment.class) {
                // Shop links have no activity to start; exec() sees the null and opens the
                // subscription screen instead.
                return null;
            }

            return intent;
        }
    }

    public void exec(final Context context) {
        final Intent intent = resolve(context);

        boolean handled = false;

        // Avoid starting the same activity 2 times
        if (context instanceof FragmentActivity) {
            // Only an exact class match counts, so a subclass of the target or a context that is
            // not a FragmentActivity still starts the Intent.
            if (context.getClass() == getResolverClass()) {
                handled = true;
            }
        }

        if (intent != null && !handled) {
            context.startActivity(intent);
        } else {
            // This is a shop clic (handled differently)
            if (getResolverClass() == BelveriaStoreDialogFragment.class) {
                // mData holds the shop path and query; replaceFirst drops its leading slash so the
                // base URL's own trailing slash is not doubled.
                SubscriptionUtils.presentSubscriptionInformation(context, "https://shop.vendor.example/" + mData.replaceFirst("/", ""));
            }
        }
    }

    public Uri getActivityUri() {
        // Rebuilds a canonical Uri from type and id for the listed types; any other type returns
        // null.
        if (mType.equals("community")) {
            return Uri.parse(mType + "://" + mID);
        } else if (mType.equals("trails")) {
            return Uri.parse("sitytrail://" + mType + "/" + mID);
        } else if (mType.equals("users")) {
            return Uri.parse("sitytrail://" + mType + "/" + mID);
        }
        return null;
    }

    public boolean isCorrect() {
        return (getResolverClass() != null);
    }
}
