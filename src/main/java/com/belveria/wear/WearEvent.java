/*
 * Lists the two events of the availability exchange between phone and watch: a request and its
 * response.
 */
package com.belveria.wear;

/**
 * Events exchanged with the watch by WearCommunicator. The event travels under the "event" key of
 * the serialized event map, hence an enum (Serializable).
 */
public enum WearEvent {
    SMARTPHONE_APP_AVAILABILITY_REQUEST,
    SMARTPHONE_APP_AVAILABILITY_RESPONSE
}
