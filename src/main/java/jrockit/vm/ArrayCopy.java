/*
 * copy takes the element kind from the destination, reads both lengths, validates the range and
 * picks a byte shift from the element size. copy_checks_done then chooses a direction and hands
 * byte offsets to native block-copy routines. When source and destination are the same array and
 * the destination starts later, the copy runs backward from the ends. Reference arrays use
 * separate routines that fall back to an element-by-element loop when the destination cannot take
 * the source's element type. The copy_checks_doneN forms fix the shift and skip type dispatch and
 * range checks.
 */
package jrockit.vm;

import jrockit.annotations.ForceInline;
import jrockit.annotations.NoInline;

public class ArrayCopy {
  private static final boolean HAS_X86 = true;
  
  /**
   * Byte offset of element 0 in an array; added to every computed offset.
   */
  private static final int base = Memory.arrayHeaderSize();
  
  /**
   * Reference width in bytes, giving a shift of 3 for 8-byte and 2 for 4-byte references.
   */
  private static final int OBJPTRSIZE = Memory.objectRefSize();
  
  private static final int ALIGN = 8;
  
  private static final int BLOCKLENGTH = 8;
  
  private static final int UNALIGNED_SMALL1 = 15;
  
  private static final int UNALIGNED_SMALL2 = 15;
  
  private static final int UNALIGNED_SMALL4 = 15;
  
  /**
   * The source is cast to the destination's type, so a mismatched primitive type, or a primitive
   * array paired with a reference array, raises ClassCastException, reported as
   * ArrayStoreException. Any destination not matched below is treated as a reference array. A null
   * source throws NullPointerException when its length is read.
   */
  @ForceInline
  public static void copy(Object src, int srcPos, Object dest, int destPos, int length) {
    boolean objectArray = false;
    int srcLength = 0;
    int destLength = 0;
    int shift = 0;
    try {
      if (dest == null)
        throw new NullPointerException("null array passed into arraycopy"); 
      if (dest instanceof long[]) {
        shift = 3;
        srcLength = ((long[])src).length;
        destLength = ((long[])dest).length;
      } else if (dest instanceof double[]) {
        shift = 3;
        srcLength = ((double[])src).length;
        destLength = ((double[])dest).length;
      } else if (dest instanceof int[]) {
        shift = 2;
        srcLength = ((int[])src).length;
        destLength = ((int[])dest).length;
      } else if (dest instanceof float[]) {
        shift = 2;
        srcLength = ((float[])src).length;
        destLength = ((float[])dest).length;
      } else if (dest instanceof short[]) {
        shift = 1;
        srcLength = ((short[])src).length;
        destLength = ((short[])dest).length;
      } else if (dest instanceof char[]) {
        shift = 1;
        srcLength = ((char[])src).length;
        destLength = ((char[])dest).length;
      } else if (dest instanceof byte[]) {
        shift = 0;
        srcLength = ((byte[])src).length;
        destLength = ((byte[])dest).length;
      } else if (dest instanceof boolean[]) {
        shift = 0;
        srcLength = ((boolean[])src).length;
        destLength = ((boolean[])dest).length;
      } else {
        shift = (OBJPTRSIZE == 8) ? 3 : 2;
        srcLength = ((Object[])src).length;
        destLength = ((Object[])dest).length;
        objectArray = true;
      } 
    } catch (ClassCastException classCastException) {
      throw new ArrayStoreException();
    } 
    // Types are resolved first, so a type mismatch is reported before a bad index.
    arraycopy_check(srcLength, srcPos, destLength, destPos, length);
    copy_checks_done(src, srcPos, dest, destPos, length, shift, objectArray);
  }
  
  @ForceInline
  private static void copy_checks_done(Object src, int srcPos, Object dest, int destPos, int length, int shift, boolean objectArray) {
    if (objectArray) {
      // Only a later destination in the same array needs a backward copy. Example: copying a[0..3)
      // to a[1..4) forward would spread a[0] over all three slots.
      if (src == dest && srcPos < destPos) {
        rcopyObject(src, srcPos, destPos, length, shift);
      } else {
        fcopyObject(src, srcPos, dest, destPos, length, shift);
      } 
    } else if (src == dest && srcPos < destPos) {
      rcopy(src, srcPos, destPos, length, shift);
    } else {
      fcopy(src, srcPos, dest, destPos, length, shift);
    } 
  }
  
  /**
   * Shifts 0 to 3 stand for 1, 2, 4 and 8-byte elements, and the object form uses the reference
   * width.
   */
  private static void copy_checks_done1(Object src, int srcPos, Object dest, int destPos, int length) {
    copy_checks_done(src, srcPos, dest, destPos, length, 0, false);
  }
  
  private static void copy_checks_done2(Object src, int srcPos, Object dest, int destPos, int length) {
    copy_checks_done(src, srcPos, dest, destPos, length, 1, false);
  }
  
  private static void copy_checks_done4(Object src, int srcPos, Object dest, int destPos, int length) {
    copy_checks_done(src, srcPos, dest, destPos, length, 2, false);
  }
  
  private static void copy_checks_done8(Object src, int srcPos, Object dest, int destPos, int length) {
    copy_checks_done(src, srcPos, dest, destPos, length, 3, false);
  }
  
  private static void copy_checks_doneObj(Object src, int srcPos, Object dest, int destPos, int length) {
    copy_checks_done(src, srcPos, dest, destPos, length, (OBJPTRSIZE == 8) ? 3 : 2, true);
  }
  
  @ForceInline
  private static void arraycopy_check(int srcLength, int srcPos, int destLength, int destPos, int length) {
    // The sums are ints and can wrap negative for huge values, which the srcEnd < 0 and destEnd <
    // 0 tests catch. Example: srcPos 2147483000 with length 1000 wraps below zero and is rejected.
    int srcEnd = srcPos + length;
    int destEnd = destPos + length;
    if (srcPos < 0 || destPos < 0 || length < 0 || srcEnd > srcLength || srcEnd < 0 || destEnd > destLength || destEnd < 0)
      throw new ArrayIndexOutOfBoundsException(); 
  }
  
  @ForceInline
  private static boolean isOffsetAligned(long offset) {
    return ((offset & 0x7L) == 0L);
  }
  
  @ForceInline
  private static boolean hasSameAlignment(long offset1, long offset2) {
    return ((offset1 & 0x7L) == (offset2 & 0x7L));
  }
  
  /**
   * The block size passed on is the element size, 1 << shift: 8 for long and double, 1 for byte
   * and boolean.
   */
  @ForceInline
  private static void fcopy(Object src, int srcPos, Object dest, int destPos, int length, int shift) {
    // Offsets are in bytes from the array base, as longs so that large arrays do not overflow.
    // Example: an int copy from srcPos 3 begins at base + 12.
    memcpyBlock(src, base + ((long) srcPos << shift), dest, base + ((long) destPos << shift), (long) length << shift, 1 << shift);
  }
  
  /**
   * Any block size other than 2, 4 or 8 uses the byte-wise routine.
   */
  @ForceInline
  private static void memcpyBlock(Object src, long srcOffset, Object dest, long destOffset, long byteCount, int blockSize) {
    if (blockSize == 2) {
      memcpy_block2(src, srcOffset, dest, destOffset, byteCount);
    } else if (blockSize == 4) {
      memcpy_block4(src, srcOffset, dest, destOffset, byteCount);
    } else if (blockSize == 8) {
      memcpy_block8(src, srcOffset, dest, destOffset, byteCount);
    } else {
      memcpy_block1(src, srcOffset, dest, destOffset, byteCount);
    } 
  }
  
  @ForceInline
  private static void memcpyUnaligned(Object src, long srcOffset, Object dest, long destOffset, long byteCount, int blockSize) {
    if (blockSize == 2) {
      memcpy_unaligned2(src, srcOffset, dest, destOffset, byteCount);
    } else if (blockSize == 4) {
      memcpy_unaligned4(src, srcOffset, dest, destOffset, byteCount);
    } else {
      memcpy_unaligned1(src, srcOffset, dest, destOffset, byteCount);
    } 
  }
  
  /**
   * The backward routine gets end offsets, one past the last byte of each range. Example: an int
   * copy of length 3 from srcPos 1 gives byteCount 12 and a source end of base + 4 + 12 = base +
   * 16.
   */
  @NoInline
  private static void rcopy(Object array, int srcPos, int destPos, int length, int shift) {
    long byteCount = (long) length << shift;
    rmemcpyBlock(array, base + ((long) srcPos << shift) + byteCount, base + ((long) destPos << shift) + byteCount, byteCount, 1 << shift);
  }
  
  @ForceInline
  private static void rmemcpyBlock(Object array, long srcEnd, long destEnd, long byteCount, int blockSize) {
    if (blockSize == 2) {
      rmemcpy_block2(array, srcEnd, destEnd, byteCount);
    } else if (blockSize == 4) {
      rmemcpy_block4(array, srcEnd, destEnd, byteCount);
    } else if (blockSize == 8) {
      rmemcpy_block8(array, srcEnd, destEnd, byteCount);
    } else {
      rmemcpy_block1(array, srcEnd, destEnd, byteCount);
    } 
  }
  
  /**
   * When isAssignable fails, each store goes through the Java array store check. An incompatible
   * element then throws ArrayStoreException after earlier elements have already been copied.
   */
  @ForceInline
  private static void fcopyObject(Object src, int srcPos, Object dest, int destPos, int length, int shift) {
    if (!Reflect.IClass.isAssignable(dest, src)) {
      // Element types differ: copy one by one so every store is type-checked.
      Object[] srcArray = (Object[])src;
      Object[] destArray = (Object[])dest;
      int end = srcPos + length;
      while (srcPos < end)
        destArray[destPos++] = srcArray[srcPos++]; 
    } else {
      memcpy_block_o(src, base + ((long) srcPos << shift), dest, base + ((long) destPos << shift), (long) length << shift);
    } 
  }
  
  /**
   * Elements move within one array here, so no type check is needed.
   */
  private static void rcopyObject(Object array, int srcPos, int destPos, int length, int shift) {
    long byteCount = (long) length << shift;
    rmemcpy_block_o(array, base + ((long) srcPos << shift) + byteCount, base + ((long) destPos << shift) + byteCount, byteCount);
  }
  
  /**
   * Forward copies take byte offsets from the array start and a byte count in bytes.
   */
  private static native void memcpy_block1(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_block2(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_block4(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_block8(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_block_o(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  /**
   * Backward variants work within one array and take the end offsets computed by rcopy and
   * rcopyObject.
   */
  private static native void rmemcpy_block_o(Object array, long srcOffset, long destOffset, long byteCount);
  
  private static native void rmemcpy_block1(Object array, long srcOffset, long destOffset, long byteCount);
  
  private static native void rmemcpy_block2(Object array, long srcOffset, long destOffset, long byteCount);
  
  private static native void rmemcpy_block4(Object array, long srcOffset, long destOffset, long byteCount);
  
  private static native void rmemcpy_block8(Object array, long srcOffset, long destOffset, long byteCount);
  
  private static native void memcpy_alignup(Object src, long srcOffset, Object dest, long destOffset, long byteCount, int blockSize);
  
  private static native void memcpy_unaligned1(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_unaligned2(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_unaligned4(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_unaligned_small1(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_unaligned_small2(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void memcpy_unaligned_small4(Object src, long srcOffset, Object dest, long destOffset, long byteCount);
  
  private static native void rmemcpy_block(Object array, long srcOffset, long destOffset, long byteCount);
  
  private static native void rmemcpy_unaligned(Object array, long srcOffset, long destOffset, long byteCount, int blockSize);
}
