package com.fenvelin.libs.recorder;

import com.fenvelin.libs.maps.DenivInfo;

/*
 * Cette interface permet d'adjoindre à une classe une fonctionnalité donnant accès aux dénivelés positifs et négatifs
 * d'un objet.
 */

public interface DenivInfoImpl {

	/**
	 * May return null when no elevation data has been computed yet.
	 */
	public DenivInfo getDenivInfo();
}
