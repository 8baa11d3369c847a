package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import multime.MultiME;

/**
 * Keeps the message screens of the contacts in a Hashtable, keyed by
 * contact. The counter holds the position of the current screen for
 * the screen titles.
 */
public final class ScreenRegistry {

    private static Hashtable screens;
    private static int counter;

    static {
        MultiME.classLoaded("x");
        screens = new Hashtable();
        counter = 1;
    }

    /**
     * Shows an incoming event in the screen of the given contact,
     * creating the screen first if needed.
     */
    public static synchronized void dispatch(String mscontact,
            Event event, Display display) {

        // A screen is created on the first event from a contact, so the lookup below always finds
        // an entry.
        if (!screens.containsKey(mscontact)) {
            register(mscontact, display.getText(1));
        }
        ScreenEntry screen = (ScreenEntry) screens.get(mscontact);

        // Required events are still listed, but an alert that is required does not raise the
        // separate message notification.
        boolean is_required = event.required;
        if (event instanceof TextMessage) {
            TextMessage amsg = (TextMessage) event;
            // A signal is raised only when the screen is not in view; a visible screen needs no
            // extra hint.
            if (!screen.getDisplayable().isShown()) {
                display.signal(1);
            }
            appendMessage(mscontact, display.getText(1),
                    amsg.text, "", amsg.time, true, is_required);
            if (!event.required) {
                Display.notifyMessage(mscontact, display.getText(1), amsg.text);
            }
        }
        if (event instanceof TextNotice) {
            TextNotice nmsg = (TextNotice) event;
            if (!screen.getDisplayable().isShown()) {
                display.signal(2);
            }
            appendMessage(mscontact, display.getText(1),
                    nmsg.url, nmsg.description, nmsg.time, false, is_required);
        }
        if (event instanceof StatusNotice) {

            StatusNotice nmsg = (StatusNotice) event;
            if (nmsg.type == 2 && nmsg.granted) {
                // A granted type 2 notice clears display flag 2 before the signal redraws the list.
                display.setFlag(2, false);
            }
            if (!screen.getDisplayable().isShown()) {
                display.signal(3);
            }
            if (nmsg.type == 1) {
                String msg = Texts.get("c3") + nmsg.getName();
                appendMessage(mscontact, Texts.get("L2"),
                        msg, "", nmsg.time, false, is_required);
            } else if (nmsg.type == 3) {
                // Type 3 raises signal 4 in addition to the signal for a notice.
                display.signal(4);
                String msg = nmsg.getName() + Texts.get("53") + nmsg.detail;
                appendMessage(mscontact, Texts.get("L2"),
                        msg, "", nmsg.time, false, is_required);
            } else if (nmsg.type == 2) {
                if (nmsg.granted) {
                    String msg = Texts.get("u0")
                            + nmsg.getName() + ".";
                    appendMessage(mscontact, Texts.get("L2"),
                            msg, "", nmsg.time, false, is_required);
                } else {
                    /* Show the detail, if there is one */
                    if (nmsg.detail != null) {
                        String msg = Texts.get("T")
                                + nmsg.getName() + ". " 
                                + Texts.get("Q1") + ": " + nmsg.detail;
                        appendMessage(mscontact, Texts.get("L2"), msg, "", nmsg.time, false, is_required);
                    } else {
                        String msg = Texts.get("T")
                                + nmsg.getName() + ". " + Texts.get("n1");
                        appendMessage(mscontact, Texts.get("L2"), msg, "", nmsg.time, false, is_required);
                    }
                }
            }
        }
    }

    /**
     * Appends a text to the screen of the given contact, creating the
     * screen first if needed.
     */
    public static synchronized void showMessage(String mscontact, String message,
            long timestamp, String title) {

        if (!screens.containsKey(mscontact)) {
            ScreenRegistry.register(mscontact, title);
        }
        appendMessage(mscontact, Texts.get("41"),
                message, "", timestamp, false, false);
    }

    private static synchronized void appendMessage(String mscontact, String subject,
            String body, String reply, 
            long timestamp, boolean is_alert, boolean is_required) {
        ScreenEntry cs;

        // Callers must register the screen first; an unknown contact here gives a null entry and
        // the add call fails.
        cs = (ScreenEntry) screens.get(mscontact);
        cs.add(subject, body, reply, timestamp, is_alert, is_required);
    }

    /**
     * Returns the selected item of the contact's screen, or null if
     * nothing is selected.
     */
    private static ScreenItem currentItem(String mscontact) {
        ScreenEntry s;
        int index;

        s = getScreen(mscontact);
        // -1 means no selection; returning null then makes getSelectedText fail, so callers check
        // the selection first.
        if ((index = s.screen.getSelectedIndex()) == -1) {
            return null;
        }
        return (ScreenItem) s.items.elementAt(index);
    }

    /**
     * Returns the text of the selected item of the contact's screen.
     * @param mscontact the contact key
     */
    public static String getSelectedText(String mscontact) {
        ScreenEntry s = getScreen(mscontact);
        return s.screen.getText(currentItem(mscontact).getIndex(), false);
    }

    /**
     * Shows the details of the selected item. Items from the contact
     * are shown with the given label.
     */
    public static void showDetails(String mscontact, String label) {
        ScreenEntry s;
        int index;

        s = getScreen(mscontact);
        if ((index = s.screen.getSelectedIndex()) == -1) {
            /* Nothing selected */
            return;
        }
        ScreenItem item = (ScreenItem) s.items.elementAt(index);
        String time;
        time = ByteUtils.formatTime(false, item.time);

        // Incoming items show the given label, and outgoing ones the text for own messages.
        if (item.isIncoming()) {
            UiUtil.showDetails(item.isIncoming(), time, label,
                    ScreenRegistry.getSelectedText(mscontact));
        } else {
            UiUtil.showDetails(item.isIncoming(), time, Texts.get("41"),
                    ScreenRegistry.getSelectedText(mscontact));
        }
    }

    /**
     * Returns the screen for the given contact, or an "Error" entry if
     * there is none.
     */
    public static ScreenEntry getScreen(String mscontact) {
        ScreenEntry entry = null;

        if (screens.containsKey(mscontact)) {
            entry = (ScreenEntry) screens.get(mscontact);
        } else {
            // An unknown contact gets a new unregistered entry rather than null, so callers can
            // use the result without a check.
            entry = new ScreenEntry("Error", null);
        }
        return entry;
    }

    /**
     * Removes the screen of the given contact and resets the
     * display settings that belong to it.
     */
    public static void removeScreen(String mscontact) {
        Display display;

        // The display is fetched before removal so its settings can be reset with the screen gone.
        display = MediaDispatcher.getDisplay(mscontact);

        screens.remove(mscontact);
        // Flag 16 is cleared here and set in register, so it tracks whether the contact has a
        // screen.
        display.setFlag(16, false);

        display.setValue(67, 0);
        display.setValue(68, 0);
        display.setValue(69, 0);

    }

    /**
     * Closes screens.
     *
     * @param op means:
     *
     * <ul>
     * <li>1 = close the screen of the given contact</li>
     * <li>2 = close all other screens</li>
     * <li>3 = close all screens</li>
     * </ul> 
     */
    public static void closeAll(String mscontact, int op) {

        switch (op) {
            case 1: {
                ScreenRegistry.removeScreen(mscontact);
                break;
            }
            case 2:
            case 3: {

                /* Iterate over all screen keys and close each one. */
                Enumeration keys = ScreenRegistry.screens.keys();
                // Removing while enumerating the same Hashtable relies on its enumeration
                // tolerating the change, and some keys may then be skipped.
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    /* Keep the given contact's screen for op 2 */
                    if (op == 2 && key.equals(mscontact)) {
                        continue;
                    }
                    ScreenRegistry.removeScreen(key);
                }
                break;
            }
        }
    }

    /**
     * Whether the screen of the contact is currently shown.
     */
    public static boolean isShowing(String mscontact) {
        if (screens.containsKey(mscontact)) {
            ScreenEntry s = (ScreenEntry) screens.get(mscontact);
            return s.getDisplayable().isShown();
        }
        return false;
    }

    /**
     * Indicates whether a screen exists for the contact.
     */
    public static boolean contains(String mscontact) {
        return screens.containsKey(mscontact);
    }

    private static void register(String mscontact, String title) {
        ScreenEntry s;

        s = new ScreenEntry(title, mscontact);
        screens.put(mscontact, s);
        ScreenRegistry.refreshTitle(mscontact);
        // The heading is built before flag 16 is set, and the count includes this new screen.
        MediaDispatcher.getDisplay(mscontact).setFlag(16, true);
    }

    /**
     * Sets the title text of the contact's screen and refreshes it.
     *
     * @param title the new title text
     */
    public static void setTitle(String mscontact, String title) {
        ScreenEntry s;

        // Unknown contacts are ignored, as no screen exists whose title could change.
        if ((s = (ScreenEntry) screens.get(mscontact)) == null) {
            return;

        }
        s.title = title;
        ScreenRegistry.refreshTitle(mscontact);
    }

    /**
     * Sets the heading of the contact's screen to its title followed by
     * its position and the number of screens.
     */
    public static synchronized void refreshTitle(String mscontact) {
        updateCounter(mscontact);

        ScreenEntry link = (ScreenEntry) screens.get(mscontact);
        StringBuffer sb = new StringBuffer();
        // The heading looks like "title (2/3)": the position of this screen and the number of
        // screens.
        sb.append(link.title);
        sb.append(" (");
        sb.append(counter);
        sb.append("/");
        sb.append(screens.size());
        sb.append(")");
        link.screen.setHeading(sb.toString());
    }

    /**
     * Refreshes all the screens.
     */
    public static void refreshAll() {
        MessageScreen c;

        Enumeration e = screens.elements();
        while (e.hasMoreElements()) {
            ScreenEntry s = (ScreenEntry) e.nextElement();
            c = s.screen;
            UiUtil.refresh(c);
        }
    }

    /**
     * Sets the counter to the 1-based position of the contact's screen
     * in the registry.
     */

    public static void updateCounter(String mscontact) {
        if (mscontact == null) {
            return;
        }

        Object val;

        Enumeration e = ScreenRegistry.screens.elements();
        val = screens.get(mscontact);
        // The position follows the Hashtable order, which can change as screens are added or
        // removed, so headings of other screens may go stale until refreshed.
        ScreenRegistry.counter = 1;
        while (e.hasMoreElements()) {
            Object next = e.nextElement();
            // Entries are compared by identity; an unknown contact leaves the counter at the
            // number of screens plus one.
            if (next == val) {
                break;

            }
            ++ScreenRegistry.counter;

        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("x");
        screens = new Hashtable();
        counter = 1;
    }

    /**
     * Clears the registry state.
     */
    public static void staticSuperCleaningRoutine() {
        // After cleaning, the registry has no table and any use fails until staticClinitSuperClone
        // builds a new one.
        screens = null;
        counter = 0;
    }

}
