package jrockit.io;

/**
 * Base of the native I/O helpers, which read and write the caller's arrays directly.
 */
public abstract class NativeIO {

  protected NativeIO() {}

  /**
   * Throws what java.io throws for a bad range: NullPointerException for a null array, and
   * IndexOutOfBoundsException for an offset or length outside it.
   */
  protected static void checkBounds(byte[] buf, int offset, int length) {
    if (buf == null)
      throw new NullPointerException();
    // Written as length > buf.length - offset so offset + length cannot overflow int. For example,
    // offset 1 with length Integer.MAX_VALUE is rejected.
    if (offset < 0 || length < 0 || length > buf.length - offset)
      throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
                                          + ", array length " + buf.length);
  }
}
