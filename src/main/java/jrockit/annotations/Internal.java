/*
 * Marker for types and methods; default class-file retention hides it from reflection.
 */
package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Internal {
}
