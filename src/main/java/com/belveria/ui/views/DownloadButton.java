/*
 * Shows one of three child controls for an item: a price button, a circular progress icon or a
 * desk image. Which one is shown depends on an integer control mode and an integer state, and taps
 * are forwarded to a listener. The XML constructors read the control, state, price, button
 * drawable and text color from attributes. setupLayout then inflates the children, routes all
 * their clicks to onClick and calls updateUI. Each setter stores its value and calls updateUI
 * again, which rebuilds the children from mControl and mState. The state doubles as a progress
 * value: 0 to 100 is download percent and 201 to 300 is upload percent plus 200.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.f2prateek.progressbutton.ProgressButton;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

public class DownloadButton extends android.widget.FrameLayout implements View.OnClickListener {

    /**
     * Callbacks fired only from onClick, each receiving the child view that was tapped; the
     * onPurchase call in onClick passes a literal 0 as the cost, not the value of mCost.
     */
    public interface OnDownloadButtonListener {
        void onDownload(View view);
        void onUpload(View view);
        void onPurchase(View view, double costInEuros);
        void onDelete(View view);
        void onInfo(View view);
    }
    /**
     * Stays null until setOnDownloadButtonListener is called; onClick checks for null on every
     * branch, so taps before then are dropped.
     */
    private OnDownloadButtonListener mListener;

    /**
     * Control modes are checked first in updateUI and override the state; PAYMENT_DONE and NONE
     * are the only modes under which the state is looked at.
     */
    public static final int CONTROL_PAYMENT_REQUIRED = -12;
    public static final int CONTROL_UNAVAILABLE = -11;
    public static final int CONTROL_DESK_ONLY = -10;
    public static final int CONTROL_PAYMENT_DONE = -13;
    public static final int CONTROL_NONE = -14;
    /**
     * Named negative states have fixed appearances, while positive values also encode progress: 0
     * to 100 download percent, 101 download complete, 200 upload waiting, 201 to 300 upload
     * percent plus 200, 301 upload complete.
     */
    public static final int STATE_DOWNLOAD_WAITING = -1;
    public static final int STATE_DOWNLOAD_ERROR = -2;
    public static final int STATE_NONE = -3;
    public static final int STATE_NOT_SENT = -4;
    public static final int STATE_LOCAL_ONLY = -5;
    public static final int STATE_INVISIBLE = -6;
    public static final int STATE_DOWNLOAD_COMPLETE = 101;
    public static final int STATE_UPLOAD_WAITING = 200;
    public static final int STATE_UPLOAD_COMPLETE = 301;

    /**
     * Defaults kept by the one-argument constructor, which reads no attributes, so such a view
     * starts on the idle download icon with an empty ring.
     */
    private int mControl = CONTROL_NONE;
    private int mState = STATE_NONE;
    /**
     * Text put on btnBuy in PAYMENT_REQUIRED mode; the XML constructors build it from the float
     * price attribute, so 2.5 becomes "2.5 €" and a missing price becomes "0.0 €".
     */
    private String mCost;

    /**
     * Assigned once in setupLayout; onClick tells them apart by reference equality against these
     * fields.
     */
    Button btnBuy;
    ProgressButton prgIcon;
    ImageView imgDesk;

    /**
     * Read from styleable index 0; the one-argument constructor leaves it null.
     */
    private Drawable mButtonDrawable;
    /**
     * Used both as btnBuy's text color and as a color filter tint on imgDesk; defaults to white
     * when the attribute is missing.
     */
    private int mButtonTextColor;

    /**
     * No attribute set is available here, so only the text color gets a value before setupLayout
     * runs.
     */
    public DownloadButton(Context context) {
        super(context);
        mButtonTextColor = Color.WHITE;
        setupLayout();
    }

    /**
     * Attributes are read by position in the styleable: 0 drawable, 1 text color, 2 control name,
     * 3 price, 4 state name. These fields must be set before setupLayout, because it applies the
     * drawable and color and calls updateUI.
     */
    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadButton, 0, 0);
        mButtonDrawable = a.getDrawable(0);
        mButtonTextColor = a.getColor(1, Color.WHITE);
        String mControlString = a.getString(2);
        String mStateString = a.getString(4);
        float mPrice = a.getFloat(3, 0);
        mControl = DownloadButton.controlFromString(mControlString);
        mState = DownloadButton.stateFromString(mStateString);
        mCost = mPrice + " €";
        setupLayout();
    }

    /**
     * Same attribute reading as the two-argument constructor, but with defStyleAttr passed so a
     * theme style can supply the values.
     */
    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadButton, defStyleAttr, 0);
        mButtonDrawable = a.getDrawable(0);
        mButtonTextColor = a.getColor(1, Color.WHITE);
        String mControlString = a.getString(2);
        String mStateString = a.getString(4);
        float mPrice = a.getFloat(3, 0);
        mControl = DownloadButton.controlFromString(mControlString);
        mState = DownloadButton.stateFromString(mStateString);
        mCost = mPrice + " €";
        setupLayout();
    }

    /**
     * Same as the other XML constructors, also passing defStyleRes as the fallback style for
     * attributes the layout and theme leave unset.
     */
    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadButton, defStyleAttr, defStyleRes);
        mButtonDrawable = a.getDrawable(0);
        mButtonTextColor = a.getColor(1, Color.WHITE);
        String mControlString = a.getString(2);
        String mStateString = a.getString(4);
        float mPrice = a.getFloat(3, 0);
        mControl = DownloadButton.controlFromString(mControlString);
        mState = DownloadButton.stateFromString(mStateString);
        mCost = mPrice + " €";
        setupLayout();
    }

    /**
     * Matches the names exactly and case-sensitively; null or any other text, such as "desk_only",
     * maps to CONTROL_NONE.
     */
    private static int controlFromString(String control) {
        if (control == null)
            return CONTROL_NONE;
        if (control.equals("UNAVAILABLE"))
            return CONTROL_UNAVAILABLE;
        if (control.equals("DESK_ONLY"))
            return CONTROL_DESK_ONLY;
        if (control.equals("PAYMENT_REQUIRED"))
            return CONTROL_PAYMENT_REQUIRED;
        if (control.equals("PAYMENT_DONE"))
            return CONTROL_PAYMENT_DONE;
        return CONTROL_NONE;
    }
    /**
     * Recognizes six names only; LOCAL_ONLY, INVISIBLE and numeric progress values can be set only
     * through setState. Null or unknown text maps to STATE_NONE.
     */
    private static int stateFromString(String state) {
        if (state == null)
            return STATE_NONE;
        if (state.equals("DOWNLOAD_COMPLETE"))
            return STATE_DOWNLOAD_COMPLETE;
        if (state.equals("UPLOAD_COMPLETE"))
            return STATE_UPLOAD_COMPLETE;
        if (state.equals("DOWNLOAD_WAITING"))
            return STATE_DOWNLOAD_WAITING;
        if (state.equals("UPLOAD_WAITING"))
            return STATE_UPLOAD_WAITING;
        if (state.equals("DOWNLOAD_ERROR"))
            return STATE_DOWNLOAD_ERROR;
        if (state.equals("NOT_SENT"))
            return STATE_NOT_SENT;
        return STATE_NONE;
    }

    /**
     * Inflating with a null root drops the root's layout params, so the tree is added with
     * explicit MATCH_PARENT params. Each constructor calls this once; a second call would add a
     * second set of children and rebind the fields to it.
     */
    private void setupLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_download_button, null);

        btnBuy = (Button) view.findViewById(R.id.btnBuy);
        prgIcon = (ProgressButton) view.findViewById(R.id.prgIcon);
        imgDesk = (ImageView) view.findViewById(R.id.imgDesk);

        // This view is the single click listener for all three children, which is what lets
        // onClick dispatch by comparing the clicked view with the fields.
        btnBuy.setOnClickListener(this);
        prgIcon.setOnClickListener(this);
        imgDesk.setOnClickListener(this);

        // Drawable and color are applied here only, so they must already hold their final values
        // when setupLayout runs.
        btnBuy.setBackgroundDrawable(mButtonDrawable);
        btnBuy.setTextColor(mButtonTextColor);
        imgDesk.setColorFilter(mButtonTextColor);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Brings the freshly inflated children in line with the control and state read by the
        // constructor.
        updateUI();
    }
    /**
     * Replaces any earlier listener; passing null silences all callbacks.
     */
    public void setOnDownloadButtonListener(OnDownloadButtonListener extra) {
        mListener = extra;
    }
    public int getControl() {
        return mControl;
    }
    /**
     * Any int is accepted; a value other than the five control constants matches no branch in
     * updateUI, so the children keep whatever visibility they had.
     */
    public void setControl(int control) {
        mControl = control;
        updateUI();
    }
    /**
     * Drives both the icon and the progress ring; for example setState(150) shows download
     * progress 50, and setState(250) shows upload progress 50.
     */
    public void setState(int state) {
        mState = state;
        updateUI();
    }
    public int getState() {
        return mState;
    }
    /**
     * The text is shown only while the control is PAYMENT_REQUIRED; otherwise it is stored and
     * used once that control is set.
     */
    public void setCost(String cost) {
        mCost = cost;
        updateUI();
    }

    /**
     * Every call re-fetches drawables and colors and sets every child's visibility for the chosen
     * case. The control is checked first; the state is consulted only for PAYMENT_DONE and NONE.
     */
    private void updateUI() {
        if (mControl == CONTROL_UNAVAILABLE) {
            imgDesk.setVisibility(GONE);
            prgIcon.setVisibility(GONE);
            btnBuy.setVisibility(GONE);
        } else if (mControl == CONTROL_DESK_ONLY) {
            imgDesk.setVisibility(VISIBLE);
            prgIcon.setVisibility(GONE);
            btnBuy.setVisibility(GONE);
        } else if (mControl == CONTROL_PAYMENT_REQUIRED) {
            imgDesk.setVisibility(GONE);
            prgIcon.setVisibility(GONE);
            btnBuy.setVisibility(VISIBLE);
            btnBuy.setText(mCost);
        } else if (mControl == CONTROL_PAYMENT_DONE || mControl == CONTROL_NONE) {
            // A full ring in the warning color with the error icon, unpinned; onClick turns a tap
            // here into onUpload.
            if (mState == STATE_NOT_SENT) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_error));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_error));
                prgIcon.setPinned(false);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgress(100);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_NONE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setPinned(false);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                prgIcon.setProgress(0);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_INVISIBLE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(INVISIBLE);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_DOWNLOAD_ERROR) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_error));
                prgIcon.setPinned(false);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                prgIcon.setProgress(100);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_DOWNLOAD_WAITING) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                prgIcon.setProgress(0);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_DOWNLOAD_COMPLETE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_on));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_on));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                prgIcon.setProgress(100);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_UPLOAD_WAITING) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgress(5);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_LOCAL_ONLY) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgress(0);
                btnBuy.setVisibility(GONE);
            } else if (mState == STATE_UPLOAD_COMPLETE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgress(100);
                btnBuy.setVisibility(GONE);
            } else if (mState > STATE_UPLOAD_WAITING && mState < STATE_UPLOAD_COMPLETE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgress(mState - 200);
                btnBuy.setVisibility(GONE);
            } else if (mState > STATE_UPLOAD_COMPLETE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_upload_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(R.color.colorWarning));
                prgIcon.setProgress(100);
                btnBuy.setVisibility(GONE);
            } else if (mState > STATE_DOWNLOAD_COMPLETE) {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                prgIcon.setProgress(mState - 100);
                btnBuy.setVisibility(GONE);
            } else {
                imgDesk.setVisibility(GONE);
                prgIcon.setVisibility(VISIBLE);
                prgIcon.setPinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setUnpinnedDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress_download_off));
                prgIcon.setPinned(true);
                prgIcon.setCircleColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
                prgIcon.setProgressColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                prgIcon.setProgress(mState);
                btnBuy.setVisibility(GONE);
            }

        }


    }

    /**
     * Taps on the progress icon are routed by state alone: NOT_SENT and LOCAL_ONLY go to onUpload,
     * DOWNLOAD_COMPLETE goes to onDelete, and every other state, including download progress, goes
     * to onDownload.
     */
    @Override
    public void onClick(View v) {
        if (v == btnBuy) {
            if (mListener != null)
                mListener.onPurchase(btnBuy, 0);
        } else if (v == prgIcon) {
            if (mListener != null) {
                if (getState() == STATE_NOT_SENT || getState() == STATE_LOCAL_ONLY) {
                    mListener.onUpload(prgIcon);
                } else if (getState() > STATE_UPLOAD_WAITING && getState() < STATE_UPLOAD_COMPLETE) {
                    // upload in progress: clicks are ignored
                } else {
                    if (getState() == STATE_DOWNLOAD_COMPLETE)
                        mListener.onDelete(prgIcon);
                    else
                        mListener.onDownload(prgIcon);
                }
            }
        } else if (v == imgDesk) {
            if (mListener != null)
                mListener.onInfo(imgDesk);
        }
    }
}
