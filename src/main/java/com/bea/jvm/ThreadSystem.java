/*
 * Declares lookups over the JVM's threads, returning either Thread objects or ThreadSnapshot
 * views, for all threads or filtered by name or numeric ID. Every method may throw
 * NotAvailableException, and the ID lookups also throw NoSuchThreadException.
 */
package com.bea.jvm;

import java.util.Collection;

public interface ThreadSystem extends JVMComponent {
  Collection<ThreadSnapshot> getThreadSnapshots() throws NotAvailableException;

  ThreadSnapshot getThreadSnapshot(Thread thread) throws NotAvailableException;

  Collection<ThreadSnapshot> getThreadSnapshots(String name) throws NotAvailableException;

  ThreadSnapshot getThreadSnapshot(long threadId) throws NotAvailableException, NoSuchThreadException;

  int getTotalThreadCount() throws NotAvailableException;

  int getDaemonThreadCount() throws NotAvailableException;

  Collection<Thread> getAllThreads() throws NotAvailableException;

  Collection<Thread> getThreads(String name) throws NotAvailableException;

  Thread getThread(long threadId) throws NotAvailableException, NoSuchThreadException;

  boolean isUsingThinThreads() throws NotAvailableException;

  String getThreadStackDump() throws NotAvailableException;
}
