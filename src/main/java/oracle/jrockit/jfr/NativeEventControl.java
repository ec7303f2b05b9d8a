/*
 * Exposes one VM event's settings to Java by pairing a slice of a shared native control buffer
 * with calls into VMJFR. The threshold in ticks is a long at offset, the stack-trace flag a byte
 * at offset + 8 and the enabled flag a byte at offset + 9. Enabled and stack-trace state are read
 * live from the buffer, while period and nanosecond threshold are kept as Java copies. apply
 * pushes a whole EventSetting through the individual setters.
 */
package oracle.jrockit.jfr;

import java.net.URI;
import java.nio.ByteBuffer;

import oracle.jrockit.jfr.events.EventControl;
import oracle.jrockit.jfr.events.EventDescriptor;
import oracle.jrockit.jfr.settings.EventSetting;

class NativeEventControl implements EventControl, EventDescriptor {
	/**
	 * Cached period that setEnabled(true) hands back to the VM, since disabling a requestable
	 * event sets the VM period to zero.
	 */
	private long period; // In millis.
	private long nanoThreshold; // in nanos
	private final VMJFR vmjfr;
	private final ByteBuffer control;
	private final int offset;
	private final int id;
	private final String name;
	private final String desc;
	private final String path;
	private final URI uri;
	private final boolean hasStartTime;
	private final boolean hasThread;
	private final boolean canHaveStackTrace;
	private final boolean isRequestable;

	NativeEventControl(VMJFR vmjfr, ByteBuffer control, int offset, int id,
			String name, String desc, String path, URI uri, boolean timed,
			boolean thread, boolean stacktrace, boolean requestable) {
		this.vmjfr = vmjfr;
		this.control = control;
		this.offset = offset;
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.path = path;
		this.uri = uri;
		this.hasStartTime = timed;
		this.hasThread = thread;
		this.canHaveStackTrace = stacktrace;
		this.isRequestable = requestable;
		// Saves a copy of the period in the Java world.
		this.period = (isRequestable() ? vmjfr.getPeriod(id) : 0);
	}

	/**
	 * setPeriod forwards to the VM only if the buffer already reads enabled; otherwise it just
	 * stores the value for a later setEnabled(true).
	 */
	public void apply(EventSetting s) {
		this.setEnabled(s.isEnabled());
		this.setStackTraceEnabled(s.isStacktraceEnabled());
		this.setThreshold(s.getThreshold());
		this.setPeriod(s.getPeriod());
	}

	public EventDescriptor getDescriptor() {
		return this;
	}

	public long getPeriod() {
		return period;
	}

	/**
	 * A requestable event gets its period pushed on every call, even when the flag is unchanged,
	 * but the VM enable call is made only when the buffer flag differs from the request.
	 */
	public void setEnabled(boolean enabled) {
		// Requestable events are switched off in the VM by a zero period.
		if (isRequestable()) {
			if (enabled) {
				vmjfr.setPeriod(id, period);
			} else {
				vmjfr.setPeriod(id, 0);
			}
		}
		if (this.isEnabled() != enabled) {
			vmjfr.setEnabled(id, enabled);
		}
	}

	/**
	 * Non-requestable events ignore this, so their cached period stays zero.
	 */
	public void setPeriod(long period) {
		if (isRequestable()) {
			if (isEnabled()) {
				vmjfr.setPeriod(id, period);
			}
			// in case this is called before we have enabled the event.
			this.period = period;
		}
	}

	/**
	 * Writes the flag byte straight into the shared buffer with no VM call; events that cannot
	 * carry stack traces ignore the request.
	 */
	public void setStackTraceEnabled(boolean stacktraceOn) {
		if (hasStackTrace()) {
			control.put(offset + 8, stacktraceOn ? (byte) 0x1 : (byte) 0x0);
		}
	}

	public void setThreshold(long nanoThreshold) {
		// Saves a copy of the threshold in nanos in the Java world.
		if (isTimed()) {
			vmjfr.setThreshold(id, nanoThreshold);
			this.nanoThreshold = nanoThreshold;
		}
	}

	public String getDescription() {
		return desc;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Raw tick value from the buffer, separate from the nanosecond copy returned by getThreshold,
	 * which stays zero until setThreshold runs on a timed event.
	 */
	public long getThresholdTicks() {
		return control.getLong(offset);
	}

	public long getThreshold() {
		return this.nanoThreshold;
	}

	public URI getURI() {
		return uri;
	}

	public boolean hasStackTrace() {
		return this.canHaveStackTrace;
	}

	public boolean hasThread() {
		return this.hasThread;
	}

	public boolean isEnabled() {
		return control.get(offset + 9) != 0;// TODO: Check alignment!
	}

	public boolean isRequestable() {
		return this.isRequestable;
	}

	public boolean isStackTraceEnabled() {
		return control.get(offset + 8) != 0;// TODO: Check alignment!
	}

	public boolean isTimed() {
		return hasStartTime;
	}

	public boolean hasStartTime() {
		return hasStartTime;
	}

	/**
	 * The label takes the first matching kind, so an event both timed and requestable shows as
	 * Timed yet still lists threshold and period.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (isTimed()) {
			buf.append("{ Timed event id=");
		} else if (isRequestable()) {
			buf.append("{ Requestable event id=");
		} else {
			buf.append("{ Event id=");
		}
		buf.append(id).append(", name=").append(name);
		buf.append(", uri=").append(uri);
		if (isEnabled()) {
			buf.append(", enabled");
		}
		if (this.hasThread) {
			buf.append(", thread");
		}
		if (hasStackTrace()) {
			buf.append(", stacktrace(").append(
					isStackTraceEnabled() ? "on" : "off").append(')');
		}
		if (isTimed()) {
			buf.append(", threshold=").append(getThreshold()).append("ns");
		}
		if (isRequestable()) {
			buf.append(", period=").append(getPeriod()).append("ms");
		}
		buf.append(" }");
		return buf.toString();
	}
}
