/*
 * Static helpers for the file classes. One shared in-memory byte buffer must be created with
 * initBuffer before writeByte is called. It is read back with getBufferSize and getBufferBytes and
 * dropped with releaseBuffer. Alongside it are string helpers that clean a name and split a
 * slash-separated path.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class FileUtils {
  private static ByteArrayOutputStream buffer = null;
  private static char[] illegalChars = null;

  static {
    MultiME.classLoaded("dd");
    // Each of these eleven characters is turned into '_' by sanitizeName, so "a b:c" becomes
    // "a_b_c".
    illegalChars = new char[] { '?', '/', '\\', ':', '+', '*', '<', '>', ',', ' ', '=' };
  }

  public static final void initBuffer(int capacity) {
    buffer = new ByteArrayOutputStream(capacity);
  }

  public static final void releaseBuffer() {
    if (buffer != null) {
      try {
        buffer.close();
      } catch (IOException ioException) {}

      buffer = null;
    }
    System.gc();
  }

  public static final int getBufferSize() {
    if (buffer != null) return buffer.size();
    // -1 means no buffer exists, which is distinct from an empty buffer of size 0.
    return -1;
  }

  public static final byte[] getBufferBytes() {
    if (buffer != null) return buffer.toByteArray();
    return null;
  }

  public static final void writeByte(byte value) {
    buffer.write(value);
  }

  public static final InputStream toInputStream(byte[] data) {
    return new ByteArrayInputStream(data);
  }

  public static final String sanitizeName(String name) {
    if (name == null) return null;
    for (int length = illegalChars.length, i = 0; i < length; i++) {
      name = name.replace(illegalChars[i], '_');
    }
    return name;
  }

  public static final String getFileName(String path) {
    // With no '/', lastIndexOf gives -1, so the whole path is returned; "a/b/c.txt" gives "c.txt".
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public static final String getParentPath(String path) {
    // Keeps the trailing slash: "a/b/c.txt" gives "a/b/", and a path with no '/' gives an empty
    // string.
    return path.substring(0, path.lastIndexOf('/') + 1);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dd");
    illegalChars = new char[] { '?', '/', '\\', ':', '+', '*', '<', '>', ',', ' ', '=' };
  }

  public static void staticSuperCleaningRoutine() {
    buffer = null;
  }
}
