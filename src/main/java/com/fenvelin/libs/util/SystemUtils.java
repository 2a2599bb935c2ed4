/*
 * Estimates the heap still available: maxMemory minus totalMemory is the part of the heap not yet
 * reserved, and freeMemory adds the unused part of the reserved heap.
 */
package com.fenvelin.libs.util;

/**
 * Information about the running virtual machine.
 */
public class SystemUtils {

    /**
     * @return the memory (bytes) the VM can still use: not yet allocated plus free in the heap.
     */
    public static long getTotalFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }
}
