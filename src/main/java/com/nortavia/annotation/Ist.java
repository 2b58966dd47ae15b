/*
 * Runtime-retained method annotation holding a command number, a channel (NETWORK by default), a
 * disable switch and a description, readable by reflection.
 */
package com.nortavia.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Ist {
	enum Channel {
		SYSTEM, LOCAL, NETWORK
	};

	/**
	 * Has no default, so every use must give a command.
	 */
	public int cmd();

	public Channel channel() default Channel.NETWORK;

	public boolean disable() default false;

	public String desc() default "";
}
