/*
 * Shows one community offer, with name, catchphrase, logo and a subscription notice, and lets the
 * user open it or cancel. The offer comes in as a Parcelable argument and is read back in
 * onCreateDialog before the view is built, because getDialogView reads mCommunityOffer. "See
 * offer" reports button id 0 through ActivitySimpleDialogListener. "Cancel" calls onDialogDismiss
 * through ActivityDialogListener. Both buttons then dismiss. The dialog can also be closed with
 * back or a tap outside, and those paths call neither listener.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.CommunityOffer;
import com.squareup.picasso.Picasso;

public class OfferDialogFragment extends DialogFragment implements GLVDialog {

    private int mTag;
    /**
     * Null until onCreateDialog reads it from the arguments.
     */
    private CommunityOffer mCommunityOffer;

    /**
     * The offer is put in the arguments as a Parcelable so it survives fragment recreation along
     * with the tag.
     */
    public static OfferDialogFragment newInstance(int tag, CommunityOffer communityOffer){
        OfferDialogFragment res = new OfferDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putParcelable("communityOffer", communityOffer);
        res.setArguments(args);
        return res;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    public void show(final FragmentActivity activity) {
        if(!(activity instanceof ActivityDialogListener)) throw new RuntimeException("The activity must implements ActivityDialogListener!");
        // The fragment manager tag includes the dialog tag, so for example tag 7 is registered as
        // "dialog7" and can sit beside dialogs with other tags.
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
        // Must run before getDialogView on the next lines, which dereferences this field.
        mCommunityOffer = getArguments().getParcelable("communityOffer");
        AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        alertDialBuilder.setView(getDialogView(getActivity()));
        alertDialBuilder.setCancelable(true);
        // Button id 0 is the only value this dialog sends, so the activity tells dialogs apart by
        // getDialogTag.
        alertDialBuilder.setPositiveButton(R.string.word_see_offer, (dialog, which) -> {
            if (getActivity() instanceof ActivitySimpleDialogListener) {
                ((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(OfferDialogFragment.this, 0);
            }
            dismiss();
        });
        alertDialBuilder.setNegativeButton(com.fenvelin.libs.R.string.cancel, (dialog, which) -> {
            if(getActivity() instanceof ActivityDialogListener) {
                ((ActivityDialogListener) getActivity()).onDialogDismiss(OfferDialogFragment.this);
            }
            dismiss();
        });
        // Cancelable is set on the fragment, the builder and the created dialog. DialogFragment
        // applies its own flag to the dialog it shows.
        setCancelable(true);

        Dialog dialog = alertDialBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private View getDialogView(Context context){
        LayoutInflater factory = LayoutInflater.from(context);
        View layout = factory.inflate(R.layout.dialog_community_offer, null);
        TextView txtReserved = layout.findViewById(R.id.txtReserved);
        TextView txtName = layout.findViewById(com.fenvelin.universal.R.id.txtName);
        TextView txtCatchphrase = layout.findViewById(R.id.txtCatchphrase);
        ImageView imgLogo = layout.findViewById(R.id.imgLogo);

        // The community name is put into a formatted string resource.
        txtReserved.setText(getString(R.string.message_subscription_required_buy, mCommunityOffer.getCommunityName()));
        txtName.setText(mCommunityOffer.getName());
        txtCatchphrase.setText(mCommunityOffer.getCatchphrase());

        // Loads the logo asynchronously and center-crops it into a 100 by 100 dp square, converted
        // to pixels with DPI.toPixels.
        Picasso.with(getContext())
                .load(mCommunityOffer.getLogo())
                .centerCrop()
                .resize(DPI.toPixels(100), DPI.toPixels(100))
                .into(imgLogo);

        return layout;
    }

    @Override
    public Bundle getBundle() {
        // No extra result data goes with this dialog's callbacks.
        return null;
    }
}
