package com.bea.jvm;

/**
 * One frame of a thread's stack, with the monitors the frame holds.
 */
public class CallTraceElement {
	private final StackTraceElement frame;
	private final ThreadSnapshot.Monitor[] monitors;

	/**
	 * The monitors array is kept and returned as given, not copied.
	 */
	public CallTraceElement(StackTraceElement frame, ThreadSnapshot.Monitor[] monitors) {
		this.frame = frame;
		this.monitors = monitors;
	}

	public ThreadSnapshot.Monitor[] getMonitors() {
		return monitors;
	}

	public String toString() {
		return frame.toString();
	}
}
