/*
 * Wraps the flight recorder's management bean behind typed Java calls over an
 * MBeanServerConnection. The constructor checks that the bean is registered. Each operation then
 * goes through call, which invokes the bean by its fixed name and unwraps what the bean threw.
 * Recordings come back as FlightRecordingClient objects; each holds this client and its id and
 * routes its own operations through call.
 */
package com.oracle.jrockit.jfr.client;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import com.oracle.jrockit.jfr.FlightRecorder;
import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

/**
 * A client of the flight recorder's management bean, in the platform MBean server or another
 * connection.
 */
public class FlightRecorderClient {
    private final MBeanServerConnection server;
    private final ObjectName name;

    /** A client of this VM's flight recorder; its bean is registered in the platform server if need be. */
    public FlightRecorderClient() throws InstanceNotFoundException, IOException {
        // The no-argument form registers the bean in the platform server only when the recorder is
        // active. Otherwise the registration check in the other constructor throws
        // InstanceNotFoundException.
        this(platformServer());
    }

    public FlightRecorderClient(MBeanServerConnection server) throws InstanceNotFoundException, IOException {
        this.server = server;
        try {
            // The name is a constant, so the JMException here is turned into an unchecked
            // IllegalStateException rather than declared.
            this.name = new ObjectName(FlightRecorder.MBEAN_NAME);
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
        if (!server.isRegistered(name))
            throw new InstanceNotFoundException(FlightRecorder.MBEAN_NAME);
    }

    private static MBeanServer platformServer() throws IOException {
        MBeanServer s = ManagementFactory.getPlatformMBeanServer();
        if (FlightRecorder.isActive()) {
            try {
                // registerWithMBeanServer ignores an existing registration, so creating several
                // clients does not fail here. Other JMX failures become IOException.
                FlightRecorder.registerWithMBeanServer(s);
            } catch (JMException e) {
                throw new IOException(e);
            }
        }
        return s;
    }

    public void enableDefaultRecording() throws InstanceNotFoundException, IOException {
        invoke("enableDefaultRecording", new Object[0], new String[0]);
    }

    public FlightRecordingClient createRecordingObject(String recordingName) throws InstanceNotFoundException, IOException {
        // The bean returns the new recording's id as a boxed Long, which is unboxed here.
        long id = (Long) invoke("createRecording", new Object[] { recordingName }, new String[] { String.class.getName() });
        return new FlightRecordingClient(this, id);
    }

    public List<FlightRecordingClient> getRecordingObjects() throws InstanceNotFoundException, IOException {
        long[] ids;
        try {
            ids = (long[]) server.getAttribute(name, "RecordingIds");
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (JMException e) {
            throw new IOException(e);
        }
        List<FlightRecordingClient> res = new ArrayList<FlightRecordingClient>();
        for (long id : ids)
            res.add(new FlightRecordingClient(this, id));
        return res;
    }

    /**
     * For operations on the recorder as a whole, a NoSuchRecordingException is folded into
     * IOException, which keeps it out of their signatures.
     */
    private Object invoke(String op, Object[] params, String[] signature) throws InstanceNotFoundException, IOException {
        try {
            return call(op, params, signature);
        } catch (NoSuchRecordingException e) {
            throw new IOException(e);
        }
    }

    /** Invokes an operation of the bean, passing on what the bean threw. */
    Object call(String op, Object[] params, String[] signature)
            throws InstanceNotFoundException, IOException, NoSuchRecordingException {
        try {
            return server.invoke(name, op, params, signature);
        } catch (MBeanException e) {
            if (e.getTargetException() instanceof NoSuchRecordingException)
                throw (NoSuchRecordingException) e.getTargetException();
            if (e.getTargetException() instanceof IOException)
                throw (IOException) e.getTargetException();
            throw new IOException(e.getTargetException());
        } catch (RuntimeMBeanException e) {
            // RuntimeMBeanException carries a runtime exception from the bean, which is rethrown
            // unwrapped.
            throw e.getTargetException();
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (JMException e) {
            throw new IOException(e);
        }
    }
}
