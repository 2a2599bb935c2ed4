/*
 * Screen shown after a trail is finished: it loads the trail named by the "trailID" extra, then
 * lets the user write a review. The review button stays disabled until the trail details arrive,
 * since the dialog needs the Trail. The review dialog's answer is handled by ScreenDialogs, which
 * sends the comment through AppDataManager. When that send succeeds this screen gets
 * REQUEST_SEND_COMMENT, may prompt an app-store rating, and closes.
 */
package com.belveria.ui.screens;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Trail;
import com.belveria.data.managers.AppDataManager;
import com.belveria.ui.screens.dialogs.EditReviewDialogFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDetailsFragment;
import com.belveria.utils.PlayStoreReviewHelper;

/**
 * Trail completed ("trailID"): congratulates and asks for a review of the trail.
 */
public class TrailDoneActivity extends FenvelinCompatActivity implements DataManagerListener, ActivitySimpleDialogListener {

    private static final int REQUEST_TRAIL = 3301;

    private Trail mTrail;
    private TextView txtTitle;
    private Button btnGiveReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trail_done);

        txtTitle = findViewById(R.id.txtTitle);
        btnGiveReview = findViewById(R.id.btnGiveReview);
        // Disabled until onRequestSuccess stores mTrail.
        btnGiveReview.setEnabled(false);
        btnGiveReview.setOnClickListener(v -> {
            if (mTrail != null) {
                // Opens the editor with the user's existing review when the details carry one, and
                // with none otherwise.
                EditReviewDialogFragment.newInstance(CatalogObjectDetailsFragment.DIALOG_EDIT_REVIEW, mTrail, mTrail.getDetails() != null ? mTrail.getDetails().getUserReview() : null).show(this);
            }
        });
        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());

        AppDataManager.instance().addListener(this);
        // With no extra the ID -1 is requested; unless a Trail comes back the button stays
        // disabled.
        AppDataManager.instance().asyncTrailDetails(REQUEST_TRAIL, getIntent().getLongExtra("trailID", -1));
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, final Object result) {
        // A result that is not a Trail is ignored and the button stays disabled.
        if (requestCode == REQUEST_TRAIL && result instanceof Trail) {
            runOnUiThread(() -> {
                mTrail = (Trail) result;
                txtTitle.setText(mTrail.getName());
                btnGiveReview.setEnabled(true);
            });
        } else if (requestCode == CatalogObjectDetailsFragment.REQUEST_SEND_COMMENT) {
            runOnUiThread(() -> {
                // Rating prompt first, then finish; a failed send leaves the screen open because
                // onRequestFailed does nothing.
                PlayStoreReviewHelper.triggerRateAppIfNeeded(this);
                finish();
            });
        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // The handled flag is dropped; this screen opens no dialogs of its own besides the shared
        // review dialog.
        ScreenDialogs.onDialogButtonClick(this, dialog, buttonCode);
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
    }
}
