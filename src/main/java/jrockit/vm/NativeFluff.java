/*
 * Groups native entry points for printing numbers, strings and objects, a seedable random integer
 * source, stack printing, object checks and other VM hooks. None of them has a Java body, so all
 * of their behavior lives in native code.
 */
package jrockit.vm;

/**
 * For fluff, i.e. uninteresting but often used features.
 */
public final class NativeFluff {

    /**
     * The class is final, has only static members and has a private constructor, so no outside
     * code can create an instance.
     */
    private NativeFluff() {
    }
    public final static native void nowWaitAMinute2(Object o, Object t1);
    public final static native void printInt(int digit);
    public final static native void printIntHex(int digit);
    public final static native void printLong(long l);
    public final static native void printFloat(float f);
    public final static native void printDouble(double d);
    public final static native void printString(byte[] array);
    public final static native void printString(char[] array);
    public final static native void printString(String array);
    public final static native void printString2(Object o);
    public final static native void printObject(Object o);
    public final static native void printlnObject(Object o);
    public final static native void nowWaitAMinute();
    public final static native void setRandomSeed(int seed);
    public final static native int nextRandomInt();
    public final static native void printStackTrace();
    public final static native void crash();
    public final static native boolean isObjectInObjectSpace(Object obj);
    public final static native boolean isObjectSound(Object obj);
    public final static native void disassembleMethod();
    public final static native void forceCompleteTypeGraphRebuild(boolean b);
}
