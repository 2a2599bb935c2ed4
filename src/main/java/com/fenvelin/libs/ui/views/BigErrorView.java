/*
 * Full-size view that shows an icon, a message and optional retry and details buttons, and that
 * starts hidden. Each setError or setMessage overload sets the icon, renders the text through
 * setTextViewHTML, sets both buttons' visibility and then shows the view. A GLVError passed in is
 * kept in mError, and the details button and dialog read it later. When HTML is allowed, links in
 * the message become clickable spans that open a browser for http and https, or start an activity
 * for the activity scheme. Retry taps go to the OnRetryListener.
 */
package com.fenvelin.libs.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;

public class BigErrorView extends RelativeLayout {

    public interface OnRetryListener {
        public void onRetryClicked();
    }

    private static final int DIALOG_DETAILS_DUMMY = -489;
    private TextView txtError;
    private ImageView imgError;
    private Button btnRetry;
    private Button btnDetails;

    /**
     * These hold the last state the button setters applied. The details flag is left as it was
     * when setButtonDetailsAvailable forces the button hidden.
     */
    private boolean mRetryButtonAvailable = false;
    private boolean mDetailsButtonAvailable = false;

    /**
     * This flag is read only when text is set, so it must be changed before the next setError or
     * setMessage call; text already shown is not re-rendered.
     */
    private boolean mAllowHTML = false;

    private OnRetryListener mListener;
    private GLVError mError = null;

    public BigErrorView(Context context) {
        super(context);
        setupLayout();
    }

    public BigErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public BigErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public BigErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    /**
     * A subclass can return another layout here, but that layout must still contain the imgError,
     * txtError, btnRetry and btnDetails views that setupLayout casts.
     */
    protected int getLayoutResource() {
        return R.layout.view_error;
    }

    private void setupLayout() {
        // The layout is inflated without a parent and added below with explicit match-parent
        // params, so this view fully fills with it.
        View root = LayoutInflater.from(getContext()).inflate(getLayoutResource(), null);
        imgError = (ImageView) root.findViewById(R.id.imgError);
        txtError = (TextView) root.findViewById(R.id.txtError);
        btnRetry = (Button) root.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onRetryClicked();
                }
            }
        });
        btnDetails = (Button) root.findViewById(R.id.btnDetails);
        btnDetails.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailsDialog();
            }
        });
        // The icon is tinted with the message's text color, so the two always match.
        imgError.setColorFilter(txtError.getCurrentTextColor());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(root, lp);
        // Without LinkMovementMethod, the ClickableSpans built in makeLinkClickable would not
        // receive taps.
        txtError.setMovementMethod(LinkMovementMethod.getInstance());
        // The view stays invisible until one of the setError or setMessage methods calls show.
        hide();
    }

    /**
     * The default icon is used, both buttons are hidden, and any previously stored mError is kept.
     */
    public void setError(String message) {
        setDefaultIcon();
        setTextViewHTML(txtError, message);
        setButtonRetryAvailable(false);
        setButtonDetailsAvailable(false);
        invalidate();
        show();
    }

    /**
     * Delegates to the plain variant, then replaces its hidden retry button with the requested
     * state.
     */
    public void setError(String message, boolean retryButton) {
        setDefaultIcon();
        setError(message);
        setButtonRetryAvailable(retryButton);
        setButtonDetailsAvailable(false);
        show();
    }

    public void setError(GLVError error) {
        // mError must be assigned before setButtonDetailsAvailable runs, because that method hides
        // the button whenever mError is null.
        mError = error;
        setDefaultIcon();
        // The localized message is shown in the view, while the dialog uses getMessage.
        setTextViewHTML(txtError, error.getLocalizedMessage());
        setButtonRetryAvailable(false);
        setButtonDetailsAvailable(true);
        invalidate();
        show();
    }

    public void setError(GLVError error, boolean retryButton) {
        setDefaultIcon();
        setError(error);
        setButtonRetryAvailable(retryButton);
        setButtonDetailsAvailable(true);
        invalidate();
        show();
    }

    public void setMessage(Drawable icon, String message) {
        setIcon(icon);
        setTextViewHTML(txtError, message);
        setButtonRetryAvailable(false);
        setButtonDetailsAvailable(false);
        invalidate();
        show();
    }

    /**
     * Reuses the icon and text setup of the two-argument variant, then applies the retry choice.
     */
    public void setMessage(Drawable icon, String message, boolean retryButton) {
        setMessage(icon, message);
        setButtonRetryAvailable(retryButton);
        setButtonDetailsAvailable(false);
        invalidate();
        show();
    }

    public void setIcon(Drawable icon) {
        imgError.setImageDrawable(icon);
    }

    public void setDefaultIcon() {
        imgError.setImageResource(R.drawable.ic_big_error);
    }

    public void setButtonRetryText(int resText) {
        btnRetry.setText(resText);
    }

    /**
     * Restores the library's default retry label after setButtonRetryText.
     */
    public void clearButtonRetryText() {
        btnRetry.setText(R.string.retry);
    }

    public void setButtonRetryAvailable(boolean available) {
        mRetryButtonAvailable = available;
        if(mRetryButtonAvailable) {
            btnRetry.setVisibility(VISIBLE);
        } else {
            btnRetry.setVisibility(GONE);
        }
        invalidate();
    }

    public void setButtonDetailsAvailable(boolean available) {
        // When the context is not an Activity, or no GLVError was set, the details button is
        // hidden whatever was requested, because showDetailsDialog needs both.
        if(!(getContext() instanceof Activity) || mError == null) {
            btnDetails.setVisibility(GONE);
            invalidate();
            return;
        }
        mDetailsButtonAvailable = available;
        if(mDetailsButtonAvailable) {
            btnDetails.setVisibility(VISIBLE);
        } else {
            btnDetails.setVisibility(GONE);
        }
        invalidate();
    }

    public boolean isRetryButtonAvailable() {
        return mRetryButtonAvailable;
    }

    public boolean isDetailsButtonAvailable() {
        return mDetailsButtonAvailable;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setHTMLAllowed(boolean allow) {
        mAllowHTML = allow;
    }

    public boolean isHTMLAllowed() {
        return mAllowHTML;
    }

    public void setOnRetryListener(OnRetryListener listener) {
        mListener = listener;
    }

    /**
     * Swaps a URLSpan for a ClickableSpan that dispatches on the URL's scheme instead of the
     * default link handling.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(span.getURL());
                // http and https links go to a browser through IntentUtils.
                if("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    IntentUtils.sendBrowserIntent(getContext(), span.getURL());
                } else if("activity".equals(uri.getScheme())) {
                    try {
                        Intent intent = new Intent(getContext(), Class.forName(uri.getHost()));
                        getContext().startActivity(intent);
                    } catch(Exception e) {}
                }
            }
        };
        // The new span takes the original span's start, end and flags, and the original is removed
        // so only the custom handler reacts.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * With HTML allowed, the string is parsed, each URLSpan is replaced through makeLinkClickable,
     * and the result is set. Otherwise the raw string is shown with its tags left as text.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        if(mAllowHTML) {
            CharSequence sequence = Html.fromHtml(html);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
            for(URLSpan span : urls) {
                makeLinkClickable(strBuilder, span);
            }
            text.setText(strBuilder);
        } else {
            text.setText(html);
        }
    }

    /**
     * Does nothing unless the view's context is an Activity. It expects mError to be set, since it
     * reads its message.
     */
    public void showDetailsDialog() {
        Activity activity = null;
        if(getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
        if(activity == null) {
            return;
        }
        // The dialog text is the explanation string, a blank line, and then the error's
        // non-localized message.
        String msg = App.getGlobalResources().getString(R.string.message_error_explanation)+"\n\n";
        msg += mError.getMessage();
        DialogBuilder builder = new DialogBuilder(activity, DIALOG_DETAILS_DUMMY);
        builder.setCaption(msg);
        builder.setTitle(R.string.widget_big_error_view_details);
        builder.setButtons(new int[] {
                android.R.string.ok
        });
        builder.build();
    }

}
