package unnamed;

import java.io.IOException;

import multime.MultiME;

/**
 * A file system: open gives a handle bound to one file (flags 1 write, 2 read), on which read,
 * write, commit and getCount act; the rest act on names.
 */
abstract class StoreBase {

	public abstract StoreBase open(String name, int flags);

	public abstract boolean exists(String name);

	public abstract String[] list();

	public abstract String[] listChildren(String path);

	public abstract void delete(String name);

	public abstract int read(byte[] data, int offset, int length) throws IOException;

	public abstract void write(byte[] data, int offset, int length) throws IOException;

	public abstract void commit();

	public abstract int getCount();

	public abstract int availableBytes();

	public abstract String getPrefix();

	static {
		MultiME.classLoaded("StoreBase");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("StoreBase");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
