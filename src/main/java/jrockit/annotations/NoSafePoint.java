package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * For the VM's compiler: put no safepoint in this method.
 */
@Target({ ElementType.METHOD })
public @interface NoSafePoint {
}
