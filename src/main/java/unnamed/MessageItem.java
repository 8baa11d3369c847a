/*
 * Serializes a mail record for the store and pulls the Subject out of a received mail's header.
 * Received and outgoing mails share one record layout. load reads the fields back in exactly the
 * order serialize writes them, so adding or moving a field means changing both methods together.
 * setData fills only the received fields and sets subject from the header bytes passed in.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import multime.MultiME;

/**
 * A mail of the store (table 8): a received one, whose raw text is the file
 * Stream.tempDir()+fileId+".eml", or one written to be sent (flag 0x100).
 */
class MessageItem extends StoreEntry {

	// received
	String uid = "";
	long fileId = -1;
	boolean complete, truncated;
	long time;
	long accountId;

	// to send
	String to = "";
	int[] contactIds;
	Vector names, addresses;
	String attachment = "";
	String subject = "";
	long date;
	Vector lines = new Vector();

	/** The composer writes UTF-8. */
	String charset() {
		return "UTF-8";
	}

	/** Text expansion (flag 0x1000) is not defined by the code: the text stays as it is. */
	String expand(String s) {
		return s;
	}

	/** Keeps the received mail's uid, file and state and takes the Subject from its header. */
	boolean setData(int serverSize, String uid, long fileId, int fileBytes, int headerBytes,
			boolean complete, boolean truncated, byte[] head, int headLen) {
		this.uid = uid;
		this.fileId = fileId;
		this.complete = complete;
		this.truncated = truncated;
		// The header bytes are turned into a String with the platform's default charset.
		subject = header(new String(head, 0, headLen), "\nSubject:");
		return true;
	}

	static String header(String headers, String name) {
		// The "\n" is prepended so that a name beginning with "\n" also matches a header on the
		// very first line. For "Subject: Hi\r\n" with name "\nSubject:", the match is at 0, i
		// becomes 8, and the end is the '\r' at 11. Trimming " Hi" gives "Hi". The search is
		// case-sensitive, and a value with no '\r' runs to the end of the text.
		int i = ("\n" + headers).indexOf(name);
		if (i < 0) return "";
		i += name.length() - 1;
		int end = headers.indexOf('\r', i);
		return (end < 0 ? headers.substring(i) : headers.substring(i, end)).trim();
	}

	static void writeVector(DataOutputStream dos, Vector v) throws Exception {
		// A count of -1 stands for a null Vector, so readVector can return null rather than an
		// empty Vector and null survives a save and reload.
		dos.writeInt(v == null ? -1 : v.size());
		for (int i = 0; v != null && i < v.size(); i++) dos.writeUTF((String) v.elementAt(i));
	}

	static Vector readVector(DataInputStream dis) throws Exception {
		int n = dis.readInt();
		if (n < 0) return null;
		Vector v = new Vector(n);
		for (int i = 0; i < n; i++) v.addElement(dis.readUTF());
		return v;
	}

	boolean load(byte[] data, int size) throws Throwable {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, size));
		ownerIdFlags = dis.readInt();
		uid = dis.readUTF();
		fileId = dis.readLong();
		complete = dis.readBoolean();
		truncated = dis.readBoolean();
		time = dis.readLong();
		accountId = dis.readLong();
		to = dis.readUTF();
		int n = dis.readInt();
		// A negative count gives null contactIds, and the loop below does not run.
		contactIds = n < 0 ? null : new int[n];
		for (int i = 0; i < n; i++) contactIds[i] = dis.readInt();
		names = readVector(dis);
		addresses = readVector(dis);
		attachment = dis.readUTF();
		subject = dis.readUTF();
		date = dis.readLong();
		// lines may come back null, replacing the empty Vector it starts with.
		lines = readVector(dis);
		return true;
	}

	ByteBufferStream serialize() throws Throwable {
		ByteBufferStream bos = new ByteBufferStream(256);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(ownerIdFlags);
		dos.writeUTF(uid);
		dos.writeLong(fileId);
		dos.writeBoolean(complete);
		dos.writeBoolean(truncated);
		dos.writeLong(time);
		dos.writeLong(accountId);
		dos.writeUTF(to);
		dos.writeInt(contactIds == null ? -1 : contactIds.length);
		for (int i = 0; contactIds != null && i < contactIds.length; i++) dos.writeInt(contactIds[i]);
		writeVector(dos, names);
		writeVector(dos, addresses);
		dos.writeUTF(attachment);
		dos.writeUTF(subject);
		dos.writeLong(date);
		writeVector(dos, lines);
		dos.flush();
		return bos;
	}

	static {
		MultiME.classLoaded("MessageItem");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("MessageItem");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
