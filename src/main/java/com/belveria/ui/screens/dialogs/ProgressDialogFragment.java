/*
 * Shows a modal progress dialog for one catalog object's download or upload, with a DownloadButton
 * and a status text. The process type, object type and object come in as arguments. When the view
 * is built, the object's current state is read from the data database, and the host can then keep
 * calling updateState with new states. The state integer sets both the button's look, through
 * DownloadButtonHelper, and which status string appears, depending on the process type. The dialog
 * cannot be cancelled by the user, so something outside the dialog has to dismiss it.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.STCatalogObject;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.ui.views.DownloadButton;
import com.belveria.utils.DownloadButtonHelper;

public class ProgressDialogFragment extends DialogFragment implements GLVDialog {

    /**
     * Values for the "process" argument. Only PROCESS_DOWNLOAD is tested, so any other value takes
     * the upload texts.
     */
    public static final int PROCESS_DOWNLOAD = 564;
    public static final int PROCESS_UPLOAD = 565;
    private int mTag;
    private int mProcessType;
    private String mObjectType;
    private STCatalogObject mObject;
    /**
     * Stays null until the view is inflated, and updateState uses that as its "not built yet"
     * guard.
     */
    private DownloadButton downloadButton;
    private TextView txtLoading;

    public static ProgressDialogFragment newInstance(int tag, int process, String objectType, CatalogObject object){
        ProgressDialogFragment res = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putInt("process", process);
        args.putString("type", objectType);
        args.putParcelable("object", object);
        res.setArguments(args);
        return res;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    /**
     * The fragment manager tag includes the dialog tag, so for example tag 3 gives "dialog3" and
     * can be found again to send updates.
     */
    public void show(final FragmentActivity activity) {
        if(!(activity instanceof ActivityDialogListener)) throw new RuntimeException("The activity must implements ActivityDialogListener!");
        show(activity.getSupportFragmentManager(), "dialog"+getArguments().getInt("tag"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");
        mObjectType = getArguments().getString("type");
        // Must be set before getProgressView runs, because the first updateState call there picks
        // its text from mProcessType.
        mProcessType = getArguments().getInt("process");
        mObject = getArguments().getParcelable("object");
        AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        alertDialBuilder.setView(getProgressView(getActivity()));
        // Cancel is turned off on the builder, the fragment and the dialog, so back presses and
        // outside taps cannot close it. DialogFragment applies its own flag when it shows the
        // dialog.
        alertDialBuilder.setCancelable(false);
        setCancelable(false);

        Dialog dialog = alertDialBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private View getProgressView(Context context){
        LayoutInflater factory = LayoutInflater.from(context);
        View progressView = factory.inflate(R.layout.view_progress_dialog, null);
        downloadButton = (DownloadButton) progressView.findViewById(R.id.btnDownload);
        txtLoading = (TextView) progressView.findViewById(R.id.txtLoading);
        String type = getArguments().getString("type");
        CatalogObject co = getArguments().getParcelable("object");
        // Reads the stored state for this type and object ID, so the first screen matches the
        // progress already saved. The ID is a long cast to int.
        int initialState = DatabaseHelper.getDataDatabase().getObjectState(type, (int)co.getID());

        updateState(initialState);

        return progressView;
    }

    /**
     * Branches are tested in order, with the exact codes -3, -15, -1, -4 and 0 first and the
     * ranges after. For example, 50 falls in 1 to 100 and shows the opening text for a download or
     * the updating text for an upload. 250 falls in 200 to 300 and shows the media upload text. -6
     * falls in -7 to -5 and shows the uploading text. 301, 101 or -20 reach the last branch.
     */
    public void updateState(int state){
        // Calls made before onCreateDialog has built the view return here and change nothing.
        if(downloadButton == null) return;

        // The button is updated for every state; the branches below only choose the text.
        DownloadButtonHelper.setProgressState(this.downloadButton, state);

        if(state == -3){
            // En attente de téléchargement
            if(mProcessType == PROCESS_DOWNLOAD)
                txtLoading.setText(R.string.word_opening_in_progress);
            else // Upload
                txtLoading.setText(R.string.word_uploading_in_progress);
        } else if(state == -15){
            // Téléchargement en cours : Indéterminé
            txtLoading.setText(R.string.word_opening_in_progress);
        } else if(state == -1) {
            // Mise à jour en attente
            if(mProcessType == PROCESS_DOWNLOAD)
                txtLoading.setText(R.string.word_opening_in_progress);
            else // Upload
                txtLoading.setText(R.string.word_updating);
        } else if(state == -4){
            // Mise à jour en cours
            txtLoading.setText(R.string.word_uploading_in_progress);
        } else if (state == 0){
            // Téléchargement en attente
            if(mProcessType == PROCESS_DOWNLOAD)
                txtLoading.setText(R.string.word_opening_in_progress);
            else // Upload
                txtLoading.setText(R.string.word_updating);
        } else if(state >= 200 && state < 301) {
            // Téléversement média en cours
            txtLoading.setText(R.string.word_uploading_media);
        } else if(state <= -5 && state > -8){
            // Téléversement en cours
            txtLoading.setText(R.string.word_uploading_in_progress);
        } else if(state > 0 && state < 101){
            // Téléchargement en cours : Déterminé
            if(mProcessType == PROCESS_DOWNLOAD)
                txtLoading.setText(R.string.word_opening_in_progress);
            else // Upload
                txtLoading.setText(R.string.word_updating);
        } else {
            // Any state not matched above shows the opening text for a download and the uploading
            // text otherwise.
            if(mProcessType == PROCESS_DOWNLOAD)
                txtLoading.setText(R.string.word_opening_in_progress);
            else // Upload
                txtLoading.setText(R.string.word_uploading_in_progress);
        }
    }

    public int getProcessType(){
        return mProcessType;
    }

    public CatalogObject getObject(){
        // Null until onCreateDialog reads the "object" argument.
        return mObject;
    }

    @Override
    public Bundle getBundle() {
        // No extra result data goes with this dialog's callbacks.
        return null;
    }
}
