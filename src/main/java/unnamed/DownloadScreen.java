/*
 * Builds the download form where the user enters a URL and, when AppScreens.fileApi is nonzero, a
 * save path and options. The go command creates a DownloadControl chosen by that value and starts
 * it; the downloader then reports back through updateProgress, openConnection and
 * showConfirmAlert. openConnection follows redirects and hands back an unsent connection for the
 * transfer, while checkUrl follows them with a Range header and shows the response headers in an
 * alert. A static history of up to 30 url/path/status triples is loaded from the "modsdh" record
 * store on the first show and written back by saveHistory as UTF-16 text. show must run before the
 * other methods, since it creates the fields they use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import multime.MultiME;

/**
 * Main download dialog.
 */
public final class DownloadScreen implements CommandListener, ItemStateListener {
    static {
        // Registers the class with MultiME under this tag; staticClinitSuperClone repeats the same
        // call.
        MultiME.classLoaded("cn");
    }

    /**
     * The go, folder and history commands are added to the main form only when a file API is
     * present; the check and return commands are added in every case.
     */
    private final Command goCommand = new Command(Strings.get(235), Command.SCREEN, 1);
    private final Command folderCommand = new Command(Strings.get(236), Command.SCREEN, 2);
    private final Command checkCommand = new Command(Strings.get(237), Command.SCREEN, 3);
    private final Command historyCommand = new Command(Strings.get(238), Command.SCREEN, 4);
    /**
     * contains: textfield with url, textfield with path and settings group
     * 
     */
    public Form mainForm;
    
    /**
     * Running total that grows by each checkUrl report's length plus 200; both static reset
     * routines set it back to 0.
     */
    public static int reportBytes = 0;
    
    public Form progressForm;
    
    /**
     * Running total that grows by the URL length plus 120 for each request opened by
     * openConnection or checkUrl.
     */
    public static int requestBytes = 0;
    
    /**
     * Cleared by the constructor and by both static reset routines; the go command writes
     * AppScreens.loading, which is a separate field.
     */
    public static boolean loading = false;
    
    /**
     * Cleared by showConfirmAlert when no question is needed, and by the confirm and decline
     * commands.
     */
    public static boolean dialogOpen = false;
    /**
     * url field
     */
    private TextField urlField;
    /**
     * save path field
     */
    private TextField pathField;
    
    /**
     * Single-entry group that exists only with a file API; on go its selection is copied into
     * AppScreens.loading.
     */
    private ChoiceGroup optionGroup;
    
    /**
     * Index 0 mirrors AppScreens.enabled and index 1 mirrors AppScreens.cached; showMainForm
     * copies the globals in, and go copies the boxes back out.
     */
    private ChoiceGroup settingsGroup;
    
    /**
     * Leaves the dialog for lastScreen. It shares its label with continueCommand, but commands are
     * matched by identity, so the two stay distinct.
     */
    public final Command returnCommand = new Command(Strings.get(208), Command.BACK, 5);
   
    private AppScreens app;
    
    final Command continueCommand = new Command(Strings.get(208), Command.SCREEN, 1);
    
    /**
     * On the progress form it cancels the transfer and clears AppScreens.cached without changing
     * the display.
     */
    final Command dismissCommand = new Command(Strings.get(262), Command.SCREEN, 2);
    
    /**
     * On the progress form it cancels, releases and finishes the downloader, then returns to the
     * main form.
     */
    final Command stopCommand = new Command(Strings.get(263), Command.BACK, 0);
    
    /**
     * Handled like backCommand and returns to the main form.
     */
    private final Command closeCommand = new Command(Strings.get(206), Command.OK, 1);
    
    /**
     * Created lazily by createDownloader on the first go command and reused afterwards; it stays
     * null when fileApi is outside 1..3 or when construction throws.
     */
    public DownloadControl downloader;

	/**
	 * Screen shown by the return command, and by go, confirm or continue while AppScreens.cached
	 * is set.
	 */
	public static Displayable lastScreen;
    
    /**
     * URL taken from the field. openConnection and checkUrl overwrite it with each Location value,
     * so between requests it may hold a relative path.
     */
    private String url = "";

    /**
     * Absolute URL last opened. The progress form shows its file name, and showMainForm copies it
     * back into url and the field.
     */
    public String connectUrl = "";

    /**
     * Set by checkUrl from the Accept-Ranges header; openConnection only resets it to true. The
     * progress form shows it as a yes/no line.
     */
    public boolean rangeSupported;

    /**
     * Status code of the last response read by openConnection or checkUrl.
     */
    public int responseCode;
    
    public String acceptRanges = null;
    
    /**
     * Cleared when the progress form's stop or continue command is used.
     */
    public static boolean progressActive = false;
    
    /**
     * Both reply commands are recreated on each showConfirmAlert, so commandAction compares
     * against the ones from the latest alert.
     */
    private Command confirmCommand;
    
    private Command declineCommand;
    
    /**
     * Folder prefix placed before the file name in the path field. It starts from
     * AppScreens.baseUrl or the platform root, and every command then replaces it with the parent
     * of the current path field.
     */
    private String basePath;

    /**
     * Fires when an entry of the implicit history list is chosen.
     */
    private final Command selectCommand = new Command(Strings.get(206), Command.SCREEN, 1);

    private final Command backCommand = new Command(Strings.get(212), Command.BACK, 1);

    private final Command deleteCommand = new Command(Strings.get(239), Command.SCREEN, 2);

    private final Command infoCommand = new Command(Strings.get(240), Command.SCREEN, 3);

    /**
     * Vector of String[3] holding {url, path, status}, shared by every instance; it is null until
     * show runs with a file API, and the go command caps it at 30 entries.
     */
    private static Vector history = null;

    /**
     * Set whenever the go or delete commands change the history.
     */
    public static boolean historyDirty = false;
    
    /**
     * Only stores the owner and clears state; no UI exists until show builds it.
     */
    public DownloadScreen(AppScreens app) {
        this.app = app;
        loading = false;
        connectUrl = "";
    }
    
    /**
     * Rebuilds the main form on every call but does not display it; showMainForm does that.
     */
    public final void show() {
        this.buildForm();
        // Loaded only once, because later calls see a non-null vector. With fileApi 0 the history
        // stays null.
        if ((AppScreens.fileApi != 0) && (history == null)) {
            history = new Vector();
            loadHistory();
        }
    }
    
    /**
     * fileApi codes 1, 2 and 3 each get a default path root; any other value yields a form with
     * only the URL field and the check and return commands.
     */
    private void buildForm() {
        //url
        urlField = new TextField(Strings.get(246), "", 255, TextField.URL);
        //download path
        pathField = new TextField(Strings.get(247), "", 255, TextField.ANY);
        // Suffix for the form title; it stays empty when fileApi is not 1, 2 or 3.
        String platform = "";
        if (AppScreens.fileApi == 1) {//moto
            platform = "Moto";
            pathField.setString("a/");
            // A non-empty AppScreens.baseUrl overrides the default root; with baseUrl "" the base
            // is "a/".
            basePath = AppScreens.baseUrl.equals("") ? "a/" : AppScreens.baseUrl;
        }
        else if (AppScreens.fileApi == 2) {//siem
            platform = "Siem";
            pathField.setString("0:/");
            basePath = AppScreens.baseUrl.equals("") ? "0:/" : AppScreens.baseUrl;
        }
        else if (AppScreens.fileApi == 3) {//sun
            platform = "SUN";
            // AppScreens.mode 1 selects the root "c/" instead of "c:/".
            if (AppScreens.mode == 1) {
                pathField.setString("c/");
                basePath = AppScreens.baseUrl.equals("") ? "c/" : AppScreens.baseUrl;
            }
            else {
                pathField.setString("c:/");
                basePath = AppScreens.baseUrl.equals("") ? "c:/" : AppScreens.baseUrl;
            }
        }
        mainForm = new Form(Strings.get(248) + platform);
        mainForm.append(urlField);
        // The path field, option group and settings group exist only with a file API; code that
        // touches optionGroup or settingsGroup relies on the same condition.
        if (AppScreens.fileApi != 0) {
            mainForm.append(pathField);
            optionGroup = new ChoiceGroup(Strings.get(249), ChoiceGroup.MULTIPLE);
            optionGroup.append(Strings.get(250), null);
            mainForm.append(optionGroup);
        }
        if (AppScreens.fileApi != 0) {
            settingsGroup = new ChoiceGroup(Strings.get(254), ChoiceGroup.MULTIPLE);
            settingsGroup.append(Strings.get(255), null);
            settingsGroup.append(Strings.get(256), null);
            mainForm.append(settingsGroup);
            mainForm.addCommand(folderCommand);
            mainForm.addCommand(goCommand);
            mainForm.addCommand(historyCommand);
            // The item state listener is registered only here, so URL edits refill the path field
            // only when a file API is present.
            mainForm.setItemStateListener(this);
        }
        mainForm.addCommand(checkCommand);
        mainForm.addCommand(returnCommand);
        mainForm.setCommandListener(this);
    }
    
    /**
     * Has three modes: completed shows a finished line with an empty gauge; unknownSize shows a
     * single line with the total when it is known; otherwise it shows percent, KB counts,
     * remaining time and speed. Example: total 204800, done 51200, lastAmount 0 and 10000 ms
     * elapsed give 200 and 50 KB, 5120 B/s, 1024*150/5120 = 30 s shown as "0:30", and 25%.
     */
    public final void updateProgress(boolean completed, boolean unknownSize, long startTime, long totalBytes, long doneBytes, long lastAmount) {
        if (completed) {
            this.showProgressForm(true, "", Strings.get(257), "", "", 0, 0);
            return;
        }
        // The total in KB becomes the gauge maximum with value 0, since progress cannot be
        // measured.
        if (unknownSize) {
            if (totalBytes > 0L) {
                long totalKb = totalBytes / 1024L;
                this.showProgressForm(false, "", Strings.get(258) + totalKb + Strings.get(216), "", "", (int) totalKb, 0);
            }
            else {
                this.showProgressForm(false, "", Strings.get(258) + "?", "", "", 0, 0);
            }
            return;
        }
        // Integer division truncates, so a total of 1023 bytes is 0 KB and falls into the branch
        // without percent or remaining time.
        long totalKb = totalBytes / 1024L;
        long doneKb = doneBytes / 1024L;
        long now = System.currentTimeMillis();
        long bytesPerSecond = 0L; //download speed       
        long elapsed = 0L;
        elapsed = now - startTime;
        // A zero elapsed time leaves the speed at 0 and avoids dividing by zero.
        if (elapsed != 0L) {
            // Speed is in bytes per second over the time since startTime, for example 51200 bytes
            // in 10000 ms gives 5120.
            bytesPerSecond = (int) (1000L * (doneBytes - lastAmount) / elapsed);
        }
        if (totalKb > 0L) {//download size in kb
            long secondsLeft;//estimated remaining time in seconds
            // At zero speed the remaining bytes are counted as seconds, as if the speed were 1
            // byte per second.
            if (bytesPerSecond != 0L) {
                secondsLeft = 1024L * (totalKb - doneKb) / bytesPerSecond;
            }
            else {
                secondsLeft = 1024L * (totalKb - doneKb);
            }
            // The absolute value keeps the shown time non-negative when doneKb exceeds totalKb.
            long r = Math.abs(secondsLeft);
            long remainingMinutes = r / 60L;//converting remaining seconds to minutes
            long remainingSeconds = r % 60L;
            String percent = (doneKb * 100L / totalKb) + "%";
            String kbCount = doneKb + Strings.get(216) + "/" + totalKb + Strings.get(216);
            // Seconds are padded to two digits, so 125 s becomes "2:05".
            String remaining = Strings.get(259) + remainingMinutes + ":" + (remainingSeconds >= 10L ? "" : "0") + remainingSeconds;
            String transfSpeed = Strings.get(260) + bytesPerSecond + Strings.get(261);
            this.showProgressForm(false, percent, kbCount, remaining, transfSpeed, (int) totalKb, (int) doneKb);
        }
        else {
            String kbCount = doneKb + Strings.get(216);
            String transfSpeed = Strings.get(260) + bytesPerSecond + Strings.get(261);
            // In this branch the speed is passed as stats2 and stats3 is empty, so the speed line
            // appears first, followed by an empty item.
            this.showProgressForm(false, "", kbCount, transfSpeed, "", (int) totalKb, 0);
        }
    }
    
    /**
     * Creates and displays a new form on every call. downloader must be non-null, because the
     * commands offered depend on isStopped. percent goes into the title, stats1 labels the gauge,
     * and stats2 and stats3 appear below it.
     */
    public final void showProgressForm(boolean completed, String percent, String stats1, String stats2, String stats3, int maxValue, int value) {
        this.progressForm = new Form(Strings.get(264) + percent);
        this.progressForm.append(FileUtils.getFileName(this.connectUrl));
        // A non-interactive Gauge needs a positive maximum, so 0 is replaced by 1.
        this.progressForm.append(new Gauge(stats1, false, maxValue > 0 ? maxValue : 1, value));
        // A stopped transfer gets a title suffix and only the continue command; the stats lines
        // are left out.
        if (this.downloader.isStopped()) {
            this.progressForm.setTitle(Strings.get(264) + percent + Strings.get(265));
            this.progressForm.addCommand(this.continueCommand);
        }
        else {
            this.progressForm.addCommand(this.dismissCommand);
            // While running, continue is offered only when AppScreens.cached is set; it leaves the
            // transfer running and shows lastScreen.
            if (AppScreens.cached) {
                this.progressForm.addCommand(this.continueCommand);
            }
            this.progressForm.addCommand(this.stopCommand);
            // stats2 is skipped when empty, but stats3 is always appended, even when empty.
            if (!stats2.equals("")) {
                StringItem item = new StringItem(stats2 + "\n", "");
                item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.progressForm.append(item);
            }
            StringItem item = new StringItem(stats3, "");
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.progressForm.append(item);
        }
        // The range-support line is omitted once the transfer has completed.
        if (!completed) {
            this.progressForm.append(new StringItem(Strings.get(266), this.rangeSupported ? Strings.get(209) : Strings.get(210)));
        }
        // Progress commands go to this listener, not to the outer commandAction.
        this.progressForm.setCommandListener(new CommandListener() {
            private final DownloadScreen owner;

            static {
                MultiME.classLoaded("cl");
            }
            
            public final void commandAction(Command c, Displayable d) {
                if (!MultiME.previewCommandAction(this, c, d)) {
                    if (c == owner.dismissCommand) {
                        owner.downloader.cancel();
                        AppScreens.cached = false;
                        return;
                    } if (c == owner.stopCommand) {
                        owner.downloader.cancel();
                        owner.downloader.release();
                        owner.downloader.finish();
                        DownloadScreen.progressActive = false;
                        AppScreens.cached = false;
                        AppScreens.setDisplay(owner.mainForm);
                        return;
                    } if (
                         c == owner.continueCommand) {
                        DownloadScreen.progressActive = false;
                        if (AppScreens.cached) {
                            AppScreens.setDisplay(DownloadScreen.lastScreen);
                        }
                        else if (owner.downloader.isDone()) {
                            AppScreens.setDisplay(owner.mainForm);
                        }   
                    }
                }
            }
            
            {
                // The instance initializer sets owner before any command can arrive.
                this.owner = DownloadScreen.this;
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("cl");
            }

            public static void staticSuperCleaningRoutine() {}
        });
        AppScreens.setDisplay(this.progressForm);
    }
    
    
    /**
     * Redisplays the main form first. A null path returns without touching the path field;
     * otherwise the new folder is prefixed to the file name taken from the current field, or from
     * url when the field is empty.
     */
    public final void setSavePath(String path) {
        AppScreens.setDisplay(mainForm);
        if (path == null) {
            return;
        }
        if (!pathField.getString().equals("")) {
            this.pathField.setString(path + FileUtils.sanitizeName(FileUtils.getFileName(this.pathField.getString())));
        } else {
            this.pathField.setString(path + FileUtils.sanitizeName(FileUtils.getFileName(url)));
        }
    }
    
    /**
     * A URL edit copies the text into connectUrl and url, and replaces whatever path was typed
     * with basePath plus the sanitized file name of the URL.
     */
    public final void itemStateChanged(Item item) {
        if (item.equals(this.urlField)) {
            this.connectUrl = this.urlField.getString();
            this.url = this.connectUrl;
            if (AppScreens.fileApi != 0) {
                this.pathField.setString(basePath + FileUtils.sanitizeName(FileUtils.getFileName(this.url)));
            }
        }
    }

    /**
     * url is restored from connectUrl, so after redirects the field shows the last URL opened. The
     * checkboxes are refreshed from the globals before the form is shown and AutoSaver.save runs.
     */
    public final void showMainForm() {
        this.url = this.connectUrl;
        this.urlField.setString(this.url);

        if (AppScreens.fileApi != 0) {
            this.pathField.setString(basePath + FileUtils.sanitizeName(FileUtils.getFileName(this.url)));

            this.settingsGroup.setSelectedIndex(0, AppScreens.enabled);
            this.settingsGroup.setSelectedIndex(1, AppScreens.cached);
        }
        AppScreens.setDisplay(this.mainForm);
        AutoSaver.save();
    }
    
    /**
     * Asks the user about the free space. Both sizes at -1 give a generic yes/no question; enough
     * space shows nothing; without range support it shows information with a single OK bound to
     * declineCommand; with range support it shows a yes/no question. commandAction turns the reply
     * into setResume.
     */
    public final void showConfirmAlert(long freeSize, long neededSize, boolean ranges) {
        Alert confirmForm;
        String msg;
        confirmForm = new Alert(Strings.get(272), "", null, AlertType.CONFIRMATION);
        confirmForm.setTimeout(Alert.FOREVER);
        this.confirmCommand = new Command(Strings.get(209), Command.OK, 0);
        confirmForm.setCommandListener(this);
        // This pair is tested before the size comparison, because -1 >= -1 would otherwise return
        // without asking.
        if (freeSize == -1 && neededSize == -1L) {
            confirmForm.setTitle(Strings.get(330));
            msg = Strings.get(329) + "";
            confirmForm.addCommand(this.confirmCommand);
            this.declineCommand = new Command(Strings.get(210), Command.CANCEL, 1);
        } else {
            // When the free space is not smaller than the size needed there is nothing to ask, so
            // no alert is shown and the dialog flag is cleared.
            if(freeSize >= neededSize) {
                dialogOpen = false;
                return;
            }
            // Here the only command is declineCommand labelled OK, so dismissing the alert always
            // sets resume to false and returns to the main form.
            if (!ranges) {
                msg = Strings.get(267) + "\n" + Strings.get(268) + freeSize + "\n" + Strings.get(269) + neededSize;
                this.declineCommand = new Command(Strings.get(206), Command.OK, 0);
            } else {
                msg = Strings.get(270) + "\n" + Strings.get(268) + freeSize + "\n" + Strings.get(269) + neededSize + "\n" + Strings.get(271);
                confirmForm.addCommand(this.confirmCommand);
                this.declineCommand = new Command(Strings.get(210), Command.CANCEL, 1);
            }
        }
        confirmForm.addCommand(this.declineCommand);
        confirmForm.setString(msg);
        AppScreens.setDisplay(confirmForm);   
        AutoSaver.save();
    }
    
    /**
     * Picks the implementation by AppScreens.fileApi; values other than 1, 2 or 3 leave downloader
     * unchanged. Any exception is reported in an alert and leaves downloader null, so the go
     * command returns early.
     */
    private void createDownloader() {
        try {
            switch (AppScreens.fileApi) {
            case 1:
                this.downloader = new MotorolaDownloadTask(this);
                break;
            case 2:
                this.downloader = new SiemensDownloadTask(this);
                break;
            case 3:
                this.downloader = new DownloadTask(this);
                break;
            }
        }
        catch (Exception e) {
        	AppScreens.showAlert("", Strings.get(319) + e + Strings.get(320));
        	this.downloader = null;
        }
    }
    
    /**
     * Follows redirects and returns a fresh connection to the final URL with only User-Agent set,
     * so the caller can still add request headers before the request is sent. It returns null when
     * Connector returns null, when the downloader is stopped, when the redirect limit is hit or
     * when an IOException occurs.
     */
    public final HttpConnection openConnection() {
    	HttpConnection connection = null;
        // Range information is reset but never read from the response here, so rangeSupported
        // stays true after this method.
        this.rangeSupported = true;
        this.acceptRanges = null;
        String cookie = null;
        String urlReferer = null;
        
        int connectCount = 0;
        this.connectUrl = url;
        try {
            // follows up to 5 redirects
            do {
                // The Referer is the previous URL; on the first request it is the URL itself.
                urlReferer = connectUrl;
                if (connectCount > 0) {
                	// A relative Location is resolved against the parent path of the previous URL.
                	if (url.indexOf("://") == -1) url = FileUtils.getParentPath(connectUrl) + url;
                    connectUrl = url; 
                }
                connection = (HttpConnection) Connector.open(connectUrl, Connector.READ_WRITE, true);
                if (connection == null) {
                    break;
                }
                DownloadScreen.requestBytes += url.length() + 120;
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                if (urlReferer != null) connection.setRequestProperty("Referer", urlReferer);
                // An empty or missing user agent is replaced by a default and stored back, so
                // later requests reuse it.
                if (Strings.userAgent == null || Strings.userAgent.equals("")) {
					Strings.userAgent = "Opera/8.50 (Win32; U)";
				}
                connection.setRequestProperty("User-Agent", Strings.userAgent);
                ++connectCount;
                // The connection is closed and null is returned when the downloader is stopped.
                if (downloader.isStopped()) {
                    connection.close();
                    connection = null;
                    break;
                }
                // The cookie from this response is sent with the next redirect request.
                cookie = connection.getHeaderField("Set-Cookie");
                responseCode = connection.getResponseCode();
                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                    url = connection.getHeaderField("Location");
                    connection.close();
                    // Redirects are followed while a Location header exists and fewer than 5
                    // requests were made; otherwise the loop stops and null is returned.
                    if (url != null && connectCount < 5) {
                        continue;
                    }
                    connection = null;
                } else {
                    // For a non-redirect the probe connection is closed and the same URL reopened,
                    // so the caller receives a connection still in its setup state.
                    connection.close();
                    connection = (HttpConnection)Connector.open(connectUrl, Connector.READ_WRITE, true); 
                    connection.setRequestProperty("User-Agent", Strings.userAgent);
                }
                break;
            } while (true);
        }
        catch (IOException e) {
        	try {
        		if (connection != null) connection.close();
        	} catch (IOException ce) {}
        	connection = null;
        }
        return connection;
    }
    
    /**
     * Runs on a background thread from the check command. It follows redirects like
     * openConnection, but also sends Range: bytes=0-, reads Accept-Ranges on each response and
     * reports the final response in an alert; any exception produces a generic failure alert.
     */
    final void checkUrl() {
        HttpConnection connection = null;
        Strings.get(241);
        this.rangeSupported = true;
        this.acceptRanges = null;
        String cookie = null;
        String urlReferer = null;
        
        this.connectUrl = url;
        try {
            int connectCount = 0;
            while (true) {
                urlReferer = connectUrl;
                if (connectCount > 0) {
                    if (url.indexOf("://") == -1) {
                    	url = FileUtils.getParentPath(connectUrl) + url;
                    }
                    connectUrl = url;
                }
                
                connection = (HttpConnection) Connector.open(connectUrl, Connector.READ_WRITE, true);
                if (connection == null) {
                    // A null connection is turned into an exception, so the failure alert is
                    // shown.
                    throw new Exception();
                }
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (urlReferer != null) {
                    connection.setRequestProperty("Referer", urlReferer);
                }
                if (Strings.userAgent == null || Strings.userAgent.equals("")) {
					Strings.userAgent = "Opera/8.50 (Win32; U)";
				}
                connection.setRequestProperty("User-Agent", Strings.userAgent);
                // Asks for the whole file from byte 0, which lets the server's reply show whether
                // ranges are honoured.
                connection.setRequestProperty("Range", "bytes=0-");
                DownloadScreen.requestBytes += url.length() + 120;
                ++connectCount;
                this.acceptRanges = connection.getHeaderField("Accept-Ranges");
                // Ranges count as supported when the header exists and is not "none" in any case:
                // "bytes" gives true, and a missing header gives false.
                this.rangeSupported = (this.acceptRanges != null && !this.acceptRanges.toUpperCase().equals("NONE"));
                cookie = connection.getHeaderField("Set-Cookie");
                this.responseCode = connection.getResponseCode();
                // A non-redirect status ends the loop with the connection still open for the
                // report.
                if (this.responseCode != HttpConnection.HTTP_TEMP_REDIRECT && this.responseCode != HttpConnection.HTTP_MOVED_TEMP && this.responseCode != HttpConnection.HTTP_MOVED_PERM) {
                    break;
                }
                url = connection.getHeaderField("Location");
                connection.close();
                // The loop stops on a missing Location or once more than 10 requests have been
                // made, which is the 11th redirect response.
                if (url == null || connectCount > 10) {
                    break;
                }
            }
            // Collects the final URL, date, last-modified time, message, status, length and range
            // support; getLength gives -1 when the server sends no length.
            String str2 = Strings.get(321) + connectUrl + "\n\n" + Strings.get(322) + formatDate(connection.getDate()) + "\n\n" + Strings.get(323) + formatDate(connection.getLastModified()) + "\n\n" + Strings.get(324) + connection.getResponseMessage() + "\n\n" + Strings.get(325) + connection.getResponseCode() + "\n\n" + Strings.get(326) + (int) connection.getLength() + "\n\n" + (this.rangeSupported ? Strings.get(242) : Strings.get(243));
            DownloadScreen.reportBytes += str2.length() + 200;
            // The field is set to the final URL. Unlike itemStateChanged, the file name placed in
            // the path field here is not passed through sanitizeName.
            url = connectUrl;
            this.urlField.setString(url);
            if (AppScreens.fileApi != 0) {
                this.pathField.setString(this.basePath + FileUtils.getFileName(url));
            }
            AppScreens.showAlert(Strings.get(273), str2);
        } catch (Exception e) {
            AppScreens.showAlert(Strings.get(244), Strings.get(245));
        } finally {
            try {
            	if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex2) {}
        }
    }

    /**
     * Values below 10 get a leading zero: 5 becomes "05", and 123 stays "123".
     */
    private static String padTwoDigits(int value) {
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString(); 
    }
    
    /**
     * Formats as day/month/year hour:minute:second in the default time zone; MONTH is zero-based,
     * so 1 is added.
     */
    public static final String formatDate(long timeMillis) {
    	Calendar timeGiven = Calendar.getInstance();
    	timeGiven.setTime(new Date(timeMillis));
    	String date = padTwoDigits(timeGiven.get(Calendar.DAY_OF_MONTH));
        date += "/" + padTwoDigits(timeGiven.get(Calendar.MONTH) + 1);
        date += "/" + padTwoDigits(timeGiven.get(Calendar.YEAR));
        date += " " + padTwoDigits(timeGiven.get(Calendar.HOUR_OF_DAY));
        date += ":" + padTwoDigits(timeGiven.get(Calendar.MINUTE));
        date += ":" + padTwoDigits(timeGiven.get(Calendar.SECOND));
        return date;
    }

    /**
     * Writes two bytes per char, high byte first: 'A' (0x41) becomes 0x00, 0x41 and '\n' becomes
     * 0x00, 0x0A.
     */
    public static final byte[] encodeUtf16(String string) {
        int length = string.length() * 2;
        byte[] data = new byte[length];
        int i = 0;
        for (int j = 0; j < length; j += 2) {
            char ch = string.charAt(i++);
            data[j] = (byte)(ch >> 8);
            data[j + 1] = (byte)(ch & 255);
        }
        return data;
    }

    /**
     * Inverse of encodeUtf16 and expects an even length. The low byte is masked with 255 to undo
     * sign extension, so 0x00, 0x41 gives 'A'.
     */
    public final String decodeUtf16(byte[] data) {
        String string = "";
        int length = data.length;
        for (int i = 0; i < length; i += 2) {
            string = new StringBuffer().append(string).append((char)(data[i] << 8 | data[i + 1] & 255)).toString();
        }
        return string;
    }
    
    /**
     * Reads record 1 only when the store holds exactly one record and splits the text into entries
     * of three newline-terminated fields. Any exception is swallowed, and the entries parsed
     * before it are kept.
     */
    private void loadHistory() {
        String recordStoreName = "modsdh";
        RecordStore recordStore = null;
        try {
        	recordStore = MultiME.openRecordStore(recordStoreName, true, "cn");
            if (recordStore == null) {
                return;
            }
            // History must already exist; show creates the vector before calling this.
            if (history == null) {
            	return;
            }
            // saveHistory deletes and recreates the store before writing, so it holds a single
            // record.
            if (recordStore.getNumRecords() == 1) {
                byte[] data = recordStore.getRecord(1);
                if (data != null && data.length != 0) {
                    // entries are stored as url, path and status, each ending with a newline
                    String str = decodeUtf16(data);
                    int length = str.length();
                    String urlString;
                    String path;
                    int index = 0;
                    // Each pass consumes three fields; text missing a newline makes indexOf return
                    // -1, and the resulting substring exception is caught as a RuntimeException.
                    while (index < length) {
                        int next = str.indexOf("\n", index);
                        urlString = str.substring(index, next);
                        index = next + 1;
                        next = str.indexOf("\n", index);
                        path = str.substring(index, next);
                        index = next + 1;
                        next = str.indexOf("\n", index);
                        String[] component = new String[]{urlString, path, str.substring(index, next)};
                        history.addElement(component);
                        index = next + 1;
                    }
                }
            }
        } catch (RuntimeException ne) {
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Deletes the store and writes every entry into one record. With a null or empty history the
     * store is recreated with no records, which loadHistory then reads as empty. All errors are
     * ignored.
     */
    public static final void saveHistory() {
        String recordStoreName = "modsdh";
        RecordStore recordStore = null;
        try {
        	// Delete errors, including the store not existing yet, are ignored so the write still
        	// takes place.
        	MultiME.deleteRecordStore(recordStoreName, "cn");
        } catch (RecordStoreNotFoundException rsnfe) {

        } catch (RecordStoreException rse) {
        	
        }
        
        try {
        	recordStore = MultiME.openRecordStore(recordStoreName, true, "cn");
            if (recordStore == null) {
                return;
            }
            if (history == null || history.isEmpty()) {
                return;
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int size = history.size();
            for (int i = 0; i < size; i++) {
                String[] elem = (String[]) history.elementAt(i);
                byteStream.write(encodeUtf16(elem[0]));
                // The bytes 0 and 10 are the UTF-16 encoding of '\n', matching the separator
                // loadHistory splits on.
                byteStream.write(0);
                byteStream.write(10);
                byteStream.write(encodeUtf16(elem[1]));
                byteStream.write(0);
                byteStream.write(10);
                byteStream.write(encodeUtf16(elem[2]));
                byteStream.write(0);
                byteStream.write(10);
            }
            recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
        } catch (IOException ioe) {
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Handles commands from the main form, the history list and the confirmation alert. Before
     * dispatching, every command refreshes basePath from the parent of the typed path and url from
     * the URL field.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (!MultiME.previewCommandAction(this, cmd, displayable)) {
            this.basePath = FileUtils.getParentPath(this.pathField.getString());
            this.url = this.urlField.getString();
            if (cmd == this.goCommand) {
            	// The downloader is created once and reused by later go commands.
            	if (this.downloader == null) {
                    this.createDownloader();
                    if (this.downloader == null) {
                    	return;
                    }
                }
            	String path = this.pathField.getString();
                // The checkbox states are copied into the AppScreens globals before start runs, so
                // the downloader sees the current choices.
                AppScreens.loading = this.optionGroup.isSelected(0);
                AppScreens.enabled = this.settingsGroup.isSelected(0);
                AppScreens.cached = this.settingsGroup.isSelected(1);
                // With cached set, lastScreen is shown before the transfer starts.
                if (AppScreens.cached) {
                    AppScreens.setDisplay(lastScreen);
                }
                this.downloader.start(path);
                // Entries are matched by URL only; an existing entry keeps its stored path.
                boolean inHistory = false;
                // History is assumed loaded here; at fileApi 0 it stays null, but the go command is
                // not added there.
                int size = history.size();
                for (int i = 0; i < size; i++) {
                    String[] elem = (String[]) history.elementAt(i);
                    if (elem != null && elem[0].equals(this.url)) {
                    	inHistory = true;
                        break;
                    }
                }
                if (!inHistory) {
                    String[] info = new String[3];
                    info[0] = this.url;
                    info[1] = path;
                    // New entries start with the status "-/-".
                    info[2] = "-/-";
                    // At exactly 30 entries the oldest is removed first, so adding a new one keeps
                    // the count at 30.
                    if (size == 30) {
                        history.removeElementAt(0);
                    }
                    history.addElement(info);
                    historyDirty = true;
                }
            } else if (cmd == this.folderCommand) {
            	this.app.openScreen(1, null);
            } else if (cmd == this.checkCommand) {
            	// checkUrl does blocking network I/O, so it runs on its own thread instead of the
            	// UI event thread.
            	new Thread(new Runnable() {
                        private final DownloadScreen owner;

                        static {
                            MultiME.classLoaded("cm");
                        }

                        public final void run() {
                            owner.checkUrl();
                        }
                        
                        {
                            owner = DownloadScreen.this;
                        }

                        public static void staticClinitSuperClone() {
                            MultiME.classLoaded("cm");
                        }

                        public static void staticSuperCleaningRoutine() {}
                    }).start();
            } else if (cmd == this.historyCommand) {
                // With no history the command does nothing.
                if (history != null && !history.isEmpty()) {
                    List historyList = new List(Strings.get(274), List.IMPLICIT);
                    // Choosing an item in the implicit list fires selectCommand.
                    historyList.setSelectCommand(this.selectCommand);
                    historyList.addCommand(this.deleteCommand);
                    historyList.addCommand(this.infoCommand);
                    historyList.addCommand(this.backCommand);
                    historyList.setCommandListener(this);
                    int size = history.size();
                    for (int i = 0; i < size; i++) {
                        historyList.append(((String[]) history.elementAt(i))[0], null);
                    }
                    AppScreens.setDisplay(historyList);
                }
            } else if (cmd == this.selectCommand) {
                if (displayable instanceof List) {
                    List list = (List) displayable;
                    // List indexes match vector indexes, because the list is built in vector
                    // order.
                    int selItem = list.getSelectedIndex();
                    String[] componentInfo = (String[]) history.elementAt(selItem);
                    //url
                    this.urlField.setString(componentInfo[0]);
                    //path
                    this.pathField.setString(componentInfo[1]);
                    AppScreens.setDisplay(this.mainForm);
                }
            } else if (cmd == this.infoCommand) {
                if (displayable instanceof List) {
                    List list = (List) displayable;
                    int selItem = list.getSelectedIndex();
                    String[] componentInfo = (String[]) history.elementAt(selItem);
                    AppScreens.showAlert("", Strings.get(246) + componentInfo[0] + Strings.get(275) + componentInfo[1]);
                }
            } 
            else if (cmd == this.deleteCommand) {
                if (displayable instanceof List) {
                    List list = (List)displayable;
                    int selItem = list.getSelectedIndex();
                    history.removeElementAt(selItem);
                    historyDirty = true;
                    if (!history.isEmpty()) {
                        // After a delete the list is rebuilt so the indexes match the vector
                        // again; once empty the main form is shown instead.
                        this.commandAction(this.historyCommand, list);
                    } else {
                        AppScreens.setDisplay(this.mainForm);
                    }
                }
            }
            else if (cmd == this.backCommand || cmd == closeCommand) {
                AppScreens.setDisplay(this.mainForm);
            }
            else if (cmd == this.returnCommand) {
                AppScreens.setDisplay(lastScreen);
            }
            else if(cmd == confirmCommand) {
            	// Confirming sets resume to true; without cached the display is not changed here.
            	downloader.setResume(true);
            	dialogOpen = false;
                if (AppScreens.cached) {
                    AppScreens.setDisplay(lastScreen);
                }
            }
            else if(cmd == declineCommand) {
            	// Declining sets resume to false and returns to the main form.
            	downloader.setResume(false);
                dialogOpen = false;
            	AppScreens.setDisplay(this.mainForm);
            }
        }
    }

    /**
     * Resets the static counters, flags and history; unlike staticSuperCleaningRoutine it also
     * re-registers the class and leaves lastScreen as it is.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cn");
        reportBytes = 0;
        requestBytes = 0;
        loading = false;
        dialogOpen = false;
        progressActive = false;
        history = null;
        historyDirty = false;
    }

    /**
     * Resets the same static state and also clears lastScreen, so a later return command has no
     * screen to show until lastScreen is set again.
     */
    public static void staticSuperCleaningRoutine() {
        reportBytes = 0;
        requestBytes = 0;
        loading = false;
        dialogOpen = false;
        lastScreen = null;
        progressActive = false;
        history = null;
        historyDirty = false;
    }
}
