/*
 * Reads VM flags by reflection from an internal HotSpot runtime object, while heap dumps and flag
 * writes go through JRockit diagnostic commands. Flags are returned as CompositeData with two
 * string items, name and value, and a flag that does not exist maps to null.
 */
package oracle.jrockit.management;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import sun.management.Flag;
import sun.management.VMManagement;

class HSBridge50 extends HSBridge {
   private final Object hsRuntime;
   private final CompositeType flagType;
   private final Method getInternalFlags;
   private final Method getFlag;

   /**
    * c must declare a constructor taking VMManagement; any reflection failure here propagates to
    * getHSBridge's caller.
    */
   HSBridge50(VMManagement vmm, Class<?> c) throws InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, OpenDataException {

      Constructor<?> cc = c.getDeclaredConstructor(VMManagement.class);
      cc.setAccessible(true);
      this.hsRuntime = cc.newInstance(vmm);
      this.getInternalFlags = c.getMethod("getInternalFlags");
      this.getInternalFlags.setAccessible(true);
      this.getFlag = c.getMethod("getFlag", String.class);
      this.getFlag.setAccessible(true);
      String[] openNames = new String[]{"name", "value"};
      this.flagType = new CompositeType("VMFlag", "JVM Flag", openNames, new String[]{"Name", "Value"}, new OpenType[]{SimpleType.STRING, SimpleType.STRING});
   }

   void dumpHeap(String outputFile, boolean live) throws IOException, UnsupportedOperationException {
      com.bea.jvm.DiagnosticCommand.getDiagnosticCommand().executeDefault("hprofdump", "filename=" + quoted(outputFile));
   }

   /**
    * Wraps the argument in double quotes for the command line. String.valueOf turns null into the
    * text null, any embedded double quote is rejected with IllegalArgumentException, and a.hprof
    * becomes "a.hprof".
    */
   private static String quoted(String s) {
      String v = String.valueOf(s);
      if(v.indexOf('"') >= 0) {
         throw new IllegalArgumentException("Argument must not contain a double quote: " + v);
      }
      return "\"" + v + "\"";
   }

   private CompositeData toCompositeData(Flag f) throws OpenDataException {
      // The value goes through String.valueOf, so a null flag value becomes the text null.
      return f == null?null:new CompositeDataSupport(this.flagType, new String[]{"name", "value"}, new Object[]{f.getName(), String.valueOf(f.getValue())});
   }

   List<CompositeData> getDiagnosticOptions() {
      try {
         List<Flag> flags = (List)this.getInternalFlags.invoke(this.hsRuntime);
         List<CompositeData> res = new ArrayList<CompositeData>();
         Iterator<Flag> iterator = flags.iterator();

         while(iterator.hasNext()) {
            Flag f = iterator.next();
            // Only writeable flags are listed; read-only ones are skipped.
            if(f.isWriteable()) {
               res.add(this.toCompositeData(f));
            }
         }

         return res;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   CompositeData getVMOption(String name) {
      try {
         return this.toCompositeData((Flag)this.getFlag.invoke(this.hsRuntime, name));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   void setVMOption(String name, String value) throws UnsupportedOperationException {
      // Unknown names are rejected before any command runs; for name X and value 1 the command
      // argument is flag=X value="1".
      if(this.getVMOption(name) == null) {
         throw new IllegalArgumentException("VM option " + name + " does not exist");
      }
      com.bea.jvm.DiagnosticCommand.getDiagnosticCommand().executeDefault("set_vmflag", "flag=" + name + " value=" + quoted(value));
   }
}
