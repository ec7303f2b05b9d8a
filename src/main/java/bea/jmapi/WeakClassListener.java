/*
 * Forwards class load events to a listener held only weakly, so registration does not keep it
 * alive; once the listener is collected, events are silently dropped.
 */
package bea.jmapi;

import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.ClassLoadListener;

import java.lang.ref.WeakReference;

class WeakClassListener extends WeakReference<ClassLoadListener> implements ClassLoadListener
{
    public WeakClassListener(ClassLoadListener referent) {
	super(referent);
    }

    public void onClassLoad(ClassLoadEvent event) {
	ClassLoadListener l = get();
	if (l != null)
	    l.onClassLoad(event);
    }

    public String toString() {
	return "Delegate listener to " + get();
    }
}
