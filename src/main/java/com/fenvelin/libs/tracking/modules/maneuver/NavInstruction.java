/*
 * Immutable pair of an image identifier and a direction angle describing one navigation cue; the
 * one-argument constructor and DEFAULT both use the "arrow" image, while EMPTY carries a null
 * image.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

public class NavInstruction {
    private String mImageIdentifier;
    private float mDirection;


    public static final NavInstruction DEFAULT = new NavInstruction("arrow", 0f);
    public static final NavInstruction EMPTY = new NavInstruction(null, 0f);

    /**
     * Delegates to the two-argument constructor so every direction-only instruction gets the
     * "arrow" image.
     */
    public NavInstruction(float direction){
        this("arrow", direction);
    }

    public NavInstruction(String imageIdentifier, float direction){
        mImageIdentifier = imageIdentifier;
        mDirection = direction;
    }

    public String getImageIdentifier(){
        return mImageIdentifier;
    }

    public float getDirection(){
        return mDirection;
    }


    @Override
    public String toString() {
        return "NavInstruction{" +
                "direction=" + mDirection +
                ", imageIdentifier='" + mImageIdentifier + '\'' +
                '}';
    }

}
