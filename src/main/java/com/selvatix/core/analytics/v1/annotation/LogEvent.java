/*
 * Runtime-kept field annotation holding one required int, so its value can be read by reflection.
 */
package com.selvatix.core.analytics.v1.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface LogEvent {
	int value();
}
