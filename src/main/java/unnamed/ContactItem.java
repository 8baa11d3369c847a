/*
 * Reads and writes one contact in a fixed order: flags word, id, name, email. load and serialize
 * must keep that order, and because the flags int comes first as a big-endian int,
 * EntryTable.flagsOf can read it from the first four bytes of a stored record without loading the
 * contact.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import multime.MultiME;

/** An address-book contact (table 6), chosen by id for a mail's contactIds. */
class ContactItem extends StoreEntry {

	int id;
	String name = "";
	String email = "";

	/**
	 * Reads only the first size bytes. A record that is too short makes the stream throw, and
	 * EntryTable.read turns that into null. Otherwise the result is always true.
	 */
	boolean load(byte[] data, int size) throws Throwable {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, size));
		ownerIdFlags = dis.readInt();
		id = dis.readInt();
		name = dis.readUTF();
		email = dis.readUTF();
		return true;
	}

	ByteBufferStream serialize() throws Throwable {
		ByteBufferStream bos = new ByteBufferStream(64);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(ownerIdFlags);
		dos.writeInt(id);
		dos.writeUTF(name);
		dos.writeUTF(email);
		dos.flush();
		return bos;
	}

	static {
		MultiME.classLoaded("ContactItem");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ContactItem");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
