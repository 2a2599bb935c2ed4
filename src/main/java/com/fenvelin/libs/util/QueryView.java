/*
 * Field annotation holding a list of classes, empty by default. It is retained at runtime so it
 * can be read by reflection.
 */
package com.fenvelin.libs.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface QueryView {
    Class<?>[] value() default {};
}
