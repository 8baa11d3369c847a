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
	int popPort = 110, popSslPort = 995;
	boolean popSsl;
	String smtpHost = "", smtpUser = "", smtpPassword = "";
	int smtpPort = 25, smtpSslPort = 465;
	boolean smtpSsl;
	boolean askBeforeReceive, fetchWhole, fetchTop, keepOnServer;
	int lastMsgCount, lastCount, autoFetchSize, maxSize, topLines;

	/** Fills the account from the settings whose keys begin with p ("1-" for "MailMan-1-..."). */
	void fromSettings(String p) {
		address = Settings.getString(p + "address", "");
		displayName = Settings.getString(p + "displayName", "");
		signature = Settings.getString(p + "signature", "");
		sendDelay = Settings.getInt(p + "sendDelay", 0);
		authMode = Settings.getInt(p + "authMode", 0);
		popHost = Settings.getString(p + "popHost", "");
		popPort = Settings.getInt(p + "popPort", popPort);
		popSslPort = Settings.getInt(p + "popSslPort", popSslPort);
		popSsl = Settings.getInt(p + "popSsl", 0) == 1;
		popUser = Settings.getString(p + "popUser", "");
		popPassword = Settings.getString(p + "popPassword", "");
		smtpHost = Settings.getString(p + "smtpHost", "");
		smtpPort = Settings.getInt(p + "smtpPort", smtpPort);
		smtpSslPort = Settings.getInt(p + "smtpSslPort", smtpSslPort);
		smtpSsl = Settings.getInt(p + "smtpSsl", 0) == 1;
		smtpUser = Settings.getString(p + "smtpUser", "");
		smtpPassword = Settings.getString(p + "smtpPassword", "");
		askBeforeReceive = Settings.getInt(p + "askBeforeReceive", 0) == 1;
		fetchWhole = Settings.getInt(p + "fetchWhole", 0) == 1;
		fetchTop = Settings.getInt(p + "fetchTop", 0) == 1;
		keepOnServer = Settings.getInt(p + "keepOnServer", 0) == 1;
		lastCount = Settings.getInt(p + "lastCount", 0);
		autoFetchSize = Settings.getInt(p + "autoFetchSize", 0);
		maxSize = Settings.getInt(p + "maxSize", 0);
		topLines = Settings.getInt(p + "topLines", 0);
	}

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
