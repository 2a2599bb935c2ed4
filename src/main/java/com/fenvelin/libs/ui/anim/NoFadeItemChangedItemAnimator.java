/*
 * A DefaultItemAnimator whose constructor turns off change animations, while add, remove and move
 * animations still play as in the parent.
 */
package com.fenvelin.libs.ui.anim;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Default item animations, without the cross-fade of an item whose content changes (the changed
 * item is simply rebound in place, so refreshing a row does not blink).
 */
public class NoFadeItemChangedItemAnimator extends DefaultItemAnimator {

    public NoFadeItemChangedItemAnimator() {
        super();
        setSupportsChangeAnimations(false);
    }
}
