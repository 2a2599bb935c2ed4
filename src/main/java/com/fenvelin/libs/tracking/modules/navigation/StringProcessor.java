/*
 * Formats a text with arguments; instructions here ignore it.
 */
package com.fenvelin.libs.tracking.modules.navigation;

public interface StringProcessor {
    String process(String text, Object ... args);
}
