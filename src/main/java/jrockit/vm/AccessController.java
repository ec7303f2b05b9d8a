/*
 * Runs a privileged action with the current thread's access-control context and privileged caller
 * class swapped in, then restores both. The overloads without an id find the caller with
 * getCallerID and pass its id on. The id-taking forms do the save, set, run and restore sequence,
 * with a null context when none is given. The exception-action form rethrows runtime exceptions
 * unchanged and wraps checked ones in PrivilegedActionException.
 */
package jrockit.vm;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import jrockit.annotations.ForceInline;

import sun.reflect.Reflection;

@ForceInline
class AccessController {
  private static Object doPrivileged(PrivilegedAction action, AccessControlContext context, long callerClassId) {
    Thread thread = Thread.currentThread();
    long currentVMThread = Threads.getCurrentVMThread();
    // Both previous values are saved before being overwritten, so nested privileged calls unwind
    // to the right state.
    AccessControlContext accessControlContext = Threads.getAccessControlContext(thread);
    long savedCallerClass = Threads.getPrivilegedCallerClass(currentVMThread);
    Threads.setAccessControlContext(thread, context);
    Threads.setPrivilegedCallerClass(currentVMThread, callerClassId);
    try {
      return action.run();
    } finally {
      // Restoring in finally means an exception from run still leaves the thread's earlier context
      // and caller in place.
      Threads.setAccessControlContext(thread, accessControlContext);
      Threads.setPrivilegedCallerClass(currentVMThread, savedCallerClass);
    } 
  }
  
  private static Object doPrivileged(PrivilegedAction action, long callerClassId) {
    return doPrivileged(action, null, callerClassId);
  }
  
  private static Object doPrivileged(PrivilegedExceptionAction action, AccessControlContext context, long callerClassId) throws PrivilegedActionException {
    Thread thread = Thread.currentThread();
    long currentVMThread = Threads.getCurrentVMThread();
    AccessControlContext accessControlContext = Threads.getAccessControlContext(thread);
    long savedCallerClass = Threads.getPrivilegedCallerClass(currentVMThread);
    Threads.setAccessControlContext(thread, context);
    Threads.setPrivilegedCallerClass(currentVMThread, callerClassId);
    try {
      return action.run();
    } catch (RuntimeException runtimeException) {
      throw runtimeException;
    } catch (Exception exception) {
      throw new PrivilegedActionException(exception);
    } finally {
      Threads.setAccessControlContext(thread, accessControlContext);
      Threads.setPrivilegedCallerClass(currentVMThread, savedCallerClass);
    } 
  }
  
  private static Object doPrivileged(PrivilegedExceptionAction action, long callerClassId) throws PrivilegedActionException {
    return doPrivileged(action, null, callerClassId);
  }
  
  private static long getCallerID() {
    // Depth 0 is Reflection itself, 1 this method and 2 the doPrivileged overload that called it,
    // so depth 3 is the class that invoked that overload.
    return Reflect.IClass.getID(Reflection.getCallerClass(3));
  }
  
  private static Object doPrivileged(PrivilegedAction action) throws PrivilegedActionException {
    return doPrivileged(action, getCallerID());
  }
  
  private static Object doPrivileged(PrivilegedAction action, AccessControlContext context) throws PrivilegedActionException {
    return doPrivileged(action, context, getCallerID());
  }
  
  private static Object doPrivileged(PrivilegedExceptionAction action) throws PrivilegedActionException {
    return doPrivileged(action, getCallerID());
  }
  
  private static Object doPrivileged(PrivilegedExceptionAction action, AccessControlContext context) throws PrivilegedActionException {
    return doPrivileged(action, context, getCallerID());
  }
}
