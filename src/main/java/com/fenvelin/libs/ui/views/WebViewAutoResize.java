package com.fenvelin.libs.ui.views;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fenvelin.libs.util.android.DPI;

/**
 * Util class to ensure a WebView instance is giving its width and wrap
 * its height so that it fils all the hml it renders.
 *
 */
public class WebViewAutoResize extends WebView {
    private Handler mHandler;
    private WebViewAutoResizeListener mAutoResizeListener;

    public void setAutoResizeListener(WebViewAutoResizeListener listener) {
        this.mAutoResizeListener = listener;
    }

    public WebViewAutoResize(Context context) {
        super(context);
        setupAutoResize();
    }

    public WebViewAutoResize(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAutoResize();
    }

    public WebViewAutoResize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAutoResize();
    }

    public WebViewAutoResize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupAutoResize();
    }

    public WebViewAutoResize(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        setupAutoResize();
    }

    /**
     * Every constructor ends here, so the JavaScript bridge and the page-finished hook exist
     * whatever way the view is inflated or created.
     */
    private void setupAutoResize() {
        // The Handler binds to the Looper of the thread that builds the view, normally the UI
        // thread. Resizes are posted back through it.
        mHandler = new Handler();
        addJavascriptInterface(new AutoResizeInterface(getContext()), "android_autoresize");
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs after each page load and reports the body height to the bridge, which then
                // decides whether to grow the view.
                loadUrl("javascript:android_autoresize.resize("
                        + "document.getElementsByTagName(\"body\")[0].offsetHeight" + ")");
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Its methods are called by page JavaScript on a WebView background thread, not on the UI
     * thread. Anything touching the view must go through mHandler.
     */
    private class AutoResizeInterface {
        final private Context _ctx;
        private TextToSpeech _tts;
        public AutoResizeInterface(Context c) {
            // save the context
            _ctx = c;
        }

        @JavascriptInterface
        public void resize(int newContentHeight) {

            int screenHeight = getHeight();

            // only redraw if the screen height is significantly different than the new height
            if (screenHeight + 40 >= DPI.toPixels(newContentHeight)) {
                return;
            }

            // refresh the view AND do it on the ui thread
            refreshViewHeight(newContentHeight);
        }
    }

    /**
     * The height comes from the page and is treated as dp, then converted with DPI.toPixels before
     * it is applied.
     */
    private void refreshViewHeight(final int contentHeight) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // handle screen scaling:
                //    1. we need to know the density of our screen
                //    2. we need to convert the dp into px
                int newHeightInPixels = DPI.toPixels(contentHeight);
                // modify the height of the entire view
                if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                    newLayoutParams.height = newHeightInPixels;
                    setLayoutParams(newLayoutParams);
                }
                if (mAutoResizeListener != null)
                    mAutoResizeListener.onResize(DPI.toPixels(contentHeight));
            }
        });
    }

    public interface WebViewAutoResizeListener{
        void onResize(int newHeight);
    }
}
