package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jimm.Jimm;
import multime.FakeDisplay;
import multime.MultiME;

/**
 * Keeps the contact list and routes events and media commands of SerialCommand. The list comes
 * in parts; each part adds to it. Sounds are played with the phone's media players, one per name.
 */
public final class MediaDispatcher {

    /** Groups and contacts in the order they came. */
    public static Vector roster;
    private static Hashtable contacts;
    private static long listTime;
    private static int itemCount;
    static Hashtable players;

    static {
        MultiME.classLoaded("I");
        init();
    }

    private static void init() {
        roster = new Vector();
        contacts = new Hashtable();
        listTime = -1;
        itemCount = -1;
        players = new Hashtable();
    }

    /** The server time of the stored list, or -1 if none. */
    public static long getListTime() {
        return listTime;
    }

    /** The number of items of the stored list, or -1 if none. */
    public static int getListItemCount() {
        return itemCount;
    }

    public static int getRosterSize() {
        return roster.size();
    }

    public static void updateRoster(int time, int count, Member[] members) {
        for (int i = 0; i < members.length; i++) {
            if (members[i] instanceof Display) {
                Display old = (Display) contacts.get(((Display) members[i]).name);
                if (old != null) {
                    roster.removeElement(old);
                }
                contacts.put(((Display) members[i]).name, members[i]);
            }
            roster.addElement(members[i]);
        }
        listTime = time & 0xFFFFFFFFL;
        itemCount = (itemCount < 0 ? 0 : itemCount) + count;
    }

    public static String[] getServers() {
        return new String[0];
    }

    /** Redraws the contact list. */
    public static void refresh() {
        Jimm.refresh();
    }

    /** The contact with that key; one is made for a sender not in the list, and added to it. */
    public static Display getDisplay(String key) {
        Display d = (Display) contacts.get(key);
        if (d == null) {
            d = new Display(0, 0, key, key, false, true);
            contacts.put(key, d);
            roster.addElement(d);
        }
        return d;
    }

    /** Shows the event in its contact's screen. */
    public static void fireEvent(Event e, boolean wasActive) {
        ScreenRegistry.dispatch(e.getName(), e, getDisplay(e.getName()));
    }

    /** An event came while the application was paused: bring it back to the front. */
    public static void bringToFront(int reason) {
        FakeDisplay d = FakeDisplay.getDisplay(Jimm.instance);
        d.setCurrent(d.getCurrent());
    }

    /** Mode 1 is MIDI (the message sound), others WAV; the numbering is not recoverable. */
    public static void openMedia(String name, int mode) {
        closeMedia(name, mode);
        try {
            InputStream in = MultiME.getResourceAsStream(MediaDispatcher.class, name, "I");
            Player p = Manager.createPlayer(in, mode == 1 ? "audio/midi" : "audio/x-wav");
            p.realize();
            players.put(name, p);
        } catch (Exception ex) {
            Logger.print("media " + name + ": " + ex);
        }
    }

    /** Starts the opened player; the last three values are not recoverable. */
    public static void startPlayer(String name, int mode, int a, int b, int c) {
        try {
            ((Player) players.get(name)).start();
        } catch (Exception ex) {
            Logger.print("media " + name + ": " + ex);
        }
    }

    public static void closeMedia(String name, int mode) {
        Player p = (Player) players.get(name);
        if (p != null) {
            p.close();
            players.remove(name);
        }
    }

    public static void setLoop(String name, boolean loop) {
        Player p = (Player) players.get(name);
        if (p != null) {
            p.setLoopCount(loop ? -1 : 1);
        }
    }

    /** Stops every player. */
    public static void stopAll(int mode) {
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            try {
                ((Player) e.nextElement()).stop();
            } catch (Exception ex) {
                Logger.print("media: " + ex);
            }
        }
    }

    /** Closes every player. */
    public static void clearAll() {
        Enumeration e = players.keys();
        while (e.hasMoreElements()) {
            closeMedia((String) e.nextElement(), -1);
        }
    }

    /** Shows a screen. */
    public static void showDisplay(DisplayTarget target) {
        FakeDisplay.getDisplay(Jimm.instance).setCurrent((Displayable) target);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("I");
        init();
    }

    public static void staticSuperCleaningRoutine() {}

}
