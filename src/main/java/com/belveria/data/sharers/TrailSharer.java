/*
 * Shares a Trail as a public link, a clipboard copy or a QR code, and for premium users as a GPX
 * or KML export that is downloaded from the server, then opened or sent through a system chooser.
 * share routes each ShareMethod to a helper. The four export helpers first check the subscription,
 * then call downloadGpx or downloadKml. Those fetch the file on a new thread and hand its local
 * path to a TrailSharerDownloadedItemListener, whose callback builds the VIEW or SEND intent.
 * getExcludedComponents is used only by the GPX open chooser.
 */
package com.belveria.data.sharers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.android.FileUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.data.Trail;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.share.ShareMethod;
import com.belveria.storage.StoragePaths;
import com.belveria.ui.screens.SplashActivity;
import com.belveria.ui.screens.dialogs.QRCodeDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrailSharer extends CatalogObjectSharer<Trail> {
    public TrailSharer(Activity context) {
        super(context);
    }

    @Override
    public ShareMethod[] getCapabilities() {
        // Only the three link-based methods are listed, but share also handles the four GPX and
        // KML methods when a caller passes them.
        ShareMethod[] capabilities = { ShareMethod.Text, ShareMethod.CopyLink, ShareMethod.QrCode, };
        return capabilities;
    }

    @Override
    public void share(ShareMethod method, Trail object) {
        if (method == ShareMethod.Text) {
            shareAsText(object);
        }
        else if (method == ShareMethod.OpenKml) {
            openKml(object);
        }
        else if (method == ShareMethod.SendKml) {
            sendKml(object);
        }
        else if (method == ShareMethod.OpenGpx) {
            openGpx(object);
        }
        else if (method == ShareMethod.SendGpx) {
            sendGpx(object);
        }
        else if (method == ShareMethod.CopyLink) {
            copyLinkToClipboard(object);
        }
        else if (method == ShareMethod.QrCode) {
            presentQrCodeDialog(object);
        }
    }

    /**
     * Builds a new list on each call, naming SplashActivity under two package names so those
     * entries are left out of the chooser.
     */
    private List<ComponentName> getExcludedComponents() {
        ArrayList<ComponentName> components = new ArrayList<>();
        // Components to hide from the chooser
        components.add(new ComponentName("com.fenvelin", SplashActivity.class.getName()));
        components.add(new ComponentName("com.fenvelin.apps.sitytrail.world", SplashActivity.class.getName()));

        return components;
    }

    private void shareAsText(Trail trail) {
        // For ID 42 the shared text is the fixed base link ending in /t/42, and the subject
        // carries the trail name.
        String urlToShare = "https://hikebook.example/t/" + trail.getID();
        ShareCompat.IntentBuilder.from(getContext())
                .setText(urlToShare)
                .setSubject("Hikebook - " + trail.getName())
                .setType("text/plain")
                .setChooserTitle(R.string.share)
                .startChooser();
        AnalyticsReporter.instance().trackEvent("event_share_trail_astext");
    }

    /**
     * Callback for a finished download; it runs on the download thread, not the UI thread, and
     * receives the saved file path.
     */
    public interface TrailSharerDownloadedItemListener {
        void onDownloadedItem(String downloadedFilePath);
    }

    private void downloadGpx(Trail trail, TrailSharerDownloadedItemListener listener) {
        // The token is fetched synchronously on the calling thread before the download thread
        // starts, and it is appended to the export URL as a query parameter.
        String ssoToken = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        String downloadUrl = GLVBelveriaApiClientFactory.getServerURL("https://api.hikebook.example/") + "YOUR_APP_ID/catalog/trails/" + trail.getID() + "/export/gpx?ssotoken=" + ssoToken;
        new Thread(() -> {
            // The file is saved in the sharing cache under the trail ID, e.g. ID 42 gives 42.gpx,
            // so repeated exports of one trail use the same path.
            String targetPath = StoragePaths.getSharingCacheStoragePath() + "/" + trail.getID() + ".gpx";
            if (HttpUtils.downloadFile(downloadUrl, targetPath)) {
                // On success the listener runs on this background thread. On failure only an error
                // dialog is posted to the UI thread, and the listener is never called.
                listener.onDownloadedItem(targetPath);
            } else {
                getContext().runOnUiThread(() -> new DialogBuilder(getContext(), -1).setTitle(R.string.error).setCaption(R.string.error_obtaining_data).setButtons(new int[]{android.R.string.ok}).build());
            }
        }).start();
    }

    private void openGpx(Trail trail) {
        // Non-premium users get a notice dialog and nothing is downloaded.
        if (!SubscriptionUtils.isPremium()) {
            new DialogBuilder(getContext(), -999).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        // Everything inside this callback runs on the download thread; any exception is only
        // logged, so the user sees no error.
        downloadGpx(trail, targetPath -> {
            try {
                // Build and launch open intent
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // FileUtils turns the cached file into a URI, and the read-grant flag lets the
                // chosen app open it.
                openIntent.setDataAndType(FileUtils.getUriFromFile(new File(targetPath)), "application/gpx+xml");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(openIntent, App.getGlobalResources().getString(R.string.share_open_gpx));
                // The chooser honours EXTRA_EXCLUDE_COMPONENTS from API 24, so on older versions
                // the full list of apps is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, getExcludedComponents().toArray(new Parcelable[0]));
                }
                getContext().startActivity(chooser);
                AnalyticsReporter.instance().trackEvent("event_share_trail_asgpx");
            } catch (Exception e) {
                GLog.e(this, "Cannot open the GPX opening intent because of an error", e);
            }
        });
    }

    private void sendGpx(Trail trail) {
        if (!SubscriptionUtils.isPremium()) {
            new DialogBuilder(getContext(), -999).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        downloadGpx(trail, targetPath -> {
            try {
                // Build and launch send intent
                Intent openIntent = new Intent(Intent.ACTION_SEND);
                // The file is attached as EXTRA_STREAM, which send receivers read for the
                // attachment.
                openIntent.setType("application/gpx+xml");
                openIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromFile(new File(targetPath)));
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Unlike openGpx, this chooser excludes no components.
                Intent chooser = Intent.createChooser(openIntent, App.getGlobalResources().getString(R.string.share_send_gpx));
                getContext().startActivity(chooser);
                // Open and send log the same event name for each format, so analytics cannot tell
                // them apart.
                AnalyticsReporter.instance().trackEvent("event_share_trail_asgpx");
            } catch (Exception e) {
                GLog.e(this, "Cannot send the GPX opening intent because of an error", e);
            }
        });
    }

    /**
     * Same steps as downloadGpx apart from the export path and the .kml extension; a change to one
     * usually needs the same change in the other.
     */
    private void downloadKml(Trail trail, TrailSharerDownloadedItemListener listener) {
        String ssoToken = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        String downloadUrl = GLVBelveriaApiClientFactory.getServerURL("https://api.hikebook.example/") + "YOUR_APP_ID/catalog/trails/" + trail.getID() + "/export/kml?ssotoken=" + ssoToken;
        new Thread(() -> {
            String targetPath = StoragePaths.getSharingCacheStoragePath() + "/" + trail.getID() + ".kml";
            if (HttpUtils.downloadFile(downloadUrl, targetPath)) {
                listener.onDownloadedItem(targetPath);
            } else {
                getContext().runOnUiThread(() -> new DialogBuilder(getContext(), -1).setTitle(R.string.error).setCaption(R.string.error_obtaining_data).setButtons(new int[]{android.R.string.ok}).build());
            }
        }).start();
    }

    private void openKml(Trail trail) {
        if (!SubscriptionUtils.isPremium()) {
            new DialogBuilder(getContext(), -999).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        downloadKml(trail, targetPath -> {
            try {
                // Build and launch open intent
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // KML uses its own MIME type, so the chooser offers only apps registered for that
                // type.
                openIntent.setDataAndType(FileUtils.getUriFromFile(new File(targetPath)), "application/vnd.google-earth.kml+xml");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(openIntent, App.getGlobalResources().getString(R.string.share_open_kml));
                // No exclusion list is set here, unlike in the GPX open chooser.
                getContext().startActivity(chooser);
                AnalyticsReporter.instance().trackEvent("event_share_trail_askml");
            } catch (Exception e) {
                GLog.e(this, "Cannot open the KML chooser intent because of an error", e);
            }
        });
    }

    private void sendKml(Trail trail) {
        if (!SubscriptionUtils.isPremium()) {
            new DialogBuilder(getContext(), -999).setCaption(R.string.error_not_premium_feature).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        downloadKml(trail, targetPath -> {
            try {
                // Build and launch send intent
                Intent openIntent = new Intent(Intent.ACTION_SEND);
                openIntent.setType("application/vnd.google-earth.kml+xml");
                openIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromFile(new File(targetPath)));
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(openIntent, App.getGlobalResources().getString(R.string.share_send_kml));
                getContext().startActivity(chooser);
                AnalyticsReporter.instance().trackEvent("event_share_trail_askml");
            } catch (Exception e) {
                GLog.e(this, "Cannot open the KML chooser intent because of an error", e);
            }
        });
    }

    private void copyLinkToClipboard(Trail trail) {
        String urlToShare = "https://hikebook.example/t/" + trail.getID();

        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip is labelled with the trail name but holds only the link.
        ClipData clipData = ClipData.newPlainText(trail.getName(), urlToShare);
        manager.setPrimaryClip(clipData);

        Toast.makeText(getContext(), R.string.message_link_copied_to_clipboard, Toast.LENGTH_LONG).show();
        // Records the text-share event name, as shareAsText does.
        AnalyticsReporter.instance().trackEvent("event_share_trail_astext");
    }

    private void presentQrCodeDialog(Trail object) {
        // When offline, an error dialog is shown and neither the QR dialog nor the event follows.
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getContext(), -1).setTitle(R.string.error).setCaption(com.fenvelin.libs.R.string.error_no_internet).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        // Needs the activity to be a FragmentActivity, otherwise the cast throws.
        QRCodeDialogFragment.newInstance(-1, object).show((FragmentActivity) getContext());
        AnalyticsReporter.instance().trackEvent("event_share_trail_asqr");
    }
}
