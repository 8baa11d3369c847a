/*
 * Thin helpers over MIDP screens: getting and setting titles, repainting a message screen, and a
 * modal alert with one item's details built from the messenger texts.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import jimm.Jimm;
import multime.FakeDisplay;
import multime.MultiME;

/**
 * Screen helpers of the messenger.
 */
public final class UiUtil {

    static {
        MultiME.classLoaded("B");
    }

    public static String getTitle(Displayable d) {
        return d.getTitle();
    }

    public static void setTitle(Displayable d, String title) {
        d.setTitle(title);
    }

    /** Shows one item's sender, time and text until the user dismisses it. */
    public static void showDetails(boolean incoming, String time, String label, String text) {
        FakeDisplay display = FakeDisplay.getDisplay(Jimm.instance);
        // The alert title comes from key "d1" and the opening label from "d6" or "d7", chosen by
        // direction. The sender, the time, a blank line and the text follow.
        Alert a = new Alert(Texts.get("d1"), Texts.get(incoming ? "d6" : "d7") + label + "\n" + time + "\n\n"
                + text, null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        // The screen shown before the alert is passed as the one to return to.
        display.setCurrent(a, display.getCurrent());
    }

    public static void refresh(MessageScreen screen) {
        screen.repaint();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("B");
    }

    public static void staticSuperCleaningRoutine() {}

}
