/*
 * Common type for entities that expose when they were deleted.
 */
package com.fenvelin.belveria.entities;

import java.util.Date;

public interface Deletable {
	Date getDeletionDate();
}
