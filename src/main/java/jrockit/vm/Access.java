/*
 * Gives VM code reach into library internals: static natives read or set hidden fields of strings,
 * throwables, classes and class loaders. The nested Lang and LangManagement helpers each hold one
 * instance, created once when the helper class is initialized. createHelper makes that instance
 * from a named library class by raw allocation through Allocator.allocObject, so no constructor
 * runs. Callers reach the helpers through lang() and langManagement(), which return the cached
 * instances.
 */
package jrockit.vm;

import java.io.UnsupportedEncodingException;
import java.lang.management.ThreadInfo;
import java.lang.ref.SoftReference;
import java.security.PrivilegedExceptionAction;

import jdk.internal.reflect.ConstantPool;

public class Access {
  /**
   * Loads the class and allocates the instance inside doPrivileged so the lookup runs with this
   * code's permissions. Any failure, checked or unchecked, becomes an Error carrying only the
   * class name, which makes initialization of the nested helper fail.
   */
  protected static Object createHelper(final String name) {
    try {
      return java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
              return Allocator.allocObject(Class.forName(name));
            }
          });
    } catch (Exception exception) {
      throw new Error(name);
    } 
  }
  
  public static native char[] getStringValue(String string);
  
  public static native int getStringOffset(String string);
  
  public static native long throwableGetNoBacktrace(Throwable throwable);
  
  public static native void throwableSetNoBacktrace(Throwable throwable, long noBacktrace);
  
  public static native SoftReference getClassObjectStreamClassRef(Class clazz);
  
  public static native void setClassObjectStreamClassRef(Class clazz, SoftReference reference);
  
  public static native Classes.Placeholder getPlaceholder(ClassLoader classLoader);
  
  public static native void setPlaceholder(ClassLoader classLoader, Classes.Placeholder placeholder);
  
  protected Access() {}
  
  public static abstract class LangManagement extends Access {
    protected LangManagement() {}
    
    /**
     * Built when LangManagement is first initialized; if createHelper throws, the class cannot
     * initialize and get() is never reached.
     */
    private static final LangManagement langManagementAccess = (LangManagement)createHelper("java.lang.management.LangManagementAccessImpl");
    
    public static LangManagement get() {
      return langManagementAccess;
    }
    
    public abstract ThreadInfo newThreadInfo(long threadId, String threadName, Thread.State threadState, long lockOwnerId, String lockName, String lockOwnerName, long blockedCount, long blockedTime, long waitedCount, long waitedTime, long cpuTime, boolean suspended, StackTraceElement[] stackTrace);
  }
  
  public static abstract class Lang extends Access {
    protected Lang() {}
    
    private static final Lang langAccess = (Lang)createHelper("java.lang.LangAccessImpl");
    
    public static Lang get() {
      return langAccess;
    }
    
    public final char[] stringGetChars(String string) {
      return getStringValue(string);
    }
    
    public final int stringGetOffset(String string) {
      return getStringOffset(string);
    }
    
    public abstract char[] stringCodingDefaultDecode(String charsetName, byte[] bytes, int offset, int length) throws UnsupportedEncodingException;
    
    public abstract byte[] stringCodingDefaultEncode(String charsetName, char[] chars, int offset, int length) throws UnsupportedEncodingException;
    
    public abstract char[] stringCodingDefaultDecode(byte[] bytes, int offset, int length);
    
    public abstract byte[] stringCodingDefaultEncode(char[] chars, int offset, int length);
    
    public abstract String stringNew(char[] chars, int offset, int count);
    
    /**
     * Covers the whole array; a null array throws NullPointerException at chars.length before the
     * abstract overload is called.
     */
    public final String stringNew(char[] chars) {
      return stringNew(chars, 0, chars.length);
    }
    
    public abstract ConstantPool getConstantPool(Class clazz);
  }
  
  public static LangManagement langManagement() {
    return LangManagement.get();
  }
  
  public static Lang lang() {
    return Lang.get();
  }
}
