/*
 * Asks OSInfo for the OS descriptor number behind file streams, random access files, sockets and
 * socket channels. Each number is checked by resolving the /proc/self/fd link for it, so these
 * tests need a proc filesystem of that form. A connected channel is polled through
 * getBytesAvailable until bytes written by its peer show up. Null, unconnected, closed and
 * non-platform socket objects must each be rejected with the expected exception type.
 */
package jrockit.ext.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O3: the OS descriptors of files, sockets and channels, and the bytes waiting on a channel. */
class OSInfoTest {

    /**
     * One OSInfo from the factory serves every assertion of a test instance.
     */
    private final OSInfo info = OSInfo.getOSInfo();

    /**
     * The proc link of a regular file resolves to that file's path, and the link of a socket
     * resolves to a name starting with "socket:".
     */
    private static Path target(long fd) throws IOException {
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd));
    }

    @Test
    void fileDescriptorsAreTheProcesses(@TempDir Path dir) throws Exception {
        File f = Files.writeString(dir.resolve("data.txt"), "data").toFile();
        try (FileInputStream in = new FileInputStream(f); FileOutputStream out = new FileOutputStream(f, true);
             RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // The expected path goes through toRealPath because the proc link names the resolved
            // file, which can differ from the temp directory path as given.
            assertEquals(f.toPath().toRealPath(), target(info.getOSFileDescriptor(in)));
            assertEquals(f.toPath().toRealPath(), target(info.getOSFileDescriptor(out)));
            assertEquals(f.toPath().toRealPath(), target(info.getOSFileDescriptor(raf)));
        }
    }

    @Test
    void socketsChannelsAndBytesAvailable() throws Exception {
        // A backlog of 1 is enough for the single client. The accepted peer is opened in the same
        // resource list, so all three sockets are open together.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            assertTrue(target(info.getOSFileDescriptor(client)).toString().startsWith("socket:"));
            // The client and the accepted peer are separate endpoints, so their descriptors must
            // differ.
            assertNotEquals(info.getOSFileDescriptor(client), info.getOSFileDescriptor(peer));
        }
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel client = SocketChannel.open(server.getLocalAddress());
             SocketChannel peer = server.accept()) {
            assertTrue(target(info.getOSFileDescriptor(client)).toString().startsWith("socket:"));
            // Nothing has been written yet, so the count starts at 0.
            assertEquals(0, info.getBytesAvailable(client));
            peer.write(ByteBuffer.wrap(new byte[5]));
            // Loopback delivery is not instant, so this polls up to 100 times at 10 ms, about one
            // second, before the final check.
            for (int i = 0; i < 100 && info.getBytesAvailable(client) < 5; i++)
                Thread.sleep(10);
            assertEquals(5, info.getBytesAvailable(client));
        }
    }

    @Test
    void errorPaths() throws Exception {
        // The casts pick the Socket and the SocketChannel overloads. A null argument is an
        // argument error, not an I/O error.
        assertThrows(IllegalArgumentException.class, () -> info.getOSFileDescriptor((Socket) null));
        assertThrows(IllegalArgumentException.class, () -> info.getOSFileDescriptor((SocketChannel) null));
        try (SocketChannel unconnected = SocketChannel.open()) {
            // An open but unconnected channel must give an IOException.
            assertThrows(IOException.class, () -> info.getOSFileDescriptor(unconnected));
        }
        Socket closed;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = new Socket(server.getInetAddress(), server.getLocalPort());
            closed.close();
        }
        // Once the socket is closed no descriptor remains, and the lookup must give an
        // IOException.
        assertThrows(IOException.class, () -> info.getOSFileDescriptor(closed));
        // This anonymous SocketChannel subclass has a null provider and methods that do nothing,
        // so it is not a platform channel. OSInfo is expected to reject it as an illegal argument.
        SocketChannel foreign = new SocketChannel(null) {
            public SocketChannel bind(java.net.SocketAddress local) { return this; }
            public <T> SocketChannel setOption(java.net.SocketOption<T> name, T value) { return this; }
            public <T> T getOption(java.net.SocketOption<T> name) { return null; }
            public java.util.Set<java.net.SocketOption<?>> supportedOptions() { return null; }
            public SocketChannel shutdownInput() { return this; }
            public SocketChannel shutdownOutput() { return this; }
            public Socket socket() { return null; }
            public boolean isConnected() { return true; }
            public boolean isConnectionPending() { return false; }
            public boolean connect(java.net.SocketAddress remote) { return true; }
            public boolean finishConnect() { return true; }
            public java.net.SocketAddress getRemoteAddress() { return null; }
            public int read(ByteBuffer dst) { return 0; }
            public long read(ByteBuffer[] dsts, int offset, int length) { return 0; }
            public int write(ByteBuffer src) { return 0; }
            public long write(ByteBuffer[] srcs, int offset, int length) { return 0; }
            public java.net.SocketAddress getLocalAddress() { return null; }
            protected void implCloseSelectableChannel() { }
            protected void implConfigureBlocking(boolean block) { }
        };
        assertThrows(IllegalArgumentException.class, () -> info.getOSFileDescriptor(foreign));
    }
}
