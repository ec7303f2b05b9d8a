/*
 * Opens a server and a client through the Sdp factory methods and binds the server to a free
 * loopback port. It then connects and checks that bytes written on one end arrive intact on the
 * other, first with blocking sockets and then with channels. Each test connects before calling
 * accept, so the listen queue holds the connection until it is accepted.
 */
package com.oracle.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

/** O2: SDP sockets and channels carry bytes over loopback. */
class SdpTest {

    @Test
    void socketsConnectAndCarryBytes() throws Exception {
        // The server comes back unbound so that binding to port 0 can let the OS pick a free port.
        // Try-with-resources closes both ends.
        try (ServerSocket server = Sdp.openServerSocket(); Socket client = Sdp.openSocket()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            client.connect(server.getLocalSocketAddress());
            try (Socket accepted = server.accept()) {
                client.getOutputStream().write("over sdp".getBytes());
                InputStream in = accepted.getInputStream();
                // readNBytes blocks until all 8 bytes have arrived, so a delivery split into
                // pieces is still compared as the whole string.
                assertEquals("over sdp", new String(in.readNBytes(8)));
            }
        }
    }

    @Test
    void channelsConnectAndCarryBytes() throws Exception {
        try (ServerSocketChannel server = Sdp.openServerSocketChannel(); SocketChannel client = Sdp.openSocketChannel()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // connect returns false only while the connection is still pending, and in that case
            // finishConnect completes it.
            assertTrue(client.connect(server.getLocalAddress()) || client.finishConnect());
            try (SocketChannel accepted = server.accept()) {
                accepted.write(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
                ByteBuffer buf = ByteBuffer.allocate(3);
                // A single read may fill fewer than the 3 bytes, so reading repeats until the
                // buffer has no space left.
                while (buf.hasRemaining())
                    client.read(buf);
                assertArrayEquals(new byte[] { 1, 2, 3 }, buf.array());
            }
        }
    }
}
