/*
 * Reports per-thread allocated bytes via native methods whose library loads at class
 * initialization; construction needs ManagementPermission "monitor" if a security manager is set.
 */
package com.oracle.jrockit.management;

import java.lang.management.ManagementPermission;

public class ThreadInfo {
  static {
    System.loadLibrary("orii");
  }

  public ThreadInfo() {
    SecurityManager m = System.getSecurityManager();
    if (m != null) {
      m.checkPermission(new ManagementPermission("monitor"));
    }
  }

  public long getAllocatedBytes() {
    return this.getAllocatedBytes(0L);
  }

  /**
   * The result array matches ids in length and position; null ids throws NullPointerException
   * before any native call.
   */
  public long[] getAllocatedBytes(long[] ids) {
    long[] res = new long[ids.length];
    this.getAllocatedBytes0(ids, res);
    return res;
  }

  private native void getAllocatedBytes0(long[] ids, long[] result);

  public native long getAllocatedBytes(long threadId);
}
