package unnamed;

import multime.MultiME;

/**
 * Base of the protocol tasks. The meaning of the two flags is not recoverable and nothing reads
 * them; the second is true for a task that sends without awaiting an answer.
 */
public abstract class Task {

    static {
        MultiME.classLoaded("d");
    }

    protected Task(boolean first, boolean async) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {}

}
