package com.fenvelin.libs.data;

import android.os.Parcelable;

/**
 * Objets permettant la navigation dans un catalogue d'objets.
 */
public interface Browsable extends Parcelable {

}
