/*
 * Chooses whether a measure is shown as text or as a time graph.
 */
package com.belveria.data.measure;

public enum DisplayType {
    TextDisplay,
    GraphDisplay
}
