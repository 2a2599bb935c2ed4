/*
 * Empty class with no fields or methods; it only declares the type.
 */
package com.belveria.data.entities;

public class Notification {
}
