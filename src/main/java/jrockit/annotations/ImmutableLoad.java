package jrockit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * For the VM's compiler: what this method loads never changes, so a load may be hoisted or shared.
 */
@Target({ ElementType.METHOD })
public @interface ImmutableLoad {
}
