/*
 * Holds a camera animation as an ordered list of positions, each paired with a duration. Positions
 * and durations live in two parallel Vectors that add and clear change together, so one index
 * reads a matching pair.
 */
package com.fenvelin.libs.maps;

import java.util.Vector;

public class GCameraAnimation {

    private Vector<GCameraPosition> mPositions;
    private Vector<Long> mDurations;

    public GCameraAnimation(){
        mPositions = new Vector<GCameraPosition>();
        mDurations = new Vector<Long>();
    }

    public GCameraAnimation add(GCameraPosition pos, long duration){
        mPositions.add(pos);
        mDurations.add(Long.valueOf(duration));
        return this;
    }

    public void stop(){
        // TODO : stop the animation
    }

    public void clear(){
        mPositions.clear();
        mDurations.clear();
    }

    public int getSize(){
        return mPositions.size();
    }

    public GCameraPosition getCameraPositionAtIndex(int index){
        return mPositions.get(index);
    }

    public Long getDurationAtIndex(int index){
        return mDurations.get(index);
    }

    /**
     * The pair comes back as a two-element array: the GCameraPosition, then its Long duration.
     */
    public Object[] getInfoAtIndex(int index){
        return new Object[]{mPositions.get(index), mDurations.get(index)};
    }
}
