/*
 * Shows the QR code for a shareable item, with a name line whose text and color depend on the
 * item's kind. The target comes in as a Parcelable argument and must also implement Sharable.
 * onCreateDialog reads it before building the view, because getContentView branches on its type.
 * The QR image is loaded with Picasso from an address made of the API server URL, the app key, a
 * path segment for the item kind, and the item's share ID. Closing with the button calls
 * onDialogDismiss on the host when it implements ActivityDialogListener.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObjectOwner;
import com.fenvelin.libs.data.Sharable;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Beacon;
import com.belveria.data.Community;
import com.belveria.data.Folder;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class QRCodeDialogFragment extends DialogFragment implements GLVDialog {

    private int mTag;
    private Sharable mTarget;
    /**
     * These three fields are never assigned here.
     */
    HashMap<String, View> fields;
    TextView txtError;
    AppCompatSpinner spiWay;

    /**
     * The target is cast to Parcelable, so a Sharable that is not also Parcelable throws
     * ClassCastException here.
     */
    public static QRCodeDialogFragment newInstance(int tag, Sharable target){
        QRCodeDialogFragment res = new QRCodeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putParcelable("target", (Parcelable) target);
        res.setArguments(args);
        return res;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    public void show(final FragmentActivity activity) {
        // Unlike the other dialogs, this one demands ActivitySimpleDialogListener before showing.
        if(!(activity instanceof ActivitySimpleDialogListener)) throw new RuntimeException("The activity must implements ActivitySimpleDialogListener!");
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

        // Must run before getContentView below, which reads mTarget.
        mTarget = (Sharable) getArguments().getParcelable("target");

        AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);


        // getContext() is used here where the other dialogs pass getActivity(); both give the host
        // context while the fragment is attached.
        alertDialBuilder.setView(getContentView(getContext()));
        alertDialBuilder.setNegativeButton(com.fenvelin.libs.R.string.close, (dialogInterface, i) -> {
            if(getActivity() instanceof ActivityDialogListener) {
                ((ActivityDialogListener) getActivity()).onDialogDismiss(this);
            }
            dismiss();
        });
        // Back and outside taps close the dialog without calling onDialogDismiss; only the close
        // button reports it.
        setCancelable(true);

        return alertDialBuilder.create();
    }

    private View getContentView(Context context){
        LayoutInflater factory = LayoutInflater.from(context);
        View layout = factory.inflate(R.layout.dialog_qrcode, null);
        TextView txtName = layout.findViewById(com.fenvelin.universal.R.id.txtName);
        ImageView imgQrCode = layout.findViewById(R.id.imgQrCode);

        // Trails use the accent color and places the primary color. Any CatalogObjectOwner shows
        // its name in black, and beacons a fixed label in black. Anything else goes to the last
        // branch and is cast to Folder.
        if(mTarget instanceof Trail){
            Trail trail = (Trail) mTarget;
            txtName.setText(trail.getTitle());
            txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        } else if(mTarget instanceof Place){
            Place poi = (Place)mTarget;
            txtName.setText(poi.getTitle());
            txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
        } else if(mTarget instanceof CatalogObjectOwner){
            CatalogObjectOwner coo = (CatalogObjectOwner) mTarget;
            txtName.setText(coo.getName());
            txtName.setTextColor(Color.BLACK);
        } else if(mTarget instanceof Beacon){
            Beacon beacon = (Beacon) mTarget;
            txtName.setText(R.string.beacon);
            txtName.setTextColor(Color.BLACK);
        } else {
            Folder folder = (Folder) mTarget;
            txtName.setText(folder.getName());
            txtName.setTextColor(Color.BLACK);
        }
        StringBuilder url = new StringBuilder();
        // The API client factory resolves the server base URL, given a default, and the app key
        // adds one path level before the fixed "belveria" segment.
        url.append(GLVBelveriaApiClientFactory.getServerURL("https://capi.vendor.example/") + SityAPIKey.getAppKey() + "/belveria/");

        // The kind segment is checked in its own order, apart from the naming chain above. A
        // target matching none of these types adds no segment, so the share ID follows "belveria/"
        // directly.
        if(mTarget instanceof Trail){
            url.append("trails");
        } else if (mTarget instanceof Place){
            url.append("pois");
        } else if (mTarget instanceof Community){
            url.append("communities");
        } else if (mTarget instanceof User){
            url.append("users");
        } else if(mTarget instanceof Folder){
            url.append("folders");
        } else if(mTarget instanceof Beacon){
            url.append("beacon");
        }

        // For example, a trail with share ID abc ends in ".../belveria/trails/abc/qr.png".
        url.append("/" + mTarget.getShareID() + "/qr.png");

        // The QR image is fetched and decoded asynchronously; the view is returned before it
        // arrives.
        Picasso.with(context)
                .load(Uri.parse(url.toString()))
                .into(imgQrCode);

        return layout;

    }

    public Sharable getTarget(){
        // Null until onCreateDialog reads the "target" argument.
        return mTarget;
    }

    @Override
    public Bundle getBundle() {
        // No extra result data goes with this dialog's callbacks.
        return null;
    }
}
