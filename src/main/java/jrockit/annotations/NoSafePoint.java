/*
 * Method-only marker with no members, kept in class files but not at run time.
 */
package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
public @interface NoSafePoint {
}
