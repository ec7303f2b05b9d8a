/*
 * Reads and writes socket data through native calls on a file descriptor, and treats a null
 * descriptor as a closed socket by throwing SocketException. Each public method pins the byte
 * array before the native call and unpins it in a finally block, so the pin is released even when
 * the native call throws.
 */
package jrockit.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketException;

import jrockit.io.NativeIO;
import jrockit.vm.Threads;

/**
 * A class that inherits from NativeIO providing the socketRead()
 * and socketWrite() methods.
 *
 */
public class SocketNativeIO extends NativeIO {
    
    private static native int readBytesPinned(
        FileDescriptor fd, byte[] b, int off, int len, int timeout
    ) throws IOException;
    
    private static native void writeBytesPinned(
        FileDescriptor fd, byte[] b, int off, int len
    ) throws IOException;
    
    
    public static int socketRead(
        FileDescriptor fd, byte[] b, int off, int len, int timeout
    ) throws IOException {
        if (fd == null) {
            throw new SocketException("socket closed");
        }
        // Stays zero only until the native read returns; if that call throws, the exception
        // propagates and this value is never returned.
        int nBytesRead = 0;
        try {
            nBytesRead = readBytesPinned(fd, (byte[])Threads.pinObject(b), off, len, timeout);
        } finally {
            Threads.unpinLastObject();
        }
        return nBytesRead;
    }
    
    public static void socketWrite(
        FileDescriptor fd, byte[] b, int off, int len
    ) throws IOException {
        if (fd == null) {
            throw new SocketException("socket closed");
        }
        try {
            writeBytesPinned(fd, (byte[])Threads.pinObject(b), off, len);
        } finally {
            Threads.unpinLastObject();
        }
    }
   
}
