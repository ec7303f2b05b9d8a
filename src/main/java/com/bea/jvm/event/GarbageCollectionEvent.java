/*
 * Event for one collection by a GarbageCollector, held as source, with a type code and start and
 * end times whose units the class doesn't fix.
 */
package com.bea.jvm.event;

import com.bea.jvm.GarbageCollector;

import java.util.EventObject;

public class GarbageCollectionEvent extends EventObject {
  private static final long serialVersionUID = -427981904747084990L;
  public static final int GC_COLLECTION_MAJOR = 0;
  public static final int GC_COLLECTION_MINOR = 1;
  public static final int GC_COLLECTION_PARTIAL = 2;
  private final int eventType;
  private final long start;
  private final long end;

  /**
   * Sets both times to 0, so a reader can't tell missing timing from a real 0 value.
   */
  public GarbageCollectionEvent(GarbageCollector gc, int eventType) {
    this(gc, eventType, 0L, 0L);
  }

  /**
   * The type is not checked against the GC_COLLECTION_ constants.
   */
  public GarbageCollectionEvent(GarbageCollector gc, int type, long start, long end) {
    super(gc);
    this.eventType = type;
    this.start = start;
    this.end = end;
  }

  public int getEventType() {
    return this.eventType;
  }

  public GarbageCollector getGarbageCollector() {
    return (GarbageCollector)this.getSource();
  }

  public long getStartTime() {
    return this.start;
  }

  public long getEndTime() {
    return this.end;
  }
}
