/*
 * Shows a list of main actions as a dialog and reports the chosen action's menu item id to the
 * host activity. A menu resource is inflated into a standalone menu, and MenuRecyclerViewAdapter
 * turns its items into RecyclerView rows. Tapping a row sends the item id through
 * ActivitySimpleDialogListener and then closes the dialog. The only button just closes the dialog.
 * The integer tag travels in the fragment arguments, so it survives recreation, and is copied into
 * mTag when the dialog is built.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.adapters.MenuRecyclerViewAdapter;

public class MainActionsDialogFragment extends DialogFragment implements GLVDialog {

    /**
     * Copied from the "tag" argument in onCreateDialog, so getDialogTag returns 0 until the dialog
     * has been built.
     */
    private int mTag;

    /**
     * Stores the tag in the arguments Bundle rather than a field, so the system can restore it
     * when it recreates the fragment.
     */
    public static MainActionsDialogFragment newInstance(int tag){
        MainActionsDialogFragment res = new MainActionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        res.setArguments(args);
        return res;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    /**
     * Every instance uses the same fragment manager tag "dialog", unlike the dialogs that append
     * their own tag.
     */
    public void show(final FragmentActivity activity) {
        // Fails fast if the host cannot receive dialog callbacks; row clicks also need
        // ActivitySimpleDialogListener, which is checked separately at click time.
        if(!(activity instanceof ActivityDialogListener)) throw new RuntimeException("The activity must implements ActivityDialogListener!");
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment pick its default; the AlertDialog below applies its own
        // style anyway.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");
        AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);

        // The positive slot carries the system "cancel" label and only dismisses, so no result
        // reaches the activity.
        alertDialBuilder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        alertDialBuilder.setView(getContentView(getActivity()));

        return alertDialBuilder.create();
    }

    private View getContentView(Context context){
        LayoutInflater factory = LayoutInflater.from(context);

        View contentView = factory.inflate(R.layout.dialog_main_actions, null);

        RecyclerView rcvActions = (RecyclerView) contentView.findViewById(R.id.rcvActions);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        rcvActions.setLayoutManager(layoutManager);


        MenuInflater inflater = new MenuInflater(getActivity());
        // A detached MenuBuilder serves only as a container that MenuInflater can fill; it is
        // never shown as a real menu.
        MenuBuilder mainMenu = new MenuBuilder(getActivity()).getRootMenu();
        inflater.inflate(R.menu.menu_main_actions, mainMenu);
        // Each row of the adapter comes from one item of mainMenu and is drawn with the
        // item_main_action layout.
        MenuRecyclerViewAdapter adapter = new MenuRecyclerViewAdapter(contentView.getContext(), mainMenu, R.layout.item_main_action);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                // The menu item id becomes the button id passed to the activity, so the activity
                // can tell actions apart with the ids from menu_main_actions.
                if (getActivity() instanceof ActivitySimpleDialogListener) {
                    MenuRecyclerViewAdapter.ViewHolder holder = (MenuRecyclerViewAdapter.ViewHolder)viewHolder;
                    ((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(MainActionsDialogFragment.this, holder.listObject.getItemId());
                }
                // Dismisses on every tap, even when the host does not implement
                // ActivitySimpleDialogListener and nothing is reported.
                dismiss();
            }

            // Long clicks are ignored.
            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

            }
        });
        rcvActions.setAdapter(adapter);

        return contentView;
    }

    @Override
    public Bundle getBundle() {
        // No extra result data goes with this dialog's callbacks.
        return null;
    }
}
