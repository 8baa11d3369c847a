package unnamed;

import multime.MultiME;

/**
 * Utility logger class, writing text lines to the MultiME console.
 */
public final class Logger {

    static {
        MultiME.classLoaded("t");
    }

    /**
     * Prints an output string to the MultiME console.
     */
    public static void print(String msg) {
        // Every message goes to the MultiME console, with no level or filter.
        MultiME.out.println(msg);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("t");
    }

    public static void staticSuperCleaningRoutine() {}

}
