package unnamed;

import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

import multime.MultiME;

public final class SiemensFile implements FileSystem {
  /**
   * Held between open and close; open closes any earlier connection first, so only one is kept.
   */
  private FileConnection connection = null;
  private String path = "";

  static {
    MultiME.classLoaded("dc");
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
      // Mode 1 reads, 2 writes and 3 does both; a failed open leaves connection null, which
      // callers test or catch.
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
    // Write mode is opened only as a check. The connection is closed again before File.delete
    // runs, and a path that cannot be opened returns false below.
    open(2);
    if (this.connection != null) {
      close();
      // File.delete must return exactly 1 to count as success; any other value or an IOException
      // gives false.
      try {
        // the Siemens call gets the path without its first character
        return (File.delete(this.path.substring(1)) == 1);
      } catch (IOException ioException) {
        return false;
      }
    }
    return false;
  }
  public final long getStorageSize(boolean includeSubDirs) {
    long l = -1L;
    openForRead();
    try {
      if (this.connection != null) {
        // Passing true adds the sizes of nested directories.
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
    // Null both when the path cannot be opened and when listing throws, so callers must test for
    // null.
    String[] names = null;
    openForRead();
    try {
      if (this.connection != null) {
        Vector vector = new Vector();
        // list() yields an Enumeration, which is copied through a Vector into an array of exact
        // size; the connection is closed before the copy.
        Enumeration enumeration = this.connection.list();
        while (enumeration.hasMoreElements())
          vector.addElement(enumeration.nextElement());
        close();
        names = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
          names[i] = (String)vector.elementAt(i);
        }
      }
    } catch (IOException ioException) {}

    return names;
  }
  public final String[] listRoots() {
    Enumeration enumeration = null;
    Vector vector = new Vector();
    // Roots come from the registry, so the current path and connection play no part.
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
  /**
   * Reads the whole file; returns null on any failure or when the file ends short of fileSize.
   */
  public final byte[] readFile() {
    byte[] data = null;
    InputStream inputStream = null;
    try {
      openForRead();
      // With a failed open the connection is null, this throws, and the catch returns null.
      long l = this.connection.fileSize();
      // The file must fit in memory as one array sized by fileSize.
      data = new byte[(int)l];
      inputStream = this.connection.openInputStream();
      new DataInputStream(inputStream).readFully(data);
      inputStream.close();
      close();
    } catch (Exception exception) {
      data = null;
      // closeInput closes the stream and then the connection; if no stream was opened, closing the
      // connection is enough.
      if (inputStream != null) closeInput(inputStream); else close();
    }
    return data;
  }
  public final boolean writeFile(byte[] data) {
    boolean bool = false;
    OutputStream outputStream = null;
    try {
      open(3);
      // Delete and recreate so the file holds only the new bytes, however long the old content
      // was.
      if (this.connection.exists()) {
        this.connection.delete();
      }
      this.connection.create();
      outputStream = this.connection.openOutputStream();
      outputStream.write(data, 0, data.length);
      outputStream.flush();
      outputStream.close();
      close();
      bool = true;
    } catch (Exception exception) {
      try {
        if (outputStream != null) outputStream.close();
      } catch (IOException ioException) {}
      close();
    }

    return bool;
  }
  public final boolean renameFile(String newName) {
    boolean bool = false;
    open(2);
    try {
      if (this.connection != null) {
        // The path field is not updated, so later calls still address the old name.
        this.connection.rename(newName);
        bool = true;
        close();
      }
    } catch (IOException ioException) {
      bool = false;
    }  return bool;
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
   * Copies in chunks and keeps the source; a missing target is created first, an existing one is
   * recreated empty. A file is not copied onto itself.
   */
  public final boolean copyFile(String sourcePath, String targetPath) {
    FileConnection sourceConnection = null;
    FileConnection targetConnection = null;

    // A file copied onto itself would be emptied before it is read.
    if (sourcePath.equals(targetPath)) {
      return false;
    }
    try {
      // Opened without a mode, which means read-write, and kept apart from the connection field so
      // the current path is left alone.
      sourceConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(sourcePath).toString());
      targetConnection = (FileConnection)Connector.open(new StringBuffer().append("file://").append(targetPath).toString());
      if (!targetConnection.exists()) {
        // The flags are set only in this branch, not after the delete and create below.
        targetConnection.create();
        targetConnection.setReadable(true);
        targetConnection.setWritable(true);
        targetConnection.setHidden(false);
      } else {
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
      // Copies in 1024-byte chunks, or 512 when the first allocation fails even after a
      // collection; 3000 bytes copy as 1024, 1024 and 952 if each read fills the buffer.
      buffer = new byte[1024];
    } catch (OutOfMemoryError outOfMemoryError) {
      System.gc();
      buffer = new byte[512];
    }

    int i = 0;
    int length = buffer.length;

    try {
      while ((i = inputStream.read(buffer, 0, length)) != -1) {
        // Writes just the i bytes returned by read, which returns -1 at the end of input.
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
    // The delete follows only a successful copy; if the delete throws, false is returned while the
    // target keeps the copy.
    bool = copyFile(sourcePath, targetPath);
    if (bool) {

      try {
        // Mode 2 gives the write access needed to delete the source.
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
   * The connection stays open; close it through closeInput.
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
   * Recreates the file; close through closeOutput so data is flushed.
   */
  public final OutputStream openOutput() {
    OutputStream outputStream = null;
    try {
      // Read-write, so one connection can test existence, delete and create.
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

    // Reached whether or not the stream close threw.
    close();
  }
  public final void closeOutput(OutputStream stream) {
    try {
      // Flush pushes any buffered bytes out before the stream and then the connection close.
      stream.flush();
      stream.close();
    } catch (IOException ioException) {}

    close();
  }
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dc");
  }

  public static void staticSuperCleaningRoutine() {}
}
