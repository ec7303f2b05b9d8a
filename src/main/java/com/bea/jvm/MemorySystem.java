/*
 * Declares the heap queries and settings of the JVM memory subsystem: heap sizes, the garbage
 * collector, a suggested heap size in bytes, a heap size lock and whether the VM exits on out of
 * memory. Every method may throw NotAvailableException.
 */
package com.bea.jvm;

/**
 * The JVM memory subsystem: the heap and its garbage collector.
 */
public interface MemorySystem extends JVMComponent {

	public long getMaxHeapSize() throws NotAvailableException;

	public long getTotalHeapSize() throws NotAvailableException;

	public long getInitialHeapSize() throws NotAvailableException;

	public long getUsedHeapSize() throws NotAvailableException;

	public GarbageCollector getGarbageCollector() throws NotAvailableException;

	public void suggestHeapSize(long bytes) throws NotAvailableException;

	public long getSuggestedHeapSize() throws NotAvailableException;

	public void setHeapSizeLocked(boolean locked) throws NotAvailableException;

	public boolean isHeapSizeLocked() throws NotAvailableException;

	public void setExitOnOutOfMemory(boolean exit) throws NotAvailableException;

	public boolean isExitOnOutOfMemory() throws NotAvailableException;
}
