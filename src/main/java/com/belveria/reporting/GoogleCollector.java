/*
 * Marked deprecated; the class declares no members at all.
 */
package com.belveria.reporting;

@Deprecated
public class GoogleCollector {
}
