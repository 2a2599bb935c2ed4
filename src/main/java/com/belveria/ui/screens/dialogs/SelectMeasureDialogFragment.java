/*
 * Shows a dialog listing a fixed set of measures so the user can pick one, and reports the choice
 * to the hosting activity through a callback. newInstance packs a tag, a position and the
 * currently selected measure identifier into the fragment arguments, and onCreateDialog reads them
 * back into fields before it builds the list. The list is a RecyclerView whose adapter receives
 * the running recorder service's record, or null when no service is available, together with the
 * measures from getManagedMeasures. Tapping a row passes the position and that row's measure
 * identifier to the activity, then dismisses the dialog.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Record;
import com.belveria.data.adapters.MeasureRecyclerViewAdapter;
import com.belveria.data.measure.DisplayType;
import com.belveria.data.measure.MeasureInfo;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.service.GPSRecorderService;

import java.util.ArrayList;

public class SelectMeasureDialogFragment extends DialogFragment implements GLVDialog {
    /**
     * Identifier handed to the adapter so it can show which measure is currently chosen.
     */
    private String mSelectedMeasure;
    /**
     * Value returned by getDialogTag; it stays zero until onCreateDialog has read the arguments.
     */
    private int mTag;
    /**
     * Not used for any lookup here; it is handed back to the listener unchanged so the caller can
     * tell which slot the choice belongs to.
     */
    private int mPosition;

    /**
     * Implemented by the hosting activity to receive this dialog, the passed-through position and
     * the chosen measure identifier.
     */
    public interface SelectMeasureDialogListener {
        void onDialogSelectedMeasure(GLVDialog dialog, int position, String measureIdentifier);
    }

    /**
     * Values go into the argument bundle rather than into fields, so they survive the system
     * recreating the fragment; onCreateDialog reads them back under the same keys.
     */
    public static SelectMeasureDialogFragment newInstance(int tag, int position, String selectedMeasure) {
        SelectMeasureDialogFragment dialog = new SelectMeasureDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putString("selectedMeasure", selectedMeasure);
        args.putInt("position", position);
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
     * Throws before anything is shown if the activity cannot receive the callback, so a wrong host
     * is caught early instead of on the first tap.
     */
    public void show(FragmentActivity activity){
        if (!(activity instanceof SelectMeasureDialogListener)) {
            throw new RuntimeException("The activity must implements SelectMeasureDialogListener!");
        }
        show(activity.getSupportFragmentManager(), "dialog");
    }

    public Bundle getBundle(){
        return null;
    }


    /***********/
    /* ANDROID */
    /***********/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme; the AlertDialog builder supplies its own
        // style.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are filled here rather than in newInstance, so each rebuild of the dialog
        // restores them from the arguments.
        mTag = getArguments().getInt("tag");
        mSelectedMeasure = getArguments().getString("selectedMeasure");
        mPosition = getArguments().getInt("position");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        // The only button uses the platform cancel label and just dismisses, so the listener is
        // not called.
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SelectMeasureDialogFragment.this.dismiss();
            }
        });
        builder.setView(getContentView(getActivity()));
        return builder.create();
    }


    /************/
    /* CONTENTS */
    /************/

    private View getContentView(Context context){
        // Inflated without a parent because the AlertDialog attaches this view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_measure, null);
        RecyclerView rcvMeasures = view.findViewById(R.id.rcvMeasures);
        rcvMeasures.setLayoutManager(new LinearLayoutManager(context));
        rcvMeasures.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        // When no recorder service is running, the record becomes null and the adapter is built
        // without one.
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        Record record = service != null ? service.getRecord() : null;
        MeasurePreferences managedMeasures = new MeasurePreferences(getManagedMeasures());
        MeasureRecyclerViewAdapter adapter = new MeasureRecyclerViewAdapter(view.getContext(), record, managedMeasures, 3);
        // Marks the identifier given to newInstance as the current selection.
        adapter.setSelection(mSelectedMeasure);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder vh) {
                // The activity is checked again at tap time because getActivity() may not be the
                // instance passed to show().
                if (getActivity() instanceof SelectMeasureDialogListener) {
                    MeasureRecyclerViewAdapter.ViewHolder holder = (MeasureRecyclerViewAdapter.ViewHolder) vh;
                    ((SelectMeasureDialogListener) getActivity()).onDialogSelectedMeasure(SelectMeasureDialogFragment.this,
                            mPosition, holder.listObject.getIdentifier());
                }
                // Runs even when the activity is not a listener, so a tap always closes the
                // dialog.
                SelectMeasureDialogFragment.this.dismiss();
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder vh) {

            }
        });
        rcvMeasures.setAdapter(adapter);
        return view;
    }

    /**
     * Builds a new list on each call, in the order shown and all with text display. Being static,
     * it can be used without creating the dialog.
     */
    public static ArrayList<MeasureInfo> getManagedMeasures(){
        ArrayList<MeasureInfo> managedMeasureList = new ArrayList<>();
        managedMeasureList.add(new MeasureInfo("distance.registered", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("duration", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.speed.instant", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("speed.average", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.speed.pace", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("speed.max", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.latitude", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.longitude", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.smartAltitude", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.altitude", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.dtm", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.orientation", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.position.accuracyH", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.calories.burnt", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.height.min", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.height.max", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.height.uphill", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.height.downhill", DisplayType.TextDisplay));
        managedMeasureList.add(new MeasureInfo("custom.height.total", DisplayType.TextDisplay));

        return managedMeasureList;
    }

}
