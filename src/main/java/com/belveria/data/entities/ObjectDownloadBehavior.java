package com.belveria.data.entities;

/**
 * An interface implemented by the different kind of behaviors for comportment of an object
 * when it is downloaded locally on a specific context
 */
public interface ObjectDownloadBehavior {
    /**
     * The String that corresponds to the behavior of this object.
     */
    @Override
    String toString();
}
