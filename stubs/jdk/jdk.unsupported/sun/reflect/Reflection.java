/*
 * Stand-in for a JDK class this JDK no longer has: sun.reflect.Reflection, with the one member
 * the code calls. Patched into the module jdk.unsupported (its sun.reflect package) for compile
 * and run.
 */
package sun.reflect;

public class Reflection {

    /**
     * The class of the method that many frames up the stack: 0 is this class, 1 the caller of
     * this method, 2 its caller. Reflection frames are skipped.
     */
    public static Class<?> getCallerClass(int depth) {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.skip(depth).findFirst().map(StackWalker.StackFrame::getDeclaringClass).orElse(null));
    }
}
