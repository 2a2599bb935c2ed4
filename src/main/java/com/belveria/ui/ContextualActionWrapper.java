package com.belveria.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.Browsable;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.ui.screens.dialogs.ContextualActionBottomSheetDialog;

/**
 * A wrapper that will only show a contextual actions dialog for the item passed, and
 * perform chosen actions via an interface.
 */
public class ContextualActionWrapper implements ContextualActionListener {

    /**
     * Request code that identifies the contextual action dialog.
     */
    public static final int DIALOG_CONTEXTUAL_ACTIONS = 984321;
    /**
     * Request code of the confirmation dialog; its handler receives the item under the "browsable"
     * key.
     */
    public static final int DIALOG_CONFIRM_DELETION_ON_DEVICE = 3654;

    // Scope types passed along to the contextual action dialog.
    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_IN_FOLDER = "inFolder"; // item is located inside this folder

    private static ContextualActionWrapper __SINGLETON = null;

    /**
     * Created lazily once; synchronized so concurrent first calls share a single instance.
     */
    private static synchronized ContextualActionWrapper singleton() {
        if (__SINGLETON == null) {
            __SINGLETON = new ContextualActionWrapper();
        }

        return __SINGLETON;
    }

    private ContextualActionWrapper() {

    }

    /**
     * @param activity          The current activity
     * @param object            The object we want to initiate actions for.
     */
    public static void presentContextualActionDialog(Activity activity, Browsable object) {
        ContextualActionWrapper.presentContextualActionDialog(activity, object, TYPE_DEFAULT);
    }

    /**
     * @param activity          The current activity
     * @param object            The object we want to initiate actions for.
     * @param contextualActionType      The type of scope we're in.
     */
    public static void presentContextualActionDialog(Activity activity, Browsable object, String contextualActionType) {
        // The shared singleton is passed as the dialog's action listener.
        new ContextualActionBottomSheetDialog(activity, object, contextualActionType, singleton()).show();
    }

    public static void askConfirmationForDeletionOnDevice(Activity activity, Browsable object) {
        Bundle b = new Bundle();
        // Whoever handles DIALOG_CONFIRM_DELETION_ON_DEVICE must read the item back with this same
        // key.
        b.putParcelable("browsable", object);
        new DialogBuilder(activity, DIALOG_CONFIRM_DELETION_ON_DEVICE)
                .setBundle(b)
                .setCaption(R.string.message_confirmation_delete_item_from_device)
                .setButtons(new int[]{android.R.string.ok, android.R.string.cancel}).build();
    }

    @Override
    public void onObjectDeletedOnDevice(Context context, Browsable object) {
        // The context must be an Activity, otherwise the cast throws ClassCastException.
        askConfirmationForDeletionOnDevice((Activity) context, object);
    }
}
