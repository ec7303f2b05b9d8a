package oracle.jrockit.jfr.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import oracle.jrockit.jfr.events.EventDescriptor;
import oracle.jrockit.json.JSONElement;
import oracle.jrockit.json.JSONMember;

/**
 * A set of event settings, at most one per event id.
 * <p>Settings files are JSON: an object whose "events" member maps an event's path (or its whole
 * URI) to its setting, with the members "enabled", "stacktrace", "threshold" (nanoseconds) and
 * "period" (milliseconds); a member left out is off or 0.</p>
 */
public final class EventSettings {
    /**
     * Keyed by id in a TreeMap, so settings are listed in ascending id order and a later put for
     * an id replaces the earlier one.
     */
    private final Map<Integer, EventSetting> settings = new TreeMap<Integer, EventSetting>();

    public synchronized Collection<EventSetting> getSettings() {
        // The copy is taken under the lock, so callers can iterate over it while others put.
        return Collections.unmodifiableList(new ArrayList<EventSetting>(settings.values()));
    }

    public synchronized EventSetting get(int id) {
        return settings.get(id);
    }

    public synchronized void put(EventSetting s) {
        settings.put(s.getId(), s);
    }

    /** Adds the other set's settings, which replace those of the same events. */
    public void putAll(EventSettings other) {
        // Not atomic: the other set is copied first, then put one setting at a time, so a reader
        // may see only part of it. Putting a set into itself works because of the copy.
        for (EventSetting s : other.getSettings())
            put(s);
    }

    public List<CompositeData> toCompositeData() throws OpenDataException {
        List<CompositeData> res = new ArrayList<CompositeData>();
        for (EventSetting s : getSettings())
            res.add(s.toCompositeData());
        return res;
    }

    /**
     * The settings of a settings file for the given events; entries for events that are not
     * there are left out.
     */
    public static EventSettings parse(JSONElement json, Collection<? extends EventDescriptor> events) {
        EventSettings res = new EventSettings();
        JSONMember member = json.member("events");
        // A missing, null or non-object "events" member is an error; an empty object gives an
        // empty set.
        if (member == null || member.getValue() == null || !member.getValue().isObject())
            throw new IllegalArgumentException("A settings file needs an \"events\" object");
        JSONElement all = member.getValue();
        for (EventDescriptor d : events) {
            // A member named by the path wins over one named by the URI. If that member's value is
            // null, the event is skipped and the URI is not tried.
            JSONMember m = all.member(d.getPath());
            if (m == null)
                m = all.member(d.getURI().toString());
            if (m == null || m.getValue() == null)
                continue;
            JSONElement e = m.getValue();
            // A setting is made for every matched event, whether enabled or not, so a file can
            // switch events off.
            res.put(new EventSetting(d.getId(), flag(e, "enabled"), flag(e, "stacktrace"), number(e, "threshold"),
                    number(e, "period")));
        }
        return res;
    }

    private static boolean flag(JSONElement e, String name) {
        JSONMember m = e.member(name);
        // Absent or null reads as false.
        return m != null && m.getValue() != null && m.getValue().booleanValue();
    }

    private static long number(JSONElement e, String name) {
        JSONMember m = e.member(name);
        // Absent or null reads as 0.
        return m != null && m.getValue() != null ? m.getValue().longValue() : 0;
    }
}
