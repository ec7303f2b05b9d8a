package com.bea.jvm;

/**
 * The physical memory of the machine.
 */
public interface PhysicalMemory extends Memory, HardwareComponent {
}
