package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import multime.MultiME;

/**
 * The phone's files (JSR-75) for "file:///..." paths: the advfs module of the file store. open
 * gives a handle bound to one file, as a writer or as a reader, which commit closes.
 */
class PhoneFileStore extends StoreBase {

	FileConnection conn;
	InputStream in;
	OutputStream out;
	int count;

	/** A connection to a "file:///..." path; null for any other path. */
	static FileConnection connect(String name, int mode) throws IOException {
		if (!name.startsWith("file:///")) return null;
		return (FileConnection) Connector.open(name, mode);
	}

	static String[] names(Enumeration e, String prefix) {
		Vector v = new Vector();
		while (e.hasMoreElements()) v.addElement(prefix + e.nextElement());
		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/** flags: 1 write (replace), 2 read, exactly one of them; null when the file can't be had. */
	public StoreBase open(String name, int flags) {
		if ((flags & 3) == 3 || (flags & 3) == 0) return null;
		PhoneFileStore h = new PhoneFileStore();
		try {
			h.conn = connect(name, (flags & 1) != 0 ? Connector.READ_WRITE : Connector.READ);
			if ((flags & 1) != 0) {
				if (h.conn.exists()) h.conn.truncate(0);
				else h.conn.create();
				h.out = h.conn.openOutputStream();
			} else {
				h.count = (int) h.conn.fileSize();
				h.in = h.conn.openInputStream();
			}
			return h;
		} catch (Throwable t) {
			h.commit();
			return null;
		}
	}

	public boolean exists(String name) {
		try {
			FileConnection c = connect(name, Connector.READ);
			boolean found = c.exists();
			c.close();
			return found;
		} catch (Throwable t) {
			return false;
		}
	}

	/** The roots, e.g. "file:///c/". */
	public String[] list() {
		return names(FileSystemRegistry.listRoots(), "file:///");
	}

	/** The names in a folder, a folder's with a trailing "/"; null when it can't be read. */
	public String[] listChildren(String path) {
		try {
			FileConnection c = connect(path, Connector.READ);
			String[] ret = names(c.list(), "");
			c.close();
			return ret;
		} catch (Throwable t) {
			return null;
		}
	}

	public void delete(String name) {
		try {
			FileConnection c = connect(name, Connector.READ_WRITE);
			if (c.exists()) c.delete();
			c.close();
		} catch (Throwable t) {
		}
	}

	public int read(byte[] data, int offset, int length) throws IOException {
		return in.read(data, offset, length);
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		out.write(data, offset, length);
	}

	/** Closes the file; a writer's bytes are then in place. */
	public void commit() {
		try {
			if (in != null) in.close();
			if (out != null) out.close();
			if (conn != null) conn.close();
		} catch (Throwable t) {
		}
		in = null;
		out = null;
		conn = null;
	}

	/** The size of a file opened for reading. */
	public int getCount() {
		return count;
	}

	/** The free bytes of the open file's root; -1 (unknown) without one. */
	public int availableBytes() {
		return conn == null ? -1 : (int) Math.min(conn.availableSize(), Integer.MAX_VALUE);
	}

	public String getPrefix() {
		return "file:///";
	}

	static {
		MultiME.classLoaded("PhoneFileStore");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("PhoneFileStore");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
