package unnamed;

import multime.MultiME;

/**
 * Something that happened with a contact, shown in the contact's message screen.
 */
public abstract class Event {

    public long time;
    public boolean required;
    private String name;

    static {
        MultiME.classLoaded("o");
    }

    /** kind is not kept: nothing reads it. */
    public Event(long time, String name, int kind) {
        this.time = time;
        this.name = name;
    }

    /** The contact the event belongs to. */
    public String getName() {
        return name;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("o");
    }

    public static void staticSuperCleaningRoutine() {}

}
