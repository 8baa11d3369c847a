/*
 * Buffers reads from the wrapped stream in an array of the given size, refilled whenever it is
 * used up; a large read with an empty buffer goes straight to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * A read buffer of a given size over another stream.
 */
final class BufferedInput extends InputStream {
	private final InputStream in;
	private final byte[] buffer;
	private int count;
	private int pos;

	static {
		MultiME.classLoaded("cu");
	}

	BufferedInput(InputStream in, int size) {
		this.in = in;
		buffer = new byte[size];
	}

	public final int read() throws IOException {
		if (pos >= count) {
			pos = 0;
			// A result of zero or less counts as the end: count goes back to 0, so the next call
			// tries the stream again.
			count = in.read(buffer, 0, buffer.length);
			if (count <= 0) {
				count = 0;
				return -1;
			}
		}
		return buffer[pos++] & 0xff;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		if (pos >= count) {
			// A request at least as big as the buffer, arriving when the buffer is empty, skips
			// the copy.
			if (len >= buffer.length) return in.read(b, off, len);
			if (read() < 0) return -1;
			// read() refilled the buffer and used one byte; stepping back returns that byte to the
			// buffer.
			pos--;
		}
		// Returns only what the buffer holds, which can be fewer than len bytes.
		int n = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cu");
	}

	public static void staticSuperCleaningRoutine() {}
}
