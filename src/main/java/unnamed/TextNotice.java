package unnamed;

import multime.MultiME;

/**
 * A link message with a description and a URL, shown in the message
 * screen of the contact it came from.
 */
public final class TextNotice extends Event {

    public String description;
    public String url;

    static {
        MultiME.classLoaded("r");
    }

    public TextNotice(String from, String extra, 
                        long timestamp, String description, String url) {
        // The sender goes in the slot that StatusNotice fills with the contact's name; the extra
        // argument is never stored.
        super(timestamp, from, 0);
        this.description = description;
        this.url = url;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {}

}
