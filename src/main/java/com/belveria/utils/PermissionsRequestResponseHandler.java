/*
 * Handles permission-request results for an activity and acts only on the camera permission. When
 * it is granted, the camera task that asked for it resumes, chosen by request code. When it is
 * denied, an explanation dialog is shown.
 */
package com.belveria.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.media.PhotosCapture;
import com.belveria.media.RecorderPhotosCapture;
import com.belveria.ui.screens.QRCodeReaderActivity;

public class PermissionsRequestResponseHandler {

    /**
     * permissions and grantResults must be parallel arrays of the same length. When the request is
     * cancelled both are empty and nothing happens.
     */
    public static void handlePermissionsRequestResult(Activity activity, int requestCode,
                                                      String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        for(int i = 0; i < permissions.length; i++){
            switch (permissions[i]){
                case Manifest.permission.CAMERA:
                    handleCameraPermission(activity, requestCode, permissions[i], grantResults[i]);
                    break;
            }
        }
    }

    /**
     * When permission is granted, 101 takes a recorder photo, 5651 opens the QR reader expecting
     * result code 2022, and 5652 takes a photo; other codes do nothing. A denial shows the dialog
     * whatever the request code.
     */
    private static void handleCameraPermission(Activity activity, int requestCode, String permissions, int grantResults) {
        if (grantResults == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 101:
                    RecorderPhotosCapture.takePhoto(activity);
                    break;
                case 5651:
                    Intent intent = new Intent(activity, QRCodeReaderActivity.class);
                    activity.startActivityForResult(intent, 2022);
                    break;
                case 5652:
                    PhotosCapture.takePhoto(activity);
                    break;

            }
            // permission was granted: run the camera-related task
        } else if (grantResults == PackageManager.PERMISSION_DENIED) {


            // The dialog only explains and has a single OK button. The permission is not requested
            // again here.
            DialogBuilder cameraDeniedAfterRequestDialog = new DialogBuilder(activity, 5650)
                    .setTitle(com.fenvelin.apps.belveria.R.string.dialog_title_permissions_explaination)
                    .setCaption(com.fenvelin.apps.belveria.R.string.permission_camera_explanation_after_request)
                    .setButtons(new int[]{R.string.ok});
            cameraDeniedAfterRequestDialog.build();
            // permission denied: explain why the camera is needed
        }
    }
}
