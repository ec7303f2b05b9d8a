package jrockit.vm;

import jrockit.annotations.ForceInline;
import jrockit.annotations.NoSafePoint;

public class Memset{
  /**
   * Throws if the range [off, off + len) does not fit in an array of arraySize elements.
   * @param arraySize The length of the array
   * @param off The offset into the array
   * @param len The number of elements
   */
  @ForceInline
  @NoSafePoint
  private static void set_checkbounds(int arraySize, int off, int len){
    // Throws if the range [off, off + len) does not fit within the array length.
    if(off < 0 || off + len > arraySize)throw new ArrayIndexOutOfBoundsException();
  }

  /**
   * Fills length number of elements of an array with the specified value.
   * @param value The value to set all elements in the array to
   * @param array The array to perform fill on
   * @param offset The offset into the array
   * @param len The number of elements to fill
   */
  @ForceInline
  @NoSafePoint
  public static void set(byte value, byte[] array, int offset, int len){
    int i, chunks;
    long pattern;

    set_checkbounds(array.length,offset,len);

    i = offset;
    len += i;

    // Each native chunk covers 16 bytes, so a byte fill uses len >> 4 chunks. For len 37, that is
    // 2 chunks covering 32 bytes, and the loop below fills the remaining 5 elements.
    chunks = (len - i) >> 4;

    pattern = make_pattern(value);
    memset(pattern, array, Memory.arrayHeaderSize() + offset, chunks);

    for (i = offset + (chunks << 4); i < len; ++i)
      array[i] = value;
  }

  /**
   * Fills length number of elements of an array with the specified value.
   * @param value The value to set all elements in the array to
   * @param array The array to perform fill on
   * @param offset The offset into the array
   * @param len The number of elements to fill
   */
  @ForceInline
  @NoSafePoint
  public static void set(char value, char[] array, int offset, int len){
    int i, chunks;
    long pattern;

    set_checkbounds(array.length,offset,len);

    i = offset;
    len += i;

    // A char is 2 bytes, so one chunk holds 8 chars and the tail starts at offset + chunks*8. For
    // 13 chars (26 bytes), 1 chunk fills 8 chars and the loop fills 5.
    chunks = ((len - i)<<1) >> 4;

    pattern = make_pattern(value);
    // The address is a byte offset from the array object that includes the 16-byte header. For
    // char offset 3, it is 16 + 6 = 22.
    memset(pattern, array, Memory.arrayHeaderSize()+offset*2, chunks);

    for (i = offset + (chunks << 3); i < len; ++i)
      array[i] = value;

  }

  /**
   * Fills length number of elements of an array with the specified value.
   * @param value The value to set all elements in the array to
   * @param array The array to perform fill on
   * @param offset The offset into the array
   * @param len The number of elements to fill
   */
  @ForceInline
  @NoSafePoint
  public static void set(int value, int[] array, int offset, int len){
    int i, chunks;
    long pattern;

    set_checkbounds(array.length,offset,len);

    i = offset;
    len += i;

    // An int is 4 bytes, so one chunk holds 4 ints. For 10 ints (40 bytes), 2 chunks fill 8 ints
    // and the loop fills 2.
    chunks = ((len - i)<<2) >> 4;

    pattern = make_pattern(value);
    memset(pattern, array, Memory.arrayHeaderSize()+offset*4, chunks);

    for (i = offset + (chunks << 2); i < len; ++i)
      array[i] = value;
  }

  /**
   * Fills memory in 16-byte chunks.
   * @param pattern 64-bit pattern to repeat over the memory range
   * @param array Base array
   * @param addr Byte offset into 'array'
   * @param long_count Number of 16-byte chunks to fill
   */
  private static native void memset(long pattern, Object array, long addr, int long_count);
  /**
   * Repeats a value over a 64-bit word.
   * @param value to repeat
   * @return the patterned 64-bit word
   */
  @ForceInline
  private static long make_pattern(byte value){
    long tmp = value;
      // Mapping negative bytes into 0..255 keeps sign bits from smearing across the word. For
      // example, -128 becomes 128, giving 0x8080808080808080.
      if (tmp < 0) tmp = 256 + tmp;
      return (tmp << 56) | (tmp << 48) | (tmp << 40) | (tmp << 32) |
             (tmp << 24) | (tmp << 16) | (tmp << 8) | tmp;
  }

  /**
   * Repeats a value over a 64-bit word.
   * @param value to repeat
   * @return the patterned 64-bit word
   */
  @ForceInline
  private static long make_pattern(char value){
      long tmp = value;
      return (tmp << 48) | ((tmp << 32) & 0xffff00000000l) | ((tmp << 16) & 0xffff0000l) | (tmp & 0xffff);
  }

  /**
   * Repeats a value over a 64-bit word.
   * @param value to repeat
   * @return the patterned 64-bit word
   */
  @ForceInline
  private static long make_pattern(int value){
      long tmp = value;
      // Masking the low half drops the sign extension. For example, 0x80000000 gives
      // 0x8000000080000000, not all ones in the top half.
      return (tmp << 32) | (tmp & 0xffffffffl);
  }

}
