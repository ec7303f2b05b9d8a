/*
 * Receives method compilation events through onMethodCompilation, one call per event.
 */
package com.bea.jvm.event;

import java.util.EventListener;

public interface CompilationListener extends EventListener {
  void onMethodCompilation(CompilationEvent event);
}
