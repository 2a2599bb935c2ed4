/*
 * Field annotation with no members, kept at runtime so that reflection can find it.
 */
package com.fenvelin.libs.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface HashIgnore {}
