package unnamed;

import java.io.IOException;

import multime.MultiME;

/**
 * An open file of the file store (paths "frms:\..."; other paths go to the advfs module), read
 * up to its length or written, and the store-wide calls.
 */
final class Stream {

	static FileInStore root;

	StoreBase handle;
	int pos;
	boolean closed;

	Stream(StoreBase handle) {
		this.handle = handle;
	}

	/** flags: 1 write (replace), 2 read; null when the file cannot be opened. */
	static Stream open(String name, int flags) {
		StoreBase h = root.open(name, flags);
		return h == null ? null : new Stream(h);
	}

	int size() {
		return handle.getCount();
	}

	/** Reads at most up to the end of the file; -1 at the end. */
	int read(byte[] b, int off, int len) throws IOException {
		if (len > size() - pos) len = size() - pos;
		if (len <= 0) return -1;
		int n = handle.read(b, off, len);
		if (n > 0) pos += n;
		return n;
	}

	void write(byte[] b, int off, int len) throws IOException {
		handle.write(b, off, len);
	}

	/** Commits the file once; later calls do nothing. */
	void close() {
		if (closed) return;
		closed = true;
		handle.commit();
	}

	static void delete(String name) {
		root.delete(name);
	}

	static int freeSpace() {
		return root.availableBytes();
	}

	static String tempDir() {
		return root.getPrefix();
	}

	static {
		MultiME.classLoaded("Stream");
		root = new FileInStore();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("Stream");
		root = new FileInStore();
	}

	public static void staticSuperCleaningRoutine() {
		root = null;
	}
}
