/*
 * On each timer run, calls AutoSaver.save(true) when AutoSaver.dirty is set, otherwise
 * AutoSaver.save(false). The flag is cleared first, so a change marked during saving stays
 * pending.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

public final class SaveTask extends TimerTask {
    public final void run() {
        if (AutoSaver.dirty) {
            AutoSaver.dirty = false;
            AutoSaver.save(true);
        }
        else {
            AutoSaver.save(false);
        }
    }
	static {
		MultiME.classLoaded("cw");
	}

	public static void staticClinitSuperClone() {
	    MultiME.classLoaded("cw");
	}
	public static void staticSuperCleaningRoutine(){
	}
}
