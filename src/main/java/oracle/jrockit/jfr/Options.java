package oracle.jrockit.jfr;

import java.util.List;

/**
 * The flight recorder's options, as the VM was started with them.
 */
public interface Options {
    boolean defaultRecording();

    /** The repository directory, or null for a new one under java.io.tmpdir. */
    String repository();

    /** Names of shipped settings sets, or settings file paths, for the default settings. */
    List<String> settingsFiles();

    int globalBufferSize();

    long maxChunkSize();

    int numGlobalBuffers();

    int threadBufferSize();

    /** Milliseconds, 0 for no limit. */
    long defaultRecordingMaxAge();

    /** Bytes, 0 for no limit. */
    long defaultRecordingMaxSize();

    boolean defaultRecordingToDisk();
}
