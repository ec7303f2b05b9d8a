package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * For the VM's compiler: always inline this method, or every method of this class.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ForceInline {
}
