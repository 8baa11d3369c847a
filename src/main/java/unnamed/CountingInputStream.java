/*
 * Wraps an input stream with a 512-byte read-ahead buffer. It counts in totalRead every byte
 * pulled from the wrapped stream, and while AppScreens has a file API and capturePage set, it
 * copies each such byte to FileUtils. Single-byte reads go through the buffer; array reads drain
 * the buffer first, then read straight from the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class CountingInputStream extends InputStream {
	private InputStream in;
	/**
	 * Counts bytes taken from the wrapped stream, including those still waiting unread in the
	 * buffer.
	 */
	public int totalRead;

	private byte[] buffer;
	private int count = 0;
	private int pos;

	static {
		MultiME.classLoaded("cd");
	}

	public CountingInputStream(final InputStream in) throws IOException {
		try {
			final byte[] newBuffer = new byte[512];
			buffer = newBuffer;
		} catch (OutOfMemoryError outofmemoryerror) {
			System.gc();
			final byte[] newBuffer = new byte[512];
			buffer = newBuffer;
		}
		this.in = in;
		totalRead = 0;
		if ((AppScreens.fileApi != 0) && (AppScreens.capturePage))
			FileUtils.initBuffer(buffer.length);
	}

	/**
	 * Refills the buffer from the start; count holds the number of unread bytes and pos the next
	 * one to return.
	 */
	private void fill() throws IOException {
		pos = 0;
		count = in.read(buffer, 0, buffer.length);
		if (count > 0) {
			totalRead += count;
			// Copy the incoming bytes out as well while recording is on
			if ((AppScreens.fileApi != 0) && (AppScreens.capturePage)) {
				for (int i = 0; i < count; i++)
					FileUtils.writeByte(buffer[i]);
			}
		}
	}

	public final int read() throws IOException {
		if (count < 1) {
			fill();
			if (count < 0) return -1;
		}
		count--;
		return (buffer[pos++] & 0xff);
	}

	public final int read(final byte[] bytes, int offset, int len) throws IOException {
		int total = 0;
		if (count > 0) {
			final int length = Math.min(count, len);
			System.arraycopy(buffer, pos, bytes, offset, length);
			total += length;
			count -= length;
			pos += length;
			offset += length;
			len -= length;
		}
		// Keeps reading until len bytes arrive or the stream ends, so a short result means end of
		// stream; -1 comes back only when nothing was copied.
		while (len > 0) {
			int i = in.read(bytes, offset, len);
			if (i < 0) {
 				if (total == 0) return -1;
				else return total;
            }
			totalRead += i;
			if ((AppScreens.fileApi != 0) && (AppScreens.capturePage)) {
				for (int j = offset; j < offset+i; j++)
					FileUtils.writeByte(bytes[j]);
			}
			total += i;
			offset += i;
			len -= i;
		}
		return total;
	}


	public final boolean markSupported() {
		return false;
	}

	public final void close() throws IOException {
		in.close();
    }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cd");
	}

	public static void staticSuperCleaningRoutine() {}
}
