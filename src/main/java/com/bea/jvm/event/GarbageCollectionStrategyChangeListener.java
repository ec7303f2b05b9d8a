/*
 * Receives garbage collection strategy changes, one onGarbageCollectionStrategyChange call each.
 */
package com.bea.jvm.event;

import java.util.EventListener;

public interface GarbageCollectionStrategyChangeListener extends EventListener {
  void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event);
}
