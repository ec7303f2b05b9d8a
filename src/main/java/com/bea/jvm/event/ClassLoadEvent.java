/*
 * Event whose source is the loaded or unloaded Class, tagged CLASS_LOADED or CLASS_UNLOADED; the
 * constructor stores any int without checking it against these.
 */
package com.bea.jvm.event;

import java.util.EventObject;

public class ClassLoadEvent extends EventObject {
  private static final long serialVersionUID = -6614385693010939819L;
  public static final int CLASS_LOADED = 0;
  public static final int CLASS_UNLOADED = 1;
  private int eventType;

  public ClassLoadEvent(Class<?> c, int eventType) {
    super(c);
    this.eventType = eventType;
  }

  public int getEventType() {
    return this.eventType;
  }

  public Class<?> getClassObject() {

     return (Class)getSource();

  }
}
