package com.fenvelin.libs.app;

/**
 * Implemented by an application whose build configuration (BuildConfig) can be read by the
 * libraries: gives the package in which BuildConfig lives.
 */
public interface ConfigReadable {

    /**
     * @return the root package of the application (the package of its BuildConfig class).
     */
    String getRootPackage();
}
