/*
 * The settings of forms 224 and 228 and the timer that saves them and the session while a Canvas
 * is shown. sizeLimit is the largest page read, in KB; flagEnabled turns the page capture
 * (AppScreens.capturePage) on; cacheSize and cacheEnabled bound and switch the page cache of
 * MenuCanvas.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import multime.MultiME;

public final class AutoSaver {
    static {
        MultiME.classLoaded("ca");
    }

    public static boolean pending;
    public static boolean dirty;
    public static int sizeLimit = 100;
    public static boolean flagEnabled = true;
    public static int cacheSize = 30;
    public static boolean cacheEnabled = true;
    private static Timer timer;

    public static void save() {
        save(true);
    }

    // Saves the session's page address, and with all also the settings.
    public static void save(boolean all) {
        if (all) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(sizeLimit);
                out.writeBoolean(flagEnabled);
                out.writeInt(cacheSize);
                out.writeBoolean(cacheEnabled);
            } catch (IOException e) {
            }
            Strings.writeRecord(1, bytes);
        }
        if (AppScreens.canvas != null) {
            Strings.saveState(AppScreens.canvas.session.data);
        }
    }

    // Reads the stored settings (the defaults above when there are none) and applies the flag.
    static void load() {
        DataInputStream in = Strings.readRecord(1);
        try {
            if (in != null) {
                sizeLimit = in.readInt();
                flagEnabled = in.readBoolean();
                cacheSize = in.readInt();
                cacheEnabled = in.readBoolean();
            }
        } catch (IOException e) {
        }
        setEnabled(flagEnabled);
    }

    public static void restart() {
        stop();
        timer = new Timer();
        timer.schedule(new SaveTask(), 10000, 10000);
    }

    public static void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void setEnabled(boolean on) {
        AppScreens.capturePage = on;
    }

    // Goes back to the stored settings.
    public static void discardChanges() {
        load();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ca");
    }

    public static void staticSuperCleaningRoutine() {
        stop();
    }
}
