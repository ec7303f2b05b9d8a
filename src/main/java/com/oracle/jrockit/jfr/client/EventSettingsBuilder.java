package com.oracle.jrockit.jfr.client;

import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import oracle.jrockit.jfr.settings.EventSettings;

/**
 * Builds event settings for a recording from settings sets; a later set wins for an event both
 * set.
 */
public class EventSettingsBuilder {
    /**
     * A single settings object collects every set added.
     */
    private final EventSettings settings = new EventSettings();

    public void addSettings(EventSettings set) {
        settings.putAll(set);
    }

    /** The settings as the flight recorder's bean takes them. */
    public List<CompositeData> createDefaultSettings() throws OpenDataException {
        return settings.toCompositeData();
    }
}
