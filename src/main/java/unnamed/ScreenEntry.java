package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.MultiME;

/**
 * The message screen of one contact and its items.
 */
public class ScreenEntry {

    public String title;
    public MessageScreen screen;
    public Vector items;

    static {
        MultiME.classLoaded("D");
    }

    /** The contact is not kept: the registry holds the entry under it. */
    public ScreenEntry(String title, String contact) {
        this.title = title;
        this.screen = new MessageScreen();
        this.items = new Vector();
        screen.setHeading(title);
    }

    public Displayable getDisplayable() {
        return screen;
    }

    /**
     * Adds one item. The user's own messages are the ones under the subject Texts "41"; all
     * others are incoming.
     */
    public void add(String subject, String body, String reply, long time, boolean isAlert,
            boolean isRequired) {
        items.addElement(new ScreenItem(items.size(), time,
                !subject.equals(Texts.get("41"))));
        screen.addItem(subject, ByteUtils.formatTime(false, time), body, reply);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("D");
    }

    public static void staticSuperCleaningRoutine() {}

}
