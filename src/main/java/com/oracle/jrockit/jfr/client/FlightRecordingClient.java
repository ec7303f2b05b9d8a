/*
 * Forwards each operation on one recording to the flight recorder's bean through
 * FlightRecorderClient.call, always passing the recording id as the first argument. The private
 * call builds the argument and signature arrays. The public methods only name the operation, pass
 * their values and give the JMX type names. Results such as the name or a clone's id are cast from
 * the returned object.
 */
package com.oracle.jrockit.jfr.client;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.openmbean.CompositeData;

import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

/**
 * A client of one recording of the flight recorder, by its id.
 */
public class FlightRecordingClient {
    /**
     * Signature entries must match the bean's parameter types as JMX invoke expects them:
     * primitives are named by their keyword, classes by their full name.
     */
    private static final String LONG = "long", BOOLEAN = "boolean", STRING = String.class.getName();

    private final FlightRecorderClient recorder;
    private final long id;

    FlightRecordingClient(FlightRecorderClient recorder, long id) {
        this.recorder = recorder;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Prepends the id, so setDuration(5000) on id 7 sends arguments [7, 5000] with signature
     * ["long", "long"]. The varargs signature must give one entry per element of params.
     */
    private Object call(String op, Object[] params, String... signature)
            throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        Object[] all = new Object[params.length + 1];
        String[] sig = new String[signature.length + 1];
        // The long id is autoboxed to Long, which the "long" signature entry describes.
        all[0] = id;
        sig[0] = LONG;
        System.arraycopy(params, 0, all, 1, params.length);
        System.arraycopy(signature, 0, sig, 1, signature.length);
        return recorder.call(op, all, sig);
    }

    public String getName() throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        return (String) call("getRecordingName", new Object[0]);
    }

    public void addEventDefaults(List<CompositeData> settings)
            throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        // The signature names the interface java.util.List, not the runtime class of the list
        // passed.
        call("addEventDefaults", new Object[] { settings }, List.class.getName());
    }

    public void setDuration(long millis) throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("setDuration", new Object[] { millis }, LONG);
    }

    public void setDestination(String file) throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("setDestination", new Object[] { file }, STRING);
    }

    public void setDestinationCompressed(boolean compressed)
            throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("setDestinationCompressed", new Object[] { compressed }, BOOLEAN);
    }

    public void setMaxAge(long millis) throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("setMaxAge", new Object[] { millis }, LONG);
    }

    public void setMaxSize(long bytes) throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("setMaxSize", new Object[] { bytes }, LONG);
    }

    public void setStartTime(Date start) throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("setStartTime", new Object[] { start }, Date.class.getName());
    }

    public void start() throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("start", new Object[0]);
    }

    public void stop() throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("stop", new Object[0]);
    }

    public void close() throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        call("close", new Object[0]);
    }

    public void copyTo(String file, boolean compressed)
            throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        // Two parameters follow the id, so the bean sees the types long, String, boolean.
        call("copyTo", new Object[] { file, compressed }, STRING, BOOLEAN);
    }

    public FlightRecordingClient cloneRecordingObject(String name, boolean stop)
            throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        // The bean returns the clone's id, and the new client shares this recording's recorder
        // client.
        return new FlightRecordingClient(recorder, (Long) call("cloneRecording", new Object[] { name, stop }, STRING, BOOLEAN));
    }
}
