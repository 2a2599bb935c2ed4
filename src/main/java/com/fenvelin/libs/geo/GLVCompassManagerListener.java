package com.fenvelin.libs.geo;

/**
 * Interface to manager listeners that get events /GPS compass state.
 */
public interface GLVCompassManagerListener {

	/**
	 * Parameter _precision is compliant with sensorevent.accuracy, and
	 * represents how acurrate the sensors are.
	 * 
	 * @param _o
	 *            orientation (in degrees)
	 * @param _precision
	 *            precision of the sensors
	 */
	abstract public void onOrientationUpdate(float _o,int _precision);

	/**
	 * Event sent when the compass needs calibrating.
	 */
	abstract public void onCalibratingRequired();
}
