package com.fenvelin.libs.reporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Screen annotation allows to set screen tracking name parameters for each activity
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public  @interface Screen {
	/**
	 * A human readable name for the screen
	 * @return the screen name
	 */
	String name();
	/**
	 * The url of the screen, as it appears in analytics reports
	 * @return the screen url
	 */
	String url();
}
