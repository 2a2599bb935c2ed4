/*
 * Wraps a floating action button in a controller that shows, hides and re-images it. The
 * controller also toggles an optional border view. That border is the second child of the button's
 * parent, and only counts when the parent is a FrameLayout. The controller keeps no state other
 * than the button it wraps.
 */
package com.fenvelin.libs.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatingActionButtonWrapper {

    public static class Controller {

        private FloatingActionButton mFab;

        /**
         * Only wrap can create a controller.
         */
        private Controller(FloatingActionButton fab) {
            mFab = fab;
        }

        public void show(boolean animatable){
            if(animatable){
                // The button's own show and hide give its animation; the non-animated path changes
                // visibility at once.
                mFab.show();
            } else {
                mFab.setVisibility(View.VISIBLE);
            }
            ViewGroup parentView = (ViewGroup) mFab.getParent();
            if(parentView instanceof FrameLayout){
                // The border is taken to be the second child of the parent FrameLayout. If the
                // parent is of another type or has only one child, the border step is skipped.
                View borderView = ((FrameLayout)parentView).getChildAt(1);
                if(borderView!=null){
                    borderView.setVisibility(View.VISIBLE);
                }
            }

        }

        public void hide(boolean animatable){
            if(animatable){
                mFab.hide();
            } else {
                // GONE rather than INVISIBLE, so the hidden button stops taking layout space.
                mFab.setVisibility(View.GONE);
            }
            ViewGroup parentView = (ViewGroup) mFab.getParent();
            if(parentView instanceof FrameLayout){
                View borderView = ((FrameLayout)parentView).getChildAt(1);
                if(borderView!=null){
                    borderView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Accepts any View visibility constant and touches only the border, never the button.
         */
        public void setBorderVisibilityIfAvailable(int visibility){
            ViewGroup parentView = (ViewGroup) mFab.getParent();
            if(parentView instanceof FrameLayout){
                View borderView = ((FrameLayout)parentView).getChildAt(1);
                if(borderView!=null){
                    borderView.setVisibility(visibility);
                }
            }
        }

        public void setImageResource(int newResource){
            mFab.setImageResource(newResource);
            // A visible button is hidden and shown again through its own animations. A button that
            // is not visible only receives the new image.
            if(mFab.getVisibility() == View.VISIBLE){
                mFab.hide();
                mFab.show();
            }
        }
    }


    /**
     * Each call creates a new controller; two controllers for the same button act on the same
     * view.
     */
    public static Controller wrap(FloatingActionButton fab) {
        return new Controller(fab);
    }

}
