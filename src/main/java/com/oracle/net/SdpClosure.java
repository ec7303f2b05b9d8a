/*
 * PrivilegedAction, usable with AccessController.doPrivileged, that makes the held reflective
 * member accessible and returns null.
 */
package com.oracle.net;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

final class SdpClosure implements PrivilegedAction<Void> {
  final AccessibleObject o;

  SdpClosure(AccessibleObject object) {
    this.o = object;
  }

  public Void run() {
    this.o.setAccessible(true);
    return null;
  }
}
