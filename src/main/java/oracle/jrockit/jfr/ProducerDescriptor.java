package oracle.jrockit.jfr;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;

import oracle.jrockit.jfr.events.EventDescriptor;

/**
 * A producer of events, such as the VM, with the events it can write.
 */
public interface ProducerDescriptor {
    /** The producer as the engine stores it in a chunk. */
    ByteBuffer getBinaryDescriptor();

    String getDescription();

    Collection<? extends EventDescriptor> getEvents();

    int getId();

    String getName();

    URI getURI();

    /** Writes the producer's check point to the channel, given the previous one's position. */
    long writeCheckPoint(FileChannel channel, long previous);
}
