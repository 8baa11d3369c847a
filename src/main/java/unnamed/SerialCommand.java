/*
 * Turns media requests into numbered commands that run later on the display's serial event queue.
 * The public static posters pack arguments into an Object array, boxing ints and booleans, and
 * wrap it with a command code in a SerialCommand. They hand it to callSerially on the display of
 * the stored midlet. run then unpacks the slots and calls the matching MediaDispatcher method.
 * setMidlet must have been called before anything is posted.
 */
package unnamed;

import jimm.Jimm;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public final class SerialCommand implements Runnable {
    /**
     * Code matched by run's switch; a code with no case, such as 2 or 3, makes run do nothing.
     */
    private int command;
    /**
     * Positional arguments; null for codes posted through postEmpty (7 and 10), whose branches
     * never read it.
     */
    private Object[] args;

    static {
        MultiME.classLoaded("l");
    }

    private SerialCommand(int command, Object[] args) {
        this.command = command;
        this.args = args;
    }

    public final void run() {
        switch (this.command) {
            case 1:
                MediaDispatcher.fireEvent((Event)this.args[0], getBool(this.args, 1));
                break;
            case 4:
                MediaDispatcher.closeMedia((String)this.args[0], -1);
                break;
            case 5: {
                String name = (String)this.args[0];
                // Slots 2 and 3 hold the byte arrays from play and are not read by this branch.
                int mode = getInt(this.args, 1);
                // slots 4 to 7 are read but not passed on
                getInt(this.args, 4);
                getInt(this.args, 5);
                getInt(this.args, 6);
                getInt(this.args, 7);
                MediaDispatcher.startPlayer(name, mode, getInt(this.args, 8), getInt(this.args, 9), getInt(this.args, 10));
                break;
            }
            case 6:
                StringListHelper.process((String[])this.args[0]);
                break;
            case 7:
                MediaDispatcher.stopAll(0);
                break;
            case 8:
                MediaDispatcher.showDisplay((DisplayTarget)this.args[0]);
                break;
            case 9:
                MediaDispatcher.setLoop((String)this.args[0], getBool(this.args, 1));
                break;
            case 10:
                MediaDispatcher.clearAll();
        }

    }

    public static void setMidlet(FakeMIDlet midlet) {
        SerialCommand.midlet = midlet;
    }

    /**
     * Builds the task and queues it in one step, serialized on the class; it uses whatever midlet
     * setMidlet last stored.
     */
    private static synchronized void dispatch(int command, Object[] args) {
        SerialCommand task = new SerialCommand(command, args);
        FakeDisplay.getDisplay(midlet).callSerially(task);
    }

    public static void postOne(int command, Object value) {
        dispatch(command, new Object[]{value});
    }

    private static void postEmpty(int command) {
        dispatch(command, null);
    }

    private static void postPair(int command, Object first, Object second) {
        dispatch(command, new Object[]{first, second});
    }

    public static void stopAll() {
        postEmpty(7);
    }

    public static void postEvent(Object event) {
        // The pause state is read before it is cleared: when paused, the event goes out with
        // Boolean(false) and the dispatcher is brought forward with 1; otherwise it goes out with
        // true.
        boolean paused = Jimm.isPaused();
        postPair(1, event, new Boolean(!paused));
        if (paused) {
            MediaDispatcher.bringToFront(1);
        }

        Jimm.setPaused(false);
    }

    public static void play(String name, int mode, byte[] data, byte[] extra, int value4, int value5, int value6, int value7, int value8, int value9, int value10) {
        // Twelve slots, but index 11 is never written and stays null.
        Object[] args = new Object[12];
        args[0] = name;
        putInt(args, 1, mode);
        args[2] = data;
        args[3] = extra;
        putInt(args, 4, value4);
        putInt(args, 5, value5);
        putInt(args, 6, value6);
        putInt(args, 7, value7);
        putInt(args, 8, value8);
        putInt(args, 9, value9);
        putInt(args, 10, value10);
        // Only the start is queued; openMedia runs at once on the caller's thread, so it comes
        // before the queued startPlayer.
        dispatch(5, args);
        MediaDispatcher.openMedia(name, mode);
    }

    public static void setLoop(String name, boolean loop) {
        Object[] args = new Object[2];
        args[0] = name;
        putBool(args, 1, loop);
        dispatch(9, args);
    }

    public static void release() {
        postEmpty(10);
    }

    private static void putBool(Object[] args, int index, boolean value) {
        args[index] = new Boolean(value);
    }

    private static boolean getBool(Object[] args, int index) {
        // A missing slot reads as false, just as getInt reads a missing slot as 0.
        return args[index] == null ? false : (Boolean)args[index];
    }

    private static void putInt(Object[] args, int index, int value) {
        args[index] = new Integer(value);
    }

    private static int getInt(Object[] args, int index) {
        return args[index] == null ? 0 : (Integer)args[index];
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("l");
    }

    public static void staticSuperCleaningRoutine() {
        // After this, posting needs another setMidlet call first.
        midlet = null;
    }

    private static FakeMIDlet midlet;
}
