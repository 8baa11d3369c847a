/*
 * Stand-in for the Motorola phones' file API (com.motorola.io.FileConnection): only the members the
 * browser calls, with their throws clauses. Connector.open("file:///...") returns one when the
 * emulator runs as a Motorola phone (MotorolaFileSystem).
 */
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
	long availableSize();

	long totalSize();

	long lastModified();

	boolean exists();

	/** Names in the folder; a folder's name ends with '/'. */
	String[] list();

	void delete();

	/** Renames to the last part of a full "file://" URL; false on failure. */
	boolean rename(String fullUrl);

	long fileSize() throws IOException;

	long directorySize(boolean includeSubDirs) throws IOException;

	void mkdir() throws IOException;

	void create() throws IOException;

	void setReadable(boolean readable) throws IOException;

	void setWriteable(boolean writable) throws IOException;

	void setHidden(boolean hidden) throws IOException;
}
