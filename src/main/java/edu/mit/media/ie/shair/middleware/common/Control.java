package edu.mit.media.ie.shair.middleware.common;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Marks the bus between the controllers and the client application.
 */
@BindingAnnotation
@Retention(RUNTIME)
@Target({ PARAMETER, FIELD, METHOD })
public @interface Control {
}
