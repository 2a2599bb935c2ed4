package com.fenvelin.libs.memory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A "List" of known objects.
 *
 * Objects will be stored as "WeakReference". It means that if no
 * other reference is keeping the object "alive", the element will
 * be garbage collected.
 *
 * In addition:
 * - elements inside the list with a "null" value will be removed
 * - this collection offer a "clean up" method to remove all the
 * "null" references and keep this list "clean"
 */
public class WeakList<E> implements Iterable<E> {

    /**
     * Holds only weak references, so entries whose referent was collected stay in the list until
     * cleanUp() runs.
     */
    private final List<WeakReference<E>> internalList;

    public WeakList()
    {
        this.internalList = new ArrayList<>();
    }

    /**
     * Adds an item to this list
     */
    synchronized public boolean add(E e) {
        // Null elements are rejected and return false, because a null referent would look like a
        // collected entry.
        cleanUp();
        if(e != null) return this.internalList.add(new WeakReference<E>(e));
        return false;
    }
    /**
     * Remove an element
     */
    synchronized public boolean remove(E element){
        boolean changed = false;
        cleanUp(); // Removes all the "null" references
        Iterator<WeakReference<E>> iterator = this.internalList.iterator();
        while(iterator.hasNext())
        {
            E eFromWeakReference = iterator.next().get();
            // Collected entries are dropped as well as every entry equal to element, so duplicates
            // are all removed and changed reports either kind.
            if(eFromWeakReference == null || eFromWeakReference.equals(element) )
            {
                iterator.remove(); // Removes the element.
                changed = true;
            }
        }
        return changed;
    }

    // This method removes all elements with a "null" value
    synchronized private void cleanUp()
    {
        Iterator<WeakReference<E>> i = this.internalList.iterator();
        while(i.hasNext())
        {
            if(i.next().get() == null) i.remove(); // Removes every element with a "null" value.
        }
    }
    /**
     * Transfer the current elements of the WeakList to an ArrayList
     */
    public synchronized ArrayList<E> toArrayList()
    {
    	this.cleanUp();
        ArrayList<E> arrayToReturn = new ArrayList<E>();
        for (WeakReference<E> wE: this.internalList)
        {
        	// The list never holds null references; this check only guards the loop.
        	if(wE != null) {
        		E e = wE.get();
                if(e != null) arrayToReturn.add(e);
            }
        }
        return arrayToReturn;
    }

    @Override
    synchronized public Iterator<E> iterator(){
        // Iterates over a snapshot of strong references, so the list may change during iteration
        // and elements cannot be collected mid-loop. Iterator.remove() on it does not affect this
        // list.
        return this.toArrayList().iterator();
    }


    synchronized public boolean contains(Object o){
        for (WeakReference<E> ref:this.internalList) {
            E element =ref.get();
            // contains() does not call cleanUp(), so collected entries can still be present here.
            if(element == null) continue; // "null" references should be removed in cleanUp
            if(element.equals(o)) return true;
        }
        return false;
    }

    /**
     * The only mutator that skips cleanUp(); everything is dropped anyway.
     */
    synchronized public void clear() {
        this.internalList.clear();
    }

    synchronized public boolean isEmpty() {
        // The answer holds only until the next garbage collection, which may clear further
        // entries.
        cleanUp();
        return this.internalList.isEmpty();
    }

    synchronized public int size() {
        cleanUp();
        return this.internalList.size();
    }
}
