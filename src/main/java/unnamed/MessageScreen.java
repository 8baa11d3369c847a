/*
 * Paints a scrolling list of message items on a canvas and keeps one of them selected. addItem
 * appends an item and selects it. On each paint, lines() turns every item into a heading layout
 * and wrapped text lines. paint then adjusts the first painted item so the selected one is
 * visible, and draws from there. keyPressed moves the selection and asks for a repaint, which
 * scrolls as needed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A contact's message screen: each item is a heading line (subject and time) and its text,
 * painted as ListLayout lines. Up and down move the selection, which starts on the newest item.
 */
public class MessageScreen extends Canvas implements DisplayTarget {

    /** Per item: subject, time text, body, reply. */
    private Vector texts = new Vector();
    /**
     * -1 while the list is empty. Afterwards it is an index into texts.
     */
    private int selected = -1;
    /**
     * Index of the first item painted. paint changes it to follow the selection.
     */
    private int top = 0;

    static {
        MultiME.classLoaded("G");
    }

    static Font font(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    public Font getFont(int style) {
        return font(style);
    }

    public void setHeading(String heading) {
        setTitle(heading);
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** The item's text and its reply line; the flag is not recoverable (callers pass false). */
    public String getText(int index, boolean flag) {
        String[] t = (String[]) texts.elementAt(index);
        // The reply is added on its own line only when it is non-empty. addItem stores a null
        // reply as "", so t[3] is never null.
        return t[3].length() > 0 ? t[2] + "\n" + t[3] : t[2];
    }

    void addItem(String subject, String time, String body, String reply) {
        texts.addElement(new String[] { subject, time, body, reply == null ? "" : reply });
        selected = texts.size() - 1;
        repaint();
    }

    /** The lines of one item, the text wrapped to the screen width. */
    private Vector lines(int index) {
        String[] t = (String[]) texts.elementAt(index);
        Vector v = new Vector();
        ListLayout head = new ListLayout();
        head.items.addElement(new Row(t[0] + " ", Font.STYLE_BOLD, 0x000080));
        head.items.addElement(new Row(t[1], Font.STYLE_PLAIN, 0x808080));
        v.addElement(head);
        String text = getText(index, false);
        Font f = font(Font.STYLE_PLAIN);
        int start = 0;
        // A line is cut at the end of the text, at a newline, or where adding character i would
        // make it wider than the screen minus 4 pixels. The newline itself is skipped. "ab\ncd"
        // gives the lines "ab" and "cd".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n'
                    || f.substringWidth(text, start, i - start + 1) > getWidth() - 4) {
                ListLayout line = new ListLayout();
                line.items.addElement(new Row(text.substring(start, i), Font.STYLE_PLAIN, 0));
                v.addElement(line);
                start = (i < text.length() && text.charAt(i) == '\n') ? i + 1 : i;
            }
        }
        return v;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        int fh = font(Font.STYLE_PLAIN).getHeight();
        // When the selection is above the first painted item, painting starts at the selection
        // instead.
        if (selected < top) {
            top = Math.max(selected, 0);
        }
        int y = 0;
        for (int i = top; i < texts.size(); i++) {
            Vector v = lines(i);
            int h = v.size() * fh;
            // If the selected item would run past the bottom, top moves down one item and painting
            // starts over. The i > top check stops this when the selected item is already first,
            // so an item taller than the screen does not recurse forever.
            if (i == selected && y + h > getHeight() && i > top) {
                top++;
                paint(g);
                return;
            }
            if (i == selected) {
                g.setColor(0xD0E0FF);
                g.fillRect(0, y, getWidth(), h);
            }
            for (int k = 0; k < v.size(); k++) {
                ((ListLayout) v.elementAt(k)).paint(2, y + k * fh, g, fh, this);
            }
            y += h;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // The selection stays within 0 to size - 1, and keys do nothing while the list is empty.
        if (action == UP && selected > 0) {
            selected--;
        } else if (action == DOWN && selected < texts.size() - 1) {
            selected++;
        }
        repaint();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("G");
    }

    public static void staticSuperCleaningRoutine() {}

}
