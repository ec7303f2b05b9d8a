/*
 * Holds the routines that raise runtime exceptions for the VM. Native entries dispatch or rethrow
 * a throwable, while the Java helpers build one specific error and throw it, often turning a raw
 * long class handle into a class name through Reflect so the message names the class involved.
 * Every throwing method carries @ThrowCycle, and a private helper renders a throwable's stack
 * trace as text.
 */
package jrockit.vm;

import java.io.PrintWriter;
import java.io.StringWriter;

import jrockit.annotations.Internal;
import jrockit.annotations.ThrowCycle;

/**
 * The ExceptionHandler class provides the routines the VM uses to raise exceptions.
 */
@Internal
public final class ExceptionHandler
{
    /** The class may not be instantiated. */
    private ExceptionHandler()
    {
    }

    @ThrowCycle
    private static native void throwPendingType();

    @ThrowCycle
    private static native Throwable enterExceptionHandler();

    @ThrowCycle
    public static native void throwException(Throwable t);

    @ThrowCycle
    private static native void gotoHandler();

    @ThrowCycle
    private static native void throwMissingCDPReference(long classNPC,
            int expectedCF, long portalAddress);

    /**
     * The message is the name of the expected class, looked up from its class block handle.
     */
    @ThrowCycle
    private static void throwClassCastException(long expected, long allocation)
    {
        throw new ClassCastException(
                Reflect.IClassBlock.getClass(expected).getName());
    }

    @ThrowCycle
    private static void throwIncompatibleClassChangeError(long cn)
    {
        throw new IncompatibleClassChangeError(Reflect.IClass.get(cn).getName());
    }

    @ThrowCycle
    private static native void throwIllegalAccessError(long what);

    @ThrowCycle
    private static void throwArrayIndexOutOfBoundsException(int where)
    {
        // The message is only the offending index as decimal text; for example, index 7 gives "7".
        throw new ArrayIndexOutOfBoundsException(String.valueOf(where));
    }

    @ThrowCycle
    private static void throwClassCastToArrayException()
    {
        throw new ClassCastException("Class cannot be casted to array");
    }

    @ThrowCycle
    private static void throwInstantiationError(long cn)
    {
        throw new InstantiationError(Reflect.IClass.get(cn).getName());
    }

    @ThrowCycle
    private static void throwFinalFieldAssignedError()
    {
        throw new IncompatibleClassChangeError("Tried to assign final field");
    }

    private static String toString(Throwable t)
    {
        // The trace is printed into an in-memory writer so that the whole trace comes back as one
        // string.
        StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
