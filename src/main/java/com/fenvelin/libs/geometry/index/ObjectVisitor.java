/*
 * Callback that a spatial index query calls once for each object it finds.
 */
package com.fenvelin.libs.geometry.index;

/**
 * Visits the objects found by a spatial index query.
 */
public interface ObjectVisitor {

    void visitObject(Object o);
}
