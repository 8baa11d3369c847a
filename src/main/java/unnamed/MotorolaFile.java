package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

import multime.MultiME;

public final class MotorolaFile implements FileSystem {
  private FileConnection connection = null;
  private String path = "";

  static {
    MultiME.classLoaded("db");
  }
  public final void changeDirectory(String path) {
    this.path = path;
  }


  public final String getPath() {
    return this.path;
  }


  public final void close() {
    try {
      if (this.connection == null)
        return;
      this.connection.close();
      this.connection = null;
    } catch (Exception exception) {}
  }


  public final void open(int mode) {
    try {
      close();
      // Mode 1 reads, 2 writes and 3 does both, as the Connector constants define; on failure
      // connection stays null.
      this.connection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(this.path).toString(), mode);
    } catch (Exception exception) {
      this.connection = null;
    }
  }


  public final void openForRead() {
    open(1);
  }
  public final long getFreeSpace() {
    long l = -1L;
    openForRead();
    if (this.connection != null) {
      l = this.connection.availableSize();
      close();
    }
    return l;
  }
  public final boolean removeFile() {
    boolean bool = false;
    // Opened for writing because deleting needs write access; returns false only when the path
    // cannot be opened.
    open(2);
    if (this.connection != null) {
      this.connection.delete();
      bool = true;
      close();
    }
    return bool;
  }
  public final long getStorageSize(boolean includeSubDirs) {
    long l = -1L;
    openForRead();
    try {
      if (this.connection != null) {
        // Passing true includes nested directories in the total.
        l = this.connection.directorySize(includeSubDirs);
        close();
      }
    } catch (IOException ioException) {
      l = -1L;
    }  return l;
  }
  public final boolean exists() {
    boolean bool = false;
    openForRead();
    if (this.connection != null) {
      bool = this.connection.exists();
      close();
    }
    return bool;
  }
  public final long getFileSize() {
    long l = -1L;
    openForRead();
    try {
      if (this.connection != null) {
        l = this.connection.fileSize();
        close();
      }
    } catch (IOException ioException) {
      l = -1L;
    }  return l;
  }
  public final long getLastModified() {
    long l = -1L;
    openForRead();
    if (this.connection != null) {
      l = this.connection.lastModified();
      close();
    }
    return l;
  }
  public final String[] listFiles() {
    // Stays null when the path cannot be opened; an empty or null listing becomes an empty array
    // instead.
    String[] names = null;
    openForRead();
    if (this.connection != null) {
      names = this.connection.list();
      close();
      if (names != null && names.length > 0) {
        // the listing holds full paths; keep only the last part of each
        for (int i = 0; i < names.length; i++) {
          names[i] = baseName(names[i]);
        }
      } else {
        names = new String[0];
      }
    }
    return names;
  }
  public final String[] listRoots() {
    // The registry already returns an array, so no Enumeration copy is needed.
    return FileSystemRegistry.listRoots();
  }
  public final boolean makeDirectory() {
    boolean bool = false;
    open(2);
    try {
      if (this.connection != null) {
        this.connection.mkdir();
        bool = true;
        close();
      }
    } catch (IOException ioException) {
      bool = false;
    }  return bool;
  }
  public final boolean renameFile(String newName) {
    boolean bool = false;
    open(2);
    if (this.connection != null) {
      bool = this.connection.rename(new StringBuffer().append("file://").append(newName).toString());
      close();
    }
    return bool;
  }
  /**
   * Reads the whole file; returns null on any failure or when the file ends short of fileSize.
   */
  public final byte[] readFile() {
    byte[] data = null;
    InputStream inputStream = null;
    try {
      openForRead();
      // A failed open leaves connection null, so this throws and the catch yields null.
      long l = this.connection.fileSize();
      // The whole file is held in one array sized from fileSize.
      data = new byte[(int)l];
      inputStream = this.connection.openInputStream();
      new DataInputStream(inputStream).readFully(data);
      inputStream.close();
      close();
    } catch (Exception exception) {
      data = null;
      if (inputStream != null) closeInput(inputStream); else close();
    }
    return data;
  }
  public final boolean writeFile(byte[] data) {
    boolean bool = false;
    OutputStream outputStream = null;
    try {
      open(3);
      // Deleting then creating leaves an empty file before the new bytes are written.
      if (this.connection.exists()) {
        this.connection.delete();
      }
      this.connection.create();
      outputStream = this.connection.openOutputStream();
      outputStream.write(data, 0, data.length);
      outputStream.flush();
      outputStream.close();
      close();
      // True only once the data is written and both closes have returned.
      bool = true;
    } catch (Exception exception) {
      try {
        if (outputStream != null) outputStream.close();
      } catch (IOException ioException) {}
      close();
    }

    return bool;
  }
  public final long getTotalSpace() {
    long l = -1L;
    openForRead();

    if (this.connection != null) {
      l = this.connection.totalSize();
      close();
    }

    return l;
  }
  /**
   * Copies in chunks without removing the source; a missing target is created and made readable,
   * writable and visible, an existing one is recreated empty. A file is not copied onto itself.
   */
  public final boolean copyFile(String sourcePath, String targetPath) {
    FileConnection sourceConnection = null;
    FileConnection targetConnection = null;

    // A file copied onto itself would be emptied before it is read.
    if (sourcePath.equals(targetPath)) {
      return false;
    }
    try {
      // No mode is given, so both connections open for reading and writing, separate from the
      // connection field.
      sourceConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(sourcePath).toString());
      targetConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(targetPath).toString());
      if (!targetConnection.exists()) {
        targetConnection.create();
        targetConnection.setReadable(true);
        targetConnection.setWriteable(true);
        targetConnection.setHidden(false);
      } else {
        // Deleting then creating empties an existing target before the copy.
        targetConnection.delete();
        targetConnection.create();
      }
    } catch (Exception exception) {
      return false;
    }
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = sourceConnection.openInputStream();
      outputStream = targetConnection.openOutputStream();
    } catch (Exception exception) {

      return false;
    }
    byte[] buffer = null;

    try {
      // Copies 1024 bytes at a time, or 512 if that allocation fails even after a collection; a
      // 1500-byte file goes as 1024 then 476 bytes when reads fill the buffer.
      buffer = new byte[1024];
    } catch (OutOfMemoryError outOfMemoryError) {
      System.gc();
      buffer = new byte[512];
    }

    int i = 0;
    int length = buffer.length;

    try {
      while ((i = inputStream.read(buffer, 0, length)) != -1) {
        // Only the i bytes read are written; read gives -1 at the end.
        outputStream.write(buffer, 0, i);
      }
    } catch (Exception exception) {

      return false;
    }

    try {
      inputStream.close();
      outputStream.flush();
      outputStream.close();
      sourceConnection.close();
      targetConnection.close();

      return true;
    } catch (Exception exception) {

      return false;
    }
  }
  public final boolean moveFile(String sourcePath, String targetPath) {
    boolean bool = false;
    // The source is removed only after a successful copy; if that delete fails, the result is
    // false with the copy already made.
    bool = copyFile(sourcePath, targetPath);
    if (bool) {

      try {
        FileConnection fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(sourcePath).toString(), 2);
        fileConnection.delete();
        fileConnection.close();
        return true;
      } catch (Exception exception) {


        return false;
      }
    }
    return false;
  }
  /**
   * Keeps the connection open; close it through closeInput.
   */
  public final InputStream openInput() {
    InputStream inputStream = null;
    try {
      openForRead();
      inputStream = this.connection.openInputStream();
    } catch (Exception exception) {
      inputStream = null;
    }
    return inputStream;
  }
  /**
   * Recreates the file before opening it; finish with closeOutput.
   */
  public final OutputStream openOutput() {
    OutputStream outputStream = null;
    try {
      // Read-write, so existence can be tested and the file deleted and recreated on one
      // connection.
      open(3);
      if (this.connection.exists()) {
        this.connection.delete();
      }
      this.connection.create();
      outputStream = this.connection.openOutputStream();
    } catch (Exception exception) {
      outputStream = null;
    }
    return outputStream;
  }
  public final void closeInput(InputStream stream) {
    try {
      stream.close();
    } catch (IOException ioException) {}

    close();
  }
  public final void closeOutput(OutputStream stream) {
    try {
      // Flush first so buffered bytes reach the file; the connection is closed even if this
      // throws.
      stream.flush();
      stream.close();
    } catch (IOException ioException) {}

    close();
  }
  /**
   * Returns the last name in a slash-separated path and keeps a directory's trailing '/':
   * "/a/b/c.txt" gives "c.txt", "/a/b/dir/" gives "dir/", and a name with no '/' is returned
   * whole.
   */
  private String baseName(String name) {
    String str = name;
    int i = str.lastIndexOf('/');
    // a directory ends with '/', so its name starts after the slash before that one
    if (i == str.length() - 1) {
      // The i != -1 test covers the empty string, where i is -1 and equals length - 1, so "" is
      // returned.
      int j = (i != -1) ? str.lastIndexOf('/', i - 1) : -1;
      return str.substring(j + 1);
    }
    return str.substring(i + 1);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("db");
  }

  public static void staticSuperCleaningRoutine() {}
}
