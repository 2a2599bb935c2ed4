package com.fenvelin.libs.maps.anim;

/**
 * Builds camera animations for a map driver; a driver without animation support returns none
 * (see GMap.getCameraAnimationFactory). No member of it is used by the callers.
 */
public class CameraAnimationFactory {
}
