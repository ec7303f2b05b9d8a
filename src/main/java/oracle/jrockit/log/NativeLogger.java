/*
 * Sends log lines to a native message-log module through its handle. On every isLevel call it
 * reads the module's current level from the module's shared buffer, so level changes apply at
 * once.
 */
package oracle.jrockit.log;

import java.util.Formatter;

class NativeLogger extends Logger {

    private final NativeLogModule module;
    private final static ThreadLocal<Formatter> formatterLocal = NativeLogModule.canDoNativeLogging() ? new ThreadLocal<Formatter>() {
        @Override
        protected Formatter initialValue() {
            return new Formatter();
        }
    } : null;
    static native void initIDs();

    public NativeLogger(NativeLogModule module) {
        super(module.getName());
        this.module = module;
    }

    @Override
    public boolean isLevel(MsgLevel l) {
        return l.shouldLog(module.msgLevel());
    }

    @Override
    protected void output(MsgLevel l, String str) {
        NativeLogModule.output(module.handle(), l.level(), str);
    }

    @Override
    protected void output(MsgLevel l, String fmt, Object[] args) {
        // Each thread has its own Formatter, and its StringBuilder is cleared after each call so
        // text does not pile up.
        final Formatter f = formatterLocal.get();
        f.format(fmt, args);
        f.flush();
        output(l, f.toString());
        ((StringBuilder)f.out()).setLength(0);
    }
}
