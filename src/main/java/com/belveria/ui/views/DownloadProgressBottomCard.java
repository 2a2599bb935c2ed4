/*
 * Bottom card showing a download progress bar, a status line and a pause button. onLayout inflates
 * the content into the frame given by BottomCard and assigns the child fields, so setProgress and
 * setPaused need it to have run first. A pause tap only notifies the listener; the caller must
 * call setPaused to change the look.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.BottomCard;

public class DownloadProgressBottomCard extends BottomCard {
    public DownloadProgressBottomCard(Context context) {
        super(context);
    }
    public DownloadProgressBottomCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ProgressBar progressBar;
    TextView txtProgress;
    ImageButton btnPause;

    public interface OnPauseClickListener {
        void onPauseClicked();
    }

    /**
     * Null until set; the pause click handler checks for null, so a tap without a listener does
     * nothing.
     */
    private OnPauseClickListener mListener;

    public void setOnPauseClickListener(OnPauseClickListener extra) {
        mListener = extra;
    }

    private boolean mPaused = false;

    @Override
    protected void onLayout(LayoutInflater inflater, FrameLayout layout) {
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.view_bottomcard_progress, null);
        layout.addView(content);

        progressBar = content.findViewById(R.id.progressBar);
        txtProgress = content.findViewById(R.id.txtProgress);
        btnPause = content.findViewById(R.id.btnPause);

        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onPauseClicked();
            }
        });
    }

    /**
     * The bar's maximum is fixed at 100, so progress is a percent; 42 produces the in-progress
     * word followed by " • 42%".
     */
    public void setProgress(int progress) {
        progressBar.setMax(100);
        progressBar.setProgress(progress);
        txtProgress.setVisibility(VISIBLE);
        txtProgress.setText(App.getGlobalResources().getString(R.string.word_download_in_progress) + " • " + progress + "%");
    }
    /**
     * The text is rebuilt from the bar's stored progress, so the percent shown is the last one
     * set. Paused shows a play icon and an indeterminate bar.
     */
    public void setPaused(boolean paused) {
        mPaused = paused;
        if (paused) {
            txtProgress.setText(App.getGlobalResources().getString(R.string.word_download_paused) + " • " + progressBar.getProgress() + "%");
            btnPause.setImageResource(com.fenvelin.universal.R.drawable.ic_play_arrow_white_24dp);
            progressBar.setIndeterminate(true);
        } else {
            txtProgress.setText(App.getGlobalResources().getString(R.string.word_download_in_progress) + " • " + progressBar.getProgress() + "%");
            btnPause.setImageResource(R.drawable.ic_pause_white_24dp);
            progressBar.setIndeterminate(false);
        }
    }
}
