package oracle.jrockit.management;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Counts listeners so a subclass can start producing notifications when the first listener arrives
 * and stop when the last one leaves.
 */
abstract class NotificationBeanBase extends BeanBase implements
		NotificationEmitter {
	private final NotificationBroadcasterSupport notifier = new NotificationBroadcasterSupport();
	private int listenerCount;

	public NotificationBeanBase(JVMManagement mgmt) {
		super(mgmt);
	}

	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback) {
		// Registration comes first. If it throws, the count is left unchanged.
		notifier.addNotificationListener(listener, filter, handback);
		synchronized (this) {
			// Both hooks run under this object's lock, so onAddedFirst and onRemovedLast never run
			// at the same time.
			if (listenerCount++ == 0) {
			    onAddedFirst();
			}
		}
	}

	public void removeNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		// A ListenerNotFoundException propagates before the count is decremented.
		notifier.removeNotificationListener(listener, filter, handback);
		synchronized (this) {
		  if(--listenerCount == 0){
		    onRemovedLast();
		  }
		}
	}

	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		notifier.removeNotificationListener(listener);
		synchronized (this) {
		    if(--listenerCount == 0){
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
