package oracle.jrockit.management.server;

import oracle.jrockit.log.Logger;

/**
 * Reports the management server's messages through the VM's "management" log module.
 */
public final class Messages {
	private static final Logger logger = Logger.loggerFor("management");

	private Messages() {}

	public static void error(Throwable t) {
		// String.valueOf turns a null message into "null".
		logger.error(String.valueOf(t.getMessage()), t);
	}
}
