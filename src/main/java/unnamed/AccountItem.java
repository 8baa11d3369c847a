/*
 * Holds one mail account's settings and converts them in three ways: fromSettings fills it from
 * keyed settings, load reads a stored record and serialize writes one. load and serialize go
 * through the fields in the same order, as an int, a long, nine UTF strings, ten ints and six
 * booleans, so a field added to one must be added to the other at the same place. ownerIdFlags
 * comes from StoreEntry and leads the record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import multime.MultiME;

/**
 * A mail account (table 7): the POP3 and SMTP servers, the login and the receive rules.
 * authMode: 0 HELO; 1 POP3 login before SMTP, then HELO; 2 EHLO + AUTH LOGIN with the POP3 login;
 * 3 the same with the SMTP login.
 */
class AccountItem extends StoreEntry {

	long accountId;
	String address = "", displayName = "", signature = "";
	int sendDelay, authMode;
	String popHost = "", popUser = "", popPassword = "";
	/**
	 * The ports keep these defaults through fromSettings when no setting gives a value.
	 */
	int popPort = 110, popSslPort = 995;
	boolean popSsl;
	String smtpHost = "", smtpUser = "", smtpPassword = "";
	int smtpPort = 25, smtpSslPort = 465;
	boolean smtpSsl;
	boolean askBeforeReceive, fetchWhole, fetchTop, keepOnServer;
	int lastMsgCount, lastCount, autoFetchSize, maxSize, topLines;

	/** Fills the account from the settings whose keys begin with prefix ("1-" for "MailMan-1-..."). */
	void fromSettings(String prefix) {
		// Text and number settings that are missing reset the field to "" or 0, except the ports.
		address = Settings.getString(prefix + "address", "");
		displayName = Settings.getString(prefix + "displayName", "");
		signature = Settings.getString(prefix + "signature", "");
		sendDelay = Settings.getInt(prefix + "sendDelay", 0);
		authMode = Settings.getInt(prefix + "authMode", 0);
		popHost = Settings.getString(prefix + "popHost", "");
		// A missing port keeps the field's current value, not a fixed default.
		popPort = Settings.getInt(prefix + "popPort", popPort);
		popSslPort = Settings.getInt(prefix + "popSslPort", popSslPort);
		// Booleans are stored as ints, and only 1 counts as true.
		popSsl = Settings.getInt(prefix + "popSsl", 0) == 1;
		popUser = Settings.getString(prefix + "popUser", "");
		popPassword = Settings.getString(prefix + "popPassword", "");
		smtpHost = Settings.getString(prefix + "smtpHost", "");
		smtpPort = Settings.getInt(prefix + "smtpPort", smtpPort);
		smtpSslPort = Settings.getInt(prefix + "smtpSslPort", smtpSslPort);
		smtpSsl = Settings.getInt(prefix + "smtpSsl", 0) == 1;
		smtpUser = Settings.getString(prefix + "smtpUser", "");
		smtpPassword = Settings.getString(prefix + "smtpPassword", "");
		askBeforeReceive = Settings.getInt(prefix + "askBeforeReceive", 0) == 1;
		fetchWhole = Settings.getInt(prefix + "fetchWhole", 0) == 1;
		fetchTop = Settings.getInt(prefix + "fetchTop", 0) == 1;
		keepOnServer = Settings.getInt(prefix + "keepOnServer", 0) == 1;
		lastCount = Settings.getInt(prefix + "lastCount", 0);
		autoFetchSize = Settings.getInt(prefix + "autoFetchSize", 0);
		maxSize = Settings.getInt(prefix + "maxSize", 0);
		topLines = Settings.getInt(prefix + "topLines", 0);
	}

	/**
	 * Reads only the first size bytes of data; a record that is too short throws EOFException to
	 * the caller. Once every field is read it returns true.
	 */
	boolean load(byte[] data, int size) throws Throwable {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, size));
		ownerIdFlags = dis.readInt();
		accountId = dis.readLong();
		address = dis.readUTF();
		displayName = dis.readUTF();
		signature = dis.readUTF();
		popHost = dis.readUTF();
		popUser = dis.readUTF();
		popPassword = dis.readUTF();
		smtpHost = dis.readUTF();
		smtpUser = dis.readUTF();
		smtpPassword = dis.readUTF();
		sendDelay = dis.readInt();
		authMode = dis.readInt();
		popPort = dis.readInt();
		popSslPort = dis.readInt();
		smtpPort = dis.readInt();
		smtpSslPort = dis.readInt();
		lastCount = dis.readInt();
		autoFetchSize = dis.readInt();
		maxSize = dis.readInt();
		topLines = dis.readInt();
		popSsl = dis.readBoolean();
		smtpSsl = dis.readBoolean();
		askBeforeReceive = dis.readBoolean();
		fetchWhole = dis.readBoolean();
		fetchTop = dis.readBoolean();
		keepOnServer = dis.readBoolean();
		return true;
	}

	/**
	 * The stream starts at 256 bytes; it is flushed so that all written bytes are in bos when it
	 * is returned.
	 */
	ByteBufferStream serialize() throws Throwable {
		ByteBufferStream bos = new ByteBufferStream(256);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(ownerIdFlags);
		dos.writeLong(accountId);
		dos.writeUTF(address);
		dos.writeUTF(displayName);
		dos.writeUTF(signature);
		dos.writeUTF(popHost);
		dos.writeUTF(popUser);
		dos.writeUTF(popPassword);
		dos.writeUTF(smtpHost);
		dos.writeUTF(smtpUser);
		dos.writeUTF(smtpPassword);
		dos.writeInt(sendDelay);
		dos.writeInt(authMode);
		dos.writeInt(popPort);
		dos.writeInt(popSslPort);
		dos.writeInt(smtpPort);
		dos.writeInt(smtpSslPort);
		dos.writeInt(lastCount);
		dos.writeInt(autoFetchSize);
		dos.writeInt(maxSize);
		dos.writeInt(topLines);
		dos.writeBoolean(popSsl);
		dos.writeBoolean(smtpSsl);
		dos.writeBoolean(askBeforeReceive);
		dos.writeBoolean(fetchWhole);
		dos.writeBoolean(fetchTop);
		dos.writeBoolean(keepOnServer);
		dos.flush();
		return bos;
	}

	static {
		MultiME.classLoaded("AccountItem");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("AccountItem");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
