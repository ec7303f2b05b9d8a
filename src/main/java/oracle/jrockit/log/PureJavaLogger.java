/*
 * Writes each line to standard output as "[name][LEVEL] message" and flushes after every line. The
 * threshold is read once, in the constructor, from a system property and defaults to WARN.
 */
package oracle.jrockit.log;

import java.io.PrintWriter;

public class PureJavaLogger extends Logger {

    private MsgLevel level = MsgLevel.DEBUG;
    private PrintWriter out = new PrintWriter(System.out);

    public PureJavaLogger(String name) {
        super(name);
        // For name "cg" the property is "cg.logLevel"; valueOf is case-sensitive, so "debug" or an
        // unknown value throws IllegalArgumentException here.
        String s = System.getProperty(name+".logLevel", MsgLevel.WARN.name());
        level = MsgLevel.valueOf(s);
    }

    @Override
    public boolean isLevel(MsgLevel l) {
        return l.shouldLog(level);
    }

    @Override
    protected void output(MsgLevel l, String str) {
        out.print('[');
        out.print(name);
        out.print(']');
        out.print('[');
        out.print(l.name());
        out.print("] ");
        out.println(str);
        out.flush();
    }

    @Override
    protected void output(MsgLevel l, String fmt, Object[] args) {
        out.print('[');
        out.print(name);
        out.print(']');
        out.print('[');
        out.print(l.name());
        out.print("] ");
        out.format(fmt, args);
        out.println();
        out.flush();
    }

}
