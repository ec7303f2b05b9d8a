/*
 * Immutable event recording a switch from one GarbageCollectionStrategy to another at a given
 * time, with an arbitrary source object.
 */
package com.bea.jvm.event;

import com.bea.jvm.GarbageCollectionStrategy;

import java.util.EventObject;

public class GarbageCollectionStrategyChangeEvent extends EventObject {
  private static final long serialVersionUID = 1478806282990329667L;
  private final long time;
  private final GarbageCollectionStrategy previous;
  private final GarbageCollectionStrategy next;

  public GarbageCollectionStrategyChangeEvent(Object source, long time, GarbageCollectionStrategy previous, GarbageCollectionStrategy next) {
    super(source);
    this.time = time;
    this.previous = previous;
    this.next = next;
  }

  public long getTime() {
    return this.time;
  }

  public GarbageCollectionStrategy getNext() {
    return this.next;
  }

  public GarbageCollectionStrategy getPrevious() {
    return this.previous;
  }

  /**
   * Uses StringBuilder.append(Object), so null strategies print as "null"; for time 5 the result
   * reads GarbageCollectionStrategyChangeEvent [time=5; previous=(...); next=(...)] with each
   * strategy's toString inside the parentheses. The 160 is only an initial capacity and grows as
   * needed.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(160);
    buf.append("GarbageCollectionStrategyChangeEvent [time=");
    buf.append(this.getTime());
    buf.append("; previous=(");
    buf.append(this.getPrevious());
    buf.append("); next=(");
    buf.append(this.getNext());
    buf.append(")]");
    return buf.toString();
  }
}
