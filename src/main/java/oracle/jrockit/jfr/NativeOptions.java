/*
 * Holds the settings for a flight recorder as an immutable value, where each getter returns a
 * field fixed at construction. Both constructors are private, so ordinary Java code outside this
 * class cannot call them. The no-argument form supplies defaults, and the full form stores each
 * argument as given except the settings-file array. That array is turned into a list so that
 * settingsFiles() never returns null.
 */
package oracle.jrockit.jfr;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class NativeOptions implements Options {

    private final String repository;
    private final List<String> settings;
    private final boolean defaultRecording;
    private final long maxChunkSize;
    private final int globalBufferSize;
    private final int threadBufferSize;
    private final int numGlobalBuffers;
    private final boolean defaultRecordingToDisk;
    private final long defaultRecordingMaxAge;
    private final long defaultRecordingMaxSize;

    private NativeOptions() {
        // Defaults: no repository, no settings files, default recording enabled but not written to
        // disk, and zero for every size, buffer count and age limit.
        this(null, new String[0], true, 0, 0, 0, 0, false, 0, 0);
    }

    private NativeOptions(String repository, String[] settings, boolean defaultRecording, long maxChunkSize, int globalBufferSize, int threadBufferSize, int numGlobalBuffers, boolean defaultRecordingToDisk, long defaultRecordingMaxAge, long defaultRecordingMaxSize) {
        List<String> settingsList;
        // Arrays.asList wraps the caller's array instead of copying it, so later writes to that
        // array show through settingsFiles(). The list is fixed-size, so add and remove throw. A
        // null array becomes an immutable empty list.
        if (settings != null) {
            settingsList = Arrays.asList(settings);
        } else {
            settingsList = Collections.emptyList();
        }
        this.repository = repository;
        this.settings = settingsList;
        this.defaultRecording = defaultRecording;
        this.maxChunkSize = maxChunkSize;
        this.globalBufferSize = globalBufferSize;
        this.threadBufferSize = threadBufferSize;
        this.numGlobalBuffers = numGlobalBuffers;
        this.defaultRecordingToDisk = defaultRecordingToDisk;
        this.defaultRecordingMaxAge = defaultRecordingMaxAge;
        this.defaultRecordingMaxSize = defaultRecordingMaxSize;
    }

    @Override
    public boolean defaultRecording() {
        return defaultRecording;
    }

    @Override
    public String repository() {
        return repository;
    }

    @Override
    public List<String> settingsFiles() {
        return settings;
    }

    @Override
    public int globalBufferSize() {
        return globalBufferSize;
    }

    @Override
    public long maxChunkSize() {
        return maxChunkSize;
    }

    @Override
    public int numGlobalBuffers() {
        return numGlobalBuffers;
    }

    @Override
    public int threadBufferSize() {
        return threadBufferSize;
    }

    @Override
    public long defaultRecordingMaxAge() {
        return defaultRecordingMaxAge;
    }

    @Override
    public long defaultRecordingMaxSize() {
        return defaultRecordingMaxSize;
    }

    @Override
    public boolean defaultRecordingToDisk() {
        return defaultRecordingToDisk;
    }
}
