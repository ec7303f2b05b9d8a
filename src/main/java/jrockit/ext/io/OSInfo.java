package jrockit.ext.io;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * This class returns platform specific information which relates
 * to JRockit internals.
 *
 * This class return requests in the form of OS level constructs.
 */

@Deprecated
public class OSInfo {

  /**
   * Created lazily by getOSInfo under the class lock, so at most one instance exists and the
   * reflective lookups run once.
   */
  private static OSInfo theInstance;
  
  /**
   * Load the shared library
   */
  static {
      // The native method getBytesAvailable0 needs this library, so loading it when the class
      // initializes means the native call can be linked.
      System.loadLibrary("orii");
  }
  
  /**
   * Called to return the OSInfo instance. 
   */
  public static synchronized OSInfo getOSInfo() {

      // The permission check runs on every call, not only the first, so a caller lacking
      // AllPermission never receives the cached instance.
      SecurityManager secMgr = System.getSecurityManager();
      if (secMgr != null) {
          // Do we have the critical "AllPermission"?
          secMgr.checkPermission(new AllPermission());
      }
      
      if (theInstance == null) {
          try {
              // The constructor opens private JDK fields, so it runs privileged, and caller frames
              // do not take part in the setAccessible checks.
              theInstance = 
                  AccessController.doPrivileged(new PrivilegedExceptionAction<OSInfo>() {
                     public OSInfo run() throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
                        return new OSInfo();  
                     }
                  });
          }
          catch (PrivilegedActionException ex) {
              // A missing class or field shows up here wrapped, and theInstance stays null, so the
              // next call tries the lookup again.
              throw new IllegalStateException(ex);
          }
      }
      
    return theInstance;
  }
  
  /*
   * private constructor.
   */
  private OSInfo() throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException { 
      Field fld; 

      fld = Socket.class.getDeclaredField("impl");
      fld.setAccessible(true);
      socketImplFld = fld;
      
      // Get the fd of the impl that holds it: a SocketImpl may wrap another one
      socketFdGetter = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
      socketFdGetter.setAccessible(true);

      // may throw ClassNotFoundException
      socketchimplClass = Class.forName("sun.nio.ch.SocketChannelImpl");

      fld = socketchimplClass.getDeclaredField("fd");
      fld.setAccessible(true);
      socketchimplFdFld = fld;

      fld = FileDescriptor.class.getDeclaredField("fd");
      fld.setAccessible(true);
      fdValue = fld;

      // Get the handle field or alternatively reference fdValue fields
      try {
          // Only some platforms use the FileDescriptor "handle" field (elsewhere it holds -1). Then
          // the plain "fd" field serves as the handle, so fdHandle is never null.
          fld = FileDescriptor.class.getDeclaredField("handle");
          fld.setAccessible(true);
      } catch (NoSuchFieldException ignore) {
          fld = fdValue;
      } 

      fdHandle = fld;
  }
  
  /**
   * Returns a long value, represent as an integer on Unix.
   */
  private long getFileFDHandle(FileDescriptor fd) {
    try {
      // getLong widens an int field, so both the int "fd" and the long "handle" can be read
      // through it.
      long handle = fdHandle.getLong(fd);
      return handle != -1 ? handle : fdValue.getLong(fd);
    } catch (IllegalAccessException ex) {
    }
    // -1 is returned when the field cannot be read, so callers cannot tell that apart from a
    // descriptor whose value is -1.
    return -1;
  }
  
  /**
   * Returns a long value, represent as an integer on Unix.
   */
  private long getFDValue(FileDescriptor fd) {
    try {
      return fdValue.getLong(fd);
    } catch (IllegalAccessException ex) {
    }
    return -1;
  }
  
  public long getOSFileDescriptor(FileInputStream fis) throws IOException {
    // A stream whose descriptor is not a file gives back whatever value the handle or fd field
    // holds, and no check is made here.
    return getFileFDHandle(fis.getFD());
  }
  
  public long getOSFileDescriptor(FileOutputStream fos) throws IOException {
    return getFileFDHandle(fos.getFD());
  }
  
  public long getOSFileDescriptor(RandomAccessFile raf) throws IOException {
    return getFileFDHandle(raf.getFD());
  }
  
  
  
  public long getOSFileDescriptor(Socket socket) 
     throws IOException, IllegalArgumentException {
    if (socket == null) 
       throw new IllegalArgumentException("null socket");
    
    Object impl = null;
    FileDescriptor fd = null;
    
    try {
      // The Socket's impl is read straight from the field, so no accessor runs that might create
      // the impl.
      impl = socketImplFld.get(socket);
    } catch (IllegalAccessException ex) {
      throw new IOException("could not access Socket.impl field");
    }
    
    // An unconnected or unbound socket may have no impl yet, and that counts as a caller error,
    // not an I/O failure.
    if (impl == null)
      throw new IllegalArgumentException("socket not created");
    
    try {
      fd = (FileDescriptor) socketFdGetter.invoke(impl);
    } catch (ReflectiveOperationException ex) {
      throw new IOException("could not access SocketImpl.getFileDescriptor");
    }
    
    
    // A null descriptor, or a closed socket whose impl keeps its old one, means the socket was closed.
    if (fd == null || socket.isClosed())
      throw new IOException("socket closed");
    
    return getFDValue(fd);
  }
  
  public long getOSFileDescriptor(SocketChannel socketChannel)
     throws IOException, IllegalArgumentException  {
    if (socketChannel == null) 
      throw new IllegalArgumentException("null socketChannel");
    
    // The connection state is checked before the subclass, so an unconnected channel of any class
    // gets an IOException.
    if (!socketChannel.isConnected())
      throw new IOException("SocketChannel not connected");
    
    // Only the platform SocketChannelImpl holds the "fd" field that was looked up, and other
    // providers are turned away.
    if (!socketchimplClass.isInstance(socketChannel))
      throw new IllegalArgumentException("invalid SocketChannel subclass");
    
    FileDescriptor fd = null;
    
    try {
      fd = (FileDescriptor) socketchimplFdFld.get(socketChannel);
    } catch (IllegalAccessException ex) {
      throw new IOException("could not access SocketChannelImpl.fd field");
    }
    
    
    if (fd == null)
      throw new IOException("socket closed");
    
    return getFDValue(fd);
  }
    
  
  private native int getBytesAvailable0(long fileDescriptor) 
                                          throws IOException;
  
  
  public int getBytesAvailable(SocketChannel channel) throws IOException {
    // A descriptor that could not be read arrives here as -1 and goes to the native call
    // unchanged. A native result of -1 becomes an IOException with no message.
    int res = getBytesAvailable0(getOSFileDescriptor(channel));
    if (res == -1)
      throw new IOException();
    return res;
  }
      
  // A few cached "gadgets"
  private final Field socketImplFld;
  private final Method socketFdGetter;
  private final Field socketchimplFdFld;
  private final Field fdValue;
  private final Field fdHandle;
  private final Class<?> socketchimplClass;
}
