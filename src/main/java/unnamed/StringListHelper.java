package unnamed;

import multime.MultiME;

/**
 * Handles the string list of SerialCommand's command 6, which nothing posts; what it did with the
 * strings is not recoverable, so they go to the log.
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
