/*
 * Shares a Folder through a text chooser, a copied link or a QR code dialog. share maps each
 * supported ShareMethod to one private helper. Links use the folder ID under the "/l/" path, and
 * the folder name supplies the subject and the clip label.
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
import com.belveria.data.Folder;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.dialogs.QRCodeDialogFragment;

public class FolderSharer extends CatalogObjectSharer<Folder> {
    public FolderSharer(Activity activity) {
        super(activity);
    }

    @Override
    public ShareMethod[] getCapabilities() {
        return new ShareMethod[]{ShareMethod.Text, ShareMethod.CopyLink, ShareMethod.QrCode};
    }

    @Override
    public void share(ShareMethod method, Folder folder) {
        // An unsupported method leaves the call with no effect.
        if(method == ShareMethod.Text){
            shareAsText(folder);
        } else if (method == ShareMethod.CopyLink){
            copyLinkToClipboard(folder);
        } else if (method == ShareMethod.QrCode){
            presentQrCodeDialog(folder);
        }
    }


    private void shareAsText(Folder folder){
        // The chooser's subject joins a fixed prefix with the folder name, while the link itself
        // carries only the ID.
        String link = "https://links.example/l/" + folder.getID();
        ShareCompat.IntentBuilder.from(getContext())
                .setText(link)
                .setSubject("SityTrail - " + folder.getName())
                .setType("text/plain")
                .setChooserTitle(R.string.share)
                .startChooser();
        AnalyticsReporter.instance().trackEvent("event_share_folder_astext");
    }

    private void copyLinkToClipboard(Folder folder){
        String link = "https://links.example/l/" + folder.getID();
        // The system clipboard service is fetched from the activity. After the clip is set, a long
        // toast confirms it and the text-share event is logged.
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(folder.getName(), link));
        Toast.makeText(getContext(), R.string.message_link_copied_to_clipboard, Toast.LENGTH_LONG).show();
        AnalyticsReporter.instance().trackEvent("event_share_folder_astext");
    }

    private void presentQrCodeDialog(Folder folder){
        // The connectivity check comes first, so the QR dialog is never opened offline; the error
        // dialog is built instead and nothing is tracked.
        if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
            DialogBuilder builder = new DialogBuilder(getContext(), -1)
                    .setTitle(R.string.error)
                    .setCaption(com.fenvelin.libs.R.string.error_no_internet)
                    .setButtons(new int[]{android.R.string.ok});
            builder.build();
            return;
        }
        QRCodeDialogFragment dialog = QRCodeDialogFragment.newInstance(-1, folder);
        // getContext is cast to FragmentActivity, so this path only works from such an activity.
        dialog.show((FragmentActivity)getContext());
        AnalyticsReporter.instance().trackEvent("event_share_folder_asqr");
    }
}
