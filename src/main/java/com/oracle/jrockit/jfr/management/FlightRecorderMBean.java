package com.oracle.jrockit.jfr.management;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.management.openmbean.CompositeData;

/**
 * The flight recorder's management interface, registered under
 * com.oracle.jrockit:type=FlightRecorder. Recordings are named by their id.
 */
public interface FlightRecorderMBean {
    /**
     * Ids of the recordings the recorder holds, in creation order; a closed recording is no longer
     * listed.
     */
    long[] getRecordingIds();

    void enableDefaultRecording();

    /**
     * A null name gives "Recording <id>". The new recording starts from the default event settings
     * and is not started.
     */
    long createRecording(String name);

    String getRecordingName(long id) throws NoSuchRecordingException;

    /** Adds event settings, as EventSetting composites, to the recording's. */
    void addEventDefaults(long id, List<CompositeData> settings) throws NoSuchRecordingException;

    void setDuration(long id, long millis) throws NoSuchRecordingException;

    void setDestination(long id, String file) throws NoSuchRecordingException;

    void setDestinationCompressed(long id, boolean compressed) throws NoSuchRecordingException;

    void setMaxAge(long id, long millis) throws NoSuchRecordingException;

    void setMaxSize(long id, long bytes) throws NoSuchRecordingException;

    void setStartTime(long id, Date start) throws NoSuchRecordingException;

    void start(long id) throws NoSuchRecordingException;

    /**
     * Writes the recording to its destination, if one is set. A second stop does nothing.
     */
    void stop(long id) throws NoSuchRecordingException, IOException;

    void close(long id) throws NoSuchRecordingException, IOException;

    void copyTo(long id, String file, boolean compressed) throws NoSuchRecordingException, IOException;

    /** A copy of the recording with its data up to now, stopped or running on; its id. */
    long cloneRecording(long id, String name, boolean stop) throws NoSuchRecordingException;
}
