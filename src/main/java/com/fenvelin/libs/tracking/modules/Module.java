package com.fenvelin.libs.tracking.modules;

import com.fenvelin.libs.tracking.GPSLocationProvider;

/**
 * Interface describing the common methods available on any module
 */
public interface Module {
    /**
     * Return the provider used by this module
     * @return the provider used by this module
     */
    GPSLocationProvider getProvider();

    /**
     * Attach an observer to {@link Module}'s changes
     * @param cb The observer to follow changes
     * @param clazz The type of update that needs to be followed, for example {@link Navigation.Instruction} or {@link Navigation.Notification}
     */
    void addObserver(ModuleObserver cb, Class clazz);

    /**
     * Remove an observer previouly attached using  the {@link #addObserver(ModuleObserver, Class)} method.
     * @param cb The observer to stop following changes
     * @param clazz The type of update that is not followed anymore, for example {@link Navigation.Instruction} or {@link Navigation.Notification}
     */
    void removeObserver(ModuleObserver cb, Class clazz);

    /**
     * Reverse or unverse the track hold by the RouteProgressModule
     * @param reverse {@code true} to reverse the track, {@code false} to go back to normal
     */
    void setReverse(boolean reverse);

}
