/*
 * Shares a photo Media item to the Instagram app. share routes the InstagramOnly method to
 * shareToInstagram, which checks that the item is a photo and that the app is installed, builds a
 * send intent kept in mIntent, and copies caption text to the clipboard. If no tutorial is due,
 * responseReceived opens the chooser at once. Otherwise the sharer is parked in the static
 * __SHARERS list, and the static onActivityResult calls responseReceived for it once the tutorial
 * returns, so the host activity must forward its results there.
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
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.belveria.data.Media;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.TutorialActivity;
import com.belveria.ui.screens.fragments.TutorialInstagramFragment;

import java.io.File;
import java.util.ArrayList;

public class MediaSharer extends CatalogObjectSharer<Media> {
    /**
     * Send intent built by shareToInstagram and read by responseReceived; it stays null until a
     * share gets past the photo and install checks, so responseReceived must not run before then.
     */
    private Intent mIntent;
    /**
     * Request code for the tutorial activity; onActivityResult acts only on results that carry
     * this value.
     */
    private static final int REQUEST_TUTORIAL = 26589;

    public MediaSharer(Activity context) {
        super(context);
    }

    @Override
    public ShareMethod[] getCapabilities() {
        // An empty array, so this sharer advertises no share method; share still acts when it is
        // given InstagramOnly directly.
        ShareMethod[] capabilities = {  };
        return capabilities;
    }

    @Override
    public void share(ShareMethod method, Media object) {
        // Any other method is ignored and the user gets no feedback.
        if (method == ShareMethod.InstagramOnly) {
            shareToInstagram(object);
        }
    }

    private void shareToInstagram(Media object) {
        try {
            // Only items whose MIME type string is exactly "photo" go on; a null type throws, and
            // the generic catch turns that into the same error toast.
            if (!object.getMimeType().equals("photo")) {
                Toast.makeText(getContext(), R.string.error_unable_to_share_media, Toast.LENGTH_LONG).show();
                return;
            }
            if (isPackageInstalled("com.instagram.android", getContext().getPackageManager())) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage("com.instagram.android");
                shareIntent.setType("image/*");

                File mediaFile = new File(object.getUrl().replace("file://", ""));
                Uri mediaUri;
                // From API 24, handing a file URI to another app throws FileUriExposedException,
                // so a FileProvider content URI is used; its authority, the package name plus
                // ".provider", must match the provider declared in the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", mediaFile);
                } else {
                    mediaUri = Uri.fromFile(mediaFile);
                }

                shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);

                mIntent = shareIntent;

                // Copy to clipboard
                String shareText = MediaOfTrailSharer.buildInstagramShareText(null);
                ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", shareText);
                manager.setPrimaryClip(clipData);

                // When the tutorial is due, this instance is registered before the tutorial starts
                // so the static onActivityResult can find it and open the chooser afterwards.
                if (TutorialActivity.mustDisplayTutorial(TutorialInstagramFragment.class)) {
                    __SHARERS.add(this);
                    Intent intent = TutorialActivity.buildIntent(getContext(), App.getGlobalResources().getString(R.string.share_instagram), TutorialInstagramFragment.class);
                    getContext().startActivityForResult(intent, REQUEST_TUTORIAL);
                }
                else {
                    responseReceived();
                }
            }
            else {
                // Throwing here sends a missing app into the same handler as a failed launch,
                // which shows the install message and opens the store page.
                throw new ActivityNotFoundException();
            }
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.message_please_install_instagram, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android"));
            getContext().startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_unable_to_share_media, Toast.LENGTH_LONG).show();
        }
    }

    private void responseReceived() {
        // Uses the intent stored by shareToInstagram; passing null leaves the chooser without a
        // title.
        getContext().startActivity(Intent.createChooser(mIntent, null));
        Toast toast = Toast.makeText(getContext(), R.string.message_hint_share_media_instagram, Toast.LENGTH_LONG);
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
     * Static so the host can forward results without holding a sharer; resultCode and data are
     * ignored, so every waiting sharer opens its chooser however the tutorial ended.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TUTORIAL) {
            // Iterate over a copy so entries can be removed while looping
            for (MediaSharer sharer : new ArrayList<>(__SHARERS)) {
                sharer.responseReceived();
                __SHARERS.remove(sharer);
            }
        }
    }

    /**
     * Sharers waiting for the tutorial result, shared by all instances. Entries leave only in
     * onActivityResult, so a second share before the result adds the same instance twice and its
     * chooser opens twice.
     */
    private static ArrayList<MediaSharer> __SHARERS = new ArrayList<>();
}
