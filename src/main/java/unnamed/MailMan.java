/*
 * A MIDlet that shows a three-item mail menu. On its first start it registers the item classes for
 * tables 6, 7 and the message table, and copies numbered accounts from the settings into an empty
 * account table. Items 0 and 1 run a MailJob, with the boolean true only for item 1; item 2 builds
 * a composer form. From the composer, a contact list loaded from txtContacts can fill the
 * recipients, and OK saves a MessageItem through the MailStore. Static helpers provide UI texts,
 * charset codes and message dates, and the static references set in startApp are cleared by
 * staticSuperCleaningRoutine.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * The mail client: a menu to receive, send and write mail. The accounts are filled from the
 * application properties "MailMan-1-...", "MailMan-2-"... while the account table is empty.
 */
public class MailMan extends FakeMIDlet implements Finisher, CommandListener {

	/**
	 * Set in startApp so that other classes can reach the running instance, its display and its
	 * record store.
	 */
	static MailMan midlet;
	static FakeDisplay display;
	static RecordStore recordStore;
	/** Seconds MailJob waits before connecting; nothing here starts a job automatically. */
	static int startDelay;
	/**
	 * Null until getText first reads the resource file; the two static reset routines null it
	 * again, so the next lookup rereads the file.
	 */
	static Hashtable texts;

	MailStore store;
	List menu;
	Form composer;
	TextField to, subject, text, attachment;
	StringItem recipients;
	List contactList;
	/**
	 * contactNames and contactAddresses run parallel to the rows of contactList; names and
	 * addresses hold the chosen subset and go into the next saved message, or null if no choice
	 * was confirmed.
	 */
	Vector contactNames, contactAddresses, names, addresses;

	protected void startApp() {
		// A later start, after a pause, only shows the menu again, so the setup below runs once
		// per instance.
		if (menu != null) {
			display.setCurrent(menu);
			return;
		}
		midlet = this;
		display = FakeDisplay.getDisplay(this);
		// A failure to open the store is swallowed, and this call does not assign recordStore.
		try {
			recordStore = MultiME.openRecordStore("MailMan", true, "MailMan");
		} catch (Throwable t) {
		}
		EntryTable.entryClasses.put(new Integer(6), ContactItem.class);
		EntryTable.entryClasses.put(new Integer(7), AccountItem.class);
		EntryTable.entryClasses.put(new Integer(MailStore.MESSAGE_TABLE_ID), MessageItem.class);
		EntryTable accounts = new EntryTable(7);
		accounts.load(0);
		boolean empty = accounts.first == null;// the settings' accounts go in once, at the first start
		// Account numbers are read as 1, 2, … up to the first one with no address setting, so a
		// gap ends the import: with 1 and 3 set, only 1 is added.
		for (int i = 1; empty && Settings.getString(i + "-address", null) != null; i++) {
			AccountItem account = new AccountItem();
			account.ownerIdFlags = 0x110;// receive (0x110) and send (0x10)
			account.accountId = i;
			account.fromSettings(i + "-");
			accounts.insert(account, false);
		}
		store = new MailStore();
		menu = new List("MailMan", List.IMPLICIT);
		menu.append(getText("mm01"), null);
		menu.append(getText("mm02"), null);
		menu.append(getText("mm03"), null);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		try {
			recordStore.closeRecordStore();
		} catch (Throwable t) {
		}
	}

	public void finish() {
		display.setCurrent(menu);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == menu) {
			int i = menu.getSelectedIndex();
			// Both item 0 and item 2 pass through here; any index of 2 or more opens the composer.
			if (i < 2) new MailJob(getText(i == 0 ? "mm01" : "mm02"), display, store, this, i == 1, null, null).begin();
			else compose();
		} else if (d == contactList) {
			// Only OK replaces the chosen recipients; any other command returns to the composer
			// and keeps the earlier choice.
			if (c.getCommandType() == Command.OK) {
				names = new Vector();
				addresses = new Vector();
				StringBuffer b = new StringBuffer();
				// Selected rows are copied in list order, and their labels are joined with ", ":
				// selecting rows A and C shows "A, C". With nothing selected, both vectors are
				// empty rather than null.
				for (int i = 0; i < contactList.size(); i++) {
					if (!contactList.isSelected(i)) continue;
					names.addElement(contactNames.elementAt(i));
					addresses.addElement(contactAddresses.elementAt(i));
					b.append(b.length() > 0 ? ", " : "").append(contactList.getString(i));
				}
				recipients.setText(b.toString());
			}
			display.setCurrent(composer);
		} else if (c.getCommandType() == Command.BACK) {
			display.setCurrent(menu);
		} else if (c.getCommandType() == Command.OK) {
			MessageItem m = new MessageItem();
			m.ownerIdFlags = 0x100;// marked for sending
			m.to = to.getString().trim();
			m.subject = subject.getString();
			m.lines.addElement(text.getString());
			m.attachment = attachment.getString().trim();
			m.names = names;
			m.addresses = addresses;
			store.save(m);
			display.setCurrent(menu);
		} else {
			// The composer's SCREEN command. load returns {list, names, addresses}; a null list
			// shows a notice in the recipients item and stays on the composer.
			Object[] loaded = new txtContacts().load();
			contactList = (List) loaded[0];
			if (contactList == null) {
				recipients.setText(getText("mm07"));
				return;
			}
			contactNames = (Vector) loaded[1];
			contactAddresses = (Vector) loaded[2];
			contactList.addCommand(new Command(getText("mt03"), Command.OK, 1));
			contactList.addCommand(new Command(getText("mi00"), Command.BACK, 2));
			contactList.setCommandListener(this);
			display.setCurrent(contactList);
		}
	}

	/** The smallest composer: to, subject, text, attachment path and contacts from the file. */
	void compose() {
		// Each call builds a fresh form and forgets the last contact choice.
		names = addresses = null;
		composer = new Form(getText("mm03"));
		composer.append(to = new TextField(getText("mw01"), "", 128, TextField.EMAILADDR));
		composer.append(recipients = new StringItem(getText("mm04"), ""));
		composer.append(subject = new TextField(getText("mw02"), "", 128, TextField.ANY));
		composer.append(text = new TextField(getText("mw03"), "", 2000, TextField.ANY));
		composer.append(attachment = new TextField(getText("mw04"), "", 128, TextField.ANY));
		composer.addCommand(new Command(getText("mm05"), Command.OK, 1));
		composer.addCommand(new Command(getText("mm04"), Command.SCREEN, 2));
		composer.addCommand(new Command(getText("mi00"), Command.BACK, 3));
		composer.setCommandListener(this);
		display.setCurrent(composer);
	}

	/** The text of a key from /mailtext.txt ("key=text" lines), or the key itself. */
	static String getText(String key) {
		if (texts == null) {
			texts = new Hashtable();
			try {
				InputStream is = MultiME.getResourceAsStream(MailMan.class, "/mailtext.txt", "MailMan");
				InputStreamReader r = new InputStreamReader(is, "UTF-8");
				StringBuffer b = new StringBuffer();
				// Characters are collected up to each '\n', with '\r' dropped so CRLF lines parse
				// too. A line is kept only if '=' is not its first character, and the text may
				// itself contain '='.
				for (int c = r.read(); c >= 0; c = r.read()) {
					if (c != '\n') {
						if (c != '\r') b.append((char) c);
						continue;
					}
					String line = b.toString();
					int eq = line.indexOf('=');
					if (eq > 0) texts.put(line.substring(0, eq), line.substring(eq + 1));
					b.setLength(0);
				}
				r.close();
			} catch (Throwable t) {
			}
		}
		// Keys that are missing, including every key when the file could not be read, come back
		// unchanged.
		String s = (String) texts.get(key);
		return s == null ? key : s;
	}

	/** "mediactl": melody, light and vibration; "advfsmodule": the phone's files (file:///...). */
	static Object loadModule(String name, boolean b) {
		// Any other name gives null.
		if ("mediactl".equals(name)) return new midp2Media();
		if ("advfsmodule".equals(name)) return new PhoneFileStore();
		return null;
	}

	/** 100 and above: UTF-8; otherwise the single-byte ISO-8859-1. */
	static int codePage(String charset) {
		// Any other name, or null, maps to 1, so "utf-8" gives 100 and charsetName turns that back
		// into "UTF-8".
		return "UTF-8".equalsIgnoreCase(charset) ? 100 : 1;
	}

	static String charsetName(int codePage) {
		return codePage >= 100 ? "UTF-8" : "ISO-8859-1";
	}

	/** ISO-8859-1 maps each character to its own byte, so no table is needed. */
	static String codePageChars(int codePage) {
		return null;
	}

	/** The date as RFC 5322 gives it, in GMT: "Fri, 18 Dec 2026 12:20:04 +0000". */
	static String formatDate(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(new Date(time));
		StringBuffer b = new StringBuffer();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so Friday (6) takes characters 15 to 18, "Fri".
		// MONTH starts at 0, so December (11) takes 33 to 36.
		b.append("SunMonTueWedThuFriSat".substring(c.get(Calendar.DAY_OF_WEEK) * 3 - 3, c.get(Calendar.DAY_OF_WEEK) * 3));
		// The day of the month is written without padding, for example "5", not "05".
		b.append(", ").append(c.get(Calendar.DAY_OF_MONTH)).append(' ');
		b.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(c.get(Calendar.MONTH) * 3, c.get(Calendar.MONTH) * 3 + 3));
		b.append(' ').append(c.get(Calendar.YEAR)).append(' ');
		int[] hms = {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		// Hour, minute and second are padded to two digits and joined by ':': 9, 5 and 30 give
		// "09:05:30".
		for (int i = 0; i < 3; i++) b.append(i > 0 ? ":" : "").append(hms[i] < 10 ? "0" : "").append(hms[i]);
		return b.append(" +0000").toString();
	}

	static {
		MultiME.classLoaded("MailMan");
	}

	/**
	 * Puts the statics back to their load-time values; with texts null again, getText rereads the
	 * file.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("MailMan");
		texts = null;
		startDelay = 0;
	}

	/**
	 * Drops the references that startApp set, along with the text table.
	 */
	public static void staticSuperCleaningRoutine() {
		midlet = null;
		display = null;
		recordStore = null;
		texts = null;
	}
}
