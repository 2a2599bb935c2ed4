/*
 * Handles button clicks from dialogs that several screens share, so a screen's dialog listener can
 * forward to onDialogButtonClick and stop when it returns true. The dialog is matched in a fixed
 * order: share-method choice by type, deletion-from-device confirmation by tag, review edit by
 * type, review deletion by tag. Each match starts its work through a shared singleton (the
 * sharers, DataDownloadServiceController, AppDataManager) and reports the click as handled. Any
 * other dialog is passed to LocationReference and reported as not handled, and share picks the
 * sharer class that matches the object's runtime type.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.os.Bundle;

import com.fenvelin.libs.data.Sharable;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Beacon;
import com.belveria.data.Community;
import com.belveria.data.Folder;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.sharers.BeaconSharer;
import com.belveria.data.sharers.CommunitySharer;
import com.belveria.data.sharers.FolderSharer;
import com.belveria.data.sharers.MediaSharer;
import com.belveria.data.sharers.PlaceSharer;
import com.belveria.data.sharers.TrailSharer;
import com.belveria.data.sharers.UserPageSharer;
import com.belveria.location.LocationReference;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.share.ShareMethod;
import com.belveria.ui.ContextualActionWrapper;
import com.belveria.ui.screens.dialogs.EditReviewDialogFragment;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDetailsFragment;

/**
 * Answers of the dialogs that the screens' fragments and helpers open on any screen: share method
 * chosen, deletion from the device confirmed, location reference chosen.
 */
public class ScreenDialogs {

    /**
     * Tag used by every ShareMethodDialogFragment of the fragments.
     */
    static final int DIALOG_SHARE_METHOD = -508;

    /**
     * @return true when the dialog was one of these common dialogs and has been handled
     */
    public static boolean onDialogButtonClick(Activity activity, GLVDialog dialog, int buttonCode) {
        // Type checks come before tag checks, so a ShareMethodDialogFragment is treated as a share
        // dialog whatever its tag.
        if (dialog instanceof ShareMethodDialogFragment) {
            // The button code is turned into a ShareMethod; share does nothing when the method or
            // the dialog's target is null.
            share(activity, ((ShareMethodDialogFragment) dialog).getTarget(), ShareMethod.toEnum(buttonCode));
            return true;
        } else if (dialog.getDialogTag() == ContextualActionWrapper.DIALOG_CONFIRM_DELETION_ON_DEVICE) {
            // Only the positive button removes anything; any other button still counts as handled
            // below.
            if (buttonCode == ActivitySimpleDialogListener.BUTTON_POSITIVE) {
                Bundle bundle = dialog.getBundle();
                // The object is read from the dialog's Bundle under "browsable"; a missing Bundle
                // or a value that is neither Trail nor Place removes nothing.
                Object object = bundle != null ? bundle.getParcelable("browsable") : null;
                if (object instanceof Trail) {
                    DataDownloadServiceController.instance().removeTrailToDownloads((Trail) object, true);
                } else if (object instanceof Place) {
                    DataDownloadServiceController.instance().removePlaceToDownloads((Place) object);
                }
            }
            return true;
        } else if (dialog instanceof EditReviewDialogFragment) {
            if (buttonCode == ActivitySimpleDialogListener.BUTTON_POSITIVE) {
                EditReviewDialogFragment reviewDialog = (EditReviewDialogFragment) dialog;
                // The answer reaches listeners under
                // CatalogObjectDetailsFragment.REQUEST_SEND_COMMENT, which is how
                // TrailDoneActivity learns that a review was sent.
                AppDataManager.instance().asyncSendComment(CatalogObjectDetailsFragment.REQUEST_SEND_COMMENT, reviewDialog.getTarget(), reviewDialog.getReview());
                // Dismissed only after the send starts; on other buttons this code leaves the
                // dialog as it is.
                reviewDialog.dismiss();
            }
            return true;
        } else if (dialog.getDialogTag() == CatalogObjectDetailsFragment.DIALOG_DELETE_REVIEW) {
            // First button: delete.
            Bundle bundle = dialog.getBundle();
            // The reviewed object is read under "data", and the removal request is made for that
            // object.
            Object object = bundle != null ? bundle.getParcelable("data") : null;
            if (buttonCode == ActivitySimpleDialogListener.BUTTON_POSITIVE && object instanceof STCatalogObject) {
                AppDataManager.instance().asyncRemoveComment(CatalogObjectDetailsFragment.REQUEST_REMOVE_COMMENT, (STCatalogObject) object);
            }
            return true;
        }
        // The location reference dialog answers with the chosen reference.
        LocationReference.onDialogAnswered(dialog.getDialogTag(), buttonCode);
        // False even after LocationReference was called, so callers still treat the click as
        // unhandled.
        return false;
    }

    /**
     * Shares the object with the sharer of its kind.
     */
    @SuppressWarnings("unchecked")
    public static void share(Activity activity, Sharable target, ShareMethod method) {
        // A null target or method shares nothing.
        if (target == null || method == null) return;
        // The first matching instanceof wins; a Sharable of none of these types is not shared and
        // no error is raised.
        if (target instanceof Trail) {
            new TrailSharer(activity).share(method, (Trail) target);
        } else if (target instanceof Place) {
            new PlaceSharer(activity).share(method, (Place) target);
        } else if (target instanceof Folder) {
            new FolderSharer(activity).share(method, (Folder) target);
        } else if (target instanceof Community) {
            new CommunitySharer(activity).share(method, (Community) target);
        } else if (target instanceof User) {
            new UserPageSharer(activity).share(method, (User) target);
        } else if (target instanceof Beacon) {
            new BeaconSharer(activity).share(method, (Beacon) target);
        } else if (target instanceof Media) {
            new MediaSharer(activity).share(method, (Media) target);
        }
    }
}
