/*
 * Provides a card base view that inflates a shared frame layout and lets subclasses fill its inner
 * container. It can be shown or hidden, either at once or with the platform fade animations.
 * Visibility is the only state the show and hide paths read and change. Each of them returns early
 * when the card is already in the target state.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.fenvelin.libs.app.App;

/**
 * Each constructor runs setupLayout, so the card content exists as soon as the view is built.
 */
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

    /**
     * Subclasses get this call from inside the superclass constructor, before their own field
     * initializers have run, so an implementation must not rely on its own instance fields.
     */
    protected abstract void onLayout(LayoutInflater inflater, FrameLayout root);

    private void setupLayout(){
        LayoutInflater oInflater = LayoutInflater.from(getContext());
        // Inflating with a null root ignores the layout parameters of the inflated root, so
        // explicit match-parent width and wrap-content height are supplied when it is added.
        View oView = oInflater.inflate(R.layout.view_bottomcard, null);
        addView(oView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Subclass content goes into the frmCard container inside the inflated card, not directly
        // into this FrameLayout.
        onLayout(oInflater, (FrameLayout)oView.findViewById(R.id.frmCard));
    }

    public void hide(boolean animate){
        // An INVISIBLE card still passes this check and goes on to hide.
        if(getVisibility() == View.GONE) return;
        if(animate){
            Animation oAnim = AnimationUtils.loadAnimation(App.getApplication(), android.R.anim.fade_out);
            oAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Keeps the card visible while the fade runs; a card that was INVISIBLE is
                    // drawn during the fade.
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A view animation does not change the view's real state, so without setting
                    // GONE here the card would snap back to full opacity once the fade ended.
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(oAnim);
        } else {
            setVisibility(View.GONE);
        }
    }
    public void show(boolean animate){
        // Both GONE and INVISIBLE cards pass this check and are shown.
        if(getVisibility() == View.VISIBLE) return;
        if(animate){
            Animation oAnim = AnimationUtils.loadAnimation(App.getApplication(), android.R.anim.fade_in);
            oAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting VISIBLE again at the end leaves the card visible even if its
                    // visibility was changed while the fade ran.
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Made visible first, since a view that is gone is not drawn and would not fade in.
            setVisibility(View.VISIBLE);
            // The fade starts from the visibility just set above, so the card is drawable for
            // every frame of it.
            startAnimation(oAnim);
        } else {
            setVisibility(View.VISIBLE);
        }

    }
}
