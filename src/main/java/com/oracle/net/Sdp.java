/*
 * Static factory for sockets and channels converted to SDP by native code. Each open method builds
 * a standard java.net or NIO object, hands it to a native convert method, and returns it; an
 * UnsatisfiedLinkError from that call becomes UnsupportedOperationException. The native library
 * loads when the class initializes, and the private constructor keeps the class uninstantiable.
 */
package com.oracle.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class Sdp {
  static {
    System.loadLibrary("orii");
  }

  private Sdp() {
  }

  /**
   * The Socket is created unconnected, so conversion happens before the caller can bind or connect
   * it.
   */
  public static Socket openSocket() {
    Socket s = new Socket();

    try {
      convertSocket(s);
      return s;
    } catch (UnsatisfiedLinkError ex) {
      throw new UnsupportedOperationException("SDP is not available on this platform.");
    }
  }

  private static native void convertSocket(Socket socket);

  public static ServerSocket openServerSocket() throws IOException {
    ServerSocket ss = new ServerSocket();

    try {
      convertServerSocket(ss);
      return ss;
    } catch (UnsatisfiedLinkError ex) {
      throw new UnsupportedOperationException("SDP is not available on this platform.");
    }
  }

  private static native void convertServerSocket(ServerSocket serverSocket);

  public static SocketChannel openSocketChannel() throws IOException {
    // The channel is opened first, then converted natively; if conversion fails the open channel
    // is closed.
    SocketChannel sc = SocketChannel.open();

    try {
      convertSocketChannel(sc);
      return sc;
    } catch (UnsatisfiedLinkError ex) {
      sc.close();
      throw new UnsupportedOperationException("SDP is not available on this platform.");
    }
  }

  private static native void convertSocketChannel(SocketChannel socketChannel);

  /**
   * Wraps a supplied SocketImpl through Socket's protected constructor, which plain callers can't
   * reach.
   */
  private static class SdpSocket extends Socket {
    SdpSocket(SocketImpl impl) throws SocketException {
      super(impl);
    }
  }

  /**
   * Mirrors openSocketChannel: the opened channel is closed before the exception is thrown, so a
   * failed conversion leaves no channel open.
   */
  public static ServerSocketChannel openServerSocketChannel() throws IOException {
    ServerSocketChannel ssc = ServerSocketChannel.open();

    try {
      convertServerSocketChannel(ssc);
      return ssc;
    } catch (UnsatisfiedLinkError ex) {
      ssc.close();
      throw new UnsupportedOperationException("SDP is not available on this platform.");
    }
  }

  private static native void convertServerSocketChannel(ServerSocketChannel serverSocketChannel);
}
