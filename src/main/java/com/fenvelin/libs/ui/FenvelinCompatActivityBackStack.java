/*
 * Provides an activity base that makes the toolbar's navigation button trigger the back action. It
 * records the toolbar passed to setSupportActionBar and wires its click listener in onStart. For
 * that reason setSupportActionBar must run before onStart, usually in onCreate.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

@Deprecated
public abstract class FenvelinCompatActivityBackStack extends FenvelinCompatActivityResultCallable {

    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar){
        super.setSupportActionBar(toolbar);
        // Stored so onStart can attach the navigation listener.
        mToolbar = toolbar;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mToolbar is null when setSupportActionBar was never called, and this call then throws.
        mToolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Deprecated
    public static void killAllBackStackActivities(Context context){

    }
}
