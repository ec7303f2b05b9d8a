package com.bea.jvm;

/**
 * A part of the machine: a CPU, a network card or the physical memory.
 */
public interface HardwareComponent extends Describable {
}
