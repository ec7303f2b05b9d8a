package com.bea.jvm.event;

import java.util.EventListener;

/**
 * Listens for finalizations; the garbage collector offers no such events here.
 */
public interface FinalizationListener extends EventListener {
}
