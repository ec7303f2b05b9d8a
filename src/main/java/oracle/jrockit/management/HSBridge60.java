/*
 * Forwards heap dumps and VM option calls by reflection to an instance of the newer internal
 * HotSpot diagnostic class. Each option object it returns is converted to CompositeData by that
 * platform's own converter. Failures become RuntimeException, except in dumpHeap, which passes on
 * the dump's own exceptions.
 */
package oracle.jrockit.management;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.CompositeData;

class HSBridge60 extends HSBridge {
   private final Object hsDiagnostics;
   private final Method dumpHeap;
   private final Method getDiagnosticOptions;
   private final Method getVMOption;
   private final Method setVMOption;
   private Method toVMOptionCompositeData;

   /**
    * Needs a public no-argument constructor and the four public methods; a missing method throws
    * NoSuchMethodException to getHSBridge's caller.
    */
   HSBridge60(Class<?> c) throws InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException {
      this.hsDiagnostics = c.newInstance();
      this.dumpHeap = c.getMethod("dumpHeap", String.class, Boolean.TYPE);
      this.getDiagnosticOptions = c.getMethod("getDiagnosticOptions");
      this.getVMOption = c.getMethod("getVMOption", String.class);
      this.setVMOption = c.getMethod("setVMOption", String.class, String.class);
   }

   void dumpHeap(String outputFile, boolean live) throws IOException {
      try {
         this.dumpHeap.invoke(this.hsDiagnostics, outputFile, live);
      } catch (InvocationTargetException e) {
         // The dump's own failure, such as an existing file, passes on as it is.
         if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
         if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
         // Any other cause, such as an Error or a checked exception, is wrapped the same way.
         throw new UnsupportedOperationException(e.getCause());
      } catch (Exception e) {
         // Failures to reach or call the method itself, such as IllegalAccessException, become
         // UnsupportedOperationException.
         throw new UnsupportedOperationException(e);
      }
   }

   private CompositeData toVMOptionCompositeData(Object o) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      if(o == null) {
         return null;
      } else {
         // The converter is looked up once, using the runtime class of the first non-null option,
         // and reused afterwards; null options convert to null without a lookup.
         if(this.toVMOptionCompositeData == null) {
            Class<?> c = Class.forName("com.sun.management.internal.VMOptionCompositeData", false, null);
            this.toVMOptionCompositeData = c.getMethod("toCompositeData", o.getClass());
         }

         return (CompositeData)this.toVMOptionCompositeData.invoke(null, o);
      }
   }

   List<CompositeData> getDiagnosticOptions() {
      ArrayList<CompositeData> l = new ArrayList<CompositeData>();

      try {
         List<?> opts = (List)this.getDiagnosticOptions.invoke(this.hsDiagnostics);
         // An empty list gives an empty result without loading the converter.
         if(opts.size() > 0) {
            Iterator<?> iterator = opts.iterator();

            while(iterator.hasNext()) {
               Object o = iterator.next();
               l.add(this.toVMOptionCompositeData(o));
            }
         }

         return l;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   CompositeData getVMOption(String name) {
      try {
         return this.toVMOptionCompositeData(this.getVMOption.invoke(this.hsDiagnostics, name));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   void setVMOption(String name, String value) {
      try {
         this.setVMOption.invoke(this.hsDiagnostics, name, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
