package unnamed;

import multime.MultiME;

/**
 * A trace hook: a point of the code is marked by its number. What a mark was for is not
 * recoverable, so marking does nothing.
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
