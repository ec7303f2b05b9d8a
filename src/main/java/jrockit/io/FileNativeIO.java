package jrockit.io;

import java.io.FileDescriptor;
import java.io.IOException;

import jrockit.annotations.Internal;
import jrockit.vm.Threads;

/**
 * This class provides common support for native reads and writes with
 * file descriptors
 */
@Internal
public final class FileNativeIO extends NativeIO {

  // Do not instantiate!
  private FileNativeIO() {}

  private native static int  readBytesPinned(FileDescriptor fd, 
                                             byte[] buf, 
                                             int offset, 
                                             int length) 
                                                 throws IOException;

  private native static void writeBytesPinned(FileDescriptor fd, 
                                              byte[] buf, 
                                              int offset, 
                                              int length,
                                              boolean sync) 
                                                 throws IOException;

  /**
   * Reads a number of bytes from a descriptor.
   * @param fd the FileDescriptor in question
   * @param buf the buffer to write to
   * @param offset the initial offset within the array
   * @param length the number of bytes to read
   * @return the number of bytes read
   * @throws IOException if there was a problem during the read
   */
  public static int readBytes(FileDescriptor fd, 
                              byte[] buf, 
                              int offset, 
                              int length) 
                              throws IOException
  {
    int bytesRead = 0;
    // Bounds are checked before the zero-length shortcut, so a bad offset with length 0 still
    // fails.
    checkBounds(buf, offset, length);
    // Special case
    if (length == 0)
      return 0;
    try {
      // The buffer is pinned so native code can use the array's storage directly while the read
      // runs, with no copy.
      byte[] pinnedBuf = (byte[])Threads.pinObject(buf);
      bytesRead = FileNativeIO.readBytesPinned(fd, pinnedBuf, offset, length);
    } finally {
      // This unpins the most recently pinned object. Pins and unpins must pair up on this thread,
      // so nothing may be pinned between these two steps.
      Threads.unpinLastObject();
    }
    return bytesRead;
  }

  /**
   * Writes a number of bytes to a descriptor.
   * @param fd the FileDescriptor in question
   * @param buf the buffer to write from
   * @param offset the initial offset within the array
   * @param length the number of bytes to write
   * @throws IOException if there was a problem during the write
   */
  public static void writeBytes(FileDescriptor fd, 
                                byte[] buf, 
                                int offset, 
                                int length) 
                                throws IOException
  {
      // Plain writes are not synced.
      writeBytes(fd, buf, offset, length, false);
  }

  /**
   * Writes a number of bytes to a descriptor.
   * @param fd the FileDescriptor in question
   * @param buf the buffer to write from
   * @param offset the initial offset within the array
   * @param length the number of bytes to write
   * @throws IOException if there was a problem during the write
   */
  public static void writeBytes(FileDescriptor fd, 
      byte[] buf, 
      int offset, 
      int length, 
      boolean sync) 
  throws IOException
  {
    checkBounds(buf, offset, length);
    // Special case
    if (length == 0)
      return;
    try {
      // The buffer stays pinned only for the length of the native write and is unpinned in
      // finally, even when the write throws.
      byte[] pinnedBuf = (byte[])Threads.pinObject(buf);
      FileNativeIO.writeBytesPinned(fd, pinnedBuf, offset, length, sync);
    } finally {
      Threads.unpinLastObject();
    }
  }

}
