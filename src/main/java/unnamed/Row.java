package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One piece of a ListLayout line: an image or a text in a color and font style.
 */
public class Row {

    public Image image;
    public String text;
    public int color;
    public int style;

    static {
        MultiME.classLoaded("E");
    }

    public Row(String text, int style, int color) {
        this.text = text;
        this.style = style;
        this.color = color;
    }

    /** The given value is the font height. */
    public int getHeight(int fontHeight) {
        return image != null ? image.getHeight() : fontHeight;
    }

    public int getWidth(int fontHeight) {
        if (image != null) {
            return image.getWidth();
        }
        return text == null ? 0 : MessageScreen.font(style).stringWidth(text);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("E");
    }

    public static void staticSuperCleaningRoutine() {}

}
