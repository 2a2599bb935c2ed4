/*
 * Shows dialogs for an activity that also implements a dialog-listener interface. A
 * FragmentActivity gets the v4 dialog classes and any other Activity the v7 ones; both get title,
 * caption, tag, an extra bundle, a layout id under "style" and, for simple dialogs, the button
 * labels as arguments. Resource-id overloads resolve strings through the global resources and
 * delegate to the String versions. Error messages use a plain AlertDialog whose Details button
 * opens a second dialog with the stack trace.
 */
package com.fenvelin.libs.util.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.ProgressDialogHandler;
import com.fenvelin.libs.util.dialogs.support.v4.ProgressDialog;
import com.fenvelin.libs.util.dialogs.support.v4.SimpleDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DialogUtils {

    @Deprecated
    public static void displaySimpleDialog(ActivitySimpleDialogListener activity, int tag, String title, String caption, String[] buttons) {
        displaySimpleDialog(activity, tag, title, caption, buttons, -1, null);
    }

    @Deprecated
    public static void displaySimpleDialog(ActivitySimpleDialogListener activity, int tag, int title, int caption, int[] buttons) {

        String[] strButtons = translateToStrings(buttons);
        // Title and caption ids must exist, and buttons must be non-null because
        // translateToStrings reads its length.
        DialogUtils.displaySimpleDialog(activity,
                tag,
                App.getGlobalResources().getString(title),
                App.getGlobalResources().getString(caption),
                strButtons);
    }

    @Deprecated
    public static void displaySimpleDialog(ActivitySimpleDialogListener activity, int tag, String title, String caption, String[] buttons, int layoutId, Bundle bundle) {
        // FragmentActivity is tested first because it is also an Activity; with the checks
        // reversed, fragment activities would get the v7 dialog. Any other listener throws
        // IllegalArgumentException.
        if (activity instanceof FragmentActivity) {
            SimpleDialog dialog = new SimpleDialog();
            // Both branches put the same argument keys, so a key renamed in one branch must be
            // renamed in the other.
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("caption", caption);
            args.putInt("tag", tag);
            args.putBundle("bundle", bundle);
            args.putInt("style", layoutId);
            args.putStringArray("buttons", buttons);
            dialog.setArguments(args);
            dialog.setButtons(buttons);
            dialog.show((FragmentActivity) activity);
        } else if (activity instanceof Activity) {
            com.fenvelin.libs.util.dialogs.support.v7.SimpleDialog dialog = new com.fenvelin.libs.util.dialogs.support.v7.SimpleDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("caption", caption);
            args.putInt("tag", tag);
            args.putBundle("bundle", bundle);
            args.putInt("style", layoutId);
            args.putStringArray("buttons", buttons);
            dialog.setArguments(args);
            dialog.setButtons(buttons);
            dialog.show((Activity) activity);
        } else {
            throw new IllegalArgumentException("The first parameter must extends FragmentActivity or Activity !");
        }
    }

    @Deprecated
    public static void displaySimpleDialog(ActivitySimpleDialogListener activity, int tag, int title, int caption, int[] buttons, int layoutId, Bundle bundle) {

        // Every id must resolve to a string; an unknown id makes Resources throw NotFoundException
        // before any dialog is shown.
        String[] strButtons = translateToStrings(buttons);
        DialogUtils.displaySimpleDialog(activity,
                tag,
                App.getGlobalResources().getString(title),
                App.getGlobalResources().getString(caption),
                strButtons,
                layoutId,
                bundle);
    }


    public static ProgressDialogHandler displayProgressDialog(ActivityDialogListener activity, int tag, String title, String caption) {
        return displayProgressDialog(activity, tag, title, caption, -1, null);
    }

    /**
     * Branches the same way as the simple dialog, and returns the handler of whichever dialog
     * class was chosen, taken after show() has been called on it.
     */
    public static ProgressDialogHandler displayProgressDialog(ActivityDialogListener activity, int tag, String title, String caption, int layoutId, Bundle bundle) {
        if (activity instanceof FragmentActivity) {
            ProgressDialog dialog = new ProgressDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("caption", caption);
            args.putInt("tag", tag);
            args.putBundle("bundle", bundle);
            args.putInt("style", layoutId);
            dialog.setArguments(args);
            dialog.show((FragmentActivity) activity);
            return dialog.getHandler();
        } else if (activity instanceof Activity) {
            com.fenvelin.libs.util.dialogs.support.v7.ProgressDialog dialog = new com.fenvelin.libs.util.dialogs.support.v7.ProgressDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("caption", caption);
            args.putInt("tag", tag);
            args.putBundle("bundle", bundle);
            args.putInt("style", layoutId);
            dialog.setArguments(args);
            dialog.show((Activity) activity);
            return dialog.getHandler();
        } else {
            throw new IllegalArgumentException("The first parameter must extends FragmentActivity or Activity !");
        }
    }

    public static void displayPickerDialog(ActivityDialogListener activity, int tag, String title, String caption, int layoutId) {
        throw new UnsupportedOperationException("Not ready yet!");

    }

    /**
     * Maps each string resource id to its text in the same order; an empty array gives an empty
     * array.
     */
    public static String[] translateToStrings(int[] buttons) {
        String[] strButtons = new String[buttons.length];
        for (int i = 0; i < buttons.length; ++i) {
            strButtons[i] = App.getGlobalResources().getString(buttons[i]);
        }
        return strButtons;
    }

    /**
     * The message is error.toString(), the class name plus its message. OK dismisses the dialog,
     * and Details passes the same exception to showExceptionInformation.
     */
    public static void showErrorMessage(final Context context, final Exception error){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("GLVError");
        alertDialogBuilder.setMessage(error.toString());
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNeutralButton("Details", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // AlertDialog closes this dialog on click, and the details dialog is then shown in
                // its place.
                showExceptionInformation(context, error);
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * A null throwable yields a fixed message. Otherwise printStackTrace writes into a
     * StringWriter, so the full trace, including causes, becomes the dialog text.
     */
    private static void showExceptionInformation(Context context, Throwable e){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        String message;
        if (null == e) {
            message = "Origin of error is unknown.";
        } else {
            final StringWriter strWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(strWriter));
            message = "Détails de l'erreur :\n\n" + strWriter.toString();
        }
        alertDialogBuilder.setTitle("Détails");
        alertDialogBuilder.setMessage(message);
        // The empty listener is enough because AlertDialog buttons dismiss the dialog on click.
        alertDialogBuilder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alertDialogBuilder.show();
    }
}
