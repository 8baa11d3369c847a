/*
 * Stand-in for the Motorola phones' com.motorola.io.FileSystemRegistry: the roots "a/" (phone
 * memory) and "b/" (card), kept in the emulator's folders c/ and e/ (MotorolaFileSystem).
 */
package com.motorola.io;

public class FileSystemRegistry {
	public static String[] listRoots() {
		return new String[] {"a/", "b/"};
	}
}
