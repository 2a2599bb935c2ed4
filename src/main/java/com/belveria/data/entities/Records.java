/*
 * Empty Serializable class with no fields or methods; it only declares the type.
 */
package com.belveria.data.entities;

import java.io.Serializable;

public class Records implements Serializable {
}
