/*
 * Shares a User's profile as a link built from the user ID, through a text share chooser, a copy
 * to the clipboard or a QR code dialog. share routes the three ShareMethod values this class
 * advertises to their helpers and ignores any other. Each helper logs an analytics event after it
 * acts.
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
import com.belveria.data.User;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.dialogs.QRCodeDialogFragment;

public class UserPageSharer  extends CatalogObjectSharer<User> {

    public UserPageSharer(Activity context) {
        super(context);
    }

    @Override
    public ShareMethod[] getCapabilities() {
        // Exactly the methods that share dispatches.
        ShareMethod[] capabilities = { ShareMethod.Text, ShareMethod.CopyLink, ShareMethod.QrCode, };
        return capabilities;
    }

    @Override
    public void share(ShareMethod method, User object) {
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

    private void shareAsText(User object) {
        // ID 7 gives the fixed base link ending in /u/7; the user name goes only into the subject.
        String urlToShare = "https://hikebook.example/u/" + object.getID();
        ShareCompat.IntentBuilder.from(getContext())
                .setText(urlToShare)
                .setSubject("Hikebook - " + object.getName())
                .setType("text/plain")
                .setChooserTitle(R.string.share)
                .startChooser();
        AnalyticsReporter.instance().trackEvent("event_share_user_astext");
    }

    private void copyLinkToClipboard(User object) {
        String urlToShare = "https://hikebook.example/u/" + object.getID();

        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip is labelled with the user name but holds just the link.
        ClipData clipData = ClipData.newPlainText(object.getName(), urlToShare);
        manager.setPrimaryClip(clipData);

        Toast.makeText(getContext(), R.string.message_link_copied_to_clipboard, Toast.LENGTH_LONG).show();
        // Logs the same event name as shareAsText, so the two actions look alike in analytics.
        AnalyticsReporter.instance().trackEvent("event_share_user_astext");
    }

    private void presentQrCodeDialog(User object) {
        // Without a connection an error dialog appears, and the QR dialog and its event are
        // skipped.
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            new DialogBuilder(getContext(), -1).setTitle(R.string.error).setCaption(com.fenvelin.libs.R.string.error_no_internet).setButtons(new int[]{android.R.string.ok}).build();
            return;
        }
        // Needs the activity to be a FragmentActivity; any other type fails the cast.
        QRCodeDialogFragment.newInstance(-1, object).show((FragmentActivity) getContext());
        AnalyticsReporter.instance().trackEvent("event_share_user_asqr");
    }
}
