/*
 * Names the three recorder states the watch can be told about.
 */
package com.belveria.wearable;

/**
 * State of the recorder as sent to the watch, by name, in the "recorder_state" bundle.
 */
public enum RecorderState {
    RECORDING,
    PAUSED,
    STOPPED
}
