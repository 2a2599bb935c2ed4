/*
 * Cross-fades a list of image URIs inside two stacked full-size ImageViews, loading each picture
 * through SmartPicasso with this view as the Picasso Target. setSlideshowUrls shows the first URI
 * in iv1 and starts a Timer. Each tick advances the index on the timer thread and posts the fade
 * and the next load to mHandler. mImageViewHidden is shared by the tick and the Target callbacks,
 * so it decides both which view fades in and which view receives the loaded bitmap. pauseSlideshow
 * and resumeSlideshowIfNeeded stop and restart the ticks, and setImageResource stops them and
 * shows a fixed resource.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.support.SmartPicasso;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlideshowImageView extends FrameLayout implements Target {

    private ImageView iv1;
    private ImageView iv2;

    /**
     * Position in mUris of the image most recently requested; with three URIs it runs 0, 1, 2 and
     * then wraps back to 0, and clearTimer resets it.
     */
    private int mCurSlideshowIndex = 0;
    private Timer mTimer;
    private Handler mHandler;
    private ArrayList<Uri> mUris;

    /**
     * Selects the view that receives the next image: 2 means iv2, and 0 (the initial value) or 1
     * means iv1. Each tick flips it between 1 and 2.
     */
    private int mImageViewHidden = 0;

    public SlideshowImageView(Context context) {
        super(context);
        setupLayout(null);
    }

    public SlideshowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(attrs);
    }

    public SlideshowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout(attrs);
    }

    public SlideshowImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout(attrs);
    }

    private void setupLayout(AttributeSet set)
    {
        // The Handler binds to the looper of the thread that builds the view, so work posted from
        // timer ticks runs there instead of on the timer thread.
        mHandler = new Handler();

        iv1 = new ImageView(getContext());
        iv1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(iv1);
        iv1.setAlpha(1.0f);

        iv2 = new ImageView(getContext());
        iv2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(iv2);
        iv2.setVisibility(View.GONE);

        if (set == null) return;

        TypedArray ta = getContext().obtainStyledAttributes(set, R.styleable.SlideshowImageView, 0, 0);

        // The first styleable attribute is read as an ordinal of ImageView.ScaleType: a value n
        // picks values()[n] for both views, and the default -1 leaves their scale type unchanged.
        int scaleType = ta.getInt(0, -1);
        if (scaleType >= 0) {
            ImageView.ScaleType[] types = ImageView.ScaleType.values();
            iv1.setScaleType(types[scaleType]);
            iv2.setScaleType(types[scaleType]);
        }
        ta.recycle();
    }

    public void setImageResource(int resId)
    {
        clearTimer();
        // Resetting the state to 0 and clearing the fill-after animations leaves iv1 as the only
        // visible view. mUris is kept, so a later resumeSlideshowIfNeeded restarts the slideshow.
        mImageViewHidden = 0;
        iv1.clearAnimation();
        iv2.clearAnimation();
        iv2.setVisibility(View.GONE);
        iv1.setImageResource(resId);
    }

    public Drawable getDrawable()
    {
        // Always returns iv1's drawable, even after a tick has faded iv2 in; ticks pass it as the
        // load placeholder.
        return iv1.getDrawable();
    }

    private void setupTimer()
    {
        if (mTimer != null) {
            clearTimer();
        }

        if (this.mUris == null || this.mUris.isEmpty() || this.mUris.size() <= 1) {
            // We can't create a timer.
            return;
        }

        mTimer = new Timer("slideshowImageView+"+hashCode());
        // The first tick comes 3000 ms after scheduling and then one every 6000 ms, so each 3000
        // ms fade ends about 3000 ms before the next one starts.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickSlideshow();
            }
        }, 3000, 6000);
    }

    private void tickSlideshow() {
        mCurSlideshowIndex++;
        if (mCurSlideshowIndex >= mUris.size()) {
            mCurSlideshowIndex = 0;
        }
        final Uri nextUri = mUris.get(mCurSlideshowIndex);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both views must be VISIBLE for the cross-fade, because iv2 starts out GONE;
                // fill-after then keeps the faded-out view at alpha 0.
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.VISIBLE);

                if (mImageViewHidden == 2) {
                    // Image we want to show is iv1
                    // fade in iv1 and fade out iv2
                    AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(3000);
                    animation.setFillAfter(true);
                    iv1.startAnimation(animation);

                    animation = new AlphaAnimation(1f, 0f);
                    animation.setDuration(3000);
                    animation.setFillAfter(true);
                    iv2.startAnimation(animation);

                    mImageViewHidden = 1;
                } else {
                    // Image we want to show is iv2
                    // fade out iv1 and fade in iv2
                    AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                    animation.setDuration(3000);
                    animation.setFillAfter(true);
                    iv1.startAnimation(animation);

                    animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(3000);
                    animation.setFillAfter(true);
                    iv2.startAnimation(animation);

                    mImageViewHidden = 2;
                }

                // Before the view has been measured its size is 0, so the request falls back to
                // 300 by 300.
                int w = getWidth() > 0 ? getWidth() : 300;
                int h = getHeight() > 0 ? getHeight() : 300;

                // Because mImageViewHidden was set above, the placeholder, the bitmap or the error
                // drawable lands in the view that is fading in; the placeholder is iv1's current
                // drawable.
                SmartPicasso.withContext(getContext()).load(nextUri).mode(SmartPicasso.MODE_CROP).size(w, h).noBlur().placeholder(getDrawable()).into(SlideshowImageView.this);

            }
        });

    }

    private void clearTimer()
    {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        mCurSlideshowIndex = 0;
    }

    public void resumeSlideshowIfNeeded()
    {
        setupTimer();
    }

    /**
     * Unlike clearTimer, this keeps mCurSlideshowIndex, so a later resumeSlideshowIfNeeded
     * continues from the current image instead of the first.
     */
    public void pauseSlideshow()
    {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    public void setSlideshowUrls(List<Uri> uris)
    {
        if (uris == null) {
            this.mUris = null;
        } else {
            this.mUris = new ArrayList<>(uris);
        }

        // A null or empty list only stops the timer; the views keep whatever they already show.
        if (this.mUris == null || this.mUris.isEmpty()) {
            clearTimer();
            return;
        }

        mImageViewHidden = 0;
        iv1.clearAnimation();
        iv2.clearAnimation();
        iv2.setVisibility(View.GONE);

        int w = getWidth() > 0 ? getWidth() : 300;
        int h = getHeight() > 0 ? getHeight() : 300;

        SmartPicasso.withContext(getContext()).load(this.mUris.get(0)).size(w, h).mode(SmartPicasso.MODE_CROP).placeholder(getDrawable()).into(this);

        setupTimer();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (mImageViewHidden == 2) {
            iv2.setImageBitmap(bitmap);
        } else {
            iv1.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (mImageViewHidden == 2) {
            iv2.setImageDrawable(errorDrawable);
        } else {
            iv1.setImageDrawable(errorDrawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        if (mImageViewHidden == 2) {
            iv2.setImageDrawable(placeHolderDrawable);
        } else {
            iv1.setImageDrawable(placeHolderDrawable);
        }
    }

    public List<Uri> getSlideshowUrls()
    {
        return mUris;
    }

    public int getVisibleCurrentIndex() {
        if (getSlideshowUrls()==null)
            return 0;
        else
            return mCurSlideshowIndex;
    }
}
