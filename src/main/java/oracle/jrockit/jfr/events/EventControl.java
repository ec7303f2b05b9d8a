package oracle.jrockit.jfr.events;

import oracle.jrockit.jfr.settings.EventSetting;

/**
 * Switches an event on or off, with its threshold, period and stack traces, in the engine.
 */
public interface EventControl {
    EventDescriptor getDescriptor();

    /**
     * Applies all of the setting's values at once: on or off, stack traces, threshold and period.
     */
    void apply(EventSetting setting);
}
