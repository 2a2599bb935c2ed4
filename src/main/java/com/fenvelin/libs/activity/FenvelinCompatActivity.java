/*
 * Holds a helper that changes the navigation bar appearance of any activity, not only of
 * subclasses, through the AndroidX insets controller.
 */
package com.fenvelin.libs.activity;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Base activity of the libraries' screens.
 */
public class FenvelinCompatActivity extends AppCompatActivity {

    /**
     * Draws the buttons of the navigation bar dark (for a light bar) or light (for a dark bar).
     */
    public static void setNavigationButtonIconsDark(Activity activity, boolean dark) {
        // true asks for the light-bar appearance, hence dark buttons; false gives light buttons.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setAppearanceLightNavigationBars(dark);
    }
}
