/*
 * Implements every bridge operation by throwing UnsupportedOperationException with no message, so
 * heap dumps, option listing, lookup and setting all fail the same way.
 */
package oracle.jrockit.management;

import java.io.IOException;
import java.util.List;

import javax.management.openmbean.CompositeData;

class HSBridgeUnsupported extends HSBridge {
   void dumpHeap(String outputFile, boolean live) throws IOException, UnsupportedOperationException {
      throw new UnsupportedOperationException();
   }

   List<CompositeData> getDiagnosticOptions() {
      throw new UnsupportedOperationException();
   }

   CompositeData getVMOption(String name) {
      throw new UnsupportedOperationException();
   }

   void setVMOption(String name, String value) throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
   }
}
