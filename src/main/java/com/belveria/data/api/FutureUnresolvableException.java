/*
 * Checked exception that takes an optional detail message and adds no fields or behavior.
 */
package com.belveria.data.api;

public class FutureUnresolvableException extends Exception
{

	public FutureUnresolvableException()
	{
		super();
	}

	public FutureUnresolvableException(String detailMessage)
	{
		super(detailMessage);
	}
}
