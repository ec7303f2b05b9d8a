/*
 * Builds a producer's description and its event controls from two buffers that the VM fills
 * through vmjfr.descriptors. The first buffer is the event-control area, read in native byte
 * order. The second holds a header with the producer's name, description and URI as
 * length-prefixed UTF-8 strings, plus an event section at the returned offset. Each record in that
 * section becomes a NativeEventControl bound to its own 16-byte slot in the control area, with its
 * path resolved against the producer URI.
 */
package oracle.jrockit.jfr;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oracle.jrockit.jfr.events.EventControl;
import oracle.jrockit.jfr.events.EventDescriptor;

class NativeProducerDescriptor implements ProducerDescriptor {

    private final int id;
    private final List<NativeEventControl> controls;
    private final String name;
    private final String desc;
    private final URI uri;

    NativeProducerDescriptor(int pid, VMJFR vmjfr) throws URISyntaxException, UnsupportedEncodingException {
        this.id = pid;

        // Empty slots that descriptors() fills in: index 0 is the control area and index 1 is the
        // descriptor.
        ByteBuffer[] buffers = new ByteBuffer[2];
        int eventoffset = vmjfr.descriptors(pid, buffers);
        ByteBuffer eventcontrol = buffers[0].order(ByteOrder.nativeOrder());
        ByteBuffer descriptor = buffers[1];
        // The duplicate shares the bytes but has its own position, so the event section can be
        // read while the original buffer continues through the header.
        ByteBuffer eventsection = descriptor.duplicate();
        eventsection.position(eventoffset);

        descriptor.getInt(); // skip the event section offset to continue reading from where we were up to now.

        name = readUTF(descriptor);
        desc = readUTF(descriptor);
        uri = new URI(readUTF(descriptor));

        // Byte offset of the current event's slot in the control buffer, advanced by 16 per event,
        // so the third event (i = 2) starts at 32.
        int offset = 0;
        int eventCount = eventsection.getInt();

        ArrayList<NativeEventControl> controlList = new ArrayList<>();

        HashMap<String, NativeEventControl> paths = new HashMap<>();

        for (int i = 0; i < eventCount; i++) {
            int id = eventsection.getInt();
            String name = readUTF(eventsection);
            String desc = readUTF(eventsection);
            String path = readUTF(eventsection);
            // Paths must be unique within a producer; the message names the earlier control that
            // claimed the path.
            if (paths.containsKey(path)) {
                throw new InternalError("Event " + name + " uses same path as " + paths.get(path));
            }
            // Four flag bytes follow the strings, and any nonzero byte counts as true.
            boolean hasStartTime = eventsection.get() != 0;
            boolean hasThread = eventsection.get() != 0;
            boolean canHaveStackTrace = eventsection.get() != 0;
            boolean isRequestable = eventsection.get() != 0;
            // Two ints are read and discarded only to move past them to the next record.
            eventsection.getInt();
            eventsection.getInt();

            NativeEventControl control = new NativeEventControl(vmjfr, eventcontrol, offset, id, name, desc, path, uri.resolve(path), hasStartTime, hasThread, canHaveStackTrace, isRequestable);

            // An event may not both carry a start time and be requestable. The check runs after
            // construction so that the message can print the control.
            if (hasStartTime && isRequestable) {
                throw new IllegalStateException("Bad event descriptor : " + control);
            }

            controlList.add(control);
            paths.put(path, control);

            offset += 16;
        }
        // The same read-only list backs both controls() and getEvents().
        controls = Collections.unmodifiableList(controlList);
    }

    /**
     * Format: a 16-bit length, then that many bytes decoded as UTF-8. A length with its top bit
     * set reads as negative, so new byte[] throws NegativeArraySizeException.
     */
    private String readUTF(ByteBuffer buffer) throws UnsupportedEncodingException {
        int len = buffer.getShort();
        byte[] buf = new byte[len];
        buffer.get(buf);
        return new String(buf, 0, len, "UTF-8");
    }

    @Override
    public ByteBuffer getBinaryDescriptor() {
        throw new InternalError("shoudl not reach");
    }

    @Override
    public String getDescription() {
        return desc;
    }

    List<? extends EventControl> controls() {
        return controls;
    }

    @Override
    public Collection<? extends EventDescriptor> getEvents() {
        return controls;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public long writeCheckPoint(FileChannel channel, long previous) {
        return 0;
    }
}
