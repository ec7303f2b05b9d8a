/*
 * Severity levels ordered by ordinal; a message logs when the current threshold's ordinal is at
 * least its own.
 */
package oracle.jrockit.log;

public enum MsgLevel {
    QUIET, ERROR, WARN, INFO, DEBUG, TRACE;

    boolean shouldLog(int currentLevel) {
        return currentLevel >= ordinal();
    }


    public boolean shouldLog(MsgLevel currentLevel) {
        return currentLevel.ordinal() >= ordinal();
    }

    int level() {
        return ordinal();
    }
    };
