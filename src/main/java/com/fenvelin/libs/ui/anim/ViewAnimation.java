/*
 * Fades views in and out with the platform's short fade animations, and simulates repeated taps on
 * views whose background is a RippleDrawable. Ripple runs are tracked in a static list: a public
 * rippleEffect call is ignored while its view is in that list. Each cycle sets the pressed state,
 * clears it after the given delay, then calls itself again after twice the delay with one fewer
 * repeat, until the count reaches zero.
 */
package com.fenvelin.libs.ui.anim;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenvelin.libs.app.App;

import java.util.ArrayList;

public class ViewAnimation {

    public static final int METHOD_ALPHA = 2;
    public static final int METHOD_MINIMIZE = 3;

    /**
     * Views with a ripple cycle in progress, shared by all callers, so a second rippleEffect on
     * the same view does nothing until the first run ends.
     */
    private static ArrayList<View> ANIMATING = new ArrayList<>();

    public static void hide(final View v, final int method) {
        Animation a = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
        a.setDuration(App.getGlobalResources().getInteger(android.R.integer.config_shortAnimTime));
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // GONE is set only after the fade finishes, so the view stays visible while it
                // fades and gives up its layout space only at the end.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(a);
    }

    public static void show(final View v, final int method) {
        Animation a = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
        a.setDuration(App.getGlobalResources().getInteger(android.R.integer.config_shortAnimTime));
        v.startAnimation(a);
        // Visibility becomes VISIBLE in the same call, so the fade-in plays on a view that is
        // already shown.
        v.setVisibility(View.VISIBLE);
    }

    public static void rippleEffect(final View view, final int duration, final int repeat) {
        rippleEffectInternal(view, duration, repeat, false);
    }

    private static void rippleEffectInternal(final View view, final int duration, final int repeat, boolean forceTest) {
        // First check if background drawable objects are Ripple drawables to avoid class cast exception
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null && backgroundDrawable instanceof RippleDrawable) {
            // forceTest is true only on the self-scheduled repeats, which lets a running cycle
            // pass the in-progress check that blocks new outside calls.
            if (!forceTest && ANIMATING.contains(view)) return;

            // Setup a handler to send runnables to the message loop
            final Handler handler = new Handler();
            final RippleDrawable rd = (RippleDrawable) backgroundDrawable;
            // Zero repeats ends the chain and releases the view, so a later call can start a new
            // run.
            if (repeat == 0) {
                ANIMATING.remove(view);
                return;
            }
            if (!ANIMATING.contains(view)) ANIMATING.add(view);

            // Pressed plus enabled makes the ripple draw as if the view were touched.
            rd.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rd.setState(new int[]{});
                }
            }, duration);
            // Example with duration 200 and repeat 3: presses at 0, 400 and 800, each released 200
            // later; the call at 1200 sees repeat 0 and removes the view.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rippleEffectInternal(view, duration, repeat - 1, true);
                }
            }, duration * 2);
        }
    }
}
