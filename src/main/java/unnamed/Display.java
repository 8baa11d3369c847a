package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Displayable;

import jimm.Jimm;
import multime.FakeDisplay;
import multime.MultiME;

/**
 * A contact of the contact list. Flags: 2 awaiting approval, 16 has a message screen. A signal
 * (1 text, 2 link, 3 notice, 4 request) marks the contact and blinks the title of the screen in
 * view.
 */
public class Display extends Member {

    /** The message sound that notifyMessage plays. */
    public static final String SOUND = "/message.mid";

    public int groupId;
    public String name;
    public String nickname;
    /** The last signal not yet seen, 0 for none. */
    public int signal;
    private int flags;
    private static Timer timer;
    private static BlinkTask blink;

    static {
        MultiME.classLoaded("H");
    }

    /**
     * name is the contact key (its number); b is always true, its meaning not recoverable. The
     * item id is not kept: nothing reads it.
     */
    public Display(int itemId, int groupId, String name, String nickname,
            boolean awaitingApproval, boolean b) {
        this.groupId = groupId;
        this.name = name;
        this.nickname = nickname;
        setFlag(2, awaitingApproval);
    }

    /** The shown name. */
    public String getText(int what) {
        return nickname;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    /** The values (67 to 69, reset on close) are not recoverable; nothing reads them. */
    public void setValue(int key, int value) {
    }

    public synchronized void signal(int kind) {
        signal = kind;
        Displayable d = FakeDisplay.getDisplay(Jimm.instance).getCurrent();
        if (blink != null) {
            blink.cancel();
            blink.restoreTitle();
        }
        if (timer == null) {
            timer = new Timer();
        }
        if (d != null) {
            blink = new BlinkTask(d, "* " + nickname, 6, 1);
            timer.schedule(blink, 0, 300);
        }
        MediaDispatcher.refresh();
    }

    /** The notice of a new text message: a line in the log and the message sound. */
    public static void notifyMessage(String contact, String name, String text) {
        Logger.print("Message from " + name + ": " + text);
        SerialCommand.play(SOUND, 1, null, null, 0, 0, 0, 0, 0, 0, 0);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("H");
    }

    public static void staticSuperCleaningRoutine() {}

}
