/*
 * Lets the user pick one of three map orientation modes from a single-choice list and reports the
 * chosen row index to the host activity. The current mode is read from a "mapOrientation" argument
 * and turned into the preselected row. A tap on a row sends that index, 0 to 2, through
 * ActivitySimpleDialogListener and dismisses. The cancel button only dismisses. The class is
 * marked deprecated.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belveria.ui.screens.fragments.MapFragment;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

@Deprecated
public class OrientationModeDialogFragment extends DialogFragment implements GLVDialog {
    private int mTag;

    public static OrientationModeDialogFragment newInstance(int tag){
        OrientationModeDialogFragment res = new OrientationModeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        res.setArguments(args);
        return res;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    public void show(final FragmentActivity activity) {
        if(!(activity instanceof ActivityDialogListener)) throw new RuntimeException("The activity must implements ActivityDialogListener!");
        // Every instance uses the fixed fragment manager tag "dialog".
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");
        // newInstance stores only "tag", and Bundle.getInt returns 0 for a missing key, so the
        // value here depends on what else the caller put into the arguments.
        int currentOrientation = getArguments().getInt("mapOrientation");
        // Maps the mode to a row: MAP_ORIENTATION_NONE gives row 0, MAP_ORIENTATION_NAVIGATION
        // gives row 1, and any other value gives row 2. The initial 1 is always overwritten.
        int currentOrientationPosition = 1;
        if(currentOrientation == MapFragment.MAP_ORIENTATION_NONE){
            currentOrientationPosition = 0;
        } else if(currentOrientation == MapFragment.MAP_ORIENTATION_NAVIGATION){
            currentOrientationPosition = 1;
        } else {
            currentOrientationPosition = 2;
        }

        AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(getActivity());
        alertDialBuilder.setTitle("Orientation de la carte");
        // The row order here must match the position mapping above and the index the activity
        // receives: 0 no orientation, 1 walking direction, 2 compass.
        String[] mRoutingProviders = new String[] { "Pas d'orientation", "Sens de la marche", "Boussole" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, mRoutingProviders);
        // "which" is the tapped row position, so the activity gets the index of the new mode, not
        // a MapFragment constant, and has to map it back.
        alertDialBuilder.setSingleChoiceItems(adapter, currentOrientationPosition, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof ActivitySimpleDialogListener) {
                    ((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(OrientationModeDialogFragment.this, which);
                }
                dismiss();
            }
        });
        // The positive slot carries the system "cancel" label and closes without reporting
        // anything.
        alertDialBuilder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return alertDialBuilder.create();
    }

    /**
     * Builds a two-choice location view from dialog_choose_location_reference that reports 0 for
     * the GPS row and 1 for the map row, then dismisses. onCreateDialog does not call it.
     */
    private View getProgressView(Context context){
        LayoutInflater factory = LayoutInflater.from(context);
        View locationDialog = factory.inflate(R.layout.dialog_choose_location_reference, null);
        LinearLayout llGPSPosition = (LinearLayout) locationDialog.findViewById(R.id.llGPSPosition);
        LinearLayout llMapPosition = (LinearLayout) locationDialog.findViewById(R.id.llMapPosition);

        llGPSPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof ActivitySimpleDialogListener) {
                    ((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(OrientationModeDialogFragment.this, 0);
                }
                dismiss();
            }
        });

        llMapPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof ActivitySimpleDialogListener) {
                    ((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(OrientationModeDialogFragment.this, 1);
                }
                dismiss();
            }
        });

        return locationDialog;
    }

    @Override
    public Bundle getBundle() {
        // No extra result data goes with this dialog's callbacks.
        return null;
    }
}
