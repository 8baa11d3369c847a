package unnamed;

import multime.MultiME;

/**
 * A status notice about a contact, shown in the contact's message screen.
 * The type selects the kind of notice; the detail holds an optional text.
 */
public final class StatusNotice extends Event {

    public int type;
    public boolean granted;
    public String detail;

    static {
        MultiME.classLoaded("q");
    }

    public StatusNotice(int type, String contact, boolean granted, String detail) {
        // The event time is taken when the notice is built, and the contact's name is passed on
        // as the second argument, where other events pass the sender.
        super(now(), contact, 0);
        this.type = type;
        this.granted = granted;
        this.detail = detail;
    }

    /**
     * Takes the current time, then marks checkpoint 254.
     */
    private static long now() {
        // The time is read before the checkpoint is marked, so marking cannot delay the recorded
        // time.
        long time = ByteUtils.currentTime(false);
        Checkpoint.mark(254);
        return time;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {}

}
