/*
 * Exposes the flight recorder over JMX by delegating each call to the VM's JFRImpl. Each
 * per-recording method first resolves the id with JFRImpl.getRecording, which throws
 * NoSuchRecordingException for an unknown or closed id before anything changes. The bean holds no
 * state of its own beyond the recorder.
 */
package oracle.jrockit.jfr;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.management.openmbean.CompositeData;

import com.oracle.jrockit.jfr.management.FlightRecorderMBean;
import com.oracle.jrockit.jfr.management.NoSuchRecordingException;

import oracle.jrockit.jfr.settings.EventSetting;

/**
 * The flight recorder's management bean over this VM's flight recorder.
 */
public final class FlightRecorderBean implements FlightRecorderMBean {
    private final JFRImpl jfr;

    public FlightRecorderBean(JFR jfr) {
        // The cast requires the recorder to be a JFRImpl; any other JFR subclass fails here with
        // ClassCastException.
        this.jfr = (JFRImpl) jfr;
    }

    public long[] getRecordingIds() {
        // getRecordings returns a copy in creation order, so the ids come out oldest first.
        List<Recording> l = jfr.getRecordings();
        long[] ids = new long[l.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = l.get(i).getId();
        return ids;
    }

    /**
     * Does nothing new if a recording named "default" is already running.
     */
    public void enableDefaultRecording() {
        jfr.enableDefaultRecording();
    }

    public long createRecording(String name) {
        // A null name becomes "Recording <id>".
        return jfr.createRecording(name).getId();
    }

    public String getRecordingName(long id) throws NoSuchRecordingException {
        return jfr.getRecording(id).getName();
    }

    public void addEventDefaults(long id, List<CompositeData> settings) throws NoSuchRecordingException {
        Recording r = jfr.getRecording(id);
        // The new settings reach the event controls only at the next applySettings, which runs
        // when a producer is added or a recording starts or stops.
        for (CompositeData d : settings)
            r.getEventSettings().put(EventSetting.from(d));
    }

    public void setDuration(long id, long millis) throws NoSuchRecordingException {
        jfr.getRecording(id).setDuration(millis);
    }

    public void setDestination(long id, String file) throws NoSuchRecordingException {
        jfr.getRecording(id).setDestination(file);
    }

    public void setDestinationCompressed(long id, boolean compressed) throws NoSuchRecordingException {
        jfr.getRecording(id).setDestinationCompressed(compressed);
    }

    public void setMaxAge(long id, long millis) throws NoSuchRecordingException {
        jfr.getRecording(id).setMaxAge(millis);
    }

    public void setMaxSize(long id, long bytes) throws NoSuchRecordingException {
        jfr.getRecording(id).setMaxSize(bytes);
    }

    public void setStartTime(long id, Date start) throws NoSuchRecordingException {
        jfr.getRecording(id).setStartTime(start);
    }

    public void start(long id) throws NoSuchRecordingException {
        jfr.getRecording(id).start();
    }

    public void stop(long id) throws NoSuchRecordingException, IOException {
        jfr.getRecording(id).stop();
    }

    public void close(long id) throws NoSuchRecordingException, IOException {
        // Stops the recording, writing its destination, then removes it; later calls with this id
        // throw.
        jfr.getRecording(id).close();
    }

    public void copyTo(long id, String file, boolean compressed) throws NoSuchRecordingException, IOException {
        jfr.getRecording(id).copyTo(file, compressed);
    }

    public long cloneRecording(long id, String name, boolean stop) throws NoSuchRecordingException {
        // The copy is stopped when stop is true or the source is not running; otherwise it keeps
        // running.
        return jfr.cloneRecording(jfr.getRecording(id), name, stop).getId();
    }
}
