package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import multime.MultiME;

public final class JsrFile implements FileSystem {
  /**
   * Set only by open and cleared by close; null means no connection is held.
   */
  private FileConnection connection = null;
  private String path = "";

  static {
    MultiME.classLoaded("da");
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
      // Mode 1 is Connector.READ, 2 is WRITE and 3 is READ_WRITE; a failed open leaves connection
      // null, which callers test or catch.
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
    // Deleting needs write access, so mode 2 is used rather than openForRead.
    open(2);
    try {
      if (this.connection != null) {
        this.connection.delete();
        bool = true;
        close();
      }
    } catch (IOException ioException) {
      bool = false;
    }  return bool;
  }
  public final long getStorageSize(boolean includeSubDirs) {
    long l = -1L;
    openForRead();
    try {
      if (this.connection != null) {
        // Passing true counts nested directories in the total as well.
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
    // Returns null when the path cannot be opened and an empty array when listing throws.
    String[] names = null;
    openForRead();
    try {
      if (this.connection != null) {
        Vector vector = new Vector();
        Enumeration enumeration = this.connection.list();
        while (enumeration.hasMoreElements())
          vector.addElement(enumeration.nextElement());
        close();
        names = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
          names[i] = (String)vector.elementAt(i);
        }
      }
    } catch (IOException ioException) {
      names = new String[0];
    }  return names;
  }
  public final String[] listRoots() {
    Enumeration enumeration = null;
    Vector vector = new Vector();
    // Roots come from the device registry rather than the current path, so no connection is
    // opened.
    enumeration = FileSystemRegistry.listRoots();
    while (enumeration.hasMoreElements())
      vector.addElement(enumeration.nextElement());
    String[] roots = new String[vector.size()];
    for (int i = 0; i < vector.size(); i++) {
      roots[i] = (String)vector.elementAt(i);
    }

    return roots;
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
    try {
      if (this.connection != null) {
        // The path field is not changed, so later calls still use the old name.
        this.connection.rename(newName);
        bool = true;
        close();
      }
    } catch (IOException ioException) {
      bool = false;
    }  return bool;
  }
  /**
   * Reads the whole file, however many reads that takes; returns null on any failure, including a
   * file shorter than fileSize reports.
   */
  public final byte[] readFile() {
    byte[] data = null;
    InputStream inputStream = null;
    try {
      openForRead();
      // If open failed, connection is null and this call throws; the catch below turns that into a
      // null result.
      long l = this.connection.fileSize();
      // The size is cast to int to size the array, so the whole file is held in memory at once.
      data = new byte[(int)l];
      inputStream = this.connection.openInputStream();
      new DataInputStream(inputStream).readFully(data);
      inputStream.close();
      close();
    } catch (Exception exception) {
      data = null;
      // closeInput closes both the stream and the connection; without a stream only the connection
      // needs closing.
      if (inputStream != null) closeInput(inputStream); else close();
    }
    return data;
  }
  public final boolean writeFile(byte[] data) {
    boolean bool = false;
    OutputStream outputStream = null;
    try {
      open(3);
      // Deleting and recreating empties an existing file, so shorter new data leaves no old bytes
      // behind.
      if (this.connection.exists()) {
        this.connection.delete();
      }
      this.connection.create();
      outputStream = this.connection.openOutputStream();
      outputStream.write(data, 0, data.length);
      outputStream.flush();
      outputStream.close();
      close();
      // Set only after every step, including the closes, has succeeded.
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
   * Copies source to target in chunks and leaves the source in place; a missing target is created
   * and made readable, writable and visible, an existing one is emptied first. A file is not
   * copied onto itself.
   */
  public final boolean copyFile(String sourcePath, String targetPath) {
    FileConnection sourceConnection = null;
    FileConnection targetConnection = null;

    // A file copied onto itself would be emptied before it is read.
    if (sourcePath.equals(targetPath)) {
      return false;
    }
    try {
      // Connector.open without a mode opens for reading and writing; these connections are
      // separate from the connection field.
      sourceConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(sourcePath).toString());
      targetConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(targetPath).toString());
      if (!targetConnection.exists()) {
        targetConnection.create();
        targetConnection.setReadable(true);
        targetConnection.setWritable(true);
        targetConnection.setHidden(false);
      } else {
        // truncate(0) empties the existing target so the copy does not mix with its old contents.
        targetConnection.truncate(0L);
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
      // Chunked copying keeps memory use small; a 2500-byte file goes as 1024, 1024 and 452 bytes
      // when each read fills the buffer.
      buffer = new byte[1024];
    } catch (OutOfMemoryError outOfMemoryError) {
      System.gc();
      // Falls back to a half-size buffer after freeing memory.
      buffer = new byte[512];
    }

    int i = 0;
    int length = buffer.length;

    try {
      // read returns -1 at the end of the source, and each write sends only the i bytes actually
      // read.
      while ((i = inputStream.read(buffer, 0, length)) != -1) {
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
    // The source is deleted only after a successful copy; a failed delete returns false even
    // though the target already holds the copy.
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
   * The connection stays open while the stream is in use; pass the stream back to closeInput to
   * close both.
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
   * Truncates by deleting and recreating the file; pass the stream to closeOutput so it is flushed
   * before the connection closes.
   */
  public final OutputStream openOutput() {
    OutputStream outputStream = null;
    try {
      // Opens read-write so the file can be checked, deleted and recreated on the same connection.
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

    // Runs after the stream close even if that close throws.
    close();
  }
  public final void closeOutput(OutputStream stream) {
    try {
      // Flushing before closing pushes buffered bytes out before the connection is released.
      stream.flush();
      stream.close();
    } catch (IOException ioException) {}

    close();
  }
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("da");
  }

  public static void staticSuperCleaningRoutine() {}
}
