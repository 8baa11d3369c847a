package unnamed;

import multime.MultiME;

/**
 * A text message with a subtitle and a body, shown in the message
 * screen of the contact it came from.
 */
public final class TextNotice extends Event {

    public String subtitle;
    public String body;

    static {
        MultiME.classLoaded("r");
    }

    public TextNotice(String from, String extra, 
                        long timestamp, String subtitle, String body) {
        // The sender goes in the slot that StatusNotice fills with its timestamp string; the extra
        // argument is never stored.
        super(timestamp, from, 0);
        this.subtitle = subtitle;
        this.body = body;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {}

}
