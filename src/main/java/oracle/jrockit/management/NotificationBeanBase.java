package oracle.jrockit.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Keeps its listeners so a subclass can start producing notifications when the first listener
 * arrives and stop when the last one leaves.
 */
abstract class NotificationBeanBase extends BeanBase implements
		NotificationEmitter {
	private final NotificationBroadcasterSupport notifier = new NotificationBroadcasterSupport();
	private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();

	public NotificationBeanBase(JVMManagement mgmt) {
		super(mgmt);
	}

	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback) {
		// Registration comes first. If it throws, the list is left unchanged.
		notifier.addNotificationListener(listener, filter, handback);
		synchronized (this) {
			// Both hooks run under this object's lock, so onAddedFirst and onRemovedLast never run
			// at the same time.
			listeners.add(listener);
			if (listeners.size() == 1) {
			    onAddedFirst();
			}
		}
	}

	public void removeNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		// A ListenerNotFoundException propagates before the list is changed.
		notifier.removeNotificationListener(listener, filter, handback);
		synchronized (this) {
		  listeners.remove(listener);
		  if(listeners.isEmpty()){
		    onRemovedLast();
		  }
		}
	}

	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		// Every registration of the listener goes, whatever its filter and handback.
		notifier.removeNotificationListener(listener);
		synchronized (this) {
		    listeners.removeAll(Collections.singleton(listener));
		    if(listeners.isEmpty()){
		      onRemovedLast();
		    }
		  }
	}

	public void sendNotification(Notification notification) {
		notifier.sendNotification(notification);
	}

	protected abstract void onAddedFirst();
	
	protected abstract void onRemovedLast();
}
