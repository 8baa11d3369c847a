/*
 * Runs the messenger as a MIDlet. It shows a login form filled from application properties. On the
 * login command it starts a LoginSession, and a timer task updates a progress gauge every 250 ms
 * while a reader thread passes each received record to the session. Once the login completes, the
 * reader builds a tree of groups and contacts and shows it as a list. Later family 0x13 records
 * become StatusNotice events. session, failed and timedOut are shared by the UI, the timer and the
 * reader; fail acts at most once for each login.
 */
package jimm;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import unnamed.ByteUtils;
import unnamed.Display;
import unnamed.FamilyPacket;
import unnamed.FeatureFlags;
import unnamed.GroupEntry;
import unnamed.Logger;
import unnamed.LoginSession;
import unnamed.MediaDispatcher;
import unnamed.Member;
import unnamed.MessageScreen;
import unnamed.NetworkManager;
import unnamed.NodeComparator;
import unnamed.ProtocolException;
import unnamed.Record;
import unnamed.ScreenRegistry;
import unnamed.Sender;
import unnamed.SerialCommand;
import unnamed.StatusNotice;
import unnamed.Texts;
import unnamed.TreeNode;

/**
 * The messenger: a login form, the login with its progress, then the contact list (groups and
 * contacts) and each contact's message screen. Login defaults and the login's FeatureFlags
 * ("Messenger-Flags: 144=1 139=0") are application properties.
 */
public class Jimm extends FakeMIDlet implements CommandListener, Runnable {

    /**
     * Set by the first startApp only; refresh and the queued alert use it to reach this MIDlet.
     */
    public static Jimm instance;
    /**
     * Cleared on every startApp and set by pauseApp.
     */
    private static boolean paused;

    private Form login;
    private TextField user, password, host, port;
    private Form progress;
    private Gauge gauge;
    /**
     * Null until a login completes, which is how refresh knows there is nothing to redraw.
     */
    private List contacts;
    private TreeNode root;
    /** The number of roster members in the tree. */
    private int listed;
    /**
     * The TreeNode behind each list row, in row order, so row i is shown.elementAt(i); fill
     * rebuilds it together with the list.
     */
    private Vector shown = new Vector();
    /**
     * The name of the contact whose message screen was opened last; the details, close, others and
     * all commands act on it.
     */
    private String openContact;
    /**
     * The current login; fail ignores calls that carry any older session.
     */
    private LoginSession session;
    private Timer poller;
    /**
     * Makes fail act once for each login; startLogin resets it.
     */
    private boolean failed;
    /**
     * Set by the timer before it closes the connection, so the reader reports code 118 instead of
     * the receive error.
     */
    private boolean timedOut;
    /** The reason being typed, the command it is for (decline or request) and the contact. */
    private TextBox reason;
    private Command asked;
    private Display to;

    /**
     * commandAction tells commands apart by identity, so each command must stay the single
     * instance the screens were given.
     */
    private final Command loginCmd = new Command(Texts.get("a1"), Command.OK, 1);
    private final Command exitCmd = new Command(Texts.get("a2"), Command.EXIT, 9);
    private final Command grantCmd = new Command(Texts.get("b2"), Command.ITEM, 2);
    private final Command declineCmd = new Command(Texts.get("b3"), Command.ITEM, 3);
    private final Command requestCmd = new Command(Texts.get("b4"), Command.ITEM, 4);
    private final Command sendCmd = new Command(Texts.get("b5"), Command.OK, 1);
    private final Command backCmd = new Command(Texts.get("b8"), Command.BACK, 1);
    private final Command detailsCmd = new Command(Texts.get("d1"), Command.ITEM, 2);
    private final Command closeCmd = new Command(Texts.get("d2"), Command.ITEM, 3);
    private final Command othersCmd = new Command(Texts.get("d3"), Command.ITEM, 4);
    private final Command allCmd = new Command(Texts.get("d4"), Command.ITEM, 5);

    static {
        MultiME.classLoaded("Jimm");
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean p) {
        paused = p;
    }

    /**
     * The form is built only while instance is null, so a resume after pauseApp keeps what the
     * user typed.
     */
    protected void startApp() {
        if (instance == null) {
            instance = this;
            SerialCommand.setMidlet(this);
            login = new Form(Texts.get("a1"));
            user = field(login, Texts.get("a3"), "Messenger-User", TextField.ANY);
            password = field(login, Texts.get("a4"), "Messenger-Password", TextField.PASSWORD);
            host = field(login, Texts.get("a5"), "Messenger-Host", TextField.ANY);
            port = field(login, Texts.get("a6"), "Messenger-Port", TextField.NUMERIC);
            login.addCommand(loginCmd);
            login.addCommand(exitCmd);
            login.setCommandListener(this);
            show(login);
        }
        paused = false;
    }

    /**
     * An absent property gives an empty field and a present one is trimmed; fields are appended in
     * call order, up to 64 characters each.
     */
    private TextField field(Form f, String label, String key, int kind) {
        String v = getAppProperty(key);
        TextField t = new TextField(label, v == null ? "" : v.trim(), 64, kind);
        f.append(t);
        return t;
    }

    protected void pauseApp() {
        setPaused(true);
    }

    /**
     * Also called by the exit command before notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
        SerialCommand.release();
        NetworkManager.connection.close();
    }

    private void show(Displayable d) {
        FakeDisplay.getDisplay(this).setCurrent(d);
    }

    /** Shows the alert after the screens already asked for, as setCurrent(d) only queues d. */
    private void alert(String title, String text, AlertType type, final Displayable next) {
        final Alert a = new Alert(title, text, null, type);
        // An error alert stays until the user dismisses it; any other alert closes after 1.5 s.
        a.setTimeout(type == AlertType.ERROR ? Alert.FOREVER : 1500);
        FakeDisplay.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                FakeDisplay.getDisplay(instance).setCurrent(a, next);
            }
        });
    }

    /** Starts the login: the reader thread feeds the session, a timer watches it. */
    private void startLogin() {
        // Messenger-Flags holds space-separated id=value pairs. For "144=1 139=0": at i=0, end=5
        // and eq=3 set 144 to 1, then i=6; end is now the length 11 and eq=9 set 139 to 0, then
        // i=12 stops the loop. A token with no '=' inside it is skipped.
        String flags = getAppProperty("Messenger-Flags");
        for (int i = 0; flags != null && i < flags.length(); ) {
            int end = flags.indexOf(' ', i) < 0 ? flags.length() : flags.indexOf(' ', i);
            int eq = flags.indexOf('=', i);
            if (eq > i && eq < end) {
                FeatureFlags.setValue(Integer.parseInt(flags.substring(i, eq)),
                        Integer.parseInt(flags.substring(eq + 1, end)));
            }
            i = end + 1;
        }
        session = new LoginSession(user.getString(), password.getString(), host.getString(),
                port.getString());
        // Reset for the new login before any of its callbacks run.
        failed = false;
        timedOut = false;
        progress = new Form(Texts.get("a7"));
        gauge = new Gauge(Texts.get("a8"), false, 100, 0);
        progress.append(gauge);
        show(progress);
        // The timer and fail are bound to this login through s, even if a later login replaces
        // session.
        final LoginSession s = session;
        // If connect fails, the login ends here, before the reader and the timer exist.
        try {
            s.connect();
        } catch (ProtocolException ex) {
            fail(s, ex);
            return;
        }
        new Thread(this).start();
        poller = new Timer();
        poller.schedule(new TimerTask() {
            public void run() {
                // On a timeout the task cancels itself, marks timedOut and closes the connection,
                // so the reader's blocked receive throws and the reader shows the failure.
                if (s.checkTimeout()) {
                    // the reader, woken by the closed connection, tells the user
                    cancel();
                    timedOut = true;
                    NetworkManager.connection.close();
                } else if (s.isComplete()) {
                    cancel();
                } else {
                    // Otherwise the gauge (0 to 100) follows the session's progress.
                    gauge.setValue(s.getProgress());
                }
            }
        }, 0, 250);
    }

    /**
     * The reader: records go to the session until the login completes, then to received. The
     * contact list is shown before the next record is read. It ends with the connection or the
     * login, and tells the user why a login failed.
     */
    public void run() {
        // Keeps the reader tied to the login it was started for.
        LoginSession s = session;
        while (true) {
            Record r;
            try {
                // A receive error ends the thread; it is reported only while the login is still
                // incomplete.
                r = NetworkManager.connection.receive();
            } catch (ProtocolException ex) {
                if (!s.isComplete()) {
                    fail(s, timedOut ? new ProtocolException(118, 0) : ex);
                }
                return;
            }
            try {
                // Before completion each record goes to the session; after it, to received.
                if (s.isComplete()) {
                    received(r);
                } else {
                    s.handleMessage(r);
                    if (s.isComplete()) {
                        // Built on the reader thread right after completion, so the list exists
                        // before the next record is read.
                        showContacts();
                    }
                }
            } catch (Exception ex) {
                if (ex instanceof ProtocolException && !s.isComplete()) {
                    fail(s, (ProtocolException) ex);
                    return;
                }
                Logger.print(ex.toString());
            }
        }
    }

    /** Ends the login s, if it is the current one, and shows why (the session reports timeouts). */
    private synchronized void fail(LoginSession s, ProtocolException ex) {
        // A stale login or a second call for the same login does nothing.
        if (s != session || failed) {
            return;
        }
        failed = true;
        // Code 118, which marks a timeout, is not passed to report, but the user still gets the
        // alert.
        if (ex.code != 118) {
            ProtocolException.report(ex);
        }
        // poller is still null when the first login fails in connect.
        if (poller != null) {
            poller.cancel();
        }
        NetworkManager.connection.close();
        // Dismissing the error returns to the login form so the user can try again.
        alert(Texts.get("a9"), ex.getMessage(), AlertType.ERROR, login);
    }

    /**
     * A record after the login: FamilyPacket (0x13, 0x19) an authorisation request, (0x13, 0x1B)
     * an authorisation reply and (0x13, 0x1C) "added you", the counterparts of what Sender
     * sends. Body: byte n, name, then for 0x1B a yes byte, then short m and the text.
     */
    private void received(Record r) {
        // Only FamilyPackets of family 0x13 are handled; every other record is dropped.
        if (!(r instanceof FamilyPacket) || ((FamilyPacket) r).family != 0x13) {
            return;
        }
        int subtype = ((FamilyPacket) r).subtype;
        byte[] b = ((FamilyPacket) r).getPayload();
        // n is the name's length, and the name starts at offset 1. For a 0x1B body
        // [3,'b','o','b',1,…] the name is "bob", granted reads b[4]==1, and at is 5.
        int n = ByteUtils.readByte(b, 0);
        String name = ByteUtils.decodeString(b, 1, n, 0);
        boolean granted = subtype == 0x1B && b[1 + n] == 1;
        String detail = null;
        int at = subtype == 0x1B ? 2 + n : 1 + n;
        // Text is read only for requests and for declined replies, and only when its length m is
        // above zero; encodingOf picks UTF-8 when the bytes are well-formed UTF-8, else one byte
        // per character.
        if (subtype != 0x1C && !granted && ByteUtils.readShort(b, at) > 0) {
            int m = ByteUtils.readShort(b, at);
            detail = ByteUtils.decodeString(b, at + 2, m, ByteUtils.encodingOf(b, at + 2, m));
        }
        // 0x19 gives 3, 0x1B gives 2 and 0x1C gives 1; any other subtype gives 0 and posts
        // nothing.
        int type = subtype == 0x19 ? 3 : subtype == 0x1B ? 2 : subtype == 0x1C ? 1 : 0;
        if (type != 0) {
            SerialCommand.postEvent(new StatusNotice(type, name, granted, detail));
        }
    }

    /** Builds the tree of groups and contacts and shows it. */
    private void showContacts() {
        root = new TreeNode(null);
        Hashtable groups = new Hashtable();
        Vector roster = MediaDispatcher.roster;
        // Members added to the roster after this point are placed by fill.
        listed = roster.size();
        // Groups are collected in a first pass, so a contact finds its group whatever the roster
        // order.
        for (int i = 0; i < listed; i++) {
            Member m = (Member) roster.elementAt(i);
            if (m instanceof GroupEntry) {
                TreeNode g = root.addChild(new TreeNode(m));
                // Groups start expanded.
                g.expanded = true;
                groups.put(new Integer(((GroupEntry) m).groupId), g);
            }
        }
        NodeComparator order = new NodeComparator();
        for (int i = 0; i < listed; i++) {
            Member m = (Member) roster.elementAt(i);
            // Each Display goes under the group with its groupId, or at the top level when there
            // is no such group; members that are neither kind are left out.
            if (m instanceof Display) {
                TreeNode g = (TreeNode) groups.get(new Integer(((Display) m).groupId));
                (g == null ? root : g).addChild(new TreeNode(m));
            }
        }
        // Sorts the top level and then each child's children, which covers the two levels built
        // here.
        root.sortChildren(order);
        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChild(i).sortChildren(order);
        }
        // IMPLICIT makes a selection arrive as List.SELECT_COMMAND.
        contacts = new List(Texts.get("b1"), List.IMPLICIT);
        contacts.addCommand(grantCmd);
        contacts.addCommand(declineCmd);
        contacts.addCommand(requestCmd);
        contacts.addCommand(exitCmd);
        contacts.setCommandListener(this);
        fill();
        show(contacts);
    }

    /** Redraws the contact list, if there is one. */
    public static void refresh() {
        if (instance != null && instance.contacts != null) {
            instance.fill();
        }
    }

    /** Redraws the list; contacts made since the tree was built (senders not in it) go at the top level. */
    private synchronized void fill() {
        // Adds each member beyond listed at the top level and resorts; afterwards listed equals
        // the roster size.
        for (; listed < MediaDispatcher.roster.size(); listed++) {
            root.addChild(new TreeNode(MediaDispatcher.roster.elementAt(listed)));
            root.sortChildren(new NodeComparator());
        }
        // The selected index, not the item, is restored, and only if the new list is long enough.
        int sel = contacts.getSelectedIndex();
        contacts.deleteAll();
        shown.removeAllElements();
        add(root);
        if (sel >= 0 && sel < contacts.size()) {
            contacts.setSelectedIndex(sel, true);
        }
    }

    /**
     * Depth-first: a group row "[name]" is followed by its children only when it is expanded. A
     * contact row gets "* " when its signal is nonzero and " (?)" when hasFlag(2) holds.
     */
    private void add(TreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode n = node.getChild(i);
            shown.addElement(n);
            if (n.data instanceof GroupEntry) {
                contacts.append("[" + ((GroupEntry) n.data).name + "]", null);
                if (n.expanded) {
                    add(n);
                }
            } else {
                Display d = (Display) n.data;
                contacts.append((d.signal != 0 ? "* " : "") + d.getText(1)
                        + (d.hasFlag(2) ? " (?)" : ""), null);
            }
        }
    }

    private Display selected() {
        int i = contacts.getSelectedIndex();
        // Null when nothing is selected or when the selected row is a group.
        Object o = i < 0 ? null : ((TreeNode) shown.elementAt(i)).data;
        return o instanceof Display ? (Display) o : null;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == loginCmd) {
            startLogin();
        } else if (c == exitCmd) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {
            // Selecting a group toggles its expansion and redraws; selecting a contact opens its
            // screen.
            TreeNode n = (TreeNode) shown.elementAt(contacts.getSelectedIndex());
            if (n.data instanceof GroupEntry) {
                n.expanded = !n.expanded;
                fill();
            } else {
                openScreen((Display) n.data);
            }
        } else if (c == grantCmd && selected() != null) {
            // A grant goes out at once as type 4 with granted true and no text.
            send(c, new StatusNotice(4, selected().name, true, null), selected());
        } else if ((c == declineCmd || c == requestCmd) && selected() != null) {
            // Decline and request first ask for a reason; the command and the contact are kept for
            // sendCmd.
            asked = c;
            to = selected();
            reason = new TextBox(Texts.get("Q1"), "", 200, TextField.ANY);
            reason.addCommand(sendCmd);
            reason.addCommand(backCmd);
            reason.setCommandListener(this);
            show(reason);
        } else if (c == sendCmd) {
            // A request is sent as type 5 and a decline as type 4, with granted false and the
            // typed reason.
            send(asked, new StatusNotice(asked == requestCmd ? 5 : 4, to.name, false,
                    reason.getString()), to);
        } else if (c == backCmd) {
            show(contacts);
        } else if (c == detailsCmd) {
            ScreenRegistry.showDetails(openContact, MediaDispatcher.getDisplay(openContact).getText(1));
        } else if (c == closeCmd || c == allCmd) {
            // Close passes 1 and all passes 3, then the list is shown again; others passes 2,
            // stays on the screen and refreshes its title.
            ScreenRegistry.closeAll(openContact, c == closeCmd ? 1 : 3);
            show(contacts);
        } else if (c == othersCmd) {
            ScreenRegistry.closeAll(openContact, 2);
            ScreenRegistry.refreshTitle(openContact);
        }
    }

    /** Sends the authorisation reply or request n to the contact who, and tells the user. */
    private void send(Command c, StatusNotice n, Display who) {
        try {
            // Either way an alert tells the result and then returns to the contact list; failures
            // are also passed to report.
            new Sender(n).send();
            alert(Texts.get("b6"), c.getLabel() + ": " + who.getText(1), AlertType.INFO, contacts);
        } catch (ProtocolException ex) {
            ProtocolException.report(ex);
            alert(Texts.get("b7"), ex.getMessage(), AlertType.ERROR, contacts);
        }
    }

    /** Shows the contact's message screen, through SerialCommand's display command. */
    private void openScreen(Display who) {
        // A contact with no registered screen only gets an info alert.
        if (!ScreenRegistry.contains(who.name)) {
            alert(who.getText(1), Texts.get("d5"), AlertType.INFO, contacts);
            return;
        }
        openContact = who.name;
        // Clearing signal and redrawing removes the "* " mark from the contact's row.
        who.signal = 0;
        fill();
        ScreenRegistry.refreshTitle(who.name);
        MessageScreen s = ScreenRegistry.getScreen(who.name).screen;
        // The commands are added on every opening, and this MIDlet becomes the screen's listener,
        // so the screen commands arrive in commandAction.
        s.addCommand(backCmd);
        s.addCommand(detailsCmd);
        s.addCommand(closeCmd);
        s.addCommand(othersCmd);
        s.addCommand(allCmd);
        s.setCommandListener(this);
        // The screen is shown through SerialCommand with command 8, after stopAll.
        SerialCommand.stopAll();
        SerialCommand.postOne(8, s);
    }

    /**
     * Repeats the static initialisation and also clears paused.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Jimm");
        paused = false;
    }

    public static void staticSuperCleaningRoutine() {}

}
