package unnamed;

import multime.MultiME;

/**
 * Stand-in: a trace hook whose use is not recoverable; marking does nothing.
 */
public final class Checkpoint {

    static {
        MultiME.classLoaded("z");
    }

    public static void mark(int id) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z");
    }

    public static void staticSuperCleaningRoutine() {}

}
