package unnamed;

import multime.MultiME;

/**
 * An entry of the contact list: a group or a contact.
 */
public abstract class Member {

    static {
        MultiME.classLoaded("j");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("j");
    }

    public static void staticSuperCleaningRoutine() {}

}
