/*
 * Translates an object's download or upload progress value into a DownloadButton state, mixing
 * fixed status codes with percentage ranges. Both methods leave a button whose control is -12
 * untouched.
 */
package com.belveria.utils;

import com.belveria.data.entities.ObjectIndex;
import com.belveria.ui.views.DownloadButton;

public class DownloadButtonHelper {

    public static void setProgressState(DownloadButton button, int progress) {
        if (button.getControl() == -12)
            return;

        // Named status constants are tested before the numeric ranges, so they keep their own
        // state even if their value lies in a range.
        if (progress == ObjectIndex.PROGRESS_STATUS_NONE) button.setState(DownloadButton.STATE_NONE);
        else if (progress == ObjectIndex.PROGRESS_STATUS_NO_UPLOAD) button.setState(DownloadButton.STATE_LOCAL_ONLY);
        else if (progress == ObjectIndex.PROGRESS_STATUS_UPLOAD_FORBIDDEN) button.setState(DownloadButton.STATE_INVISIBLE);
        else if (progress == ObjectIndex.PROGRESS_STATUS_WAITING_FOR_UPLOAD) button.setState(DownloadButton.STATE_UPLOAD_WAITING);
        else if (progress <= -5 && progress > -8) {
            // Values -5, -6 and -7 all show as waiting for upload.
            button.setState(DownloadButton.STATE_UPLOAD_WAITING);

        } else if (progress == ObjectIndex.PROGRESS_STATUS_DOWNLOAD_ERROR) {
            button.setState(DownloadButton.STATE_DOWNLOAD_ERROR);
        } else if (progress == ObjectIndex.PROGRESS_STATUS_UPLOAD_ERROR_MAX) {
            button.setState(DownloadButton.STATE_NOT_SENT);
        } else if (progress == ObjectIndex.PROGRESS_STATUS_MEDIA_UPLOAD_FAILED) {
            button.setState(DownloadButton.STATE_NOT_SENT);
        } else if (progress == ObjectIndex.PROGRESS_STATUS_WAITING_FOR_DOWNLOAD) {
            button.setState(5);
        } else if (progress == ObjectIndex.PROGRESS_STATUS_COMPLETE) {
            button.setState(DownloadButton.STATE_DOWNLOAD_COMPLETE);
        } else if (progress == ObjectIndex.PROGRESS_STATUS_PREDOWNLOADED) {
            // 20 is what the first phase below gives for progress 0.
            button.setState(20);
        } else if (progress == ObjectIndex.REDIRECTS_TO) {
            button.setState(DownloadButton.STATE_DOWNLOAD_COMPLETE);
        } else if (progress == ObjectIndex.PROGRESS_STATUS_WAITING_FOR_MEDIA_UPLOAD) {
            // 220 is where the second phase below starts.
            button.setState(220);
        } else if (progress > 200 && progress < 301) {
            // Second phase: maps 200..300 onto 220..300
            button.setState((int) (0.8f * (progress - 200) + 220));
        } else {
            // First phase: maps 0..100 onto 20..100
            button.setState((int) (0.8f * progress + 20));
        }
    }

    public static void setUnavailable(DownloadButton button) {
        if (button.getControl() == -12)
            return;

        // Control -11 does not block later setProgressState calls, which only skip on -12.
        button.setControl(-11);
    }
}
