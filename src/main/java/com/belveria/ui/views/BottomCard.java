/*
 * Provides a base card that inflates a shared frame, hands its inner container to a subclass to
 * fill, and fades itself in or out. Each constructor runs setupLayout, which inflates the card and
 * then calls the abstract onLayout with the inner frame, so subclasses add their content there.
 * show and hide only act when the visibility actually needs to change. Each takes a flag choosing
 * between a fade animation and an instant switch.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.fenvelin.libs.abo.R;
import com.fenvelin.libs.app.App;

public abstract class BottomCard extends FrameLayout {

    public BottomCard(Context context) {
        super(context);
        setupLayout();
    }

    public BottomCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public BottomCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public BottomCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root drops the layout params from the XML root, so explicit params
        // are supplied on addView: full width, with the height wrapping the content.
        View v = inflater.inflate(R.layout.view_bottomcard, null);
        addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frmCard = v.findViewById(R.id.frmCard);

        // onLayout runs from inside the constructor, before any field initializers of the subclass
        // have run, so a subclass must not rely on its own initialized fields in it.
        onLayout(inflater, frmCard);
    }

    protected abstract void onLayout(LayoutInflater inflater, FrameLayout mainContainer);

    public void hide(boolean animate) {
        // An INVISIBLE card also passes this check and ends up GONE.
        if(getVisibility()!=GONE) {
            if(animate) {
                Animation fadeOut = AnimationUtils.loadAnimation(App.getApplication(), android.R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Keeps the card visible while the fade plays; GONE is only set once the
                        // animation ends.
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                this.startAnimation(fadeOut);
            } else {
                setVisibility(GONE);
            }
        }
    }

    public void show(boolean animate) {
        if(getVisibility()!=VISIBLE) {
            if(animate) {
                Animation fadeIn = AnimationUtils.loadAnimation(App.getApplication(), android.R.anim.fade_in);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Made visible first, since a view that is gone is not drawn and would not fade in.
                setVisibility(VISIBLE);
                this.startAnimation(fadeIn);
            } else {
                setVisibility(VISIBLE);
            }
        }
    }
}
