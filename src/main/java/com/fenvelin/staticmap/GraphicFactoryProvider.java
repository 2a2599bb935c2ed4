/*
 * Creates the shared Android graphic factory from the application the first time it is needed, and
 * returns it to the static map code on every later call.
 */
package com.fenvelin.staticmap;

import com.fenvelin.libs.app.App;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Gives the graphic factory that static maps draw with, creating it from the application on first
 * use.
 */
public class GraphicFactoryProvider {

    /**
     * Synchronized so that concurrent first calls do the null check and the creation under one
     * lock.
     */
    public static synchronized GraphicFactory getGraphicFactory() {
        if (AndroidGraphicFactory.INSTANCE == null) {
            AndroidGraphicFactory.createInstance(App.getApplication());
        }
        return AndroidGraphicFactory.INSTANCE;
    }
}
