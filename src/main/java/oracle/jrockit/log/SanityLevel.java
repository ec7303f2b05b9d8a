/*
 * Sanity-check levels ordered by ordinal; a check applies when the current level's ordinal is at
 * least its own.
 */
package oracle.jrockit.log;

public enum SanityLevel {
    NONE, MINIMAL, CHECK, DEBUG, TRACE;

    boolean shouldCheck(int currentLevel) {
        return currentLevel >= ordinal();
    }

    boolean shouldCheck(MsgLevel currentLevel) {
        return currentLevel.ordinal() >= ordinal();
    }

    int level() {
        return ordinal();
    }

};
