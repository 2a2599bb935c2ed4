/*
 * Keeps the most recent locations in memory, up to a capacity set at construction. Saving a
 * location at capacity drops the oldest entry first. Reads return the newest entry, or a
 * newest-first list of several, without removing anything. Replacing the whole contents happens
 * through reorganize, which treats the last list element as the newest.
 */
package com.fenvelin.libs.tracking.stores;

import com.fenvelin.libs.maps.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class MemoryLocationStore implements LocationStore {

    /**
     * Index 0 holds the oldest entry and the top of the stack holds the newest, so eviction
     * removes from the front and reads peek at the top.
     */
    Stack<Location> mQueue = new Stack<Location>();
    int mMaxSize;

    public MemoryLocationStore(int maxSize){
        mMaxSize = maxSize;
    }

    @Override
    public void save(com.fenvelin.libs.maps.Location location) {
        // The capacity must be at least 1: with maxSize 0 the first save calls remove(0) on an
        // empty stack, which throws.
        if(mQueue.size() >= mMaxSize){
            mQueue.remove(0);
        }
        mQueue.push(location);
    }

    @Override
    public Location restoreLastLocation() {
        if(mQueue.isEmpty()){
            return null;
        } else {
            return mQueue.peek();
        }
    }

    @Override
    public List<Location> restoreLastLocations(int howMany) {
        // Reads the newest howMany entries in stack order, then reverses the result. With stack
        // [A,B,C] and howMany 2 this returns [C,B].
        List<Location> toReturn = new ArrayList<Location>();
        for(int i=0;i<howMany;i++){
            if(mQueue.size() > i){
                // The start index is max(0, size - howMany). With a stack of size 3 and howMany 5,
                // it starts at 0, only i 0 to 2 pass the size check, and the reversed result is
                // all three entries, newest first.
                toReturn.add(mQueue.get(Math.max(0, mQueue.size() - howMany) + i));
            }
        }
        Collections.reverse(toReturn);
        return toReturn;
    }

    public List<Location> restoreAllLocations(){
        // Asking for mMaxSize entries returns everything currently held, newest first, when the
        // stack holds no more than that.
        return restoreLastLocations(mMaxSize);
    }

    public void clear(){
        mQueue.clear();
    }

    /**
     * Entries are pushed in list order, so the last element of newLocations becomes the entry
     * returned by restoreLastLocation.
     */
    public void reorganize(List<Location> newLocations){
        clear();
        for(Location newLocation : newLocations){
            mQueue.push(newLocation);
        }
    }

    @Override
    public int getSize() {
        return mMaxSize;
    }
}
