/*
 * Drives the lcdui menu tree and the settings, info, message and link-editor forms, acting as
 * command and item listener for all of them. The state field records which list is current: -1
 * means leaving to the canvas, 0 the main list, 1 download, 2 cache and 3 tools. navigate redraws
 * the list for that state. commandAction handles the fixed commands, and for List screens it
 * matches the selected entry's text against the Strings table to pick the next screen. Forms
 * remember where to go back in returnTo, and pendingAction carries a confirmed action from the
 * prompt to the OK command.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class MenuListener implements CommandListener, ItemStateListener {
    private AppScreens owner;
    public Displayable returnTo;
    public Form messageForm;
    public TextField urlField;
    private int state;
    private final Command selectCommand;
    private final Command backCommand;
    private final Command resetCommand;
    private final Command exitCommand;
    public final Command okCommand;
    public final Command closeCommand;
    private final Command applyCommand;
    private final Command discardCommand;
    private final Command saveToFileCommand;
    private final Command loadFromFileCommand;
    /**
     * 3 makes the next OK run resetCache; 0 makes OK only close the form.
     */
    public int pendingAction;
    private Form settingsForm;
    private Gauge sizeGauge;
    private ChoiceGroup flagChoice;
    private Form cacheForm;
    private Gauge cacheGauge;
    private ChoiceGroup cacheChoice;

    static {
        MultiME.classLoaded("ck");
    }

    public MenuListener(AppScreens owner) {
        // Select and back are OK-type, discard is SCREEN-type and the rest are BACK-type; the
        // third argument orders commands of one type.
        this.selectCommand = new Command(Strings.get(205), Command.OK, 1);
        this.backCommand = new Command(Strings.get(206), Command.OK, 0);
        this.resetCommand = new Command(Strings.get(207), Command.BACK, 1);
        this.exitCommand = new Command(Strings.get(208), Command.BACK, 1);
        this.okCommand = new Command(Strings.get(209), Command.BACK, 1);
        this.closeCommand = new Command(Strings.get(210), Command.BACK, 0);
        this.applyCommand = new Command(Strings.get(211), Command.BACK, 1);
        this.discardCommand = new Command(Strings.get(212), Command.SCREEN, 1);
        this.saveToFileCommand = new Command(Strings.get(334), Command.BACK, 1);
        this.loadFromFileCommand = new Command(Strings.get(335), Command.BACK, 1);
        this.pendingAction = 0;
        // state passes through -1 but ends at 0, so the first navigate call on a new listener
        // shows the main list.
        this.state = -1;
        this.owner = owner;
        this.state = 0;
    }

    private void showMainMenu() {
        String menuSelect = Strings.get(181);
        // List type 3 is IMPLICIT, so picking an entry fires selectCommand straight away.
        List mainMenu = new List(menuSelect, List.IMPLICIT);
        mainMenu.setSelectCommand(this.selectCommand);
        mainMenu.addCommand(this.exitCommand);
        mainMenu.append(Strings.get(182), null);
        mainMenu.append(Strings.get(183), null);
        mainMenu.append(Strings.get(184), null);
        // Mode 3 adds the entry that sets the host running, and modes 1 and 2 add the entry that
        // opens cache settings; any other mode adds neither.
        if (AppScreens.mode == 3) {
            mainMenu.append(Strings.get(185), null);
        }
        if (AppScreens.mode == 2 || AppScreens.mode == 1) {
            mainMenu.append(Strings.get(186), null);
        }
        mainMenu.append(Strings.get(187), null);
        mainMenu.setCommandListener(this);
        // Recording the state here tells commandAction which list the next selection came from.
        this.state = 0;
        AppScreens.setDisplay(mainMenu);
    }

    private void showDownloadMenu() {
        String menuSelect = Strings.get(182);
        List downMenu = new List(menuSelect, List.IMPLICIT);
        downMenu.setSelectCommand(this.selectCommand);
        downMenu.addCommand(this.exitCommand);
        downMenu.append(Strings.get(188), null);
        downMenu.append(Strings.get(189), null);
        downMenu.append(Strings.get(187), null);
        downMenu.setCommandListener(this);
        this.state = 1;
        AppScreens.setDisplay(downMenu);
    }

    private void showCacheMenu() {
        String cacheSelect = Strings.get(183);
        List cacheMenu = new List(cacheSelect, List.IMPLICIT);
        cacheMenu.setSelectCommand(this.selectCommand);
        cacheMenu.addCommand(this.exitCommand);
        if (AppScreens.fileApi != 0) {
            // This entry needs capturePage set, a positive buffer size and a non-empty settings
            // store, and, like the entry below it, it appears only when fileApi is non-zero.
            if (AppScreens.capturePage && FileUtils.getBufferSize() > 0 && AppScreens.canvas != null && AppScreens.canvas.settings != null && AppScreens.canvas.settings.store != null && !AppScreens.canvas.settings.store.isEmpty()) {
                cacheMenu.append(Strings.get(190), null);
            }
            cacheMenu.append(Strings.get(191), null);
        }
        cacheMenu.append(Strings.get(192), null);
        cacheMenu.append(Strings.get(187), null);
        cacheMenu.setCommandListener(this);
        this.state = 2;
        AppScreens.setDisplay(cacheMenu);
    }

    private void showToolsMenu() {
        String toolsSelect = Strings.get(184);
        List toolsMenu = new List(toolsSelect, List.IMPLICIT);
        toolsMenu.setSelectCommand(this.selectCommand);
        toolsMenu.addCommand(this.exitCommand);
        // The entry that opens the browser in state 2 appears only when fileApi is non-zero.
        if (AppScreens.fileApi != 0) {
            toolsMenu.append(Strings.get(193), null);
        }
        toolsMenu.append(Strings.get(194), null);
        toolsMenu.append(Strings.get(195), null);
        toolsMenu.append(Strings.get(331), null);
        toolsMenu.append(Strings.get(187), null);
        toolsMenu.setCommandListener(this);
        this.state = 3;
        AppScreens.setDisplay(toolsMenu);
    }

    private void showMessage(String msg, Displayable back) {
        // messageForm is shared by the message, info and link-editor forms; the apply branch of
        // commandAction compares against it.
        this.messageForm = null;
        this.messageForm = new Form(Strings.get(213));
        this.messageForm.append(new StringBuffer().append(Strings.get(214)).append(msg).toString());
        this.messageForm.addCommand(this.okCommand);
        this.messageForm.addCommand(this.closeCommand);
        this.messageForm.setCommandListener(this);
        this.returnTo = back;
        AppScreens.setDisplay(this.messageForm);
    }

    public final void navigate() {
        // Shows the screen for the current state; any value outside -1 to 3 does nothing.
        switch (this.state) {
            case -1:
                // Leaving the menu returns to the canvas and resets state, so the next call opens
                // the main list again.
                AppScreens.setDisplay(AppScreens.canvas);
                this.state = 0;
                return;
            case 0:
                showMainMenu();
                return;
            case 1:
                showDownloadMenu();
                return;
            case 2:
                showCacheMenu();
                return;
            case 3:
                showToolsMenu();
                return;
            default:
                return;
        }
    }

    // Traffic and memory statistics; values of 100 KB and more are shown in kilobytes.
    private void showInfo() {
        String bytesLabel = Strings.get(215);
        String kilobLabel = Strings.get(216);
        String totalSuffix = bytesLabel;
        String reportSuffix = bytesLabel;
        String cacheSuffix = bytesLabel;
        String fileSuffix = bytesLabel;
        String requestSuffix = bytesLabel;
        long reportBytes = DownloadScreen.reportBytes;
        long requestBytes = DownloadScreen.requestBytes;
        long cacheBytes = Strings.cacheBytes;
        long fileBytes = Strings.fileBytes;
        long totalBytes = reportBytes + cacheBytes + fileBytes + requestBytes;
        // The total converts only when strictly above 102400 bytes, while the others convert at
        // 102400 and above; for example, 150000 bytes becomes 146 after integer division.
        if (totalBytes > 102400L) {
            totalBytes /= 1024L;
            totalSuffix = kilobLabel;
        }
        if (reportBytes >= 102400L) {
            reportBytes /= 1024L;
            reportSuffix = kilobLabel;
        }
        if (cacheBytes >= 102400L) {
            cacheBytes /= 1024L;
            cacheSuffix = kilobLabel;
        }
        if (fileBytes >= 102400L) {
            fileBytes /= 1024L;
            fileSuffix = kilobLabel;
        }
        if (requestBytes >= 102400L) {
            requestBytes /= 1024L;
            requestSuffix = kilobLabel;
        }
        this.messageForm = null;
        this.messageForm = new Form(Strings.get(194));
        this.messageForm.addCommand(this.resetCommand);
        this.messageForm.addCommand(this.backCommand);
        StringBuffer totalLine = new StringBuffer();
        totalLine.append(Strings.get(217)).append(totalBytes).append(totalSuffix).append(Strings.get(218));
        this.messageForm.append(new StringBuffer(totalLine.toString()).toString());
        StringItem cacheItem = new StringItem(Strings.get(219), new StringBuffer().append(cacheBytes).append(cacheSuffix).append("/").append(fileBytes).append(fileSuffix).toString());
        this.messageForm.append(cacheItem);
        StringItem netItem = new StringItem(Strings.get(220), new StringBuffer().append(reportBytes).append(reportSuffix).append("/").append(requestBytes).append(requestSuffix).toString());
        this.messageForm.append(netItem);
        String memLine = new StringBuffer(new StringBuffer().append("\n").append(Strings.get(221)).toString()).toString();
        this.messageForm.append(memLine);
        // Memory figures always stay in bytes, however large they are.
        StringItem freeMemItem = new StringItem(Strings.get(222), new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(bytesLabel).toString());
        this.messageForm.append(freeMemItem);
        StringItem totalMemItem = new StringItem(Strings.get(223), new StringBuffer().append(Runtime.getRuntime().totalMemory()).append(bytesLabel).toString());
        this.messageForm.append(totalMemItem);
        this.messageForm.setCommandListener(this);
        AppScreens.setDisplay(this.messageForm);
    }

    private void showSettings(List callstack) {
        this.settingsForm = new Form(Strings.get(224));
        // An interactive gauge with a maximum of 180, starting at AutoSaver.sizeLimit;
        // itemStateChanged keeps its label in step.
        this.sizeGauge = new Gauge(new StringBuffer().append(Strings.get(225)).append(AutoSaver.sizeLimit).append(Strings.get(230)).toString(), true, 180, AutoSaver.sizeLimit);
        this.settingsForm.append(this.sizeGauge);
        // Type 2 is MULTIPLE, so the single entry acts as a checkbox whose initial state is
        // AutoSaver.flagEnabled.
        this.flagChoice = new ChoiceGroup(Strings.get(226), ChoiceGroup.MULTIPLE);
        this.flagChoice.append(Strings.get(227), null);
        this.flagChoice.setSelectedIndex(0, AutoSaver.flagEnabled);
        this.settingsForm.append(this.flagChoice);
        this.settingsForm.addCommand(this.applyCommand);
        this.settingsForm.addCommand(this.discardCommand);
        this.settingsForm.setItemStateListener(this);
        this.settingsForm.setCommandListener(this);
        // Apply and discard both go back to this list.
        this.returnTo = callstack;
        AppScreens.setDisplay(this.settingsForm);
    }

    private void showCacheSettings(List callstack) {
        String suffix;
        this.cacheForm = new Form(Strings.get(228));
        StringBuffer label = new StringBuffer().append(Strings.get(229)).append(AutoSaver.cacheSize);
        if (AppScreens.mode == 1) {
            suffix = Strings.get(230);
        } else {
            suffix = Strings.get(231);
        }
        // The cache gauge is capped at 60, and its label suffix depends on whether mode is 1.
        this.cacheGauge = new Gauge(new StringBuffer().append(label.append(suffix).toString()).toString(), true, 60, AutoSaver.cacheSize);
        this.cacheForm.append(this.cacheGauge);
        ChoiceGroup choiceGroup = new ChoiceGroup(Strings.get(226), ChoiceGroup.MULTIPLE);
        this.cacheChoice = choiceGroup;
        this.cacheChoice.append(Strings.get(227), null);
        this.cacheChoice.setSelectedIndex(0, AutoSaver.cacheEnabled);
        this.cacheForm.append(this.cacheChoice);
        this.cacheForm.addCommand(this.applyCommand);
        this.cacheForm.addCommand(this.discardCommand);
        this.cacheForm.setItemStateListener(this);
        this.cacheForm.setCommandListener(this);
        this.returnTo = callstack;
        AppScreens.setDisplay(this.cacheForm);
    }

    public final void itemStateChanged(Item item) {
        String str;
        if (item.equals(this.sizeGauge)) {
            // Values at or below the floor are pushed back to it, and the label is rebuilt from
            // the final value; for example, dragging the size gauge to 4 sets it to 10 and the
            // label to 10.
            if (this.sizeGauge.getValue() <= 10) {
                this.sizeGauge.setValue(10);
            }
            item.setLabel(new StringBuffer().append(Strings.get(225)).append(this.sizeGauge.getValue()).append(Strings.get(230)).toString());
        } else if (item.equals(this.cacheGauge)) {
            // The cache gauge has a floor of 1, so it can never be left at 0.
            if (this.cacheGauge.getValue() <= 1) {
                this.cacheGauge.setValue(1);
            }
            StringBuffer append = new StringBuffer().append(Strings.get(229)).append(this.cacheGauge.getValue());
            if (AppScreens.mode == 1) {
                str = Strings.get(230);
            } else {
                str = Strings.get(231);
            }
            item.setLabel(new StringBuffer().append(append.append(str).toString()).toString());
        }
    }

    public final void showPrompt(Displayable back) {
        // Arms the cache reset, so that OK on the following message calls resetCache.
        this.pendingAction = 3;
        showMessage(Strings.get(232), back);
    }

    private void resetCache() {
        AppScreens.canvas.clearCache();
    }

    private void showUrlEditor(Displayable back) {
        this.messageForm = null;
        this.messageForm = new Form(Strings.get(331));
        String address = "";
        // The field is prefilled as namePart, a dot and extPart only when both are set; otherwise
        // it starts empty.
        if (Strings.namePart != null && Strings.extPart != null) {
            address = new StringBuffer().append(Strings.namePart).append('.').append(Strings.extPart).toString();
        }
        // Holds at most 256 characters; constraint 0 is ANY, so any text is accepted.
        this.urlField = new TextField(Strings.get(332), address, 256, TextField.ANY);
        this.messageForm.append(this.urlField);
        this.messageForm.addCommand(this.applyCommand);
        this.messageForm.addCommand(this.discardCommand);
        // Save and load appear only when fileApi is non-zero; they open the browser in states 7 and
        // 8.
        if (AppScreens.fileApi != 0) {
            this.messageForm.addCommand(this.saveToFileCommand);
            this.messageForm.addCommand(this.loadFromFileCommand);
        }
        this.messageForm.setCommandListener(this);
        this.returnTo = back;
        AppScreens.setDisplay(this.messageForm);
    }

    // Splits the entry at the first '.' and stores both parts.
    private void applyUrl(String url) {
        // 46 is the character code of '.'. For example, "abc.def.g" splits into "abc" and "def.g";
        // input without a dot changes nothing and persists nothing.
        int dot = url.indexOf(46);
        if (dot != -1) {
            Strings.namePart = url.substring(0, dot);
            Strings.extPart = url.substring(dot + 1);
            Strings.persist();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // When MultiME.previewCommandAction returns true, none of the handling below runs.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == this.backCommand) {
            navigate();
        } else if (c == this.resetCommand) {
            // Zeros all traffic counters and drops the download (unless one runs), progress and
            // browser objects along with FileBrowser.fileSystem before collecting garbage;
            // AppScreens recreates them lazily, and the info form then shows zeroed counters.
            DownloadScreen.reportBytes = 0;
            DownloadScreen.requestBytes = 0;
            Strings.cacheBytes = 0L;
            Strings.fileBytes = 0L;
            if (!DownloadScreen.loading) {
                this.owner.downloadScreen = null;
            }
            this.owner.bookmarkManager = null;
            FileBrowser.fileSystem = null;
            this.owner.fileBrowser = null;
            System.gc();
            showInfo();
        } else if (c == this.okCommand) {
            // Only pendingAction 3 has an effect, and the field is cleared in every case so a
            // later OK does nothing extra.
            switch (this.pendingAction) {
                case 3:
                    resetCache();
                    break;
            }
            this.pendingAction = 0;
            AppScreens.setDisplay(this.returnTo);
        } else if (c == this.closeCommand) {
            AppScreens.setDisplay(this.returnTo);
        } else if (c == this.applyCommand) {
            // Forms are told apart by comparison with the stored ones; the link form also needs
            // urlField, and every apply returns to returnTo.
            if (d instanceof Form) {
                Form f = (Form) d;
                if (f.equals(this.settingsForm)) {
                    AutoSaver.sizeLimit = this.sizeGauge.getValue();
                    AutoSaver.flagEnabled = this.flagChoice.isSelected(0);
                    // Applying settings passes the new flag to setEnabled, while applying cache
                    // settings restarts AutoSaver; both then save.
                    AutoSaver.setEnabled(AutoSaver.flagEnabled);
                    AutoSaver.save();
                } else if (f.equals(this.cacheForm)) {
                    AutoSaver.cacheSize = this.cacheGauge.getValue();
                    AutoSaver.cacheEnabled = this.cacheChoice.isSelected(0);
                    AutoSaver.restart();
                    AutoSaver.save();
                } else if (f.equals(this.messageForm) && this.urlField != null) {
                    applyUrl(this.urlField.getString());
                }
                AppScreens.setDisplay(this.returnTo);
            }
        } else if (c == this.saveToFileCommand) {
            this.owner.openScreen(7, d);
        } else if (c == this.loadFromFileCommand) {
            this.owner.openScreen(8, d);
        } else if (c == this.discardCommand) {
            // Gauge edits reach AutoSaver only on apply; discard calls discardChanges for either
            // settings form and always returns to returnTo.
            if (d instanceof Form) {
                Form f2 = (Form) d;
                if (f2.equals(this.settingsForm) || f2.equals(this.cacheForm)) {
                    AutoSaver.discardChanges();
                }
            }
            AppScreens.setDisplay(this.returnTo);
        }
        // Runs after the command checks above, so List selections from selectCommand or
        // exitCommand are routed here.
        if (d instanceof List) {
            // In this canvas and menu mode the selection is dropped and MenuCanvas.state is reset
            // to 0.
            if (MenuCanvas.state == 8 && Strings.menuMode == 1) {
                MenuCanvas.state = 0;
                return;
            }
            List menu = (List) d;
            // Entries are matched by their displayed text, so the first branch whose string
            // matches wins.
            String choice = menu.getString(menu.getSelectedIndex());
            // Choosing this entry or exit moves one level up: the main list goes to -1 and back to
            // the canvas, and a sub-list goes to 0; for example, exit from the cache list (state
            // 2) redraws the main list.
            if (choice.equals(Strings.get(187)) || c == this.exitCommand) {
                switch (this.state) {
                    case 0:
                        this.state = -1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        this.state = 0;
                        break;
                }
                navigate();
                return;
            }
            if (choice.equals(Strings.get(182))) {
                this.state = 1;
                navigate();
                return;
            }
            if (choice.equals(Strings.get(183))) {
                this.state = 2;
                navigate();
                return;
            }
            if (choice.equals(Strings.get(184))) {
                this.state = 3;
                navigate();
                return;
            }
            if (choice.equals(Strings.get(185))) {
                // null is not a Canvas, so setDisplay also stops AutoSaver before the host is set
                // running.
                AppScreens.setDisplay(null);
                AppScreens.canvas.host.setRunning(true);
                return;
            }
            if (choice.equals(Strings.get(186))) {
                showCacheSettings(menu);
                return;
            }
            if (choice.equals(Strings.get(188))) {
                this.owner.runDownloadMenu(menu);
                return;
            }
            if (choice.equals(Strings.get(189))) {
                AppScreens.openUrl();
                return;
            }
            if (choice.equals(Strings.get(190))) {
                this.owner.openScreen(5, menu);
                return;
            }
            if (choice.equals(Strings.get(191))) {
                // state is reset first, so a later navigate call shows the main list instead of
                // the cache list.
                this.state = 0;
                this.owner.openScreen(6, menu);
                return;
            }
            if (choice.equals(Strings.get(192))) {
                showSettings(menu);
                return;
            }
            if (choice.equals(Strings.get(193))) {
                this.owner.openScreen(2, menu);
                return;
            }
            if (choice.equals(Strings.get(194))) {
                showInfo();
                return;
            }
            if (choice.equals(Strings.get(331))) {
                showUrlEditor(menu);
                return;
            }
            if (choice.equals(Strings.get(195))) {
                showPrompt(menu);
            }
        }
    }

    /**
     * Makes the same call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ck");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
