/*
 * Shares a trail photo to Instagram. It copies a caption with hashtags, and sometimes a trail
 * link, to the clipboard, then opens a chooser aimed at the Instagram package with the image
 * attached. Only shareOfObject with InstagramOnly starts this path: shareToInstagram stores the
 * intent and trail on the instance, and responseReceived later fires them. When a tutorial must be
 * shown first, the sharer waits in a static list until the static onActivityResult receives the
 * tutorial's result.
 */
package com.belveria.data.sharers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.Sharable;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.belveria.data.Media;
import com.belveria.data.Trail;
import com.belveria.data.TrailActivity;
import com.belveria.data.UserAuth;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.TutorialActivity;
import com.belveria.ui.screens.fragments.TutorialInstagramFragment;

import java.io.File;
import java.util.ArrayList;

public class MediaOfTrailSharer extends CatalogObjectSharer<Media> {
    /**
     * Request code for the tutorial activity; onActivityResult only reacts to this value.
     */
    private static final int REQUEST_TUTORIAL = 26589;
    /**
     * Holds sharers waiting for the tutorial to finish; the static list keeps them reachable while
     * the other activity runs.
     */
    private static ArrayList<MediaOfTrailSharer> __SHARERS = new ArrayList<>();


    /**
     * Both fields are set by shareToInstagram before responseReceived reads them, so
     * responseReceived must not run first.
     */
    private Intent mIntent;
    private Trail mTrail;



    public MediaOfTrailSharer(Activity context) {
        super(context);
    }


    @Override
    public ShareMethod[] getCapabilities() {
        return new ShareMethod[0];
    }

    @Override
    public void share(ShareMethod method, Media object) {
        // Plain share is not supported; sharing must go through shareOfObject.
        throw new IllegalStateException();
    }

    @Override
    public void shareOfObject(ShareMethod method, Media object, Sharable object2){
        if(method == ShareMethod.InstagramOnly){
            // The second object is cast to Trail, so any other Sharable type throws here, outside
            // the try block.
            Trail trail = (Trail)object2;
            shareToInstagram(object, trail);
        }
    }

    private void shareToInstagram(Media media, Trail trail){
        try {
            if(!media.getMimeType().equals("photo")){
                Toast.makeText(getContext(), R.string.error_unable_to_share_media, Toast.LENGTH_LONG).show();
            } else {
                // A missing Instagram app is turned into an ActivityNotFoundException so the catch
                // below shows a hint and opens the app's store page.
                if (!isPackageInstalled("com.instagram.android", getContext().getPackageManager())) {
                    throw new ActivityNotFoundException();
                } else {
                    Intent photoIntent = new Intent(Intent.ACTION_SEND);
                    photoIntent.setPackage("com.instagram.android");

                    photoIntent.setType("image/*");
                    File file = new File(media.getUrl().replace("file://", ""));
                    // From Android N on, a content URI from the FileProvider with authority
                    // "<package>.provider" is used, since plain file URIs can't be handed to other
                    // apps there.
                    Uri photoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file)
                            : Uri.fromFile(file);
                    photoIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    mIntent = photoIntent;
                    mTrail = trail;

                    String clipboard = buildInstagramShareText(trail);

                    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", clipboard);
                    clipboardManager.setPrimaryClip(clip);

                    // With a tutorial pending, this sharer is registered and the tutorial is
                    // started for a result; otherwise the chooser opens at once.
                    if(TutorialActivity.mustDisplayTutorial(TutorialInstagramFragment.class)){
                        __SHARERS.add(this);
                        Intent intent = TutorialActivity.buildIntent(getContext(), App.getGlobalResources().getString(R.string.share_instagram), TutorialInstagramFragment.class, trail);
                        getContext().startActivityForResult(intent, REQUEST_TUTORIAL);
                    } else {
                        responseReceived();
                    }
                }
            }
        } catch (ActivityNotFoundException e){
            Toast.makeText(getContext(), R.string.message_please_install_instagram, Toast.LENGTH_LONG).show();
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
            appStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android"));
            getContext().startActivity(appStoreIntent);
        } catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(getContext(), R.string.error_unable_to_share_media, Toast.LENGTH_LONG).show();
        }
    }

    private void responseReceived(){
        getContext().startActivity(Intent.createChooser(mIntent, null));
        // The hint mentions a trail link only when a trail is present and canBeSharedFor the
        // authenticated user.
        int stringReference = mTrail != null && mTrail.canBeSharedFor(UserAuth.authenticatedUser()) ? R.string.message_hint_share_media_instagram_with_trail_link : R.string.message_hint_share_media_instagram;
        Toast toast = Toast.makeText(getContext(), stringReference, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        AnalyticsReporter.instance().trackEvent("event_share_instagram_photo");
    }


    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The host activity has to forward its results here for waiting sharers to go on. On RESULT_OK
     * each sharer opens its chooser. Every waiting sharer is removed whatever the result, so a
     * cancelled tutorial drops the share.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_TUTORIAL){
            // iterate over a copy so that pending sharers can be removed while looping
            for(MediaOfTrailSharer sharer : new ArrayList<>(__SHARERS)){
                if(resultCode == Activity.RESULT_OK){
                    sharer.responseReceived();
                }
                __SHARERS.remove(sharer);
            }
        }
    }

    public static String buildInstagramShareText(Trail trail){
        // With no trail, or with an ID of 0 or less, only the tags-only resource string is
        // returned.
        if(trail == null || trail.getID() <= 0){
            return App.getGlobalResources().getString(R.string.share_instagram_clipboard_only_tags);
        }

        String tags = "";
        // Each activity category adds a hashtag that is lowercased with spaces removed, so
        // "Mountain Bike" gives "#mountainbike ".
        for(TrailActivity activity : trail.getActivities()){
            tags += ("#");
            tags += activity.getCategory().getName().toLowerCase().replace(" ", "");
            tags += " ";
        }

        // The region and tags go into the caption either way; the version with a link is used only
        // when the trail canBeSharedFor the authenticated user.
        if(!trail.canBeSharedFor(UserAuth.authenticatedUser())){
            return App.getGlobalResources().getString(R.string.share_instagram_clipboard, trail.getRegion(), tags);
        } else {
            String link = "https://links.example/t/" + trail.getID();
            return App.getGlobalResources().getString(R.string.share_instagram_clipboard_with_link, trail.getRegion(),link, tags);
        }

    }
}
