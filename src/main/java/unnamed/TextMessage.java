package unnamed;

import multime.MultiME;

/**
 * A plain text message from a contact.
 */
public class TextMessage extends Event {

    public String text;

    static {
        MultiME.classLoaded("p");
    }

    /** ownName and flag are not kept: nothing reads them. */
    public TextMessage(String from, String ownName, long time, String text, boolean flag) {
        super(time, from, 0);
        this.text = text;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("p");
    }

    public static void staticSuperCleaningRoutine() {}

}
