package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

import multime.MultiME;

/**
 * This task implements a blink animation, via change of text
 * in the title of a Displayable.
 */
public final class BlinkTask extends TimerTask {

    private Displayable displayable;
    private String flashText;
    private String originalTitle;
    private int remainingBlinks;
    private int mode;

    static {
        MultiME.classLoaded("v");
    }

    /**
     * Remembers the current title, so it can be restored when the
     * blinking ends.
     *
     * @param screen the Displayable for the blink
     * @param flashText the text to blink on this screen
     * @param blinks the number of steps to do; zero stops at once
     * @param mode the mode; 1 blinks the title
     */
    public BlinkTask(Displayable screen, String flashText, int blinks, int mode) {
        this.displayable = screen;
        this.flashText = flashText;
        this.originalTitle = UiUtil.getTitle(screen);
        this.remainingBlinks = blinks;
        this.mode = mode;
    }

    public final void run() {
        boolean showText;

        /* Look for termination condition. */
        if (remainingBlinks == 0 || !displayable.isShown()) {
            /* Put the original title back and stop. */
            UiUtil.setTitle(displayable, originalTitle);
            cancel();
            return;
        }

        // Even counts show the text and odd ones a blank title, so the title flashes as the count
        // drops; for 4 steps, text, blank, text, blank, then the title is restored.
        showText = ((remainingBlinks & 1) == 0);
        // Only mode 1 changes the title; other modes just count down.
        switch (mode) {
            case 1:
                UiUtil.setTitle(displayable, (showText ? flashText : " "));
                break;
            default:
                break;
        }
        --remainingBlinks;
    }

    /**
     * Forces the title text to its original value.
     */
    public final void restoreTitle() {
        // This can be called from outside to put the title back, for example when the task is
        // cancelled before it runs out.
        UiUtil.setTitle(displayable, originalTitle);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {}

}
