/*
 * Callbacks for when a recording starts, begins stopping, and has stopped.
 */
package oracle.jrockit.jfr;

public interface RecordingObserver {

    void started(Recording recording);

    void stopping(Recording recording);
    
    void stopped(Recording recording);
}
