/*
 * Receives garbage collection events through onGarbageCollection, one call per event.
 */
package com.bea.jvm.event;

import java.util.EventListener;

public interface GarbageCollectionListener extends EventListener {
  void onGarbageCollection(GarbageCollectionEvent event);
}
