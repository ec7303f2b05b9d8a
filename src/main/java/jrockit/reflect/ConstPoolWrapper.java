/*
 * Holds a class with its constant-pool bytes; a native method runs at finalization.
 */
package jrockit.reflect;

class ConstPoolWrapper {
  private final Class clazz;
  private final byte[] constpool;
  
  private ConstPoolWrapper(Class clazz, byte[] constpool) {
    this.clazz = clazz;
    this.constpool = constpool;
  }
  
  @Override
  protected native void finalize();
}
