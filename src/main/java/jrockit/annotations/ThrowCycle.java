package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * For the VM: a method on the path by which the VM throws an exception.
 */
@Target({ ElementType.METHOD })
public @interface ThrowCycle {
}
