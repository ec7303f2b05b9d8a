package oracle.jrockit.jfr.events;

import java.net.URI;

/**
 * An event a producer can write.
 */
public interface EventDescriptor {
    /**
     * The id that settings are keyed by; EventSettings.parse uses it for each matched event.
     */
    int getId();

    /** The event's path, relative to its producer's URI. */
    String getPath();

    /**
     * A settings file may name the event by this full URI instead of its path.
     */
    URI getURI();

    boolean hasStackTrace();

    /** True for events with a start and an end time, which a threshold applies to. */
    boolean isTimed();

    /** True for events the engine takes every period. */
    boolean isRequestable();
}
