/*
 * Presents a grid of the share methods a sharer supports and reports the picked one to the hosting
 * activity. newInstance turns each ShareMethod capability into three parallel int arrays (icon
 * resource, label resource and numeric value at the same index) and stores them with the tag,
 * title and sharable in the arguments. onCreateDialog copies the arguments into fields, and
 * getContentView builds one tappable cell per value. A tap passes that cell's value to the
 * activity's onDialogButtonClick and dismisses the dialog.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.Sharable;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.sharers.CatalogObjectSharer;
import com.belveria.share.ShareMethod;

public class ShareMethodDialogFragment extends DialogFragment implements GLVDialog {
    private String mTitle;
    /**
     * Together with the two arrays below, index i in each array describes the same share method.
     */
    private int[] mIconsRes;
    private int[] mStringsRes;
    private int[] mValues;
    private int mTag;
    private Parcelable mTarget;

    /**
     * The sharable is cast to Parcelable for the bundle, so an object that is not Parcelable fails
     * here with a ClassCastException.
     */
    public static ShareMethodDialogFragment newInstance(int tag, String title, CatalogObjectSharer sharer, Sharable sharable) {
        ShareMethodDialogFragment dialog = new ShareMethodDialogFragment();
        ShareMethod[] capabilities = sharer.getCapabilities();
        int[] icons = new int[capabilities.length];
        int[] strings = new int[capabilities.length];
        int[] values = new int[capabilities.length];
        // The three arrays are filled in one pass and share a length. An empty capability list
        // gives empty arrays and a grid with no cells.
        for(int i = 0; i< icons.length; i++){
            icons[i] = ShareMethod.toIconRes(capabilities[i]);
            strings[i] = ShareMethod.toStringRes(capabilities[i]);
            values[i] = ShareMethod.toInt(capabilities[i]);
        }
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putIntArray("iconsRes", icons);
        args.putIntArray("stringRes", strings);
        args.putIntArray("values", values);
        args.putString("title", title);
        args.putParcelable("target", (Parcelable) sharable);
        dialog.setArguments(args);
        return dialog;
    }


    /*******************/
    /* INTERFACE GLVDialog */
    /*******************/

    public int getDialogTag() {
        return mTag;
    }

    /**
     * Throws if the activity is not an ActivityDialogListener. If its fragment manager is already
     * destroyed, the dialog is not shown and no error is raised.
     */
    public void show(FragmentActivity activity){
        if (!(activity instanceof ActivityDialogListener)) {
            throw new RuntimeException("The activity must implements ActivityDialogListener!");
        }
        if(!activity.getSupportFragmentManager().isDestroyed()) {
            show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    public Bundle getBundle(){
        return null;
    }

    /**
     * Reads the arguments directly instead of mTarget, so it works even before onCreateDialog has
     * run, as long as newInstance set the arguments.
     */
    public Sharable getTarget(){
        return (Sharable) getArguments().getParcelable("target");
    }


    /***********/
    /* ANDROID */
    /***********/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored from the arguments each time the dialog is built, so the fragment can be
        // recreated by the system.
        mTag = getArguments().getInt("tag");
        mIconsRes = getArguments().getIntArray("iconsRes");
        mStringsRes = getArguments().getIntArray("stringRes");
        mValues = getArguments().getIntArray("values");
        mTitle = getArguments().getString("title");
        mTarget = getArguments().getParcelable("target");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        builder.setTitle(mTitle);
        // Cancel only dismisses, and no value reaches the activity.
        builder.setPositiveButton(android.R.string.cancel, (dialog, which) -> {
            dismiss();
        });
        builder.setView(getContentView(getActivity()));
        return builder.create();
    }


    /************/
    /* CONTENTS */
    /************/

    private View getContentView(Context context){
        View view = getLayoutInflater().inflate(R.layout.dialog_share_method, null);
        GridLayout grdShare = view.findViewById(R.id.grdShare);
        // The loop is bounded by mValues, which works because newInstance builds the icon and
        // label arrays with the same length.
        for(int i = 0; i<mValues.length; i++){
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so each cell shows touch feedback.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            item.setBackgroundResource(outValue.resourceId);
            LinearLayout.LayoutParams itemLayoutParams;
            ImageView imageView = new ImageView(getContext());
            imageView.setPadding(DPI.toPixels(12), DPI.toPixels(10), DPI.toPixels(10), DPI.toPixels(10));
            imageView.setBackgroundResource(R.drawable.bg_circle_accent);
            Drawable iconDrawable = App.getGlobalResources().getDrawable(mIconsRes[i]);
            // mutate() keeps the white tint from changing other drawables loaded from the same
            // resource, which share state by default.
            DrawableCompat.setTint(iconDrawable.mutate(), Color.WHITE);
            imageView.setImageDrawable(iconDrawable);
            // A 52dp circle holds the icon, with a 20dp gap before the label.
            itemLayoutParams = new LinearLayout.LayoutParams(DPI.toPixels(52), DPI.toPixels(52));
            itemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            itemLayoutParams.bottomMargin = DPI.toPixels(20);
            item.addView(imageView, itemLayoutParams);
            TextView textView = new TextView(getContext());
            textView.setTextColor(0xff000000);
            textView.setText(getString(mStringsRes[i]));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            item.addView(textView, itemLayoutParams);

            // UNDEFINED lets GridLayout place the cells one after another, and weight 1 on both
            // axes shares spare space equally among them.
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f)
            );
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // FILL stretches each cell across its share of the grid, so the whole area responds to
            // taps.
            layoutParams.setGravity(Gravity.FILL);
            layoutParams.setMargins(DPI.toPixels(0), DPI.toPixels(15), DPI.toPixels(0), DPI.toPixels(15));
            grdShare.addView(item, layoutParams);

            // The lambda needs an effectively final copy of the loop index.
            final int index = i;
            item.setOnClickListener(v -> {
                if(getActivity() instanceof ActivitySimpleDialogListener){
                    ((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(this, mValues[index]);
                }
                // Unlike dismiss(), this still closes the dialog if the activity's state has
                // already been saved, instead of throwing.
                dismissAllowingStateLoss();
            });
        }
        return view;
    }


}
