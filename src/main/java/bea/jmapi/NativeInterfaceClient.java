package bea.jmapi;

/**
 * Base of the classes the VM's native interface calls back into.
 */
public abstract class NativeInterfaceClient {
}
