package oracle.jrockit.jfr;

/**
 * What the flight recorder's engine has written and lost.
 */
public interface JFRStats {
    long bytesLost();

    long bytesWritten();

    long bytesWrittenDirectlyToDisk();

    long chunksWritten();

    long globalBuffersCopied();

    long threadBufferBytesAllocated();

    long threadBufferBytesReleased();

    long threadBuffersCopied();

    long threadBuffersCopiedDirectToDisk();

    long threadBuffersLost();
}
