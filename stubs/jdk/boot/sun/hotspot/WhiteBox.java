/*
 * Stand-in declaration of HotSpot's WhiteBox API class (on the boot class path, with
 * -XX:+WhiteBoxAPI), with only the natives the stand-in library jmapi calls: compiling a method
 * at a level, reading its level and setting a boolean flag. HotSpot binds them in registerNatives.
 */
package sun.hotspot;

import java.lang.reflect.Executable;

/**
 * Constructor is public here; HotSpot's WhiteBox hides it behind getWhiteBox().
 */
public class WhiteBox {
    private static native void registerNatives();

    static {
        registerNatives();
    }

    public native int getMethodCompilationLevel0(Executable method, boolean isOsr);

    public native boolean enqueueMethodForCompilation0(Executable method, int compLevel, int entryBci);

    public native void setBooleanVMFlag(String name, boolean value);
}
