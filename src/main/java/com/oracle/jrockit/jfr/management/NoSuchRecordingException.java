package com.oracle.jrockit.jfr.management;

/**
 * Thrown when the flight recorder has no recording of the given id or name.
 */
public class NoSuchRecordingException extends Exception {
    /**
     * Fixed, so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public NoSuchRecordingException(String message) {
        super(message);
    }
}
