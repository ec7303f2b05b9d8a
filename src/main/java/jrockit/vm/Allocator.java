/*
 * Allocates objects and arrays for the VM by bumping a next-free pointer inside the current
 * thread's allocation area, read through getTLAInfo. The public entry points turn a Class into a
 * class id, size the request and call allocObjectOrArray. allocObject and allocArray then pass the
 * object to the jvmtiVMObjectAlloc hook or the memleak sampler when those flags are set, and
 * allocObject also registers finalizable objects. Multi-dimensional arrays are built recursively
 * from the outer dimension inward. Requests too large for the area go to native large allocation.
 */
package jrockit.vm;

import jrockit.annotations.ImmutableLoad;
import jrockit.annotations.Internal;
import jrockit.annotations.NoSafePoint;

public class Allocator {
  static final int CLEAR_ON_ALLOC = 0;
  
  static final int CLEAR_CHUNKS = 1;
  
  static final int CLEAR_TLAS = 2;
  
  static int TLA_WASTE_LIMIT;
  
  static int PREFETCH_SIZE;
  
  static int PREFETCH_DISTANCE;
  
  static boolean REDO_SOME_PREFETCHING;
  
  static boolean USE_PREFETCHING;
  
  static int CHUNK_SIZE;
  
  /**
   * Selects the clearing mode used by allocObjectOrArray: zero each allocation, zero each chunk as
   * the marker advances, or, for CLEAR_TLAS, no clearing in this class.
   */
  static int CLEAR_TYPE;
  
  /**
   * Object alignment in bytes; the mask -OBJALIGN used for rounding only works when it is a power
   * of two.
   */
  static int OBJALIGN;
  
  static int OBJKCONSTANT;
  
  static boolean jvmtiVMObjectAllocs;
  
  private static boolean memleakObjectAllocs;
  
  private static long memleakCounterAddress;
  
  private static long memleakClassName;
  
  private static int memleakFrequency;
  
  private static Object dummyObject1;
  
  private static Object dummyObject2;
  
  private static void dummyUsage(Class clazz) {
    if (clazz == dummyObject1)
      dummyObject2 = clazz; 
  }
  
  @Internal
  private static final native void jvmtiVMObjectAlloc(Object object);
  
  @Internal
  private static void memleakBacktrace(Object object) {
    // The counter lives in native memory. A backtrace is taken when it reads 0, then it counts up
    // and wraps to 0. Example with memleakFrequency 2: reads 0 (trace, store 1), 1 (store 2), 2 (2
    // >= 2, store 0), 0 (trace), so one trace every three calls.
    int count = Memory.getInt(memleakCounterAddress);
    if (count == 0)
      memleakBacktrace0(); 
    if (count++ >= memleakFrequency)
      count = 0; 
    Memory.setInt(memleakCounterAddress, count);
  }
  
  @Internal
  private static final native void memleakBacktrace0();
  
  @Internal
  private static void checkedMemleakBacktrace(long classId) {
    if (Reflect.IClass.getIName(classId) == memleakClassName)
      memleakBacktrace(null); 
  }
  
  public static Object allocObject(Class clazz) {
    long classId = Reflect.IClass.getID(clazz);
    Object object = allocObject(classId);
    dummyUsage(clazz);
    if (jvmtiVMObjectAllocs)
      jvmtiVMObjectAlloc(object); 
    if (memleakObjectAllocs)
      checkedMemleakBacktrace(classId); 
    if (Reflect.IClass.hasFinalizer(classId))
      registerFinalizer(object); 
    return object;
  }
  
  private static native void registerFinalizer(Object object);
  
  public static Object allocArray(Class clazz, int length) {
    long classId = Reflect.IClass.getID(clazz);
    Object object = allocArray(classId, length, true);
    dummyUsage(clazz);
    if (jvmtiVMObjectAllocs)
      jvmtiVMObjectAlloc(object); 
    if (memleakObjectAllocs)
      checkedMemleakBacktrace(classId); 
    return object;
  }
  
  public static Object allocMultiArray(Class clazz, int[] dimensions) {
    return allocMultiArray(Reflect.IClass.getID(clazz), dimensions, 0);
  }
  
  /**
   * index selects the current dimension, and each element gets a fresh subarray of the inner type
   * until the last dimension. Example: {2,3} gives an array of length 2 holding two arrays of
   * length 3. A negative length throws only when its level is allocated, so with an outer length
   * of 0 inner lengths are never read.
   */
  public static Object allocMultiArray(long classId, int[] dimensions, int index) {
    int length = dimensions[index++];
    Object object = allocArray(classId, length, true);
    if (index < dimensions.length)
      for (int element = 0; element < length; element++)
        ((Object[])object)[element] = allocMultiArray(Reflect.IClass.getInnerType(classId), dimensions, index);  
    return object;
  }
  
  /**
   * Dimensions sit one per address-sized slot from dimensionsAddress, read as their low 32 bits.
   * All of them are checked for negatives before any allocation; a count of zero is an internal
   * error.
   */
  private static Object allocMultiArray(long classId, int dimensionCount, long dimensionsAddress) {
    if (dimensionCount == 0)
      throw new InternalError(); 
    long address = dimensionsAddress;
    int addressSize = Memory.addressSize();
    for (int dimension = 0; dimension < dimensionCount; dimension++) {
      if ((int)Memory.getAddress(address) < 0)
        throw new NegativeArraySizeException(); 
      address += addressSize;
    } 
    return allocMultiArray(classId, dimensionCount, dimensionsAddress, addressSize);
  }
  
  /**
   * Recursion goes back through the checking overload, so the remaining slots are checked again at
   * every level, with one fewer dimension each time.
   */
  private static Object allocMultiArray(long classId, int dimensionCount, long dimensionsAddress, int addressSize) {
    int length = (int)Memory.getAddress(dimensionsAddress);
    Object object = allocArray(classId, length, true);
    if (dimensionCount > 1) {
      long innerType = Reflect.IClass.getInnerType(classId);
      dimensionCount--;
      dimensionsAddress += addressSize;
      for (int element = 0; element < length; element++)
        ((Object[])object)[element] = allocMultiArray(innerType, dimensionCount, dimensionsAddress); 
    } 
    return object;
  }
  
  private static Object alloc2DimArray(long classId, int outerLength, int innerLength) {
    if (outerLength < 0 || innerLength < 0)
      throw new NegativeArraySizeException(); 
    Object[] array = (Object[])allocArray(classId, outerLength, true);
    long innerType = Reflect.IClass.getInnerType(classId);
    for (int element = 0; element < outerLength; element++)
      array[element] = allocArray(innerType, innerLength, true); 
    return array;
  }
  
  private static Object allocObject(long classId) {
    // Length -1 tells allocObjectOrArray not to write an array length field.
    return allocObjectOrArray(Reflect.IClassBlock.getCB(classId), Reflect.IClass.getInstanceSize(classId), -1, true);
  }
  
  private static Object allocArray(long classId, int length, boolean clear) {
    if (length < 0)
      throw new NegativeArraySizeException(); 
    if (length >= 268435439 - OBJALIGN)
      return allocLargeObjectOrArray(Reflect.IClassBlock.getCB(classId), length, clear); 
    // Element bytes plus the 16-byte array header, rounded up to OBJALIGN.
    long unalignedSize = (long)(Reflect.IClass.getInstanceSize(classId) * length + 16) + OBJALIGN - 1L;
    // getInstanceSize serves as the element size here. Example with 4-byte elements, length 3 and
    // OBJALIGN 8: 12 + 16 + 7 = 35, masked by -8 gives 32.
    long alignMask = -(long)OBJALIGN;
    long size = unalignedSize & alignMask;
    return allocObjectOrArray(Reflect.IClassBlock.getCB(classId), size, length, clear);
  }
  
  /**
   * The object fits when size is at most marker minus next-free, compared unsigned. On a fit,
   * next-free moves by size, the header is written, and for arrays the length is stored at byte
   * offset 8. Otherwise the marker may be pushed toward the top. Failing that, small requests
   * fetch a new area and retry from the outer loop, while large ones go to native allocation.
   */
  @NoSafePoint
  private static Object allocObjectOrArray(long classBlock, long size, int length, boolean clear) {
    while (true) {
      long tlaInfo = getTLAInfo();
      long tlaMarker = getTLAMarker(tlaInfo);
      long tlaNextFree = getTLANextFree(tlaInfo);
      long newNextFree = tlaNextFree + size;
      while (true) {
        if (!Intrinsics.cmpugt(size, tlaMarker - tlaNextFree)) {
          setTLANextFree(tlaInfo, newNextFree);
          if (CLEAR_TYPE == CLEAR_ON_ALLOC && clear)
            memclear(tlaNextFree, size); 
          writeObjectHeader(tlaNextFree, classBlock);
          if (length >= 0)
            Memory.setInt(tlaNextFree, 8L, length); 
          return addressToObject(tlaNextFree);
        } 
        // The marker only moves when prefetching or per-chunk clearing is on; otherwise fall
        // through to getting a new area.
        if (!USE_PREFETCHING && CLEAR_TYPE != CLEAR_CHUNKS)
          break; 
        long tlaTop = getTLATop(tlaInfo);
        // If even the top is too close, the object cannot fit in this area at all.
        if (Intrinsics.cmpugt(size, tlaTop - tlaNextFree))
          break; 
        // Move the marker forward in whole chunks, but never past the top of the TLA.
        long advance = 0L;
        // Example: marker 1000, new next-free 1300, CHUNK_SIZE 256. needed is 300, advance grows
        // to 256 and then 512, so the marker moves to 1512 unless the top is nearer. CHUNK_SIZE
        // must be positive or this loop never ends.
        long needed = newNextFree - tlaMarker;
        while (Intrinsics.cmpugt(needed, advance))
          advance += CHUNK_SIZE; 
        long available = tlaTop - tlaMarker;
        long newMarker;
        if (Intrinsics.cmpugt(advance, available)) {
          newMarker = tlaTop;
          advance = available;
        } else {
          newMarker = tlaMarker + advance;
        } 
        if (USE_PREFETCHING)
          Intrinsics.allocationPrefetch(tlaMarker, newMarker, size); 
        if (CLEAR_TYPE == CLEAR_CHUNKS)
          memclear(tlaMarker, advance); 
        // Back at the fit test, the new marker is at least the new next-free or is the top, which
        // was checked to leave room, so the test now passes.
        tlaMarker = newMarker;
        setTLAMarker(tlaInfo, tlaMarker);
      } 
      if (Intrinsics.cmpugt(size, TLA_WASTE_LIMIT))
        return allocLargeObjectOrArray(classBlock, length, clear); 
      // Keep asking for a new area until next-free is non-zero, then reread all fields in the
      // outer loop.
      do {
        getNewTla(classBlock, size);
      } while (getTLANextFree(tlaInfo) == 0L);
    } 
  }
  
  private static native void getNewTla(long classBlock, long size);
  
  @ImmutableLoad
  private static native void writeObjectHeader(long address, long classBlock);
  
  private static native Object addressToObject(long address);
  
  private static native long getTLAInfo();
  
  private static native long getTLATop(long tlaInfo);
  
  private static native long getTLANextFree(long tlaInfo);
  
  private static native long getTLAMarker(long tlaInfo);
  
  private static native void setTLANextFree(long tlaInfo, long nextFree);
  
  private static native void setTLAMarker(long tlaInfo, long marker);
  
  private static native void memclear(long address, long size);
  
  private static native Object allocLargeObjectOrArray(long classBlock, int length, boolean clear);
  
  private Allocator() {}
}
