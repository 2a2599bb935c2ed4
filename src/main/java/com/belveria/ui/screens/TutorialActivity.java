/*
 * Hosts one tutorial page, a Fragment subclass named in the intent, and records that it was shown.
 * buildIntent stores the title, the page's class name and an optional Parcelable. On first
 * creation onCreate instantiates the class by name, copies the Parcelable into its arguments under
 * "object", and sets a per-class preference flag that mustDisplayTutorial reads. The continue
 * button returns RESULT_OK.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.app.App;

/**
 * Shows a tutorial page (a fragment class, given the "object" argument when one is passed) once:
 * after it has been shown, mustDisplayTutorial answers false for that page. Continuing returns
 * RESULT_OK to the caller.
 */
public class TutorialActivity extends FenvelinCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PAGE = "page";
    private static final String EXTRA_OBJECT = "object";

    public static Intent buildIntent(Context context, String title, Class<? extends Fragment> page) {
        return buildIntent(context, title, page, null);
    }

    public static Intent buildIntent(Context context, String title, Class<? extends Fragment> page, Parcelable object) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        // The class travels by name and is rebuilt by name in onCreate, so renaming a page class
        // also changes its preference key.
        intent.putExtra(EXTRA_PAGE, page.getName());
        if (object != null) intent.putExtra(EXTRA_OBJECT, object);
        return intent;
    }

    /**
     * True until the tutorial page has been shown once.
     */
    public static boolean mustDisplayTutorial(Class<? extends Fragment> page) {
        // Reads the flag written in onCreate; with no flag yet the default false makes this true.
        return !App.getPreferences().getBoolean(getDisplayedKey(page.getName()), false);
    }

    private static String getDisplayedKey(String pageClassName) {
        // One key per fully qualified class name; for example, a page class a.b.Page gives
        // app.logic.tutorial.a.b.Page.displayed.
        return "app.logic.tutorial." + pageClassName + ".displayed";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        String pageClassName = getIntent().getStringExtra(EXTRA_PAGE);

        // Only on first creation: after a recreation the fragment manager restores the page
        // itself, and building it again would replace it with a new instance.
        if (savedInstanceState == null && pageClassName != null) {
            Fragment page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pageClassName);
            Bundle args = new Bundle();
            Parcelable object = getIntent().getParcelableExtra(EXTRA_OBJECT);
            if (object != null) args.putParcelable(EXTRA_OBJECT, object);
            page.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
            // Marked as shown as soon as the page is added, before the user continues, so leaving
            // with back still counts as shown.
            App.getPreferences().putBoolean(getDisplayedKey(pageClassName), true);
        }

        Button btnContinue = findViewById(R.id.btnNext);
        btnContinue.setOnClickListener(v -> {
            // RESULT_OK comes only through this button; leaving with back gives the caller
            // RESULT_CANCELED.
            setResult(Activity.RESULT_OK);
            finish();
        });
    }
}
