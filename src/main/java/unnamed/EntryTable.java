package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * A table of StoreEntry records kept in one record store per table id, each record the bytes of
 * the entry's serialize(). load and select build the in-memory list at first; insert links the
 * new entry at its head and remove unlinks one. Tables: 6 contacts, 7 accounts, 8 messages,
 * 10 file entries, 11 file data.
 */
class EntryTable {

	/** Integer(table id) -> the Class of its entries. */
	static Hashtable entryClasses;

	int tableId;
	/** Maximum number of records; 0 = no limit. */
	int capacity;
	StoreEntry first;
	RecordStore rs;

	EntryTable(int tableId) {
		this.tableId = tableId;
		try {
			rs = MultiME.openRecordStore("tab" + tableId, true, "EntryTable");
		} catch (Throwable t) {
		}
	}

	/** Makes the entry of record id, or null when it is missing or cannot be read. */
	StoreEntry read(int id) {
		try {
			byte[] data = rs.getRecord(id);
			StoreEntry e = (StoreEntry) ((Class) entryClasses.get(new Integer(tableId))).newInstance();
			if (!e.load(data, data.length)) return null;
			e.recordId = id;
			return e;
		} catch (Throwable t) {
			return null;
		}
	}

	static int flagsOf(byte[] data) {
		return (data[0] << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	/** Lists the records whose flags word holds all bits of mask (0 = all), in record order. */
	void load(int mask) {
		first = null;
		StoreEntry last = null;
		try {
			int end = rs.getNextRecordID();
			for (int id = 1; id < end; id++) {
				byte[] data;
				try {
					data = rs.getRecord(id);
				} catch (Exception e) {
					continue;
				}
				if (data == null || data.length < 4 || (flagsOf(data) & mask) != mask) continue;
				StoreEntry e = read(id);
				if (e == null) continue;
				if (last == null) first = e;
				else last.next = e;
				last = e;
			}
		} catch (Throwable t) {
		}
	}

	/** Sets first to the first record the filter takes, scanning max records (0 = all). */
	void select(int max, Filter f) {
		first = null;
		try {
			int end = rs.getNextRecordID();
			for (int id = 1, n = 0; id < end && (max == 0 || n < max); id++) {
				byte[] data;
				try {
					data = rs.getRecord(id);
				} catch (Exception e) {
					continue;
				}
				n++;
				if (data == null || data.length < 4) continue;
				int verdict = f.matchFlags(flagsOf(data));
				if (verdict == 1) continue;
				StoreEntry e = read(id);
				if (e != null && (verdict == 2 || f.matchEntry(e) == 2)) {
					first = e;
					return;
				}
			}
		} catch (Throwable t) {
		}
	}

	/** Adds the entry as a new record and links it at the head; null on failure or when full. */
	Object insert(StoreEntry e, boolean b) {
		try {
			if (capacity > 0 && rs.getNumRecords() >= capacity) return null;
			ByteBufferStream buf = e.serialize();
			e.recordId = rs.addRecord(buf.getBuffer(), 0, buf.size());
			e.next = first;
			first = e;
			return e;
		} catch (Throwable t) {
			return null;
		}
	}

	boolean update(StoreEntry e) {
		try {
			ByteBufferStream buf = e.serialize();
			rs.setRecord(e.recordId, buf.getBuffer(), 0, buf.size());
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	boolean hasRecord(int recordId) {
		try {
			rs.getRecordSize(recordId);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Deletes the record and unlinks the entry; its own next is kept for walkers. */
	void remove(StoreEntry e) {
		try {
			rs.deleteRecord(e.recordId);
		} catch (Throwable t) {
		}
		if (first == e) {
			first = e.next;
			return;
		}
		for (StoreEntry p = first; p != null; p = p.next) {
			if (p.next == e) {
				p.next = e.next;
				return;
			}
		}
	}

	static {
		MultiME.classLoaded("EntryTable");
		entryClasses = new Hashtable();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("EntryTable");
		entryClasses = new Hashtable();
	}

	public static void staticSuperCleaningRoutine() {
		entryClasses = null;
	}
}
