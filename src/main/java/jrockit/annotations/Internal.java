package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * For the VM: a part of the VM's own runtime, not for other code.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Internal {
}
