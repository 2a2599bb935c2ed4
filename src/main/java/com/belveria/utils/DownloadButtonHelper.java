package com.belveria.utils;

import com.belveria.ui.views.DownloadButton;

public class DownloadButtonHelper {

    /**
     * A control value of -12 freezes the button. Negative progress values are status codes, and
     * other values move the progress bar.
     */
    public static void setProgressState(DownloadButton button, int progress) {
        if (button.getControl() == -12)
            return;

        if (progress == -3) button.setState(-3);
        else if (progress == -13) button.setState(-5);
        else if (progress == -14) button.setState(-6);
        else if (progress == -4) button.setState(200);
        else if (progress <= -5 && progress > -8) {
            button.setState(200);

        } else if (progress == -2) {
            button.setState(-2);
        } else if (progress == -8) {
            button.setState(-4);
        } else if (progress == -12) {
            button.setState(-4);
        } else if (progress == -1) {
            button.setState(5);
        } else if (progress == 101) {
            button.setState(101);
        } else if (progress == 0) {
            button.setState(20);
        } else if (progress == -10) {
            button.setState(101);
        } else if (progress == 200) {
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

        button.setControl(-11);
    }
}
