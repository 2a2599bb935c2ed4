/*
 * Declares an end date, which GLVAboActivation derives from its start date and duration.
 */
package com.fenvelin.abo.entities;

import java.util.Date;

public interface Expirable {

	public Date getEndDate();
}
