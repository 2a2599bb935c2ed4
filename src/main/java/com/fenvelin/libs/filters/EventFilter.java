package com.fenvelin.libs.filters;

/**
 * An EventFilter allows implementation of custom filters over an event.
 * The implementation returns true if the event is accepted and should be
 * kept, false if it should be filtered out.
 * @param <T> the event type
 */
public interface EventFilter<T> {
    /**
     * Returns true to keep the event, false to drop it.
     */
    boolean filter(T event);
}
