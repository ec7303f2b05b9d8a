/*
 * Abstracts heap dumping and VM option access over internal HotSpot management classes, with
 * getHSBridge choosing an implementation by which of those classes the running platform provides.
 */
package oracle.jrockit.management;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import sun.management.VMManagement;

abstract class HSBridge {
   abstract void dumpHeap(String outputFile, boolean live) throws IOException, UnsupportedOperationException;

   abstract List<CompositeData> getDiagnosticOptions() throws UnsupportedOperationException;

   abstract CompositeData getVMOption(String name) throws UnsupportedOperationException;

   abstract void setVMOption(String name, String value) throws UnsupportedOperationException;

   static HSBridge getHSBridge(VMManagement vmm) throws InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, OpenDataException {
      try {
         // Loaded through the bootstrap loader without initialization; if it is absent, the
         // HotspotRuntime route is used, and if that class is absent too its
         // ClassNotFoundException reaches the caller.
         Class<?> c = Class.forName("com.sun.management.internal.HotSpotDiagnostic", false, null);
         return new HSBridge60(c);
      } catch (ClassNotFoundException e) {
         return new HSBridge50(vmm, Class.forName("sun.management.HotspotRuntime", false, null));
      }
   }
}
