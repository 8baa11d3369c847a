/*
 * The page view. It shows the current page (title, then its texts and links wrapped to the
 * screen width, one line per selection control) with FontRenderer, and a soft-key bar of
 * SoftKeyCommands: Menu opens MenuListener, Bookmarks the built-in bookmarks page, whose
 * commands start the bookmark export and the two imports. UP and DOWN move to the next link on
 * the screen, else scroll the page a row, FIRE follows a link or opens a selection control in
 * SelectableList. Pages come from the page server (JAD property Browser-PageServer, the address a
 * page's URL is appended to) as the record stream RecordReader reads, through CountingInputStream,
 * which captures it for "save page" while AppScreens.capturePage is set. The first page is the last
 * session's, else the JAD property Browser-Home, else the bookmarks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;

public class MenuCanvas extends Canvas implements Runnable, CommandListener {
    static {
        MultiME.classLoaded("cc");
    }

    private static final String BOOKMARKS = "about:bookmarks";
    public static int state;
    public static FontSpec menuFont = new FontSpec(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0);
    public static SoftKeyCommand emptyCommand;
    private static FontRenderer textFont;
    private static FontRenderer titleFont;
    public FakeDisplay display;
    public final Browser host;
    public final Settings settings = new Settings();
    public final Session session = new Session();
    public final MenuCanvas view = this;
    public final Store store = new Store();
    public final AppScreens app = new AppScreens();
    public Page page;
    public Object current;
    public int barHeight;
    final Hashtable cache = new Hashtable();
    private int cacheUsed;
    private String pendingUrl;
    private int focus;
    private int top;
    private SoftKeyCommand menuKey, bookmarksKey, exportKey, importKey, linksKey;
    private Command okCommand;

    public MenuCanvas(Browser browser) {
        host = browser;
        display = browser.display;
        AppScreens.canvas = this;
    }

    public final void init() {
        Strings.prepare(menuFont, false);
        barHeight = menuFont.height + 2;
        emptyCommand = new SoftKeyCommand(this, "", 0);
        menuKey = new SoftKeyCommand(this, Strings.get(196), 1);
        bookmarksKey = new SoftKeyCommand(this, Strings.get(198), 2);
        exportKey = new SoftKeyCommand(this, Strings.get(199), 0);
        importKey = new SoftKeyCommand(this, Strings.get(200), 0);
        linksKey = new SoftKeyCommand(this, Strings.get(201), 0);
        okCommand = new Command(Strings.get(206), Command.OK, 1);
        // The emulator gives the first SCREEN command the right soft key and the next the left.
        addCommand(bookmarksKey);
        addCommand(menuKey);
        setCommandListener(this);
        if (textFont == null) {
            textFont = new FontRenderer(false);
            titleFont = new FontRenderer(true);
        }
        // The start page is the one the last session showed, else Browser-Home, else the bookmarks.
        String last = Strings.loadState();
        String home = host.getAppProperty("Browser-Home");
        pendingUrl = last != null ? last.substring(2) : home != null ? home : BOOKMARKS;
    }

    // Shows the canvas, then the page of pendingUrl.
    public final void run() {
        AppScreens.setDisplay(this);
        if (pendingUrl.endsWith(":bookmarks")) {
            showBookmarks();
        } else {
            load(pendingUrl, false, false, "", null);
        }
    }

    public final void openLink(String url) {
        pendingUrl = url;
        new Thread(this).start();
    }

    /**
     * Loads and shows a page; "fromfile" reads the file set on FileBrowser.fileSystem. The flags,
     * the post data and the referrer are not used: a page is always read whole.
     */
    public final void load(String url, boolean reload, boolean keep, String post, Object referrer) {
        try {
            InputStream in;
            HttpConnection connection = null;
            byte[] data;
            if (url.equals("fromfile")) {
                data = FileBrowser.fileSystem.readFile();
                Strings.fileBytes += data.length;
                in = FileUtils.toInputStream(data);
            } else if (AutoSaver.cacheEnabled && (data = (byte[]) cache.get(url)) != null) {
                Strings.cacheBytes += data.length;
                in = FileUtils.toInputStream(data);
            } else {
                connection = (HttpConnection) Connector.open(host.getAppProperty("Browser-PageServer") + url);
                in = connection.openInputStream();
            }
            CountingInputStream counted = new CountingInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; out.size() < AutoSaver.sizeLimit * 1024 && (n = counted.read(buffer, 0, 512)) > 0;) {
                out.write(buffer, 0, n);
            }
            counted.close();
            data = out.toByteArray();
            Page p = parse(data);
            if (connection != null) {
                connection.close();
                DownloadScreen.reportBytes += counted.totalRead;
                if (AutoSaver.cacheEnabled) {
                    if (cacheUsed + data.length > AutoSaver.cacheSize * 1024) {
                        clearCache();
                    }
                    cache.put(url, data);
                    cacheUsed += data.length;
                }
            }
            if (!url.equals("fromfile")) {
                settings.store.values.put(settings.key, "0/" + url);
                session.data = "0/" + url;
                AutoSaver.pending = true;
            }
            store.file.bytes = data;
            show(p, false);
        } catch (Exception e) {
            Page p = new Page(Strings.get(204));
            p.add(url, null, null);
            p.add(e.toString(), null, null);
            show(p, false);
        }
    }

    // Reads a record stream: title, 'T' texts, 'L' links (their 'T' is the link text), and
    // selection controls ('s' then its 'o' options).
    static Page parse(byte[] data) throws java.io.IOException {
        RecordReader reader = new RecordReader(FileUtils.toInputStream(data), true);
        reader.readHeader();
        Page p = new Page(reader.title);
        String link = null;
        SelectionModel model = null;
        int option = 0;
        while (reader.active) {
            RecordState r = reader.readRecord();
            switch (r.type) {
                case 'L':
                    link = new String(r.chars, 0, r.length).substring(2);
                    break;
                case 'T':
                    p.add(new String(r.chars, 0, r.length), link, null);
                    link = null;
                    break;
                case 's':
                    model = new SelectionModel();
                    model.multiple = r.flagC;
                    model.itemCount = r.shortA;
                    model.labels = new String[(r.shortA + 49) / 50][];
                    model.selected = new boolean[model.labels.length][];
                    for (int i = 0; i < model.labels.length; i++) {
                        model.labels[i] = new String[Math.min(50, r.shortA - i * 50)];
                        model.selected[i] = new boolean[model.labels[i].length];
                    }
                    option = 0;
                    p.add(r.textA, null, model);
                    break;
                case 'o':
                    model.labels[option / 50][option % 50] = r.textB;
                    model.selected[option / 50][option++ % 50] = r.flagC;
                    break;
            }
        }
        return p;
    }

    private void showBookmarks() {
        Page p = new Page(Strings.get(198));
        for (int i = 0; Strings.bookmarks != null && i < Strings.bookmarks.size(); i++) {
            Object[] mark = (Object[]) Strings.bookmarks.elementAt(i);
            p.add((String) mark[1], (String) mark[0], null);
        }
        show(p, true);
    }

    private void show(Page p, boolean marks) {
        setTitle(p.getTitle());
        SoftKeyCommand[] keys = { exportKey, importKey, linksKey };
        for (int i = 0; i < keys.length; i++) {
            if (marks) {
                addCommand(keys[i]);
            } else {
                removeCommand(keys[i]);
            }
        }
        top = 0;
        focus = -1;
        int[] at = layout(p);
        for (int i = p.items.size() - 1; i >= 0; i--) {
            if (p.active(i) && at[i] < shown()) {
                focus = i;
            }
        }
        page = p;
        current = p;
        repaint();
    }

    public final void clearCache() {
        cache.clear();
        cacheUsed = 0;
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        if (page == null) {
            return;
        }
        if (action == UP || action == DOWN) {
            int step = action == UP ? -1 : 1;
            int n = page.items.size();
            int[] at = layout(page);
            int shown = shown();
            // The next link in the key's direction: past the focused one, else the first on the screen.
            int next = -1;
            for (int i = focus >= 0 ? focus + step : step > 0 ? 0 : n - 1; next < 0 && i >= 0 && i < n; i += step) {
                if (page.active(i) && (focus >= 0 || (step > 0 ? at[i + 1] > top : at[i] < top + shown))) {
                    next = i;
                }
            }
            // It takes the focus when it starts on the screen, else the page scrolls one row and
            // a focused link that leaves the screen loses the focus.
            if (next >= 0 && (step > 0 ? at[next] < top + shown : at[next + 1] > top)) {
                focus = next;
                top = step > 0 ? Math.max(top, at[next + 1] - shown) : Math.min(top, at[next]);
            } else {
                top = Math.max(0, Math.min(top + step, at[n] - shown));
                if (focus >= 0 && (at[focus + 1] <= top || at[focus] >= top + shown)) {
                    focus = -1;
                }
            }
            repaint();
        } else if (action == FIRE && focus >= 0) {
            Object[] item = (Object[]) page.items.elementAt(focus);
            if (item[1] != null) {
                openLink((String) item[1]);
            } else {
                SelectableList list = new SelectableList((String) item[0], ((SelectionModel) item[2]).multiple ? List.MULTIPLE : List.IMPLICIT, (SelectionModel) item[2]);
                list.refresh();
                list.addCommand(okCommand);
                list.setCommandListener(this);
                AppScreens.setDisplay(list);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        if (menuKey.hitTest(x, y)) {
            commandAction(menuKey, this);
        } else if (bookmarksKey.hitTest(x, y)) {
            commandAction(bookmarksKey, this);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (d instanceof SelectableList) {
            SelectableList list = (SelectableList) d;
            SelectionModel m = list.model;
            int chosen = list.getSelectedIndex();
            // The entry after the options ("More...") turns to the next page of options.
            if (!m.multiple && chosen == m.labels[m.page].length) {
                m.page = (m.page + 1) % m.labels.length;
                list.refresh();
                return;
            }
            for (int p = 0; p < m.labels.length; p++) {
                for (int k = 0; k < m.labels[p].length && (p == m.page || !m.multiple); k++) {
                    m.selected[p][k] = p == m.page && (m.multiple ? list.isSelected(k) : k == chosen);
                }
            }
            AppScreens.setDisplay(this);
        } else if (c == menuKey) {
            app.ensureMainMenu();
            app.mainMenu.navigate();
        } else if (c == bookmarksKey) {
            openLink(BOOKMARKS);
        } else if (c == exportKey) {
            app.openBookmarkExport(this);
        } else if (c == importKey) {
            app.openBookmarkImport(this);
        } else if (c == linksKey) {
            app.importPageLinks();
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        if (page != null) {
            g.setColor(0);
            titleFont.drawString(g, page.getTitle(), 2, 2, 0, 0xffffff);
            int y = titleFont.getCellHeight() + 6;
            int line = textFont.getCellHeight() + 2;
            int bottom = h - barHeight;
            // Rows above the top one are scrolled off.
            int row = 0;
            for (int i = 0; i < page.items.size() && y < bottom; i++) {
                Object[] item = (Object[]) page.items.elementAt(i);
                char[] text = text(item);
                Vector rows = rows(item, w - 4);
                int back = i == focus ? 0x0000cc : 0xffffff;
                for (int r = 0; r < rows.size() && y < bottom; r++, row++) {
                    if (row < top) {
                        continue;
                    }
                    g.setColor(back);
                    g.fillRect(0, y - 1, w, line);
                    g.setColor(i == focus ? 0xffffff : item[1] != null ? 0x0000cc : 0);
                    int start = ((Integer) rows.elementAt(r)).intValue();
                    int end = r + 1 < rows.size() ? ((Integer) rows.elementAt(r + 1)).intValue() : text.length;
                    textFont.drawChars(g, text, start, end - start, 2, y, back);
                    y += line;
                }
            }
        }
        g.setColor(0xdddddd);
        g.fillRect(0, h - barHeight, w, barHeight);
        g.setColor(0);
        g.setFont(menuFont.font);
        g.drawString(menuKey.getLabel(), menuKey.padding, h - barHeight + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(bookmarksKey.getLabel(), w - bookmarksKey.padding, h - barHeight + 1, Graphics.TOP | Graphics.RIGHT);
    }

    // The row each item of a page starts at, then the page's row count.
    private int[] layout(Page p) {
        int[] at = new int[p.items.size() + 1];
        for (int i = 0; i < p.items.size(); i++) {
            at[i + 1] = at[i] + rows((Object[]) p.items.elementAt(i), getWidth() - 4).size();
        }
        return at;
    }

    // How many rows fit between the title and the soft-key bar.
    private int shown() {
        return (getHeight() - barHeight - titleFont.getCellHeight() - 6) / (textFont.getCellHeight() + 2);
    }

    // An item's text; a selection control shows its choice in brackets.
    private static char[] text(Object[] item) {
        return (item[2] == null ? (String) item[0] : "[" + choice((SelectionModel) item[2]) + "]").toCharArray();
    }

    // Where each row of an item's text starts, the text wrapped to width: after the last space
    // that fits, else inside a word longer than a row. A selection control stays one row.
    private static Vector rows(Object[] item, int width) {
        char[] text = text(item);
        Vector starts = new Vector();
        int start = 0;
        do {
            starts.addElement(new Integer(start));
            int end = start + 1;
            while (end < text.length && textFont.measureChars(text, start, end + 1 - start) <= width) {
                end++;
            }
            if (end < text.length) {
                for (int k = end; k > start; k--) {
                    if (text[k] == ' ') {
                        end = k + 1;
                        break;
                    }
                }
            }
            start = end;
        } while (start < text.length && item[2] == null);
        return starts;
    }

    // The label of the first chosen option, else of the first one.
    private static String choice(SelectionModel m) {
        for (int p = 0; p < m.labels.length; p++) {
            for (int k = 0; k < m.labels[p].length; k++) {
                if (m.selected[p][k]) {
                    return m.labels[p][k];
                }
            }
        }
        return m.labels[0][0];
    }

    /** A page: its title and lines, each {text, link address or null, SelectionModel or null}. */
    public static final class Page {
        private final String title;
        public final Vector items = new Vector();

        Page(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        void add(String text, String link, SelectionModel model) {
            items.addElement(new Object[] { text, link, model });
        }

        boolean active(int i) {
            Object[] item = (Object[]) items.elementAt(i);
            return item[1] != null || item[2] != null;
        }
    }

    /** The current page's address, with its 0/ mark, under key. */
    public static final class Settings {
        public final String key = "url";
        public final Values store = new Values();
    }

    public static final class Values {
        final Hashtable values = new Hashtable();

        public String get(String key) {
            return (String) values.get(key);
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }
    }

    /** What Strings.saveState keeps at exit: the current page's address with its mark. */
    public static final class Session {
        public String data;
    }

    /** The current page's record stream. */
    public static final class Store {
        public final Stored file = new Stored();
    }

    public static final class Stored {
        public byte[] bytes = new byte[1];
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cc");
    }

    public static void staticSuperCleaningRoutine() {
        textFont = null;
        titleFont = null;
        emptyCommand = null;
    }
}
