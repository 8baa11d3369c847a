package unnamed;

import multime.MultiME;

/**
 * One record of an EntryTable and a link of the table's in-memory list. The flags word has the
 * flags in its low 16 bits and a key in its high 16 bits, and every serialize writes it first.
 */
abstract class StoreEntry {

	StoreEntry next;

	int ownerIdFlags;

	long entryId;

	int recordId;

	abstract boolean load(byte[] data, int size) throws Throwable;

	abstract ByteBufferStream serialize() throws Throwable;

	static {
		MultiME.classLoaded("StoreEntry");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("StoreEntry");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
