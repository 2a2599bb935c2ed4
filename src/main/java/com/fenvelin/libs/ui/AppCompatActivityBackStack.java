/*
 * Keeps the toolbar passed to setSupportActionBar and, on every start, makes its navigation button
 * trigger back handling; setSupportActionBar must run before onStart.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

@Deprecated
public abstract class AppCompatActivityBackStack extends AppCompatActivityResultCallable {
    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        mToolbar = toolbar;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on each start, so the toolbar's navigation button always routes to
        // onBackPressed.
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Deprecated
    public static void killAllBackStackActivities(Context context) {

    }
}
