/*
 * Byte output stream that also hands out its internal array without copying it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

public final class ByteBufferStream extends ByteArrayOutputStream {
	static {
		MultiME.classLoaded("ce");
	}

	public ByteBufferStream() {
		super();
	}

	public ByteBufferStream(final int initialSize) {
		super(initialSize);
	}

	/**
	 * Returns the live internal array; only the first size() bytes hold written data, and later
	 * writes may replace the array.
	 */
	public final byte[] getBuffer() {
		return buf;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ce");
	}

	public static void staticSuperCleaningRoutine() {}
}
