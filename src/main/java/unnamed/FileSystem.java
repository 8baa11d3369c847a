package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface of file system API.
 *
 */
public interface FileSystem {
	/**
	 * Sets the path of the file or directory to work on.
	 *
	 * @param path New path to use.
	 */
	void changeDirectory(String path);

	/**
	 * Gets full path of the opened file or directory.
	 *
	 * @return Full path of the opened file or directory.
	 */
	String getPath();

	/**
	 * Gets total space on the file system.
	 *
	 * @return The size of file system in bytes.
	 */
	long getTotalSpace();
	/**
	 * Removes the opened file.
	 *
	 * @return <code>true</code> if removed, <code>false</code> otherwise.
	 */
	boolean removeFile();
	/**
	 * Gets the size of the file or directory.
	 *
	 * @return The size of the file or directory.
	 */

	long getStorageSize(boolean includeChildren);
	/**
	 * Returns <code>true</code> if the opened file exists on the file system, <code>false</code>
	 * otherwise.
	 *
	 * @return <code>true</code> if the opened file exists on the file system, <code>false</code> otherwise.
	 */
	boolean exists();
	/**
	 * Gets size of opened file.
	 *
	 * @return The size of a file in bytes.
	 */
	long getFileSize();
	/**
	 * Gets the timestamp of when this file was last modified.
	 *
	 * @return The timestamp of when this file was last modified.
	 */
	long getLastModified();
	/**
	 * Gets the list of the files in the current directory.
	 *
	 * @return The list of the files in the current directory.
	 */
	String[] listFiles();
	/**
	 * Lists all the filesystem root paths available to this implementation.
	 *
	 * @return The list of the root paths available.
	 */
	String[] listRoots();
	/**
	 * Creates a directory named by the path.
	 *
	 * @return <code>true</code> if the directory is created, <code>false</code> otherwise.
	 */
	boolean makeDirectory();

	/**
	 * Reads content of file.
	 *
	 * @return The content of the file.
	 */
	byte[] readFile();
	/**
	 * Writes content into the opened file.
	 *
	 * @param buff Data to write to file.
	 */
	boolean writeFile(byte[] buff);

	/**
	 * Gets free space on the file system.
	 *
	 * @return The size of free space on the filesystem in bytes.
	 */
	long getFreeSpace();

	/**
	 * Renames the opened file.
	 *
	 * @param path New name or full path of the file.
	 */
	boolean renameFile(String path);

	/**
	 * Renames file to specified destination.
	 *
	 * @param path Current full path of file.
	 * @param dest New full path of file.
	 */
	boolean moveFile(String path, String dest);

	/**
	 * Copies file to specified destination.
	 *
	 * @param path Current full path of file.
	 * @param dest Full path of destination.
	 */
	boolean copyFile(String path, String dest);

	/**
	 * Opens file input stream.
	 */
	InputStream openInput();

	/**
	 * Opens file output stream.
	 */
	OutputStream openOutput();

	/**
	 * Closes the stream that openInput gave, then the file.
	 *
	 * @param input The stream to close.
	 */
	void closeInput(InputStream input);

	/**
	 * Flushes and closes the stream that openOutput gave, then the file.
	 *
	 * @param output The stream to close.
	 */
	void closeOutput(OutputStream output);
}
