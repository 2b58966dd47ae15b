/*
 * Runtime-retained type annotation with an optional string value, empty by default, readable by
 * reflection on classes.
 */
package com.nortavia.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IstService {
	public String value() default "";
}
