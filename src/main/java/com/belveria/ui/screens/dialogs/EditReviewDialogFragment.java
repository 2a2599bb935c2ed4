/*
 * Shows a review editor with a star rating and a comment box for a catalog target, starting from a
 * given Review or, when none is given, a new one authored by the signed-in user and dated now. The
 * review is kept in the arguments under "data" and put back after every rating or comment change,
 * so getReview returns the current edits and a rebuilt dialog starts from them. The edit button
 * only reports button code 35 to the ActivitySimpleDialogListener host, with getReview and
 * getTarget giving access to the state; Cancel just dismisses. While focused, the comment box's
 * surrounding layout gets a thicker accent border and an accent label.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Review;
import com.belveria.data.STCatalogObject;
import com.belveria.data.UserAuth;

import java.lang.reflect.Field;
import java.util.Date;

public class EditReviewDialogFragment extends DialogFragment implements GLVDialog {

    /**
     * Filled from the arguments in onCreateDialog; until then getDialogTag returns 0.
     */
    private int                  mTag;
    /**
     * The review being edited; after each change the same object is put back into the arguments.
     */
    private Review               mData;
    private STCatalogObject      mTarget;
    private int mHours;
    private int mMinutes;
    private int mPosition;
    private TextView txtError;



    /**
     * data may be null, in which case onCreateDialog creates a fresh review.
     */
    public static EditReviewDialogFragment newInstance(int tag, STCatalogObject target, Review data) {
        EditReviewDialogFragment frag = new EditReviewDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putParcelable("data", data);
        args.putParcelable("target", target);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    public Review getReview() {
        // Reads the arguments rather than mData, so if newInstance got a null review, this returns
        // null until onCreateDialog has run.
        return (Review) getArguments().get("data");
    }

    public STCatalogObject getTarget() {
        return (STCatalogObject)getArguments().get("target");
    }

    public void show(FragmentActivity activity) {
        // Required because the edit button casts the activity to this listener without checking
        // its type.
        if(!(activity instanceof ActivitySimpleDialogListener))
            throw new RuntimeException("The activity must implements ActivitySimpleDialogListener!");
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");
        mData = (Review)getArguments().getParcelable("data");
        mTarget = (STCatalogObject) getArguments().getParcelable("target");

        // Only a null review is replaced, and the new one is stored back, so a rebuilt dialog and
        // getReview keep the same author and date instead of creating another review.
        if(mData == null) {
            mData = new Review();
            mData.setAuthor(UserAuth.authenticatedUser());
            mData.setEditionDate(new Date());
            getArguments().putParcelable("data", mData);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);

        //Positive button
        dialogBuilder.setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                ActivitySimpleDialogListener activity = (ActivitySimpleDialogListener) getActivity();
                // Passes the fixed value 35 as the button identifier; dismiss() is not called
                // here.
                activity.onDialogButtonClick(EditReviewDialogFragment.this, 35);
            }

        });

        //Negative Button
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        dialogBuilder.setView(getContentView(getActivity()));
        dialogBuilder.setTitle(R.string.word_give_review);

        //Create Alert Dialog
        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }

    private View getContentView(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_give_comment, null);

        AppCompatRatingBar ratingBar = view.findViewById(R.id.rtbRating);
        EditText edtComment = view.findViewById(R.id.edtComment);
        TextView txtTitle = view.findViewById(R.id.txtGiveReview);
        txtTitle.setVisibility(View.GONE);

        fixAndroid7RatingBarBug(ratingBar);
        // A missing note shows as zero stars.
        if(mData.getNote() == null) ratingBar.setRating(0);
        else ratingBar.setRating(mData.getNote());
        edtComment.setText(mData.getComment());

        edtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                emphasizeField(v, hasFocus);
            }
        });
        // The focus listener fires only on later focus changes, so a field that already holds
        // focus is emphasised here.
        if(edtComment.hasFocus()) emphasizeField(edtComment, true);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Zero stars clears the note back to null, matching how a null note is displayed;
                // other ratings are truncated by the cast, e.g. 3.5 becomes 3.
                if(rating == 0) mData.setNote(null);
                else mData.setNote((int)rating);
                getArguments().putParcelable("data", mData);
            }
        });

        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Stored after each edit, so the comment in getReview is whatever the box
                // currently shows.
                mData.setComment(editable.toString());
                getArguments().putParcelable("data", mData);
            }
        });

        // Assumes the progress drawable is a LayerDrawable with at least three layers; the one at
        // index 2 is tinted with the accent colour.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        DrawableCompat.setTint(stars.getDrawable(2), App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));

        return view;
    }


    private void emphasizeField(View v, boolean focused) {
        // The field's parent must be a LinearLayout whose first child is a TextView label.
        LinearLayout layout = (LinearLayout) v.getParent();
        if(v.getId() == R.id.edtComment) {
            // For the comment box, the parent's background must be a GradientDrawable; mutate()
            // gives this view its own drawable state, so stroke changes do not appear on other
            // views sharing that drawable.
            GradientDrawable background = (GradientDrawable)layout.getBackground();
            background = (GradientDrawable) background.mutate();
            if(focused) background.setStroke(DPI.toPixels(2), App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            else background.setStroke(DPI.toPixels(1), App.getGlobalResources().getColor(R.color.grayDark));
            layout.setBackground(background);
        }
        // The label colour changes for any field passed in, while the border changes only for the
        // comment box.
        TextView txtTitle = (TextView) layout.getChildAt(0);
        if(focused) txtTitle.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        else txtTitle.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
    }
    private void fixAndroid7RatingBarBug(AppCompatRatingBar ratingBar) {
        // Runs only on API level 24; other versions keep the rating bar as inflated.
        if (android.os.Build.VERSION.SDK_INT == 24)
        {
            try
            {
                // Sets the private AbsSeekBar field to 0.6 on this bar by reflection; if the field
                // is absent or not writable, the stack trace is printed and the bar is left
                // unchanged.
                Field mTouchProgressOffsetField = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                mTouchProgressOffsetField.setAccessible(true);
                mTouchProgressOffsetField.set(ratingBar, 0.6f);
            }
            catch (NoSuchFieldException nsfe) {
                nsfe.printStackTrace();
            }
            catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
        }
    }

    @Override
    public Bundle getBundle() {
        return null;
    }
}
