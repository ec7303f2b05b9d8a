/*
 * Declares the management interface of the garbage collector bean: heap-size, pause-time, nursery,
 * heuristic and strategy attributes, a gc operation, and the notification types and object name
 * the bean uses.
 */
package oracle.jrockit.management;

import java.util.List;

import javax.management.openmbean.CompositeData;

public interface GarbageCollectorMBean {
   /**
    * GarbageCollector sends the first type on strategy changes and the second after each
    * collection, and names itself with MBEAN_NAME.
    */
   String NOTIFICATION_STRATEGY_CHANGED = "oracle.jrockit.management.garbage_collector_strategy_change";
   String NOTIFICATION_EVENT = "oracle.jrockit.management.garbage_collection";
   String MBEAN_NAME = "oracle.jrockit.management:type=GarbageCollector";

   void setHeapSizeLocked(boolean locked) throws SecurityException;

   boolean isHeapSizeLocked();

   void setPauseTimeTarget(long target) throws IllegalAccessException;

   long getPauseTimeTarget();

   long getMinPauseTimeTarget();

   long getMaxPauseTimeTarget();

   void setAllocatedHeapSizeTarget(long heapSize) throws SecurityException;

   long getAllocatedHeapSizeTarget() throws SecurityException;

   long getAllocatedHeapSize();

   long getNurserySize();

   void setNurserySize(long nurserySize);

   String getHeuristic();

   List<CompositeData> getHeuristics();

   String getStrategy();

   void setStrategy(String name);

   void setHeuristic(String name);

   List<CompositeData> getStrategies();

   void gc();
}
