/*
 * Shows a warning screen with a message and two buttons: one resumes the map download through
 * MapDownloadServiceController, the other just closes. Back also closes the screen. The buttons
 * and back all set RESULT_OK, so a caller using showForResult cannot tell the choices apart by
 * result code.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.belveria.service.MapDownloadServiceController;

public class WarningDownloadActivity extends Activity {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets these variants start from a context that is not an activity. The
     * for-result variants leave it out and take an activity.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, WarningDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    public static void showForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, WarningDownloadActivity.class);

        activity.startActivityForResult(intent, requestCode);

    }

    public static void show(Context context, String message) {
        Intent intent = new Intent(context, WarningDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", message);
        context.startActivity(intent);

    }

    public static void showForResult(Activity activity, String message, int requestCode) {
        Intent intent = new Intent(activity, WarningDownloadActivity.class);
        intent.putExtra("message", message);

        activity.startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_download);

        // Absent when opened through a variant without a message; setText then shows empty text.
        String message = getIntent().getStringExtra("message");

        TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setText(message);

        Button btnDownload = (Button) findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumeDownload(true);
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * The only caller passes true, and the flag goes unchanged to the controller. The result is
     * set before finish() so that it reaches the caller.
     */
    private void resumeDownload(boolean checkMobile) {
        MapDownloadServiceController.instance().resumeDownload(checkMobile);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set first: finish(), which super.onBackPressed() calls, sends it at once.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }
}
