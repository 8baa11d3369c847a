package unnamed;

import multime.MultiME;

/**
 * One item of a message screen: its time, its place on the screen and its direction.
 */
public class ScreenItem {

    public long time;
    private int index;
    private boolean incoming;

    static {
        MultiME.classLoaded("C");
    }

    public ScreenItem(int index, long time, boolean incoming) {
        this.index = index;
        this.time = time;
        this.incoming = incoming;
    }

    public int getIndex() {
        return index;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("C");
    }

    public static void staticSuperCleaningRoutine() {}

}
