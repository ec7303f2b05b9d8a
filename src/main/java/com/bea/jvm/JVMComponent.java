package com.bea.jvm;

/**
 * A subsystem of the JVM.
 */
public interface JVMComponent extends Describable {
}
