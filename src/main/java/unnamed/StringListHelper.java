package unnamed;

import multime.MultiME;

/**
 * Stand-in: command 6 of l is never posted, and what it did with the strings is not
 * recoverable; they go to the log.
 */
public final class StringListHelper {

    static {
        MultiME.classLoaded("w");
    }

    public static void process(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            Logger.print(lines[i]);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("w");
    }

    public static void staticSuperCleaningRoutine() {}

}
