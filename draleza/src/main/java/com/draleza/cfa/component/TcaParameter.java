/*
 * Runtime-retained annotation for methods that describes one parameter by id, type name, length
 * and usage, with a scale that defaults to zero.
 */
package com.draleza.cfa.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a component service method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TcaParameter {
    int paramId();

    String typeName();

    int length();

    int scale() default 0;

    String usage();
}
