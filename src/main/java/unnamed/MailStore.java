package unnamed;

import multime.MultiME;

/** The mails (table 8) and their received files. */
class MailStore {

	static final int MESSAGE_TABLE_ID = 8;

	EntryTable messages;

	MailStore() {
		messages = new EntryTable(MESSAGE_TABLE_ID);
		messages.load(0);
	}

	/** Adds a new mail at the head of the list or stores a changed one. */
	boolean save(MessageItem m) {
		if (m.recordId == 0) return messages.insert(m, false) != null;
		return messages.update(m);
	}

	/** Action 100: deletes the mail and its file here; m.next stays for walkers. */
	void update(MessageItem m, int action) {
		if (action != 100) return;
		messages.remove(m);
		if (m.fileId != -1) Stream.delete(Stream.tempDir() + m.fileId + ".eml");
	}

	static {
		MultiME.classLoaded("MailStore");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("MailStore");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
