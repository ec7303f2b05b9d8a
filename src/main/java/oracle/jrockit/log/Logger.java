/*
 * Routes leveled log calls to a backend chosen at creation: a native message-log module when the
 * native library loaded and knows the name, otherwise a console logger. The public level methods
 * test isLevel first and return early, while forceLog skips that test. Throwables are expanded
 * into text lines here, so subclasses supply only the level test and two primitive outputs: a
 * plain string and a format with arguments.
 */
package oracle.jrockit.log;

public abstract class Logger {

    protected final String name;

    public abstract boolean isLevel(MsgLevel l);

    protected abstract void output(MsgLevel l, String str);

    /**
     * Writes a "class:message" line, then one line per frame, then recurses on the cause;
     * output(l, "Caused by: ", cause) prints that prefix as its own line before the cause's
     * header, so each link in the cause chain adds one block.
     */
    private void output(MsgLevel l, Throwable t) {
        final String msg = t.getClass().getName()+":"+t.getMessage();
        output(l, msg);
        StackTraceElement[] trace = t.getStackTrace();
        output(l, trace);
        if (t.getCause() != null)
            output(l, "Caused by: ", t.getCause());
    }
    /**
     * Each frame gets a three-space indent; an empty trace writes nothing.
     */
    private void output(MsgLevel l, StackTraceElement[] trace) {

        for (StackTraceElement e : trace)
            output(l, "   "+e.toString());
    }

    protected void output(MsgLevel l, String str, Throwable t) {
        output(l, str);
        output(l, t);
    }

    protected void output(MsgLevel l, String str, StackTraceElement[] trace) {
        output(l, str);
        output(l, trace);
    }

    protected abstract void output(MsgLevel l, String fmt, Object[] args);

    /**
     * The formatted message always comes before the throwable's lines.
     */
    protected void output(MsgLevel l, Throwable t, String fmt, Object[] args) {
        output(l, fmt, args);
        output(l, t);
    }

    protected void output(MsgLevel l, StackTraceElement[] trace, String fmt, Object[] args) {
        output(l, fmt, args);
        output(l, trace);
    }

    /**
     * Package-private, so only classes in this package can extend Logger.
     */
    Logger(String name) {
        this.name=name;
    }

    /**
     * A new Logger is built on every call; only the native module itself is cached, by
     * NativeLogModule.getModule. An unknown module name throws IllegalArgumentException, which is
     * caught so the pure Java logger is used instead.
     */
    public static Logger loggerFor(String name) {
        if (NativeLogModule.canDoNativeLogging()) {
            try {
                return new NativeLogger(NativeLogModule.getModule(name));
            } catch (IllegalArgumentException iae) {
                // no native module by that name; fall back to the pure Java logger.
            }
        }
        return new PureJavaLogger(name);
    }

    public final boolean isDebug() {
        return isLevel(MsgLevel.DEBUG);
    }

    public final boolean isInfo() {
        return isLevel(MsgLevel.INFO);
    }

    public final boolean isWarn() {
        return isLevel(MsgLevel.WARN);
    }

    public final boolean isTrace() {
        return isLevel(MsgLevel.TRACE);
    }

    public final boolean isQuiet() { return isLevel(MsgLevel.QUIET); }

    public final boolean isError() {
        return isLevel(MsgLevel.ERROR);
    }


    /**
     * Returning before output means disabled levels cost only the isLevel check.
     */
    public final void info(String msg) {
        if (!isInfo())
            return;
        output(MsgLevel.INFO, msg);
    }

    public final void info(String msg, Throwable t) {
        if (!isInfo())
            return;
        output(MsgLevel.INFO, msg, t);
    }

    public final void info(String msg, StackTraceElement[] trace) {
        if (!isInfo())
            return;
        output(MsgLevel.INFO, msg, trace);
    }

    public final void debug(String msg) {
        if (!isDebug())
            return;
        output(MsgLevel.DEBUG, msg);
    }

    public final void debug(String msg, Throwable t) {
        if (!isDebug())
            return;
        output(MsgLevel.DEBUG, msg, t);
    }
     public final void debug(String msg, StackTraceElement[] trace) {
        if (!isDebug())
            return;
        output(MsgLevel.DEBUG, msg, trace);
    }

    public final void warn(String msg) {
        if (!isWarn())
            return;
        output(MsgLevel.WARN, msg);
    }

    public final void warn(String msg, Throwable t) {
        if (!isWarn())
            return;
        output(MsgLevel.WARN, msg, t);
    }

    public final void warn(String msg, StackTraceElement[] trace) {
        if (!isWarn())
            return;
        output(MsgLevel.WARN, msg, trace);
    }


    public final void error(String msg) {
        if (!isError())
            return;
        output(MsgLevel.ERROR, msg);
    }

    public final void error(String msg, Throwable t) {
        if (!isError())
            return;
        output(MsgLevel.ERROR, msg, t);
    }

    public final void error(String msg, StackTraceElement[] trace) {
        if (!isError())
            return;
        output(MsgLevel.ERROR, msg, trace);
    }

    public final void trace(String msg) {
        if (!isTrace())
            return;
        output(MsgLevel.TRACE, msg);
    }

    public final void trace(String msg, Throwable t) {
        if (!isTrace())
            return;
        output(MsgLevel.TRACE, msg, t);
    }

    public final void trace(String msg, StackTraceElement[] trace) {
        if (!isTrace())
            return;
        output(MsgLevel.TRACE, msg, trace);
    }

    /**
     * With no arguments the text goes out as a literal string and never through the formatter, so
     * forceLog(INFO, "100%") prints "100%" instead of failing on the bare '%'.
     */
    public final void forceLog(MsgLevel l, String fmt, Object ... args) {
        if (args.length == 0) {
            output(l, fmt);
        } else {
            output(l, fmt, args);
        }
    }

    /**
     * Without arguments the message and throwable go through output(l, str, t); with arguments the
     * formatted message is followed by the throwable.
     */
    public final void forceLog(MsgLevel l, Throwable t, String fmt, Object ... args) {
        if (args.length == 0) {
            output(l, fmt, t);
        } else {
            output(l, t, fmt, args);
        }
    }

    public final void forceLog(MsgLevel l, StackTraceElement[] trace, String fmt, Object ... args) {
        if (args.length == 0) {
            output(l, fmt, trace);
        } else {
            output(l, trace, fmt, args);
        }
    }

    /**
     * Same as forceLog but only when level l is enabled for this logger.
     */
    public final void log(MsgLevel l, String fmt, Object ... args) {
        if (!isLevel(l))
            return;
        forceLog(l, fmt, args);
    }

    public final void log(MsgLevel l, Throwable t, String fmt, Object ... args) {
        if (!isLevel(l))
            return;
        forceLog(l, t, fmt, args);
    }

    public final void log(MsgLevel l, StackTraceElement[] trace, String fmt, Object ... args) {
        if (!isLevel(l))
            return;
        forceLog(l, trace, fmt, args);
    }

}
