/*
 * Stand-in for the Siemens phones' file API (com.siemens.mp.io.file.FileConnection, shaped like
 * JSR-75): only the members the browser calls, with their throws clauses. Connector.open("file:///...")
 * returns one when the emulator runs as a Siemens phone (SiemensFileSystem).
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
	long availableSize();

	long totalSize();

	long lastModified();

	boolean exists();

	/** Names in the folder; a folder's name ends with '/'. */
	Enumeration list() throws IOException;

	long directorySize(boolean includeSubDirs) throws IOException;

	long fileSize() throws IOException;

	void mkdir() throws IOException;

	void rename(String newName) throws IOException;

	void create() throws IOException;

	void delete() throws IOException;

	void setReadable(boolean readable) throws IOException;

	void setWritable(boolean writable) throws IOException;

	void setHidden(boolean hidden) throws IOException;

	/** Writes from the byte offset on, keeping what lies before it. */
	OutputStream openOutputStream(long offset) throws IOException;
}
