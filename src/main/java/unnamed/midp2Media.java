/*
 * Wraps at most one MIDP Player and reports whether it exists. open discards any current player
 * and builds a new one, either from a bundled MIDI resource or from a locator, and registers
 * itself as its listener. control treats its argument as bit flags for start, stop and close. When
 * playback reaches its end, the listener callback closes the player.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import multime.MultiME;

class midp2Media
    implements MediaPlayerBackend, PlayerListener
{
    /**
     * Null means nothing is open; getStatus returns 1 or 0 from this alone.
     */
    Player        player = null;

    public int getStatus() {
        if (player != null) {
            return 1;
        } else {
            return 0;
        }
    }

    public void open(String locator, int flags) throws IOException, MediaException {
        if (player != null) {
            // 10 sets bits 2 and 8, so the old player is stopped and then closed before it is
            // replaced.
            control(10);
        }
        player = null;
        if ((flags & 1) != 0) {
            // bit 1 set: load a bundled MIDI resource instead of a locator
            player = Manager.createPlayer(MultiME.getResourceAsStream(getClass(), locator, "midp2Media"), "audio/midi");
        } else {
            player = Manager.createPlayer(locator);
        }
        player.addPlayerListener(this);
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // Compares by reference with the listener's constant; control(8) closes the player and
        // clears the field.
        if (event == END_OF_MEDIA) {
            control(8);
        }
        return;
    }

    public void vibrate(int i) {
        MailMan.display.vibrate(i);
        return;
    }

    /**
     * Bit 1 starts, bit 2 stops, bit 8 closes and drops the player; for example, 3 starts and then
     * stops. Errors from start or stop are swallowed so that the close bit is still handled.
     */
    public void control(int i) {
        if (player == null) {
            return;
        }
        try {
            if ((i & 1) != 0) {
                player.start();
            }
            if ((i & 2) != 0) {
                player.stop();
            }
        } catch (Throwable t) {
        }
        try {
            if ((i & 8) != 0) {
                player.close();
                player = null;
            }
            return;
        } catch (Throwable t) {
        }
    }

    public void flashBacklight(int i) {
        MailMan.display.flashBacklight(3000);
        return;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("midp2Media");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("midp2Media");
    }
}
