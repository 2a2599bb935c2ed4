/*
 * Asks the user how a new place should be created and passes the answer to the hosting activity.
 * Tapping one of the three option rows calls onMethodChosen on the activity with this dialog and a
 * fixed method code, then closes the dialog. The cancel button, back press or an outside touch
 * close it with no callback. newInstance stores the tag in the arguments, and onCreateDialog
 * copies it into mTag so the activity can tell instances apart through getDialogTag.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.dialogs.GLVDialog;

public class CreatePlaceMethodChooserDialogFragment extends DialogFragment implements GLVDialog {

    /**
     * The dialog passes itself as the first argument, so one activity can serve several choosers
     * by checking getDialogTag.
     */
    public interface CreatePlaceMethodChooserDialogListener{
        void onMethodChosen(GLVDialog dialog, int method);
    }




    //========================================================================
    //                       STATIC VARIABLES
    //========================================================================
    private static final int REQUEST_MYFOLDERS_SELECTION = 998;


    //========================================================================
    //                       VARIABLES
    //========================================================================
    private int mTag;
    private LinearLayout llAtCenter;
    private LinearLayout llAtGPS;
    private LinearLayout llAtCoordinates;


    //========================================================================
    //                         Factory
    //========================================================================
    /**
     * Create an instance of this dialog and pass the tag to be able
     * to identify dialog from the original activity
     * @param tag To identify the dialog when displayed from a parent activity
     */
    public static CreatePlaceMethodChooserDialogFragment newInstance(int tag) {
        CreatePlaceMethodChooserDialogFragment fragment = new CreatePlaceMethodChooserDialogFragment();

        //Save the tag
        Bundle b = new Bundle();
        b.putInt("tag", tag);
        fragment.setArguments(b);

        return fragment;
    }


    //========================================================================
    //                        Public methods
    //========================================================================
    @Override
    public Bundle getBundle(){
        return null;
    }

    @Override
    public int getDialogTag(){
        // Zero until onCreateDialog has read the arguments.
        return mTag;
    }

    public void show(FragmentActivity activity){
        // Fails fast with a RuntimeException when the activity cannot receive the choice. Every
        // instance is added under the fixed fragment tag "dialog", whatever tag newInstance
        // stored.
        if(!(activity instanceof CreatePlaceMethodChooserDialogListener)) throw new RuntimeException("The activity must implements CreatePlaceMethodChooserDialogListener!");
        super.show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Needs the arguments set by newInstance, since getArguments is dereferenced here without
        // a check.
        mTag = getArguments().getInt("tag");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        builder.setTitle(R.string.word_create_place);
        builder.setView(buildView(getActivity()));
        // Back press and outside touch may close the dialog, and no listener is called then.
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Closing through cancel reports nothing to the activity.
                dismiss();
            }
        });

        AlertDialog mAlertDialog = builder.create();
        return mAlertDialog;
    }


    //========================================================================
    //                       Private methods
    //========================================================================
    private View buildView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_create_place_chooser, null);

        llAtGPS = (LinearLayout)view.findViewById(R.id.llAtGPS);
        llAtGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is called only if it implements the listener; the dialog closes
                // either way. This row reports code 940.
                if(getActivity() instanceof CreatePlaceMethodChooserDialogListener) ((CreatePlaceMethodChooserDialogListener)getActivity()).onMethodChosen(CreatePlaceMethodChooserDialogFragment.this, 940);
                dismiss();
            }
        });

        llAtCenter = (LinearLayout)view.findViewById(R.id.llAtCenter);
        llAtCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the row above; only the reported code differs, 941 here.
                if(getActivity() instanceof CreatePlaceMethodChooserDialogListener) ((CreatePlaceMethodChooserDialogListener)getActivity()).onMethodChosen(CreatePlaceMethodChooserDialogFragment.this, 941);
                dismiss();
            }
        });

        llAtCoordinates = (LinearLayout)view.findViewById(R.id.llAtCoordinates);
        llAtCoordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow again, reporting code 943.
                if(getActivity() instanceof CreatePlaceMethodChooserDialogListener) ((CreatePlaceMethodChooserDialogListener)getActivity()).onMethodChosen(CreatePlaceMethodChooserDialogFragment.this, 943);
                dismiss();
            }
        });

        return view;
    }

}
