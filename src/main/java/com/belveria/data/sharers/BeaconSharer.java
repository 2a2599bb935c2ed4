/*
 * Shares a Beacon in one of three ways: through a text share chooser, as a link copied to the
 * clipboard, or in a QR code dialog. share routes the chosen ShareMethod to the matching private
 * helper, and each helper logs an analytics event once its action has started.
 */
package com.belveria.data.sharers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.data.Beacon;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.dialogs.QRCodeDialogFragment;

public class BeaconSharer extends CatalogObjectSharer<Beacon> {
    public BeaconSharer(Activity context) {
        super(context);
    }

    @Override
    public ShareMethod[] getCapabilities() {
        return new ShareMethod[]{ShareMethod.Text, ShareMethod.CopyLink, ShareMethod.QrCode};
    }

    @Override
    public void share(ShareMethod method, Beacon object) {
        // Any method outside the three listed in getCapabilities falls through and does nothing.
        if(method == ShareMethod.Text){
            shareAsText(object);
        } else if (method == ShareMethod.CopyLink){
            copyLinkToClipboard(object);
        } else if (method == ShareMethod.QrCode){
            presentQrCodeDialog(object);
        }
    }


    private void shareAsText(Beacon object){
        // The link is built from the beacon's share ID, which also appears in the subject line.
        String link = "https://links.example/b/" + object.getShareID();
        ShareCompat.IntentBuilder.from(getContext())
                .setText(link)
                .setSubject("SityTrail - " + object.getShareID())
                .setType("text/plain")
                .setChooserTitle(R.string.share)
                .startChooser();
        AnalyticsReporter.instance().trackEvent("event_share_user_astext");
    }

    private void copyLinkToClipboard(Beacon object){
        String link = "https://links.example/b/" + object.getShareID();
        // The share ID becomes the clip label. A toast confirms the copy, and the event logged is
        // the same one used for text sharing.
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(object.getShareID(), link));
        Toast.makeText(getContext(), R.string.message_link_copied_to_clipboard, Toast.LENGTH_LONG).show();
        AnalyticsReporter.instance().trackEvent("event_share_user_astext");
    }


    private void presentQrCodeDialog(Beacon object){
        // Without a connection, an error dialog is built and the method returns before the QR
        // dialog opens, so no QR event is recorded.
        if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
            DialogBuilder builder = new DialogBuilder(getContext(), -1)
                    .setTitle(R.string.error)
                    .setCaption(com.fenvelin.libs.R.string.error_no_internet)
                    .setButtons(new int[]{android.R.string.ok});
            builder.build();
            return;
        }
        QRCodeDialogFragment dialog = QRCodeDialogFragment.newInstance(-1, object);
        // Because of this cast, the sharer's activity has to be a FragmentActivity for the QR
        // path.
        dialog.show((FragmentActivity)getContext());

        AnalyticsReporter.instance().trackEvent("event_share_user_asqr");
    }
}
