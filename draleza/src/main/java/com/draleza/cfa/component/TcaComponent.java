/*
 * Marker annotation for types, kept at runtime so reflection can see it; it has no elements.
 */
package com.draleza.cfa.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TcaComponent {
}
