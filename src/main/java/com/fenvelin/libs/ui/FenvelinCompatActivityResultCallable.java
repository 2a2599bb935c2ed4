/*
 * Exposes onActivityResult through a public method so other objects can forward a result into this
 * activity.
 */
package com.fenvelin.libs.ui;

import android.content.Intent;

import com.fenvelin.libs.activity.FenvelinCompatActivity;

public class FenvelinCompatActivityResultCallable extends FenvelinCompatActivity {

    public void callOnActivityResult(int requestCode, int resultCode, Intent data){
        onActivityResult(requestCode, resultCode, data);
    }
}
