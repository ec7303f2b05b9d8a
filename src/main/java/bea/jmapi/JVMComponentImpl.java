package bea.jmapi;

import com.bea.jvm.JVMComponent;

/**
 * Base of the JVM's components: each holds the JVM it belongs to.
 */
abstract class JVMComponentImpl implements JVMComponent {
    protected final JVMImpl jvm;

    JVMComponentImpl(JVMImpl jvm) {
	this.jvm = jvm;
    }

    /**
     * Components describe themselves through toString, so subclasses set the text there.
     */
    public String getDescription() {
	return toString();
    }
}
