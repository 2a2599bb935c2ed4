/*
 * Makes the protected onActivityResult public, so other code can deliver a result straight to this
 * activity.
 */
package com.fenvelin.libs.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class AppCompatActivityResultCallable extends AppCompatActivity {
    public void callOnActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
}
