package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;

public final class AppScreens {
    static {
        MultiME.classLoaded("cj");
    }

    /**
     * Must be set before setDisplay, showAlert or openUrl run; readUrl turns a null canvas into
     * the default link.
     */
    public static MenuCanvas canvas;
    public static boolean capturePage = false;
    public static Vector history = new Vector();
    public static String baseUrl = "";
    public static boolean loading = false;
    public static boolean enabled = true;
    public static boolean cached = false;
    public static int timeout = 20;
    public static boolean ready = true;
    public static int mode;
    public static int fileApi;
    public MenuListener mainMenu;
    public DownloadScreen downloadScreen;
    public BookmarkManager bookmarkManager;
    public FileBrowser fileBrowser;

    public final void ensureMainMenu() {
        if (this.mainMenu == null) {
            this.mainMenu = new MenuListener(this);
        }
    }

    public final void ensureDownloadScreen() {
        if (this.downloadScreen == null) {
            this.downloadScreen = new DownloadScreen(this);
            this.downloadScreen.show();
        }
    }

    /**
     * Creates the FileBrowser once and reuses it; each call overwrites both the state it lists and
     * the screen it returns to.
     */
    public final void openScreen(int subState, Displayable returnTo) {
        if (this.fileBrowser == null) {
            this.fileBrowser = new FileBrowser(this);
            this.bookmarkManager = null;
        }
        this.fileBrowser.fileMode = subState;
        this.fileBrowser.returnScreen = returnTo;
        this.fileBrowser.startListing();
    }

    public final void ensureBookmarkManager() {
        if (this.bookmarkManager == null) {
            // Built with the current fileBrowser; openScreen drops it when it makes a new one.
            this.bookmarkManager = new BookmarkManager(this.fileBrowser);
        }
    }

    public final void openBookmarkExport(Displayable returnTo) {
        if (Strings.display != null) {
            openScreen(3, returnTo);
            ensureBookmarkManager();
        }
    }

    public final void importPageLinks() {
        ensureBookmarkManager();
        this.bookmarkManager.showBookmarks();
    }

    public final void openBookmarkImport(Displayable returnTo) {
        openScreen(4, returnTo);
        ensureBookmarkManager();
    }

    /**
     * AutoSaver runs only while a Canvas is current; an Alert, a List, a Form or null stops it.
     */
    public static final void setDisplay(Displayable d) {
        canvas.display.setCurrent(d);
        if (d instanceof Canvas) {
            AutoSaver.restart();
        } else {
            AutoSaver.stop();
        }
    }

    public static final void showAlert(String title, String message) {
        if (message == null) {
            return;
        }
        Alert alert = new Alert(title, message, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it; a null message shows nothing at
        // all.
        alert.setTimeout(Alert.FOREVER);
        setDisplay(alert);
        AutoSaver.stop();
    }

    private static String readUrl() {
        try {
            String url = canvas.settings.store.get(canvas.settings.key);
            // A stored value prefixed "0/" or "1/" loses those two characters, so "1/abc" becomes
            // "abc". Any exception, such as a null canvas or settings, yields the default.
            if (url == null || url.equals("")) {
                url = "http://";
            } else if (url.startsWith("0/") || url.startsWith("1/")) {
                url = url.substring(2);
            }
            return url;
        } catch (Exception e) {
            return "http://";
        }
    }

    public static final void openUrl() {
        try {
            String url = readUrl();
            // The bare default is never opened, and failures from platformRequest are ignored.
            if (url != null && !url.equals("http://")) {
                canvas.host.platformRequest(url);
            }
        } catch (Exception e) {
        }
    }

    public final void runDownloadMenu(Displayable returnTo) {
        try {
            DownloadScreen.lastScreen = returnTo;
            // While a download is running, the existing progress form is shown again instead of
            // the main form.
            if (!DownloadScreen.loading) {
                ensureDownloadScreen();
                String url = readUrl();
                if (url == null) {
                    return;
                }
                this.downloadScreen.connectUrl = url;
                this.downloadScreen.showMainForm();
            } else {
                DownloadScreen.progressActive = true;
                setDisplay(this.downloadScreen.progressForm);
            }
        } catch (Exception e) {
            MultiME.out.println(new StringBuffer().append("runDownloadMenu ").append(e).toString());
        }
    }

    /**
     * Restores the same values the field initializers set.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cj");
        capturePage = false;
        history = new Vector();
        baseUrl = "";
        loading = false;
        enabled = true;
        cached = false;
        timeout = 20;
        ready = true;
    }

    /**
     * Clears the statics and drops the canvas reference; history and baseUrl stay null until
     * staticClinitSuperClone sets them again.
     */
    public static void staticSuperCleaningRoutine() {
        mode = 0;
        fileApi = 0;
        capturePage = false;
        history = null;
        baseUrl = null;
        loading = false;
        enabled = false;
        cached = false;
        timeout = 0;
        ready = false;
        canvas = null;
    }
}
