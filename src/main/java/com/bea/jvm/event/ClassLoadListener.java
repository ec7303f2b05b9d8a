/*
 * Receives class-load events through onClassLoad, one call per event.
 */
package com.bea.jvm.event;

import java.util.EventListener;

public interface ClassLoadListener extends EventListener {
  void onClassLoad(ClassLoadEvent event);
}
