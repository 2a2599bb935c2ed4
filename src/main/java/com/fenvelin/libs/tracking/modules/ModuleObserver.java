package com.fenvelin.libs.tracking.modules;

/**
 * Interface to follow the changes of a {@link Module}
 *
 * @param <T> The type of the change to follow.
 */
public interface ModuleObserver<T> {

    /**
     * Callback method called when a {@link Module} produced a change of the type specifed when adding the observer
     * @param object The new value produced by the {@link Module} to observe
     */
    void observe(T object);

}
