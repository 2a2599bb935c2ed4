/*
 * Wraps a heading angle in degrees as a navigation instruction, sorting it into side bands and
 * folding it for display, while carrying no text or image.
 */
package com.fenvelin.libs.tracking.modules.maneuver.instructions;

import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.StringProcessor;

public class OrientationInstruction implements Navigation.Instruction {

    /**
     * DEFAULT and EMPTY are separate instances with the same zero heading, so only reference
     * comparison tells them apart.
     */
    public static final Navigation.Instruction DEFAULT = new OrientationInstruction(0f);
    public static final Navigation.Instruction EMPTY = new OrientationInstruction(0f);
    private float mDirection;


    public OrientationInstruction(float direction)
    {
        mDirection = direction;
    }

    public float getDirection() {
        return mDirection;
    }
    @Override
    public int getSide() {
        // Bands run clockwise: 90 gives SIDE_RIGHT, 200 SIDE_SHARP_LEFT and 300 SIDE_LEFT, while
        // values up to 5, including negatives, and values above 355 all yield SIDE_CONTINUE.
        if(mDirection <= 5 || mDirection > 355) return Navigation.SIDE_CONTINUE;
        else if(mDirection > 5 && mDirection <= 95) return Navigation.SIDE_RIGHT;
        else if(mDirection > 95 && mDirection <= 180) return Navigation.SIDE_SHARP_RIGHT;
        else if(mDirection > 180 && mDirection <= 265) return Navigation.SIDE_SHARP_LEFT;
        else if(mDirection > 265 && mDirection <= 355) return Navigation.SIDE_LEFT;
        return Navigation.SIDE_CONTINUE;
    }

    public float getAngleForUser() {

        // Folds the heading into a 0 to 180 turn size, so 300 becomes 60.
        if(mDirection < 180.0) return mDirection; else return 360.0f - mDirection;

    }

    @Override
    public String toString() {
        return "OrientationInstruction{" +
                "direction=" + mDirection +
                '}';
    }


    @Override
    public String getText() {
        return null;
    }

    @Override
    public String getText(StringProcessor processor) {
        return null;
    }

    @Override
    public boolean hasText() {
        return false;
    }

    @Override
    public byte[] image() {
        return null;
    }
}
