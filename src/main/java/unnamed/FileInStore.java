/*
 * Keeps files in two record tables: an entry table with one FileEntry per name and a data table of
 * FileDataEntry chunks. open returns an instance bound to one entry, either as a writer or as a
 * reader. A writer fills chunks and saves each when full, and commit stores the length and ends
 * the chain with a zero next id. A reader follows the chain from dataHead. Ids come from one
 * static counter shared by all instances.
 */
package unnamed;

import java.io.IOException;

import multime.MultiME;

/**
 * File store kept in record-store tables under the "frms:\\" prefix. Paths
 * without that prefix are passed on to the optional advfs module.
 *
 * <p> A file is a {@link FileEntry} plus a chain of {@link FileDataEntry}
 * records, each pointing to the id of the next one.
 */
class FileInStore extends StoreBase {

	static final int ENTRY_TABLE_ID = 10;
	static final int DATA_TABLE_ID = ENTRY_TABLE_ID + 1;
	static final int MAX_SIZE = 256;

	static long idCounter;
	static boolean advfsLookupPending;
	static StoreBase advfs;

	/*
	 * Filter for data records: mode 1 selects the live record with a given
	 * id, mode 2 selects deleted records.
	 */
	class IdFilter extends Filter {
		int idKey;
		int mode;
		long id;

		public IdFilter(int mode, long id) {
			this.mode = mode;
			this.id = id;
			// Same layout that serialize gives ownerIdFlags: the id's low 16 bits in the high
			// half.
			this.idKey = (int) ((id & 0xFFFF) << 16);
		}

		/**
		 * Mode 2 returns 2 for any record with the deleted bit 0x100 set; mode 1 returns 0 for a
		 * live record whose high half equals idKey; all else gives 1. Only 16 id bits are
		 * compared here, so matchEntry checks the full id.
		 */
		int matchFlags(int flags) {
			if (mode == 2) {
				if ((flags & 0x100) != 0) return 2;
			} else {
				if ((flags & 0x100) == 0) {
					if ((flags & 0xFFFF0000) == idKey) return 0;
				}
			}
			return 1;
		}

		int matchEntry(StoreEntry entry) {
			if (mode == 2) return 0;
			if (entry.entryId == id) return 2;
			return 1;
		}

		/**
		 * Class Initialisation
		 */
		static {
			MultiME.classLoaded("FileInStore$a");
		}

		/**
		 * After cloning, CLINIT code.
		 */
		public static void staticClinitSuperClone() {
			MultiME.classLoaded("FileInStore$a");
		}

		/**
		 * This method resets the class to the way it was after class
		 * initialization.
		 */
		public static void staticSuperCleaningRoutine() {
		}

	}

	String stripPrefix(String name) {
		// Returns the name after the 6-character prefix, or null when it is absent; callers use
		// null to pass the path to advfs.
		if (!name.startsWith("frms:\\")) return null;
		return name.substring(6);
	}

	int mode;
	long nextChunkId;
	/**
	 * When reading, the offset inside the current chunk; when writing, the count of all bytes
	 * written, which becomes the length on commit.
	 */
	int readPos;
	FileEntry entry;
	FileDataEntry chunk;// cursor into the data-table

	public FileInStore() {
		this.entry = null;
	}

	public FileInStore(int mode, FileEntry ref) {
		this.chunk = null;
		this.entry = ref;
		this.mode = mode;
		this.readPos = 0;
		// Mode 2 takes two fresh ids: a counter of 500 gives fileId 500 and dataHead 501, and
		// leaves 502 for the next chunk.
		if (mode == 1) {// rd
			this.nextChunkId = this.entry.dataHead;
		} else if (mode == 2) {// wr
			this.entry.fileId = idCounter++;
			nextChunkId = this.entry.dataHead = idCounter++;
		}
	}

	static EntryTable entryTable;
	static EntryTable dataTable;

	static EntryTable getEntryTable() {
		// Built and loaded once; a failure is swallowed and leaves the table null, so the next
		// call tries again.
		if (entryTable == null) {
			try {
				EntryTable.entryClasses.put(new Integer(ENTRY_TABLE_ID), Class
						.forName("unnamed.FileEntry"));
				entryTable = new EntryTable(ENTRY_TABLE_ID);
				entryTable.capacity = MAX_SIZE;
				entryTable.load(0);
			} catch (Throwable t) {
			}
		}
		return entryTable;
	}

	static EntryTable getDataTable() {
		if (dataTable == null) {
			try {
				EntryTable.entryClasses.put(new Integer(DATA_TABLE_ID), Class
						.forName("unnamed.FileDataEntry"));
				dataTable = new EntryTable(DATA_TABLE_ID);
			} catch (Throwable t) {
			}
		}
		if (dataTable != null) {
			// Every call clears the previous select result, because callers read first right after
			// their own select.
			dataTable.first = null;
		}
		return dataTable;
	}

	FileDataEntry findDataEntry(long entryId, long contentId) {
		EntryTable etable = getDataTable();
		etable.select(0, new IdFilter(1, contentId));
		return (FileDataEntry) etable.first;
	}

	/**
	 * Reuses a deleted data record if there is one, otherwise creates a new
	 * data entry.
	 * 
	 * @return an empty data entry
	 */
	FileDataEntry newDataEntry() {
		EntryTable etable = getDataTable();
		// Scans up to MAX_SIZE records for deleted ones; a hit is detached, emptied and marked
		// live again so it can take a new id.
		etable.select(MAX_SIZE, new IdFilter(2, 0));
		FileDataEntry ref = (FileDataEntry) etable.first;
		if (ref != null) {
			etable.first = null;
			ref.next = null;
			ref.reset();
			ref.ownerIdFlags &= ~0x100;
		} else {
			ref = new FileDataEntry();
			ref.reset();
		}
		return ref;
	}

	FileEntry findEntry(String name) {
		EntryTable etab = getEntryTable();
		FileEntry pos = (FileEntry) etab.first;
		while (pos != null) {
			if (pos.name.equals(name)) {
				return pos;
			}
			pos = (FileEntry) pos.next;// next entry
		}
		return null;// not found
	}

	// Public API (StoreBase) below

	public void write(byte[] data, int offset, int length) throws IOException {
		while (length > 0) {
			// A new chunk takes the pending id in nextChunkId as its own and allocates the next id as
			// its successor, so the ids follow on from dataHead.
			if (this.chunk == null) {
				this.chunk = newDataEntry();
				this.chunk.ownerId = this.entry.fileId;
				this.chunk.chunkId = this.nextChunkId;
				this.chunk.nextId = this.nextChunkId = idCounter++;
			}
			int toWrite = this.chunk.content.length - this.chunk.contentBytesWritten;
			if (toWrite > length) {
				toWrite = length;
			}
			// A chunk is saved only when it is full and bytes remain; the last, partly filled
			// chunk waits for commit. Writing 2500 bytes saves chunks of 1000 and 1000 and leaves
			// 500 pending.
			if (toWrite < 0) {
				throw new IOException();

			} else if (toWrite == 0) {
				// chunk full: store it and start the next one
				if (!this.chunk.save()) {
					throw new java.io.IOException();
				}
				this.chunk = null;// reset cursor
				continue;
			} else {
				System.arraycopy(data, offset,//
						this.chunk.content, this.chunk.contentBytesWritten,//
						toWrite);
			}

			offset += toWrite;
			this.chunk.contentBytesWritten += toWrite;
			length -= toWrite;
			this.readPos += toWrite;
		}
	}

	public int read(byte[] data, int offset, int length) throws IOException {
		int x;
		int read = 0;
		// Resumes from the loaded chunk's successor, or starts at dataHead when no chunk is
		// loaded.
		long nextId = this.chunk != null ? this.chunk.nextId : entry.dataHead;
		while (length > 0) {
			if (this.chunk == null) {
				this.chunk = findDataEntry(//
						this.entry.fileId, //
						nextId //
						);
				// A chunk that cannot be found ends the read with IOException, so a call that
				// returns has copied all of length.
				if (this.chunk == null) throw new IOException();
				this.readPos = 0;
				nextId = this.chunk.nextId;
			}
			x = this.chunk.content.length - this.readPos;
			if (x <= 0) {// chunk exhausted, move on to the next one
				this.chunk = null;// reset cursor
				continue;
			}
			if (x > length) x = length;
			System.arraycopy(this.chunk.content, this.readPos, data, offset, x);
			offset += x;
			this.readPos += x;
			length -= x;
			read += x;
		}
		return read;
	}

	public int getType() {
		return 3;
	}

	public String getPrefix() {
		return "frms:\\";
	}

	public boolean exists(String name) {
		String localName = stripPrefix(name);
		if (localName == null) {
			if (ensureAdvfs())
				return advfs.exists(name);
			else
				return false;
		}
		return findEntry(localName) != null;
	}

	public String[] list() {
		String[] roots = null;
		if (ensureAdvfs()) {
			roots = advfs.list();
		}
		int x = 0, p = roots == null ? 0 : roots.length;
		String[] ret = new String[1 + p];
		for (; x < p; x++) {
			ret[x] = roots[x];
		}
		// Module roots come first and this store's prefix comes last; two module roots give a
		// three-element array.
		ret[p] = "frms:\\";
		return ret;
	}

	public String[] listChildren(String path) {
		if (stripPrefix(path) == null) {
			if (ensureAdvfs())
				return advfs.listChildren(path);
			else
				return null;
		}
		// Two passes over the entry list: count it, then fill an array of that size with the
		// unprefixed names.
		int x = 0, p = 0;
		EntryTable etab = getEntryTable();
		FileEntry pos = (FileEntry) etab.first;
		while (pos != null) {
			p++;
			pos = (FileEntry) pos.next;// next entry
		}
		String[] names = new String[p];
		pos = (FileEntry) etab.first;
		while (pos != null && x < p) {
			names[x] = pos.name;
			pos = (FileEntry) pos.next;// next entry
			x++;
		}
		return names;
	}

	static boolean ensureAdvfs() {
		if (advfsLookupPending) {
			// The flag is cleared before loading, so the lookup runs at most once; a null result
			// keeps advfs unavailable.
			advfsLookupPending = false;
			advfs = (StoreBase) MailMan.loadModule("advfsmodule", false);
		}
		return advfs != null;
	}

	public StoreBase open(String name, int flags) {
		String localName = stripPrefix(name);
		if (localName == null) {// not for me
			if (ensureAdvfs())
				return advfs.open(name, flags);
			else
				return null;
		}
		if ((flags & 0x80) != 0) return null;// flag not supported
		// Bit 1 asks for writing and bit 2 for reading, and exactly one must be set: flags 1 and 2
		// are accepted, while 0 and 3 give null.
		if ((flags & 3) == 3
				|| (flags & 3) == 0) return null;

		FileInStore obj = null;
		if ((flags & 1) != 0) {// write: replace any existing file
			// An existing file of that name is deleted first, and the new entry is saved before
			// any data is written.
			delete(name);
			obj = new FileInStore(2, new FileEntry(localName));
			if (!obj.entry.save()) return null;
		}
		if ((flags & 2) != 0) {// read
			FileEntry ref = findEntry(localName);
			if (ref != null) {
				obj = new FileInStore(1, ref);
			}
		}
		return obj;
	}

	public void commit() {
		if (this.mode == 2) {// write
			// Saves the byte count as the length, then saves the pending chunk with next id 0, the
			// terminator the delete walk stops on.
			this.entry.length = readPos;
			this.entry.save();
			if (this.chunk != null) {
				this.chunk.nextId = 0;// end of data chain
				this.chunk.save();
			}
		} else {
			this.entry = null;
			this.chunk = null;
		}
	}

	public void delete(String name) {
		String localName = stripPrefix(name);
		long nextId;
		if (localName == null) {// not for me
			if (ensureAdvfs()) advfs.delete(name);
			return;
		}
		FileEntry curEntry = findEntry(localName);
		if (curEntry == null) return;
		nextId = curEntry.dataHead;
		// Marks each chunk deleted (bit 0x100) so newDataEntry can reuse it; a next id of 0 ends
		// the walk.
		while (nextId > 0) {
			FileDataEntry curData = this.findDataEntry(curEntry.fileId,
					nextId);
			// A missing chunk ends the chain too: an empty or an uncommitted file has no chunk with
			// a zero next id.
			if (curData == null) {
				nextId = 0;
				break;
			}
			nextId = curData.nextId;
			// mark the data record as deleted
			curData.ownerIdFlags |= 0x100;
			if (!curData.save()) break;
		}
		EntryTable etable = getEntryTable();
		// The entry is removed when the walk reached the end of the chain; a failed save leaves it
		// in place.
		if (nextId == 0 && etable.hasRecord(curEntry.recordId)) {
			etable.remove(curEntry);
		}
	}

	public int availableBytes() {
		try {
			long t = MailMan.recordStore.getSizeAvailable();
			// Keeps 1024 bytes in reserve and clamps at zero: 5000 available gives 3976, 800 gives
			// 0, and any error gives 0.
			t -= 1024;
			return (int) (t < 0 ? 0 : t);
		} catch (Throwable t) {
			return 0;
		}
	}

	public int getCount() {
		return entry != null ? entry.length : 0;
	}

	/**
	 * Class Initialisation
	 */
	static {
		MultiME.classLoaded("FileInStore");
		idCounter = System.currentTimeMillis();
		advfsLookupPending = true;
		advfs = null;
		entryTable = null;
		dataTable = null;
	}

	/**
	 * After cloning, CLINIT code.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("FileInStore");
		idCounter = System.currentTimeMillis();
		advfsLookupPending = true;
		advfs = null;
		entryTable = null;
		dataTable = null;
	}

	/**
	 * Clears the class's static state.
	 */
	public static void staticSuperCleaningRoutine() {
		idCounter = 0L;
		// Unlike class initialisation, this leaves the advfs lookup disabled.
		advfsLookupPending = false;
		advfs = null;
		entryTable = null;
		dataTable = null;
	}

}
