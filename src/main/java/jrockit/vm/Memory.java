/*
 * Gives VM code raw, typed reads and writes into Java objects and native memory, plus atomic,
 * byte-order, array-layout and direct-memory helpers. Each typed access comes in two forms: an
 * object base plus a byte offset, or an absolute address plus an offset. The one-argument forms
 * pass offset 0. The volatile wrappers place barriers around plain accesses, and swap builds an
 * atomic exchange out of cas. The layout helpers fix a 16-byte array header that getArrayData and
 * getArrayLength rely on. Direct-buffer reservations are counted under the class lock against a
 * limit that is read once from a VM property.
 */
package jrockit.vm;

import jrockit.annotations.ForceInline;

public final class Memory {

  /**
   * A negative value means the limit has not been loaded yet. The first call to
   * reserveDirectMemory replaces it with the jrockit.directmemory.max property, or with
   * Long.MAX_VALUE when that property is absent.
   */
  private static volatile long maxDirectMemory = -1;

  // How much memory (in bytes) we have reserved so far for direct buffers.
  private static volatile long reservedDirectMemory = 0;

  // Various constants for common datatypes
  // ======================================

  public static final int BYTES_INT       = 4;
  public static final int BYTES_FLOAT     = 4;
  public static final int BYTES_DOUBLE    = 8;
  public static final int BYTES_LONG      = 8;
  public static final int BYTES_SHORT     = 2;
  public static final int BYTES_CHAR      = 2;
  public static final int BYTES_BYTE      = 1;
  public static final int BYTES_BOOLEAN   = 1;
  /**
   * Addresses are taken to be 8 bytes wide, and addressSize returns this constant.
   */
  public static final int BYTES_ADDRESS   = 8;

  // Size in bytes of an object reference.
  private static int BYTES_OBJECTREF;


  /**
   * Only static members exist, and the private constructor keeps callers from creating instances.
   */
  private Memory() {
  }

  // Get methods
  public static native Object getObject (Object base, long offset);
  public static native long getAddress (Object base, long offset);
  public static native long getLong    (Object base, long offset);
  public static native int getInt     (Object base, long offset);
  public static native short getShort   (Object base, long offset);
  public static native char getChar    (Object base, long offset);
  public static native byte getByte    (Object base, long offset);
  public static native int getUnsignedByte (Object base, long offset); // Zero extended when loaded.
  public static native boolean getBoolean (Object base, long offset);
  public static native double getDouble  (Object base, long offset);
  public static native float getFloat   (Object base, long offset);

  /**
   * These overloads treat the first argument as a raw address rather than an object base, and they
   * access the memory at address plus offset.
   */
  public static native Object getObject (long address, long offset);
  public static native long getAddress (long address, long offset);
  public static native long getLong    (long address, long offset);
  public static native int getInt     (long address, long offset);
  public static native short getShort   (long address, long offset);
  public static native char getChar    (long address, long offset);
  public static native byte getByte    (long address, long offset);
  public static native int getUByte    (long address, long offset); // Zero extended when loaded.
  public static native boolean getBoolean (long address, long offset);
  public static native double getDouble  (long address, long offset);
  public static native float getFloat   (long address, long offset);

  /**
   * The one-argument forms access the address itself by passing offset 0 to the two-argument
   * native.
   */
  public static Object getObject  (long address) { return getObject (address, 0); }
  public static long getAddress (long address) { return getAddress(address, 0); }
  public static long getLong    (long address) { return getLong(address, 0); }
  public static int getInt     (long address) { return getInt(address, 0); }
  public static short getShort   (long address) { return getShort(address, 0); }
  public static char getChar    (long address) { return getChar(address, 0); }
  public static byte getByte    (long address) { return getByte (address, 0); }
  public static boolean getBoolean (long address) { return getBoolean(address, 0); }
  public static double getDouble  (long address) { return getDouble(address, 0); }
  public static float getFloat   (long address) { return getFloat(address, 0); }

  // Set methods
  public static native void setObject  (Object base, long offset, Object value);
  public static native void setObject  (Class base, long offset, Object value);
  public static native void setAddress (Object base, long offset, long value);
  public static native void setLong    (Object base, long offset, long value);
  public static native void setInt     (Object base, long offset, int value);
  public static native void setShort   (Object base, long offset, short value);
  public static native void setChar    (Object base, long offset, char value);
  public static native void setByte    (Object base, long offset, byte value);
  public static native void setBoolean (Object base, long offset, boolean value);
  public static native void setDouble  (Object base, long offset, double value);
  public static native void setFloat   (Object base, long offset, float value);

  public static native void setObject  (long address, long offset, Object value);
  public static native void setAddress (long address, long offset, long value);
  public static native void setAddress (long address, long offset, Object value);
  public static native void setLong    (long address, long offset, long value);
  public static native void setInt     (long address, long offset, int value);
  public static native void setShort   (long address, long offset, short value);
  public static native void setChar    (long address, long offset, char value);
  public static native void setByte    (long address, long offset, byte value);
  public static native void setBoolean (long address, long offset, boolean value);
  public static native void setDouble  (long address, long offset, double value);
  public static native void setFloat   (long address, long offset, float value);

  public static void setObject  (long address, Object value) { setObject (address, 0, value); }
  public static void setAddress (long address, long value) { setAddress(address, 0, value); }
  public static void setLong    (long address, long value) { setLong(address, 0, value); }
  public static void setInt     (long address, int value) { setInt(address, 0, value); }
  public static void setShort   (long address, short value) { setShort(address, 0, value); }
  public static void setChar    (long address, char value) { setChar(address, 0, value); }
  public static void setByte    (long address, byte value) { setByte(address, 0, value); }
  public static void setBoolean (long address, boolean value) { setBoolean(address, 0, value); }
  public static void setDouble  (long address, double value) { setDouble(address, 0, value); }
  public static void setFloat   (long address, float value) { setFloat(address, 0, value); }

  // Methods for reading and writing volatile fields.

  public static void setBooleanVolatile(Object base, long offset, boolean value){
    // Each set...Volatile method stores first and then issues a full barrier, so later memory
    // operations cannot move ahead of the store.
    setBoolean(base, offset, value);
    Intrinsics.membarFull();
  }

  /**
   * There is no Class overload of setBoolean, so this call resolves to the Object-base setter with
   * the Class as base. The same holds for every primitive Class variant below.
   */
  public static void setBooleanVolatile(Class base, long offset, boolean value){
    setBoolean(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setBooleanVolatile(long staticAddress, boolean value){
    // The int literal 0 widens to long without boxing, so the (long address, long offset) overload
    // is chosen and the access lands at the absolute address staticAddress.
    setBoolean(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static boolean getBooleanVolatile(Object base, long offset){
    // Each get...Volatile method issues an acquire barrier and then performs the plain load.
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getBoolean(base, offset);
  }

  public static boolean getBooleanVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getBoolean(0,staticAddress);
  }

  public static void setByteVolatile(Object base, long offset, byte value){
    setByte(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setByteVolatile(Class base, long offset, byte value){
    setByte(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setByteVolatile(long staticAddress, byte value){
    setByte(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static byte getByteVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getByte(base, offset);
  }

  public static byte getByteVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getByte(0,staticAddress);
  }

  public static void setCharVolatile(Object base, long offset, char value){
    setChar(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setCharVolatile(Class base, long offset, char value){
    setChar(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setCharVolatile(long staticAddress, char value){
    setChar(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static char getCharVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getChar(base, offset);
  }

  public static char getCharVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getChar(0,staticAddress);
  }

  public static void setShortVolatile(Object base, long offset, short value){
    setShort(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setShortVolatile(Class base, long offset, short value){
    setShort(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setShortVolatile(long staticAddress, short value){
    setShort(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static short getShortVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getShort(base, offset);
  }

  public static short getShortVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getShort(0,staticAddress);
  }

  public static void setIntVolatile(Object base, long offset, int value){
    setInt(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setIntVolatile(Class base, long offset, int value){
    setInt(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setIntVolatile(long staticAddress, int value){
    setInt(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static int getIntVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getInt(base, offset);
  }

  public static int getIntVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getInt(0,staticAddress);
  }

  public static void setFloatVolatile(Object base, long offset, float value){
    setFloat(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setFloatVolatile(Class base, long offset, float value){
    setFloat(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setFloatVolatile(long staticAddress, float value){
    setFloat(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static float getFloatVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getFloat(base, offset);
  }

  public static float getFloatVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getFloat(0,staticAddress);
  }

  public static void setDoubleVolatile(Object base, long offset, double value){
    setDouble(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setDoubleVolatile(Class base, long offset, double value){
    setDouble(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setDoubleVolatile(long staticAddress, double value){
    setDouble(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static double getDoubleVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getDouble(base, offset);
  }

  public static double getDoubleVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getDouble(0,staticAddress);
  }

  public static void setObjectVolatile(Object base, long offset, Object value){
    setObject(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setObjectVolatile(Class base, long offset, Object value){
    // Unlike the primitive variants, this call reaches a separate native, setObject(Class, long,
    // Object).
    setObject(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setObjectVolatile(long staticAddress, Object value){
    setObject(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static Object getObjectVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getObject(base, offset);
  }

  public static Object getObjectVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getObject(0,staticAddress);
  }

  public static void setLongVolatile(Object base, long offset, long value){
    setLong(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setLongVolatile(Class base, long offset, long value){
    setLong(base, offset, value);
    Intrinsics.membarFull();
  }

  public static void setLongVolatile(long staticAddress, long value){
    setLong(0,staticAddress, value);
    Intrinsics.membarFull();
  }

  public static long getLongVolatile(Object base, long offset){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getLong(base, offset);
  }

  public static long getLongVolatile(long staticAddress){
    Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
    return getLong(0,staticAddress);
  }

  // Atomic compare-and-swap: stores newvalue if the field holds oldvalue and
  // returns the value the field held before the operation.
  public static native long    cas (       Object o, long offset, long oldvalue, long newvalue);
  public static native int     cas (       Object o, long offset, int oldvalue, int newvalue);
  public static native short   cas (       Object o, long offset, short oldvalue, short newvalue);
  public static native byte    cas (       Object o, long offset, byte oldvalue, byte newvalue);
  public static native Object  cas (       Object o, long offset, Object oldvalue, Object newvalue);
  /**
   * The address forms apply the same compare-and-swap to the memory at addr plus offset. A caller
   * detects success by comparing the returned value with oldvalue.
   */
  public static native long    cas (       long addr, long offset, long oldvalue, long newvalue);
  public static native int     cas (       long addr, long offset, int oldvalue, int newvalue);
  public static native short   cas (       long addr, long offset, short oldvalue, short newvalue);
  public static native byte    cas (       long addr, long offset, byte oldvalue, byte newvalue);
  public static native Object  cas (       long addr, long offset, Object oldvalue, Object newvalue);

  // Method to atomically swap a value in memory. This is done by performing a cas.
  public static long swap(Object base, long offset, long newvalue){
    long oldval;

    do {
      // If another thread writes between this read and the cas, the cas returns some value other
      // than oldval and the loop reads again. The loop exits only after the exchange has happened
      // against the value just read, and that value is returned.
      oldval = getLong(base, offset);
    } while (cas(base,offset, oldval, newvalue) != oldval);

    return oldval;
  }

  // Method to atomically swap a value in memory. This is done by performing a cas.
  public static int swap(Object base, long offset, int newvalue){
    int oldval;

    do {
      oldval = getInt(base,offset);
    } while (cas(base,offset, oldval, newvalue) != oldval);

    return oldval;
  }


  // Returns the address of element idx in the given array.
  public static long getArrayData( long[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(8L*idx));}
  /**
   * Element idx lies past the 16-byte array header, at idx times the element size. For an int[] at
   * address A, idx 3 gives A + 16 + 12 = A + 28. No bounds check is made, so callers must keep idx
   * inside the array.
   */
  public static long getArrayData( int[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(4L*idx));}
  public static long getArrayData( short[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(2L*idx));}
  public static long getArrayData( char[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(2L*idx));}
  public static long getArrayData( byte[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(1L*idx));}
  public static long getArrayData( boolean[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(1L*idx));}
  public static long getArrayData( double[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(8L*idx));}
  public static long getArrayData( float[] array, long idx ){ return (objectAsAddress(array)+arrayHeaderSize()+(4L*idx));}


  // Byte order set methods

  public static native int bswap (int value);
  public static native short bswap (short value);
  public static native char bswap (char value);
  public static native long bswap (long value);

  /**
   * The float is reinterpreted as its raw int bits, those four bytes are swapped with the int
   * bswap, and the result is reinterpreted as a float.
   */
  public static float bswap(float value) {
    return Float.intBitsToFloat(bswap(Float.floatToRawIntBits(value)));
  }

  public static double bswap(double value) {
    return Double.longBitsToDouble(bswap(Double.doubleToRawLongBits(value)));
  }

  // Named after the common network functions ntoh and hton; these always
  // swap the byte order.
  public static int ntoh (int value) {
    return bswap(value);
  }
  public static short ntoh (short value) {
    return bswap(value);
  }
  public static char ntoh (char value) {
    return bswap(value);
  }
  public static long ntoh (long value) {
    return bswap(value);
  }
  public static int hton (int value) {
    return bswap(value);
  }
  public static short hton (short value) {
    return bswap(value);
  }
  public static char hton (char value) {
    return bswap(value);
  }
  public static long hton (long value) {
    return bswap(value);
  }

  // Methods for doing big-endian byte/float, byte/double conversions of arrays
  // without creating intermediate objects.
  public static void bytesToFloats(byte values[], int off, float dest[], int destOff, int len) {
    // len counts floats, so 4*len bytes are read from values starting at off, with the first byte
    // as the most significant.
    for (int i=destOff, e=destOff+len; i<e; i++) {
      // Each byte is sign-extended to int before shifting, so the mask keeps only its own 8 bits.
      // Byte 0x80 shifted by 16 is 0xFF800000 before masking and 0x00800000 after. Bytes 3F 80 00
      // 00 give the bits 0x3F800000, which is 1.0f.
      dest[i] = Float.intBitsToFloat(
                values[off+0]<<24 & (255<<24)|
                values[off+1]<<16 & (255<<16)|
                values[off+2]<<8  & (255<<8) |
                values[off+3]<<0  & (255<<0));
      off += 4;
    }
  }
  public static void bytesToDoubles(byte values[], int off, double dest[], int destOff, int len) {
    for (int i=destOff, e=destOff+len; i<e; i++) {
      // Masking with 255L widens each byte to long without sign extension before the shift, so the
      // eight bytes assemble into one big-endian 64-bit pattern.
      dest[i] = Double.longBitsToDouble(
                (values[off+0] & 255L)<<56 |
                (values[off+1] & 255L)<<48 |
                (values[off+2] & 255L)<<40 |
                (values[off+3] & 255L)<<32 |
                (values[off+4] & 255L)<<24 |
                (values[off+5] & 255L)<<16 |
                (values[off+6] & 255L)<<8  |
                (values[off+7] & 255L)<<0);
      off += 8;
    }
  }
  public static void floatsToBytes(float values[], int off, byte dest[], int destOff, int len) {
    int destIdx = destOff;
    // off and len count floats while destOff indexes bytes, so 4*len bytes are written from
    // destOff, most significant first.
    for (int i=off, e=off+len; i<e; i++) {
      // floatToIntBits maps every NaN to one canonical bit pattern, so NaN payloads are not kept.
      // All other values come back unchanged through bytesToFloats.
      int bits = Float.floatToIntBits(values[i]);
      dest[destIdx++] = (byte) ((bits>>24) & 255);
      dest[destIdx++] = (byte) ((bits>>16) & 255);
      dest[destIdx++] = (byte) ((bits>>8)  & 255);
      dest[destIdx++] = (byte) ((bits>>0)  & 255);
    }
  }
  public static void doublesToBytes(double values[], int off, byte dest[], int destOff, int len) {
    int destIdx = destOff;
    for (int i=off, e=off+len; i<e; i++) {
      // doubleToLongBits likewise makes NaN canonical. Each double becomes 8 bytes, so 8*len bytes
      // are written from destOff.
      long bits = Double.doubleToLongBits(values[i]);
      dest[destIdx++] = (byte) ((bits>>56) & 255);
      dest[destIdx++] = (byte) ((bits>>48) & 255);
      dest[destIdx++] = (byte) ((bits>>40) & 255);
      dest[destIdx++] = (byte) ((bits>>32) & 255);
      dest[destIdx++] = (byte) ((bits>>24) & 255);
      dest[destIdx++] = (byte) ((bits>>16) & 255);
      dest[destIdx++] = (byte) ((bits>>8)  & 255);
      dest[destIdx++] = (byte) ((bits>>0)  & 255);
    }
  }

  // The array length is stored at offset 8 of the array object.
  public static int getArrayLength (Object array) {
    // This matches the layout in arrayHeaderSize: an 8-byte base object followed by the int
    // length.
    return getInt(array, 8);
  }

  // We need to have this callback for direct buffers, since those
  // might need to run a JVM GC if the memory we have left isn't
  // sufficient.
  public static void reserveDirectMemory(long size) {
    // The pause after the collection is fixed at 100 ms, and only one retry follows it.
    long sleep = 100L;
    synchronized (Memory.class) {
      // The limit is loaded lazily under the class lock on the first reservation. A malformed
      // property value makes Long.parseLong throw NumberFormatException here.
      if (maxDirectMemory < 0) {
        String maxDirectStr = VM.getProperty("jrockit.directmemory.max");
        if (maxDirectStr == null) {
          maxDirectMemory = Long.MAX_VALUE;
        } else {
          maxDirectMemory = Long.parseLong(maxDirectStr);
        }
      }
      // The code compares size against the remaining room instead of computing reserved + size,
      // which avoids long overflow when the limit is Long.MAX_VALUE. With limit 1000, reserved 900
      // and size 200, the test is 200 <= 100, which is false, so control falls through to the
      // collection.
      if (size <= maxDirectMemory - reservedDirectMemory) {
        reservedDirectMemory += size;
        return;
      }
    }

    // The lock is not held during the collection and the sleep, so other threads can call
    // unreserveDirectMemory and free room before the recheck.
    GC.runNormalGc();
    try {
      Thread.sleep(sleep);
    } catch (InterruptedException ex) {
      // Catching InterruptedException clears the thread's interrupt status, so this restores it
      // before the recheck goes ahead.
      Thread.currentThread().interrupt();
    }

    synchronized (Memory.class) {
      // Only this single recheck is made. If room is still short, the request fails with
      // OutOfMemoryError and nothing is added to the counter.
      if (size > maxDirectMemory - reservedDirectMemory) {
        throw new OutOfMemoryError("Direct buffer memory");
      }
      reservedDirectMemory += size;
    }
  }

  public static void unreserveDirectMemory(long size) {
    synchronized(Memory.class) {
      // The amount is not checked, so the counter stays accurate only if each size equals an
      // amount reserved earlier.
      reservedDirectMemory -= size;
    }
  }

  public static long getReservedDirectMemory() {
    // The counter is read without the lock, and the volatile field returns the most recently
    // written value.
    return reservedDirectMemory;
  }

  private static native long allocateMemoryInternal(long size);

  // Allocation and free of native pointers
  public static long allocateMemory(long size) {
    long address = allocateMemoryInternal(size);
    // A zero address counts as allocation failure and becomes an OutOfMemoryError with no message,
    // so callers never receive 0.
    if (address == 0)
      throw new OutOfMemoryError();

    return address;
  }

  public static native long reallocateMemory(long addr, long size);
  public static native void freeMemory(long addr);
  public static native void copyMemory (long srcAddress, long tgtAddress, long size);
  public static native void setMemory (long addr, int i, long size);
  public native static int pageSize();

  // The fundamental sizes of specific fields.
  public final static int addressSize() { return Memory.BYTES_ADDRESS; }
  public final static int objectHeaderSize() { return 8; }
  public final static int baseObjectSize() { return 8; }
  /**
   * 8 + 4 + 4 = 16 bytes: the base object, the int length at offset 8 that getArrayLength reads,
   * and one more int-sized slot before element 0.
   */
  public final static int arrayHeaderSize() { return (baseObjectSize() + BYTES_INT + BYTES_INT); }
   // Returns the size in bytes of object references in this jvm.
  public final static int objectRefSize() { return BYTES_OBJECTREF; }

  public static native Object getLockToken (Object obj, int mode);

  public static native Object getObjectFromToken (Object obj);

  public static native long objectAsAddress(Object obj);

  // Returns the identity hash code of an object, or 0 for null.
  public static int identityHashCode ( Object o ){
    return (o!=null) ? Locks.getPrimitiveHashCode(o) : 0 ;
  }

  // inner equals methods
  public static native boolean arrayEqualsInner(char [] arr1, char [] arr2, int len);
  public static native boolean arrayEqualsInner(byte [] arr1, byte [] arr2, int len);

  // Compares the contents of two arrays.
  @ForceInline
  public static boolean arrayEquals(char[] a, char[] a2) {
    if (a==a2) return true; // Same array (or both null)
    if (a==null || a2==null) return false;

    int ai = a.length;        // caching length
    if (ai != a2.length) return false; // Different sizes
    if (ai == 0)         return true;  // 0 size (and the same size)

    // This call is reached only for two distinct non-null arrays of equal nonzero length, and the
    // native compares ai elements of each.
    return arrayEqualsInner(a,a2,ai);
  }

  // Compares the contents of two arrays.
  @ForceInline
  public static boolean arrayEquals(byte[] a, byte[] a2) {
    if (a==a2) return true; // Same array (or both null)
    if (a==null || a2==null) return false;

    int ai = a.length;     // caching length
    if (ai != a2.length) return false; // Different sizes
    if (ai == 0)         return true;  // 0 size (and the same size)

    // The same guards as in the char version leave the native only distinct, non-null,
    // equal-length, nonempty byte arrays.
    return arrayEqualsInner(a,a2,ai);
  }

}
