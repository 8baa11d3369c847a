package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * This class encapsulates a horizontal list of Rows, and lays them
 * out side by side.
 */
public final class ListLayout {

    public char separator;

    /**
     * The rows of this layout, drawn from left to right.
     */
    public final Vector items;

    /**
     * Cache/state variable, holding the maximum height when rendering
     * this layout, or -1 before it is computed.
     */
    public int cachedHeight;

    static {
        MultiME.classLoaded("s");
    }

    /**
     * Create a new ListLayout for displaying. 
     */
    public ListLayout() {
        items = new Vector();
        cachedHeight = -1;
        defaultColor = -1;
    }

    public final Row itemAt(int index) {
        return (Row)items.elementAt(index);
    }

    /**
     * The height of the layout: the tallest row, but at least the given
     * value. Notice the cache: it is computed on the first call only.
     */
    public final int getHeight(int fontHeight) {
        // The cache is never reset here, so rows added after the first call leave the height stale
        // until cachedHeight is set back to -1.
        if (cachedHeight == -1) {
            // The given value is the floor: an empty layout is exactly this high.
            cachedHeight = fontHeight;
            for (int i = items.size() - 1; i >= 0; --i) {
                int h;
                if ((h = itemAt(i).getHeight(fontHeight)) > cachedHeight) {
                    cachedHeight = h;
                }
            }
        }
        return cachedHeight;
    }

    /**
     * The width of the layout. 
     */
    public final int getWidth(int fontHeight) {
        int w = 0;
        for (int i = items.size() - 1; i >= 0; --i) {
            w += itemAt(i).getWidth(fontHeight);
        }
        return w;
    }

    public int defaultColor;
    /**
     * Gives every row whose color is black (0) or white (0xFFFFFF)
     * the given color.
     */
    public final void applyColor(int parentColor) {
        for (int i = items.size() - 1; i >= 0; --i) {
            Row r = itemAt(i);
            // Only pure black and pure white rows take the parent color; rows with any other
            // explicit color keep it.
            if (r.color == 0 || r.color == 16777215) {
                r.color = parentColor;
            }
        }
    }

    /**
     * Paint this layout into the given graphics, aligning all rows
     * at the bottom of the layout height.
     */
    public final void paint(int x, int y, Graphics g, int fontHeight, MessageScreen screen) {
        int lim = items.size();
        int h = getHeight(fontHeight);
        for (int i = 0; i < lim; ++i) {
            Row r = itemAt(i);
            // Shorter rows move down by the difference, so all rows share a bottom edge; for a
            // layout 20 high, a row 12 high is drawn 8 lower.
            int offset = (h - r.getHeight(fontHeight));
            // An image wins over text, and a row with neither still takes its width.
            if (r.image != null) {
                g.drawImage(r.image, x, y + offset, Graphics.TOP | Graphics.LEFT);
            } else if (r.text != null) {
                g.setColor(r.color);
                g.setFont(screen.getFont(r.style));
                g.drawString(r.text, x, y + offset,
                             Graphics.TOP | Graphics.LEFT);
            }
            x += r.getWidth(fontHeight);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("s");
    }

    public static void staticSuperCleaningRoutine() {}

}
