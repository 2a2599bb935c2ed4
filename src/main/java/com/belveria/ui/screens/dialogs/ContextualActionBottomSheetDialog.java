/*
 * Shows a bottom sheet listing the actions available for one browsable object and reports the
 * chosen action to a ContextualActionListener. onCreate builds the list once through getActions,
 * which reads the object's stored state from the data database. That same list feeds the adapter,
 * the click handler and the list height, so rows, positions and size stay in step. Tapping any row
 * closes the sheet, and only the delete-from-device row calls the listener first.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.Browsable;
import com.fenvelin.libs.util.android.DPI;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belveria.data.Community;
import com.belveria.data.Folder;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.adapters.ActionListAdapter;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.ui.ContextualActionListener;

import java.util.ArrayList;
import java.util.List;

public class ContextualActionBottomSheetDialog extends BottomSheetDialog {
   private Activity mContext;
    //===================================================
    //            VARIABLES
    //===================================================
    private Browsable mObject;
    private String mType;
    private ContextualActionListener mListener;


    //===================================================
    //            PUBLIC CONSTRUCTOR
    //===================================================
    public ContextualActionBottomSheetDialog(Context context, Browsable object, String type, ContextualActionListener listener) {
        // The context must be an Activity: it is cast here and later handed to the listener, and
        // any other Context fails with ClassCastException.
        super(context);
        mContext = (Activity) context;
        mObject = object;
        mType = type;
        mListener = listener;
    }

    public Activity getActivity() {
        return mContext;
    }

    //===================================================
    //            LIFECYCLE
    //===================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a saved state is passed in, the object and type stored under "object" and "type"
        // replace the constructor values before the list is built.
        if(savedInstanceState != null){
            //Activity restored
            mObject = (Browsable) savedInstanceState.getParcelable("object");
            mType = savedInstanceState.getString("type");
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.dialog_contextual_actions, null);

        TextView txtTitle = (TextView) layout.findViewById(R.id.txtAvailableActions);
        ListView lvActions = (ListView) layout.findViewById(R.id.lvActions);

        txtTitle.setText(R.string.word_available_actions);
        // Final so the click listener reads the same list the adapter shows, and a row position
        // indexes it directly.
        final List<String> actions = getActions();
        ActionListAdapter adapter = new ActionListAdapter(getContext(), actions);
        lvActions.setAdapter(adapter);

        lvActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String action = actions.get(position);
                // Any other action only closes the sheet.
                if(action.equals(ActionListAdapter.ACTION_DELETE_FROM_DEVICE)){
                    deleteFromDevice();
                }
                dismiss();
            }
        });

        ViewGroup.LayoutParams params = lvActions.getLayoutParams();
        // Each row gets 44 dp, so one action gives a 44 dp list and an empty action list collapses
        // the list to zero height.
        params.height = DPI.toPixels(actions.size() * 44);
        lvActions.setLayoutParams(params);

        this.setContentView(layout);


    }

    private void deleteFromDevice() {
        // Passes the host activity and the current object to the listener, which carries out the
        // deletion.
        mListener.onObjectDeletedOnDevice(mContext, mObject);
    }


    /**
     * Looks up the stored state by a type key ("trail" or "place") and the object's ID cast to
     * int. A trail qualifies when its state is complete or upload-forbidden, and a place only when
     * complete. Communities, folders and any other type get an empty list.
     */
    private List<String> getActions() {
        List<String> actions = new ArrayList<>();

        if(mObject instanceof Trail){
            Trail trail = (Trail) mObject;
            DataDatabase dh = DatabaseHelper.getDataDatabase();
            int state = dh.getObjectState("trail", (int)trail.getID());
            if(state == ObjectIndex.PROGRESS_STATUS_COMPLETE || state == ObjectIndex.PROGRESS_STATUS_UPLOAD_FORBIDDEN){
                actions.add(ActionListAdapter.ACTION_DELETE_FROM_DEVICE);
            }
        }else if(mObject instanceof Place){
            Place place = (Place) mObject;
            DataDatabase dh = DatabaseHelper.getDataDatabase();
            int state = dh.getObjectState("place", (int)place.getID());
            if(state == ObjectIndex.PROGRESS_STATUS_COMPLETE){
                actions.add(ActionListAdapter.ACTION_DELETE_FROM_DEVICE);
            }
        }else if(mObject instanceof Community){
        }else if(mObject instanceof Folder){
        }

        return actions;
    }
}
