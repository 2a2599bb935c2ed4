/*
 * Shares a Place as a public link built from its ID, in one of three ways: a text share chooser, a
 * copy to the clipboard, or a QR code dialog. share routes each ShareMethod to its helper and
 * ignores any other value. Each helper records an analytics event after it acts.
 */
package com.belveria.data.sharers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.data.Place;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.dialogs.QRCodeDialogFragment;

public class PlaceSharer extends CatalogObjectSharer<Place> {
    public PlaceSharer(Activity context) {
        super(context);
    }

    @Override
    public ShareMethod[] getCapabilities() {
        // Matches exactly the three methods that share dispatches.
        ShareMethod[] capabilities = { ShareMethod.Text, ShareMethod.CopyLink, ShareMethod.QrCode, };
        return capabilities;
    }

    @Override
    public void share(ShareMethod method, Place object) {
        if (method == ShareMethod.Text) {
            shareAsText(object);
        }
        else if (method == ShareMethod.CopyLink) {
            copyLinkToClipboard(object);
        }
        else if (method == ShareMethod.QrCode) {
            presentQrCodeDialog(object);
        }
    }

    private void shareAsText(Place poi) {
        // The link is a fixed base plus the ID, so ID 17 gives a link ending in /p/17; the place
        // name goes only into the subject.
        String urlToShare = "https://hikebook.example/p/" + poi.getID();
        ShareCompat.IntentBuilder.from(getContext())
                .setText(urlToShare)
                .setSubject("Hikebook - " + poi.getName())
                .setType("text/plain")
                .setChooserTitle(R.string.share)
                .startChooser();
        AnalyticsReporter.instance().trackEvent("event_share_place_astext");
    }

    private void copyLinkToClipboard(Place poi) {
        String urlToShare = "https://hikebook.example/p/" + poi.getID();

        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // The place name becomes the clip label, while the clipboard content is just the link.
        ClipData clipData = ClipData.newPlainText(poi.getName(), urlToShare);
        manager.setPrimaryClip(clipData);

        Toast.makeText(getContext(), R.string.message_link_copied_to_clipboard, Toast.LENGTH_LONG).show();
        // Logs the same event name as shareAsText, so analytics cannot tell a copy from a text
        // share.
        AnalyticsReporter.instance().trackEvent("event_share_place_astext");
    }

    private void presentQrCodeDialog(Place object) {
        // When offline, an error dialog is shown and the method returns before the QR dialog or
        // the analytics event.
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getContext(), -1).setTitle(R.string.error).setCaption(com.fenvelin.libs.R.string.error_no_internet).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        // The cast needs the sharer's activity to be a FragmentActivity; any other Activity throws
        // ClassCastException here.
        QRCodeDialogFragment.newInstance(-1, object).show((FragmentActivity) getContext());
        AnalyticsReporter.instance().trackEvent("event_share_place_asqr");
    }
}
